/*
 * Tests the settings list reached from MainActivity: the notification type switches, whose state
 * lives in the backend's clientNotificationTypes records for member 1024, the automatic sign-in
 * checkbox, and the rows that start outside intents. Rows are found by position after forcing a
 * layout, because the ListView has no children until it is measured. Taps go through
 * performItemClick so the screen's item listener runs. The positions these tests rely on are 0 for
 * notifications, 1 store, 2 mail, 3 privacy, 4 automatic sign-in, and 5 and 6 the social pages.
 */
package com.belvidex.FitnessFactory;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: the settings list, the automatic sign-in switch and the notification preferences. */
public class SettingsTest extends AppTestBase {

    private static ListView openSettings(MainActivity main) {
        openSection(main, main.getString(R.string.title_Definições));
        return main.findViewById(R.id.listViewPreferences);
    }

    /** The list's row at position, laid out as the screen shows it. */
    private static View laidOutRow(ListView list, int position) {
        // Measures exactly 1080 by 5000 px, tall enough for every row to become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // The child index is the position less the first visible position, which is 0 when nothing
        // has scrolled.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        // Passes the position as both the position and the id.
        list.performItemClick(laidOutRow(list, position), position, position);
    }

    private static NotificationSettingsActivity openNotificationSettings(MainActivity main, ListView settings) {
        tap(settings, 0);
        NotificationSettingsActivity screen = next(main, NotificationSettingsActivity.class);
        ListView types = screen.findViewById(R.id.listViewNotificatioSettings);
        // The types list fills asynchronously; the three expected types mean it has loaded.
        waitFor(() -> types.getAdapter().getCount() == 3);
        return screen;
    }

    private static List<Boolean> switches(ListView types) {
        List<Boolean> on = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            // Returns each row's checkbox state in adapter order.
            on.add(((CheckBox) laidOutRow(types, i).findViewById(R.id.checkBoxNotification)).isChecked());
        }
        return on;
    }

    private List<String> typesOnForMember() {
        List<String> ids = new ArrayList<>();
        synchronized (backend) {
            // Each record is one type turned on for member 1024, so the list holds the ids of the
            // enabled types.
            for (JsonObject type : records(backend.data().getAsJsonArray("clientNotificationTypes"), "numSocio", "1024")) {
                ids.add(type.get("fk_idTipoNotificacoes").getAsString());
            }
        }
        return ids;
    }

    @Test
    public void notificationTypeTurnedOffIsSavedAndComesBackOff() {
        MainActivity main = signIn();
        ListView settings = openSettings(main);
        NotificationSettingsActivity screen = openNotificationSettings(main, settings);
        ListView types = screen.findViewById(R.id.listViewNotificatioSettings);
        assertEquals("Dia de treino", ((TextView) laidOutRow(types, 0).findViewById(R.id.titleNotification)).getText().toString());
        assertEquals(Arrays.asList(true, false, true), switches(types));

        tap(types, 0);
        waitFor(() -> !((CheckBox) laidOutRow(types, 0).findViewById(R.id.checkBoxNotification)).isChecked());
        // The switches started as true, false, true; after the first is turned off only type 3 is
        // left on, so the third row is type 3.
        assertEquals(Arrays.asList("3"), typesOnForMember());

        // Reopening reloads from the backend, so the first row showing off proves the change was
        // saved.
        NotificationSettingsActivity again = openNotificationSettings(main, settings);
        assertEquals(Arrays.asList(false, false, true), switches(again.findViewById(R.id.listViewNotificatioSettings)));
    }

    /** A type turned off while the session has expired is still saved off once the app signs in again, and shows off. */
    @Test
    public void notificationTypeTurnedOffWithAnExpiredSessionIsStillSaved() {
        MainActivity main = signIn();
        ListView settings = openSettings(main);
        NotificationSettingsActivity screen = openNotificationSettings(main, settings);
        ListView types = screen.findViewById(R.id.listViewNotificatioSettings);
        assertEquals(Arrays.asList(true, false, true), switches(types));
        // Tokens expire after the screen has loaded, so the save triggered by the tap meets an
        // expired session.
        backend.expireTokens();

        tap(types, 0);
        settle();
        assertEquals(Arrays.asList("3"), typesOnForMember());
        // The same list, without reopening, shows the saved state.
        assertEquals(Arrays.asList(false, false, true), switches(types));
    }

    @Test
    public void automaticSignInTurnedOffLeavesTheLauncherOnItsButtons() {
        MainActivity main = signIn();
        ListView settings = openSettings(main);
        CheckBox automatic = laidOutRow(settings, 4).findViewById(R.id.checkBoxPrefs);
        // Row 4 starts checked after signIn.
        assertTrue(automatic.isChecked());

        tap(settings, 4);
        // Tapping the row unchecks the same checkbox view in place.
        assertFalse(automatic.isChecked());

        // A launcher built afterwards shows its login button enabled instead of signing in
        // automatically.
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.buttonLogin).getVisibility());
        assertTrue(launcher.findViewById(R.id.buttonLogin).isEnabled());
    }

    @Test
    public void otherRowsOpenTheStoreTheSuggestionMailThePrivacyPageAndTheSocialPages() {
        MainActivity main = signIn();
        ListView settings = openSettings(main);
        // Clears the starts made while opening, so each tap below reads only its own intent.
        shadowOf(main).clearNextStartedActivities();

        tap(settings, 1);
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        tap(settings, 2);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app-support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(settings, 3);
        assertEquals("https://app-site.example/privacy_policy/", shadowOf(main).getNextStartedActivity().getDataString());
        // without the Twitter and Facebook apps, their web pages
        tap(settings, 5);
        assertEquals("https://twitter.com/SampleClubApp", shadowOf(main).getNextStartedActivity().getDataString());
        tap(settings, 6);
        assertEquals("https://www.facebook.com/sampleclubapp", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
