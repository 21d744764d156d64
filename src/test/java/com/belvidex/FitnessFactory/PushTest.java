/*
 * Drives the app's push handling end to end under Robolectric. Each test signs in, hands a message
 * to the FCM service (as a map) or the HMS service (as JSON), then reads back what
 * NotificationManager holds. It then follows the posted notification's content intent through the
 * launcher into MainActivity. The helpers share the inherited backend and context: signInAndSettle
 * empties the start queue so later starts come from the push, postedOn demands exactly one
 * notification per channel, and tap replays the launcher's automatic sign-in before the section
 * fragment in the container is inspected.
 */
package com.belvidex.FitnessFactory;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.belvidex.FitnessFactory.fcm.FcmMessageService;
import com.belvidex.FitnessFactory.hms.HMSMessageService;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: push messages delivered to the app's FCM and HMS services, their notifications and where a tap leads. */
public class PushTest extends AppTestBase {

    /**
     * Covers the whole appointment path: the token stored on member 1024, the two notifications a
     * type 6 push posts, and a tap that lands on the appointments section, which then opens the
     * details of task 501.
     */
    @Test
    public void appointmentPushOpensAppointments() {
        signInAndSettle();
        // Reads the backend's member record under its lock, as the other backend reads in these
        // tests do.
        synchronized (backend) {
            // the push token went to the server as the sign-in's deviceID
            assertEquals(FirebaseInstanceId.getInstance().getToken(), member1024().get("gcm_reg_id").getAsString());
        }

        // an appointment push (type 6) names the task and its day
        fcm(data("Type", "6", "Title", "Marcação confirmada", "Message", "Avaliação física hoje",
                "Professor", "Rui Costa", "IdFuncionariosMensagens", "1006", "idTarefa", "501",
                "data_tarefa", LocalDate.now().toString(), "badge", "3"));

        Notification posted = postedOn("my_channel_01");
        assertEquals("Marcação confirmada", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is not the Message field but the fcm_5 resource formatted with the Professor
        // value.
        assertEquals(context().getString(R.string.fcm_5, "Rui Costa"), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the unread count: badge 3 shows 2
        assertEquals(2, postedOn("my_channel_02").number);
        // the badge's channel is a silent one
        assertFalse(notificationManager().getNotificationChannel("my_channel_02").shouldVibrate());

        // getSavedIntent returns the Intent the PendingIntent wraps, so its extras can be checked
        // without firing it.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("501", tap.getStringExtra("messageToReadAppointments"));
        // tap also asserts that the intent targets the launcher before building it.
        MainActivity main = tap(tap);
        assertTrue(section(main) instanceof VirtualGymListAppointments);
        // The details screen is started only after the section has loaded, so the test waits until
        // a start is queued before taking it with next.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("501", next(main, VirtualGymDetailsOfAppointments.class).getIntent().getStringExtra("idTarefas"));
    }

    /** A remote logout clears the session; in the background it waits until the app is in view again. */
    @Test
    public void remoteLogoutReturnsToLauncher() {
        MainActivity main = signInAndSettle();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Fakes one running task with MainActivity at both base and top, so the system's task list
        // shows the app's screen.
        task.baseActivity = new ComponentName(context(), MainActivity.class);
        task.topActivity = task.baseActivity;
        shadowOf(context().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // what the system reports of the app's screens: in view, then in the background
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_START before the service is created and ON_STOP right after leave the process
        // lifecycle stopped, so the first logout arrives with the app in the background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // The Message value holds a literal backslash-u escape; the dialog assertion below expects
        // it turned into the accented letter.
        Map<String, String> logout = data("Type", "-1", "logout", "1", "Message", "Sess\\u00e3o iniciada noutro dispositivo");

        // In the background the stored password is removed at once, but no screen is started yet.
        service.onMessageReceived(new RemoteMessage(logout));
        assertFalse(context().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).contains("password"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Moving the process back to started is what releases the deferred return to the launcher;
        // that intent carries no logoutMessage extra.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymMainLoginActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.hasExtra("logoutMessage"));

        // A second logout, now with the app in view, posts no notification and starts the launcher
        // directly; building the launcher from that intent shows the message in an alert dialog.
        service.onMessageReceived(new RemoteMessage(logout));
        assertEquals(0, shadowOf(notificationManager()).size());
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymMainLoginActivity.class.getName(), out.getComponent().getClassName());
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class, out).setup().get();
        assertEquals("Sessão iniciada noutro dispositivo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // no automatic sign-in without the password
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs any queued sign-in work; nothing is started because the
        // password was cleared.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * Same tap flow through the HMS service, whose RemoteMessage takes the payload as a JSON
     * string instead of a map.
     */
    @Test
    public void messageThreadPushOnHuaweiOpensTheConversation() {
        signInAndSettle();
        HMSMessageService service = Robolectric.setupService(HMSMessageService.class);
        // The source's doubled backslashes leave an escaped backslash in the JSON, so after JSON
        // parsing the Message still holds a literal backslash-u escape; the big-text assertion
        // expects the accented letters.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(
                "{\"Type\":\"3\",\"IdFuncionariosMensagens\":\"1003\",\"Title\":\"Nova mensagem\","
                        + "\"Message\":\"Experimente come\\\\u00e7ar pela vers\\\\u00e3o mais leve\",\"Professor\":\"Rui Costa\"}"));

        Notification posted = postedOn("my_channel_01");
        assertEquals("Nova mensagem", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // For this type the full message is checked as the big text, not as EXTRA_TEXT.
        assertEquals("Experimente começar pela versão mais leve", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("1003", tap.getStringExtra("messageToRead"));

        MainActivity main = tap(tap);
        // The notifications list is the section shown first; it then starts the details screen,
        // whose class next asserts.
        assertTrue(section(main) instanceof VirtualGymListNotificationsActivity);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        next(main, VirtualGymNotificationDetails.class);
    }

    /** A prize-redemption push (type 8) is shown, but no screen is for it: a tap opens the app as usual. */
    @Test
    public void prizePushHasNoSection() {
        signInAndSettle();
        fcm(data("Type", "8", "Title", "Prémio disponível", "Message", "Levante o seu prémio na receção",
                "Professor", "Rui Costa", "idResgatePremiosSocio", "77", "fk_idTipoLevantamento", "1"));

        Notification posted = postedOn("my_channel_01");
        // The text is the fcm_8 resource with no arguments, whatever the Message field says.
        assertEquals(context().getString(R.string.fcm_8), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MainActivity main = tap(shadowOf(posted.contentIntent).getSavedIntent());
        // The redemption id does reach MainActivity's intent, yet the container shows the
        // exercises list.
        assertEquals("77", main.getIntent().getStringExtra("idResgatePremiosSocio"));
        assertTrue(section(main) instanceof VirtualGymListExercisesActivity);
    }

    /** A staff member's plain message (no thread, no section) is shown on the launcher its tap opens. */
    @Test
    public void plainMessagePushIsShownWhenTapped() {
        signInAndSettle();
        // a message without its type is not shown
        fcm(data("Title", "Aviso", "Message", "Sem tipo", "Professor", "Rui Costa"));
        // Only this push should post; postedOn below fails if the untyped one had also posted on
        // the channel.
        fcm(data("Type", "2", "Title", "Aviso", "Message", "A aula de hoje passa para as 19h", "Professor", "Rui Costa"));

        Intent tap = shadowOf(postedOn("my_channel_01").contentIntent).getSavedIntent();
        assertNotNull(tap(tap));
        boolean shown = false;
        // Scans every shown dialog rather than only the latest, so a dialog opened afterwards
        // during sign-in cannot hide it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Notificação do Rui Costa".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                // The title is built from the Professor value, and the message joins Title and
                // Message with a newline.
                assertEquals("Aviso\nA aula de hoje passa para as 19h", shadowOf((AlertDialog) dialog).getMessage().toString());
                shown = true;
            }
        }
        assertTrue(shown);
    }

    /** Signs in and lets the main screen finish opening, so that what starts later comes from the push. */
    private static MainActivity signInAndSettle() {
        MainActivity main = signIn();
        // Runs the main screen's queued work now, so the starts it makes on opening can be cleared
        // before any push.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities(); // the home grid the main screen opened
        return main;
    }

    private static void fcm(Map<String, String> data) {
        // Creates and starts a new FcmMessageService and delivers the map wrapped in a
        // RemoteMessage.
        Robolectric.setupService(FcmMessageService.class).onMessageReceived(new RemoteMessage(data));
    }

    /** Opens the tap's screen (the launcher), which signs in again with the stored user and opens the main screen. */
    private static MainActivity tap(Intent tap) {
        assertEquals(VirtualGymMainLoginActivity.class.getName(), tap.getComponent().getClassName());
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class, tap).setup().get();
        // The launcher signs in asynchronously, so the test waits for a queued start rather than
        // taking the next activity too early.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        MainActivity main = next(launcher, MainActivity.class);
        // Lets MainActivity act on the tap's extras, which decide the section shown.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment section(MainActivity main) {
        // The section is whatever fragment sits in R.id.container.
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull("no section shown", section);
        return section;
    }

    private static NotificationManager notificationManager() {
        return context().getSystemService(NotificationManager.class);
    }

    /** The one notification posted on the channel, which must exist. */
    private static Notification postedOn(String channel) {
        // The channel itself must have been created, separately from any notification posted on
        // it.
        assertNotNull(notificationManager().getNotificationChannel(channel));
        Notification found = null;
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            if (channel.equals(notification.getChannelId())) {
                // A second match fails here, so each channel may hold at most one notification.
                assertNull(found);
                found = notification;
            }
        }
        assertNotNull("nothing posted on " + channel, found);
        return found;
    }

    private com.google.gson.JsonObject member1024() {
        // Finds the member record with numSocio 1024; callers hold the backend lock.
        com.google.gson.JsonObject member = record(backend.data().getAsJsonArray("members"), "numSocio", "1024");
        if (member == null) {
            throw new AssertionError("no member 1024");
        }
        return member;
    }

    /**
     * Turns alternating key and value arguments into a map: data("Type", "6", "badge", "3") gives
     * Type=6 and badge=3.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // With an odd count, reading the last key's value throws ArrayIndexOutOfBoundsException; a
        // repeated key keeps its later value.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }
}
