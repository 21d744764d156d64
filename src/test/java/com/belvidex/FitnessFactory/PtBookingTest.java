/*
 * Robolectric tests for booking personal-trainer sessions on the "Disponibilidade PT" calendar.
 * openAvailability signs in, opens the section and steps the shown day forward, waiting out each
 * load. openSlot taps an hour in the week view until a request screen starts, and the tests then
 * press its buttons and wait for the answering dialog. memberRequest finds member 1024's record in
 * the backend's "ptRequests" array under the backend lock. The asserts read state codes from it: 2
 * after a request or a change, 4 after a cancel, and 1 on another member's accepted session.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TimePicker;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: requesting a personal-trainer session on "Disponibilidade PT", cancelling and changing one. */
public class PtBookingTest extends AppTestBase {

    /**
     * The date is in ISO yyyy-MM-dd form, the same text that data_tarefa and memberRequest compare
     * against.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    @Test
    public void requestingAFreeSlotTakesItAndCancellingFreesIt() {
        MainActivity main = openAvailability(1);
        VirtualGymPTListOfReservationsActivity slot = openSlot(main, 10);
        assertEquals("10:00 - 11:00", text(slot, R.id.textViewTime));
        slot.findViewById(R.id.buttonReserve).performClick();
        // The request is sent in the background, so the test waits until a dialog titled "Pedido
        // enviado" is the latest one.
        waitFor(() -> latestDialog() != null && "Pedido enviado".contentEquals(shadowOf(latestDialog()).getTitle()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that the dialog's click handling runs, finishing the slot screen
        // before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(slot.isFinishing());
        JsonObject request = memberRequest(TOMORROW, "10:00:00");
        assertNotNull(request);
        // A freshly sent request is stored with state 2.
        assertEquals(2, request.get("state").getAsInt());

        // back on the calendar the slot is the member's pending request, which a tap offers to cancel
        shadowOf(main).receiveResult(slot.getIntent(), shadowOf(slot).getResultCode(), shadowOf(slot).getResultIntent());
        // The calendar redraws once the slot's result is handled, so the tap is repeated until a
        // dialog other than the one seen before appears.
        AlertDialog before = latestDialog();
        waitFor(() -> {
            tap(main, 10, 30);
            return latestDialog() != before;
        });
        // Item 1 of the slot's options starts the cancel, which is then confirmed with the
        // positive button.
        shadowOf(latestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // memberRequest returned the backend's own object rather than a copy, so polling it under
        // the lock sees the cancel change its state to 4.
        waitFor(() -> {
            synchronized (backend) {
                return request.get("state").getAsInt() == 4;
            }
        });

        // and the slot is free again
        openSlot(main, 10);
    }

    @Test
    public void aSlotAlreadyTakenIsNotRequested() {
        MainActivity main = openAvailability(1);
        VirtualGymPTListOfReservationsActivity slot = openSlot(main, 10);
        // another member's session is accepted for the same hour meanwhile
        synchronized (backend) {
            JsonObject other = new JsonObject();
            other.addProperty("id", 60);
            other.addProperty("fk_numSocio", 4096);
            other.addProperty("fk_numFuncionario", 12);
            other.addProperty("fk_idTipoTarefa", 1);
            other.addProperty("fk_idGinasio", 1);
            other.addProperty("data_tarefa", TOMORROW);
            other.addProperty("hora_tarefa", "10:00:00");
            other.addProperty("duracao", 60);
            other.addProperty("idDuracao", 60);
            other.addProperty("state", 1);
            other.addProperty("dataAtivacao", LocalDate.now() + " 09:00:00");
            backend.data().getAsJsonArray("ptRequests").add(other);
        }
        slot.findViewById(R.id.buttonReserve).performClick();
        waitFor(() -> latestDialog() != null && "Pedido não enviado".contentEquals(shadowOf(latestDialog()).getTitle()));
        assertEquals("Esse horário já está ocupado.", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(slot.isFinishing());
        // The refused request leaves no record for member 1024 at that hour.
        assertNull(memberRequest(TOMORROW, "10:00:00"));

        // the 11:00 session taken since the start offers no slot at all
        Intent last = shadowOf(main).peekNextStartedActivity();
        tap(main, 11, 30);
        assertSame(last, shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void theTrainerFilterShowsThatTrainersHours() {
        MainActivity main = openAvailability(1);
        RecyclerView trainers = fragment(main).getView().findViewById(R.id.listViewFilterEmp);
        // Row 1 of the trainer filter list is checked to be "Marta Reis" before it is tapped.
        View marta = trainers.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Marta Reis", text(marta, R.id.textViewDesc));
        marta.performClick();
        // Picking a trainer reloads the day, so the test waits out the progress dialog before
        // tapping a slot.
        waitUntilLoaded();

        VirtualGymPTListOfReservationsActivity slot = openSlot(main, 14);
        assertEquals("14:00 - 15:00", text(slot, R.id.textViewTime));
        slot.findViewById(R.id.buttonReserve).performClick();
        waitFor(() -> memberRequest(TOMORROW, "14:00:00") != null);
        // The stored request names trainer 15, the one picked in the filter, rather than a default
        // trainer.
        assertEquals(15, memberRequest(TOMORROW, "14:00:00").get("fk_numFuncionario").getAsInt());
    }

    @Test
    public void changingAnAcceptedSessionAsksTheTrainerAgain() {
        // Two days ahead, member 1024 already has an accepted session at 17:00.
        MainActivity main = openAvailability(2);
        VirtualGymPTListOfReservationsActivity session = openSlot(main, 17);
        // the session's own hour is taken (by itself): the member picks another one
        session.findViewById(R.id.relativeLayoutTime).performClick();
        AlertDialog picker = latestDialog();
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(18);
        picker.findViewById(R.id.date_time_set).performClick();
        assertEquals("18:00 - 19:00", text(session, R.id.textViewTime));
        assertEquals(View.VISIBLE, session.findViewById(R.id.buttonUpdate).getVisibility());
        session.findViewById(R.id.buttonUpdate).performClick();
        waitFor(() -> latestDialog() != null && "Pedido alterado".contentEquals(shadowOf(latestDialog()).getTitle()));

        JsonObject request = memberRequest(LocalDate.now().plusDays(2).toString(), "18:00:00");
        assertNotNull(request);
        // The change keeps id 3, so the existing record is edited in place rather than a new one
        // being added. Its state goes back to 2, and dataOriginal holds the old date and 17:00
        // time.
        assertEquals(3, request.get("id").getAsInt());
        assertEquals(2, request.get("state").getAsInt());
        assertEquals(LocalDate.now().plusDays(2) + " 17:00:00", request.get("dataOriginal").getAsString());
    }

    @Test
    public void cancellingAnAcceptedSessionCancelsIt() {
        MainActivity main = openAvailability(2);
        VirtualGymPTListOfReservationsActivity session = openSlot(main, 17);
        session.findViewById(R.id.buttonCancel).performClick();
        waitFor(() -> latestDialog() != null && "Pedido".contentEquals(shadowOf(latestDialog()).getTitle()));
        assertTrue(shadowOf(latestDialog()).getMessage().toString().endsWith("foi cancelado."));
        synchronized (backend) {
            // Index 2 of "ptRequests" holds the session; the id assert confirms that it is id 3
            // before its state is checked.
            JsonObject request = backend.data().getAsJsonArray("ptRequests").get(2).getAsJsonObject();
            assertEquals(3, request.get("id").getAsInt());
            assertEquals(4, request.get("state").getAsInt());
        }
    }

    // ---- helpers

    /** Opens "Disponibilidade PT" and moves the day shown forward (so its hours can be requested at any time of day). */
    private MainActivity openAvailability(int days) {
        MainActivity main = signIn();
        openSection(main, "Disponibilidade PT");
        // The section is ready only once the fragment has a view and the trainer list has an
        // adapter.
        waitFor(() -> fragment(main) != null && fragment(main).getView() != null
                && ((RecyclerView) fragment(main).getView().findViewById(R.id.listViewFilterEmp)).getAdapter() != null);
        waitUntilLoaded();
        // Each press of the next button loads a new day, so the loop waits for each load before
        // pressing again.
        for (int i = 0; i < days; i++) {
            fragment(main).getView().findViewById(R.id.nextButton).performClick();
            waitUntilLoaded();
        }
        return main;
    }

    /** Taps the slot that starts at the hour (until the day's answer has drawn it) and opens the request screen it starts. */
    private static VirtualGymPTListOfReservationsActivity openSlot(MainActivity main, int hour) {
        // Started intents are compared by reference, and only a different one counts as the slot
        // opening.
        Intent before = shadowOf(main).peekNextStartedActivity();
        waitFor(() -> {
            tap(main, hour, 30);
            // The tap repeats until the day's answer has drawn the slot and the tap starts a
            // screen.
            return shadowOf(main).peekNextStartedActivity() != before;
        });
        return next(main, VirtualGymPTListOfReservationsActivity.class);
    }

    private static void tap(MainActivity main, int hour, int minute) {
        // The hour and minute are passed to WeekViewTap together with the fragment's week view.
        WeekViewTap.tap(fragment(main).getView().findViewById(R.id.weekView), hour, minute);
    }

    private static void waitUntilLoaded() {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The load counts as done when the latest dialog is not a ProgressDialog, or is one
            // that is no longer showing. With no dialog at all the instanceof test is false, so it
            // counts as loaded too.
            return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
    }

    private JsonObject memberRequest(String day, String hour) {
        synchronized (backend) {
            for (JsonElement element : backend.data().getAsJsonArray("ptRequests")) {
                JsonObject request = element.getAsJsonObject();
                // Records without data_tarefa are skipped before the field is read. Day and hour
                // must match exactly, with the hour in "HH:mm:ss" form.
                if (request.get("fk_numSocio").getAsInt() == 1024 && request.has("data_tarefa")
                        && day.equals(request.get("data_tarefa").getAsString()) && hour.equals(request.get("hora_tarefa").getAsString())) {
                    return request;
                }
            }
            // Null means member 1024 has no request at that day and hour.
            return null;
        }
    }

    private static VirtualGymCheckPtAvailability fragment(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null means the container holds no fragment or a different section, which the callers'
        // wait conditions rely on.
        return fragment instanceof VirtualGymCheckPtAvailability ? (VirtualGymCheckPtAvailability) fragment : null;
    }
}
