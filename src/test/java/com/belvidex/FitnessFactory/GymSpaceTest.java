/*
 * Robolectric tests for booking one-hour blocks of the gym room on the week view of the
 * reservations screen, checked against the backend's roomBookings array. A tap on a block opens a
 * dialog whose positive button label tells whether it offers to book or to cancel. Confirming
 * shows a result dialog, and dismissing that triggers a reload that must finish before the next
 * tap. The backend is read and changed only inside synchronized(backend), including while a
 * booking dialog is open to stand for another member booking at the same moment.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: booking gym space ("Sala de Musculação", a reservation type of "Mapa de Aulas") on the day's blocks, and the live occupancy. */
public class GymSpaceTest extends AppTestBase {

    /**
     * An ISO yyyy-MM-dd date, the same form as the bookings' "data" field, computed once when the
     * class loads.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    @Test
    public void bookingABlockTakesAPlaceAndCancellingFreesIt() {
        MainActivity main = openGymRoomTomorrow();
        View view = gymRoom(main).getView();
        // The room's current occupancy is 37, and the maximum label includes 120.
        assertEquals("37", ((TextView) view.findViewById(R.id.textViewLotation)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.textViewMaxLotation)).getText().toString().contains("120"));

        // 10:30 falls inside the 10:00–11:00 block.
        tap(main, 10, 30);
        AlertDialog book = latestDialog();
        // The positive button label reservation_fragment_6 shows that the block is offered for
        // booking.
        assertEquals(context().getString(R.string.reservation_fragment_6), book.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        book.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result dialog comes after a backend round trip, so the test waits for a new dialog
        // with the success title.
        waitFor(() -> latestDialog() != book && "Reserva efetuada".contentEquals(shadowOf(latestDialog()).getTitle()));
        JsonObject booking = memberBooking("10:00");
        assertNotNull(booking);
        // The stored booking spans the whole block, ending one hour after its start.
        assertEquals("11:00", booking.get("fim").getAsString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilLoaded();

        // the block is now the member's own booking, which a tap offers to cancel
        tap(main, 10, 30);
        AlertDialog own = latestDialog();
        // On the member's own booking, the positive button reads reservation_fragment_7, the
        // cancel offer.
        assertEquals(context().getString(R.string.reservation_fragment_7), own.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        own.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the cancel confirmation dialog replace the first one before
        // it is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(latestDialog() != own);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> memberBooking("10:00") == null);
    }

    @Test
    public void aBlockAlreadyTakenIsNotBooked() {
        MainActivity main = openGymRoomTomorrow();
        // the 10:00 block fills up while the member is choosing
        tap(main, 10, 30);
        AlertDialog book = latestDialog();
        synchronized (backend) {
            // Ten bookings by other member numbers (ids 100–109) for the same block are added
            // while the booking dialog is open. The refusal message treats that block as full.
            for (int i = 0; i < 10; i++) {
                JsonObject other = new JsonObject();
                other.addProperty("id", 100 + i);
                other.addProperty("numSocio", String.valueOf(5000 + i));
                other.addProperty("fk_idGinasio", 1);
                other.addProperty("fk_idTiposReserva", 3);
                other.addProperty("data", TOMORROW);
                other.addProperty("inicio", "10:00");
                other.addProperty("fim", "11:00");
                other.addProperty("modoReserva", 1);
                backend.data().getAsJsonArray("roomBookings").add(other);
            }
        }
        // The booking is confirmed only after the block has filled, so the refusal has to come
        // from the check made at confirmation time.
        book.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> latestDialog() != book);
        AlertDialog refused = latestDialog();
        assertEquals("Reserva não efetuada", shadowOf(refused).getTitle().toString());
        assertEquals("O período das 10:00 já está lotado.", shadowOf(refused).getMessage().toString());
        assertNull(memberBooking("10:00"));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilLoaded();

        // reloaded, that block and the 11:00 one (full from the start) answer no tap
        tap(main, 10, 30);
        tap(main, 11, 30);
        // No new dialog appeared after either tap, so the refusal dialog is still the latest one.
        assertSame(refused, latestDialog());
    }

    // ---- helpers

    /** Opens "Mapa de Aulas", picks the "Sala de Musculação" tab and goes to tomorrow (whose blocks can be booked at any hour). */
    private MainActivity openGymRoomTomorrow() {
        MainActivity main = signIn();
        openSection(main, "Mapa de Aulas");
        // The reservations fragment loads its categories asynchronously, and tab position 1 is the
        // gym room, as the check after this wait confirms.
        waitFor(() -> tabs(main) != null && tabs(main).getAdapter() != null && tabs(main).getAdapter().getItemCount() == 3);
        View tab = tabs(main).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sala de Musculação", ((TextView) tab.findViewById(R.id.textViewDesc)).getText().toString());
        tab.performClick();
        waitFor(() -> gymRoom(main) != null && gymRoom(main).getView() != null);
        // The occupancy figure appearing marks the gym room fragment as loaded.
        waitFor(() -> "37".contentEquals(((TextView) gymRoom(main).getView().findViewById(R.id.textViewLotation)).getText()));
        waitUntilLoaded();
        // nextButton moves the day view forward one day, to tomorrow.
        gymRoom(main).getView().findViewById(R.id.nextButton).performClick();
        waitUntilLoaded();
        return main;
    }

    /** Waits until the screen's progress dialog (the day's blocks loading) has gone. */
    private static void waitUntilLoaded() {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is absent or no longer showing both count as loaded.
            return dialog == null || !dialog.isShowing();
        });
    }

    private static void tap(MainActivity main, int hour, int minute) {
        // WeekViewTap turns the hour and minute into a tap on the week view.
        WeekViewTap.tap(main.findViewById(R.id.weekView), hour, minute);
    }

    private JsonObject memberBooking(String inicio) {
        synchronized (backend) {
            for (JsonElement element : backend.data().getAsJsonArray("roomBookings")) {
                JsonObject booking = element.getAsJsonObject();
                // Matches bookings by member number "1024", tomorrow's date and start time.
                // Entries without a "data" field are skipped rather than read.
                if ("1024".equals(booking.get("numSocio").getAsString()) && booking.has("data")
                        && TOMORROW.equals(booking.get("data").getAsString()) && inicio.equals(booking.get("inicio").getAsString())) {
                    return booking;
                }
            }
            return null;
        }
    }

    private static RecyclerView tabs(MainActivity main) {
        Fragment reserv = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns null until the container holds the reservations fragment with a view, so it can
        // be polled inside waitFor.
        return reserv instanceof VirtualGymOnlineReservActivity && reserv.getView() != null
                ? reserv.getView().findViewById(R.id.listViewFilterCategories) : null;
    }

    private static VirtualGymGymReservationsFragment gymRoom(MainActivity main) {
        Fragment reserv = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The gym room fragment is the child tagged "3". The container fragment is not
        // null-checked, so this is only called after tabs() has found it.
        return (VirtualGymGymReservationsFragment) reserv.getChildFragmentManager().findFragmentByTag("3");
    }
}
