/*
 * Drives the member app's appointments screens under Robolectric against the in-process backend,
 * then checks both what the screens show and the JSON records the app wrote. Each test signs in,
 * opens "Marcações", waits for the day's list to fill, and opens a row's details activity through
 * the intent that MainActivity started. Activities the app starts are not run by themselves:
 * nextController takes the queued intent and builds the activity. A test must therefore pause and
 * stop the details controller while another screen is in front, then restart it to see the
 * refresh. Backend data is read and edited only inside synchronized(backend) blocks. tapDay and
 * tapAt reach the calendar through pixel positions rather than its API.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the appointments calendar of the drawer's "Marcações", and confirming or cancelling an appointment. */
public class AppointmentsTest extends AppTestBase {

    @Test
    public void confirmAnAppointmentOfToday() {
        MainActivity main = signIn();
        openSection(main, "Marcações");
        ListView list = main.findViewById(R.id.listOfAppointments);
        // The month's appointments arrive after the section opens, so the test waits until a known
        // title is in the day's list.
        waitFor(() -> titles(list).contains("Avaliação Física"));

        ActivityController<VirtualGymDetailsOfAppointments> controller = openRow(main, list, "Avaliação Física");
        VirtualGymDetailsOfAppointments details = controller.get();
        ListView messages = details.findViewById(R.id.listNotifications);
        // Task 501 starts with one message in its conversation, so a count of 2 later means
        // exactly one new message was added.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);

        details.findViewById(R.id.buttonSim).performClick();
        // The yes button only opens a dialog; the confirmation is sent from the dialog's positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertFalse(details.findViewById(R.id.buttonSim).isEnabled());
        assertTrue(text(details, R.id.textViewDataConfirmacaoMarcacao).startsWith("Confirmed"));
        synchronized (backend) {
            // These checks run under the backend lock like every other read of its data, because
            // the app writes to the same records.
            assertEquals("1", task("501").get("idStatusConfirmacao").getAsString());
            assertEquals("I confirm I will attend this appointment.", lastMessage().get("mensagem").getAsString());
        }

        // back on the calendar, the day's list shows the new state
        details.onBackPressed();
        // Robolectric does not hand a finished activity's result back on its own. Passing the same
        // starting intent with the details' result code and intent lets MainActivity receive the
        // result and refresh the day's list.
        shadowOf(main).receiveResult(controller.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // details(list) reads each row's appointment_detail text, where the staff member's name
        // and the new state appear.
        waitFor(() -> details(list).contains("Marta Lopes | Confirmada"));
    }

    @Test
    public void cancelAnAppointmentWithOwnWords() {
        MainActivity main = signIn();
        openSection(main, "Marcações");
        ListView list = main.findViewById(R.id.listOfAppointments);
        waitFor(() -> titles(list).contains("Avaliação Física"));
        VirtualGymDetailsOfAppointments details = openRow(main, list, "Avaliação Física").get();
        ListView messages = details.findViewById(R.id.listNotifications);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);

        details.findViewById(R.id.buttonNao).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is read by child position: index 0 must be the message field
        // and index 1 the "Edit message" control, which is clicked before the text is typed.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        fields.getChildAt(1).performClick(); // "Edit message"
        ((EditText) fields.getChildAt(0)).setText("Estou doente, remarcamos?");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> messages.getAdapter().getCount() == 2);

        assertFalse(details.findViewById(R.id.buttonNao).isEnabled());
        // After cancelling, only the no button is disabled, so the member can still confirm
        // afterwards.
        assertTrue(details.findViewById(R.id.buttonSim).isEnabled());
        assertTrue(text(details, R.id.textViewDataConfirmacaoMarcacao).startsWith("Cancelled"));
        synchronized (backend) {
            assertEquals("2", task("501").get("idStatusConfirmacao").getAsString());
            assertEquals("Estou doente, remarcamos?", lastMessage().get("mensagem").getAsString());
            // The cancellation must be addressed to staff member 12, the one the appointment
            // belongs to in the fixture.
            assertEquals("12", lastMessage().get("numFuncionarioDestino").getAsString());
        }
    }

    @Test
    public void aClosedAppointmentTakesNoAnswer() {
        MainActivity main = signIn();
        openSection(main, "Marcações");
        ListView list = main.findViewById(R.id.listOfAppointments);
        waitFor(() -> titles(list).contains("Consulta de Nutrição"));

        VirtualGymDetailsOfAppointments details = openRow(main, list, "Consulta de Nutrição").get();
        assertEquals("Cancelled by the staff", text(details, R.id.textViewDataConfirmacaoMarcacao));
        // A closed appointment hides the whole row of answer buttons rather than disabling them
        // one by one.
        assertEquals(View.GONE, details.findViewById(R.id.linearLayoutRespostaBotoes).getVisibility());
    }

    @Test
    public void replyToTheAppointmentsStaff() {
        MainActivity main = signIn();
        openSection(main, "Marcações");
        ListView list = main.findViewById(R.id.listOfAppointments);
        waitFor(() -> titles(list).contains("Avaliação Física"));
        ActivityController<VirtualGymDetailsOfAppointments> controller = openRow(main, list, "Avaliação Física");
        VirtualGymDetailsOfAppointments details = controller.get();
        ListView messages = details.findViewById(R.id.listNotifications);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);

        details.findViewById(R.id.buttonOb).performClick();
        // The details activity goes to the background while the send screen runs. Restarting it at
        // the end is what makes it reload the conversation.
        controller.pause().stop();
        VirtualGymNotificationSendNew send = nextController(details, VirtualGymNotificationSendNew.class).get();
        assertTrue(text(send, R.id.textViewSendNewRecipient).contains("Marta Lopes"));
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("Posso chegar às 18h? Pago os 15€ 👍");
        send.findViewById(R.id.bt_sendNotification).performClick();
        waitFor(send::isFinishing);

        controller.restart().start().resume();
        waitFor(() -> messages.getAdapter().getCount() == 2);
        synchronized (backend) {
            assertEquals("901", lastMessage().get("fk_idFuncionarioMensagensAssunto").getAsString());
            assertEquals("Posso chegar às 18h? Pago os 15\\u20ac \\ud83d\\udc4d", lastMessage().get("mensagem").getAsString());
        }
        // the reply, sent escaped, reads as typed
        assertEquals("Posso chegar às 18h? Pago os 15€ 👍", text(row(messages, 1), R.id.itemTextViewMensagem));
    }

    @Test
    public void aFirstReplyGoesToTheAppointmentsOwnConversation() {
        // deepCopy keeps task 501 untouched. The copy becomes task 513, one day later at 19:05:00,
        // with a null conversation id so that the first reply has to create a conversation.
        synchronized (backend) { // tomorrow's appointment with Marta Lopes, with no conversation yet
            JsonObject task = task("501").deepCopy();
            task.remove("minutesFromNow");
            task.addProperty("idTarefas", "513");
            task.addProperty("dayOffset", 1);
            task.addProperty("hora_tarefa", "19:05:00");
            task.addProperty("descricaoTipoTarefa", "Avaliação de Postura");
            task.add("fk_idFuncionarioMensagensAssunto", JsonNull.INSTANCE);
            backend.data().getAsJsonArray("tasks").add(task);
        }
        MainActivity main = signIn();
        openSection(main, "Marcações");
        ListView list = main.findViewById(R.id.listOfAppointments);
        FlexibleCalendar calendar = main.findViewById(R.id.calendar);
        waitFor(() -> titles(list).contains("Avaliação Física"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // When today is the last day of the month, tomorrow is day 1, for example the 31st
        // followed by the 1st. The calendar must first page forward with a tap near its top-right
        // corner. A new adapter object is the sign that the next month's data has loaded.
        if (tomorrow.get(Calendar.DAY_OF_MONTH) == 1) { // tomorrow is in the next month
            Object thisMonth = list.getAdapter();
            tapAt(calendar, calendar.getWidth() - 4, 4);
            waitFor(() -> list.getAdapter() != thisMonth);
        }
        tapDay(calendar, tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals(List.of("Avaliação de Postura"), titles(list));
        ActivityController<VirtualGymDetailsOfAppointments> controller = openRow(main, list, "Avaliação de Postura");
        VirtualGymDetailsOfAppointments details = controller.get();
        ListView messages = details.findViewById(R.id.listNotifications);
        // The appointment has no conversation yet, so there is no message count to wait on; settle
        // lets the screen finish loading instead.
        settle();

        details.findViewById(R.id.buttonOb).performClick();
        controller.pause().stop();
        VirtualGymNotificationSendNew send = nextController(details, VirtualGymNotificationSendNew.class).get();
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("Levo os últimos exames?");
        send.findViewById(R.id.bt_sendNotification).performClick();
        waitFor(send::isFinishing);

        controller.restart().start().resume();
        // The new conversation holds only the reply, so it is row 0.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        assertEquals("Levo os últimos exames?", text(row(messages, 0), R.id.itemTextViewMensagem));
        openSection(main, "Mensagens");
        RecyclerView conversations = main.findViewById(R.id.listNotifications);
        waitFor(() -> rowTexts(conversations, R.id.itemTextViewAssunto).size() == 4);
        // Conversation subjects read "type - time". Exactly one "Avaliação de Postura - 19:05:00"
        // among the 4 conversations shows that the reply created one conversation and did not
        // duplicate it.
        assertEquals(1, Collections.frequency(rowTexts(conversations, R.id.itemTextViewAssunto), "Avaliação de Postura - 19:05:00"));
    }

    @Test
    public void aPushOpensItsAppointmentAndReadsItsMessages() {
        signIn();
        synchronized (backend) {
            // Marking message 1001 unread lets the end of the test see the app flip it to "1".
            message("1001").addProperty("statusLeitura", "0");
        }
        // as the launcher forwards a tapped appointment notification: the task, and its day in the preferences
        context().getSharedPreferences("com.virtualgym", 0).edit()
                .putString("messageToReadAppointments_501", java.time.LocalDate.now().toString()).apply();
        Intent push = new Intent(context(), MainActivity.class).putExtra("messageToReadAppointments", "501");
        // setup() takes the activity through create, start and resume with the push intent as its
        // starting intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // next() picks up the details activity that MainActivity started for task 501.
        VirtualGymDetailsOfAppointments details = next(main, VirtualGymDetailsOfAppointments.class);
        assertEquals("Avaliação Física", text(details, R.id.textViewTipoTarefa));
        // Opening the appointment from the push should mark its unread message as read on the
        // backend, which may happen after the screen shows.
        waitFor(() -> {
            synchronized (backend) {
                return message("1001").get("statusLeitura").getAsString().equals("1");
            }
        });
    }

    @Test
    public void daysAndMonthsOfTheCalendar() {
        MainActivity main = signIn();
        openSection(main, "Marcações");
        ListView list = main.findViewById(R.id.listOfAppointments);
        FlexibleCalendar calendar = main.findViewById(R.id.calendar);
        waitFor(() -> titles(list).contains("Avaliação Física"));

        // another day of this month has nothing
        Calendar today = Calendar.getInstance();
        // Picks a day of the shown month that is not today: day 1, or day 2 when today is the 1st.
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        tapDay(calendar, otherDay);
        assertEquals(List.of("No events on this day"), titles(list));

        // the month before, loaded on paging, has the plan review of day 10
        Object thisMonth = list.getAdapter();
        // A tap at the top-left corner pages the calendar back one month, which loads a new
        // adapter.
        tapAt(calendar, 4, 4);
        waitFor(() -> list.getAdapter() != thisMonth);
        tapDay(calendar, 10);
        assertEquals(List.of("Revisão do Plano"), titles(list));
    }

    // ---- helpers

    private static List<String> titles(ListView list) {
        return rowTexts(list, R.id.appointment_title);
    }

    private static List<String> details(ListView list) {
        return rowTexts(list, R.id.appointment_detail);
    }

    private static ActivityController<VirtualGymDetailsOfAppointments> openRow(MainActivity main, ListView list, String title) {
        // The position is that of the first row whose title matches.
        int position = titles(list).indexOf(title);
        // The row view is built fresh from the adapter, so the click does not depend on that row
        // being laid out; the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return nextController(main, VirtualGymDetailsOfAppointments.class);
    }

    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken once. The class check fails fast if the app opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Taps the day of the shown month, where the calendar draws it. */
    private static void tapDay(FlexibleCalendar calendar, int day) {
        // clear() zeroes the time fields, so the calendar describes exactly the 1st of the shown
        // month.
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(calendar.getYear(), calendar.getMonth(), 1);
        // The cell index is the 1st's offset from the locale's first weekday plus day - 1. Adding
        // 7 keeps the offset non-negative. With weeks starting Monday (2) and the 1st a Sunday
        // (1), the offset is (1-2+7)%7 = 6. Day 10 then gives cell 15, which is row 2, column 1.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + day - 1;
        DisplayMetrics metrics = calendar.getResources().getDisplayMetrics();
        Paint title = new Paint();
        title.setTextSize(16 * metrics.scaledDensity);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        Paint text = new Paint();
        text.setTextSize(14 * metrics.scaledDensity);
        // The grid starts below the month title (16sp bold), 16dp of padding, the weekday row
        // (14sp text scaled by 12/14) and 8dp. These sizes are how the calendar is taken to draw
        // its header.
        float gridTop = title.getFontSpacing() + 16 * metrics.density + text.getFontSpacing() * 12 / 14 + 8 * metrics.density;
        // The rest of the height is split into six week rows, the most a month can span.
        float cellHeight = (calendar.getHeight() - gridTop) / 6;
        // The tap lands in the middle of the cell's column and row.
        tapAt(calendar, (cell % 7 + 0.5f) * calendar.getWidth() / 7f, gridTop + (cell / 7 + 0.5f) * cellHeight);
    }

    private static void tapAt(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private JsonObject task(String id) {
        // Looks up the task record whose idTarefas equals id. Callers hold the backend lock while
        // they use it.
        return record(backend.data().getAsJsonArray("tasks"), "idTarefas", id);
    }

    private JsonObject message(String id) {
        return record(backend.data().getAsJsonArray("messages"), "id_funcionarios_mensagens", id);
    }

    private JsonObject lastMessage() {
        // The newest message is the last element of the messages array, which is where the app's
        // sends are checked.
        return last(backend.data().getAsJsonArray("messages"));
    }
}
