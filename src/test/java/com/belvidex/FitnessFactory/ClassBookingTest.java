/*
 * Exercises the group-class timetable of "Mapa de Aulas" under Robolectric against the in-process
 * backend. openTomorrow signs in, waits for the class list fragment and pages to tomorrow. row
 * then finds a class's row by scrolling through the list. Tests press row controls, confirm
 * dialogs with confirm, and check row texts and visibilities against the backend's bookings,
 * waiting list and favourites arrays, read under the backend lock. memberBooking recognises member
 * 1024's booking by class id, modoReserva and tomorrow's date.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the week's group classes of "Mapa de Aulas": book, cancel, waiting list, favourites, live classes. */
public class ClassBookingTest extends AppTestBase {

    /**
     * Computed once when the class loads, in ISO form, for example 2024-05-18, the same form as
     * data_atividade in the bookings.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();

    @Test
    public void bookingAClassTakesAPlaceAndShowsItBooked() {
        MainActivity main = openTomorrow();
        // the reservation types of the gym follow the group classes in the bar above
        RecyclerView types = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.listViewFilterCategories);
        // The bar holds three reservation types.
        assertEquals(3, types.getAdapter().getItemCount());

        View yoga = row(main, "Yoga");
        // The counter reads "booked/capacity" after two leading spaces: Yoga starts with one
        // booking out of 12.
        assertEquals("  1/12", text(yoga, R.id.itemTextViewPreReserves));
        yoga.findViewById(R.id.itemPreReserveButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context().getString(R.string.pre_reserve_sucess_toast), ShadowToast.getTextOfLatestToast());
        // The row is looked up again on each check because the list rebuilds its row views after
        // the backend answers, so an old view would never change.
        waitFor(() -> row(main, "Yoga").findViewById(R.id.itemReservaEfetuada).getVisibility() == View.VISIBLE);
        yoga = row(main, "Yoga");
        assertEquals("  2/12", text(yoga, R.id.itemTextViewPreReserves));
        assertEquals(View.VISIBLE, yoga.findViewById(R.id.itemDesmarcar).getVisibility());
        assertEquals(View.GONE, yoga.findViewById(R.id.itemPreReserveButton).getVisibility());
        // modoReserva 1 is the same mode as the seeded booking in the cancelling test; the live
        // booking below uses 2.
        assertNotNull(memberBooking("103", 1));

        // the class details show the new count
        yoga.performClick();
        VirtualGymDetailsGroupClasses_ClassesSector details = next(main, VirtualGymDetailsGroupClasses_ClassesSector.class);
        assertEquals("Yoga", ((TextView) details.findViewById(R.id.textViewModalidade)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.textViewProfessor)).getText().toString().endsWith("Sofia Lopes"));
        assertTrue(((TextView) details.findViewById(R.id.textViewOcupacao)).getText().toString().endsWith("2/12"));
    }

    @Test
    public void cancellingABookingFreesItsPlace() {
        // Seeds member 1024's booking of class 103 for tomorrow, so Yoga starts at 2/12 and shows
        // its cancel control.
        synchronized (backend) {
            JsonObject booking = new JsonObject();
            booking.addProperty("idReserva", 50);
            booking.addProperty("numSocio", "1024");
            booking.addProperty("id_funcionariosAtividadesGrupo", "103");
            booking.addProperty("data_atividade", TOMORROW);
            booking.addProperty("modoReserva", 1);
            booking.addProperty("dataRegistoReserva", LocalDate.now() + " 08:00:00");
            backend.data().getAsJsonArray("classBookings").add(booking);
        }
        MainActivity main = openTomorrow();
        View yoga = row(main, "Yoga");
        assertEquals("  2/12", text(yoga, R.id.itemTextViewPreReserves));
        yoga.findViewById(R.id.itemDesmarcar).performClick();
        // Cancelling asks for confirmation first.
        confirm();
        waitFor(() -> row(main, "Yoga").findViewById(R.id.itemPreReserveButton).getVisibility() == View.VISIBLE);
        assertEquals("  1/12", text(row(main, "Yoga"), R.id.itemTextViewPreReserves));
        assertNull(memberBooking("103", 1));
    }

    @Test
    public void aFullClassOffersTheWaitingList() {
        MainActivity main = openTomorrow();
        View zumba = row(main, "Zumba");
        // Zumba is full at 2/2, so its book button is hidden and the waiting list is offered
        // instead.
        assertEquals("  2/2", text(zumba, R.id.itemTextViewPreReserves));
        assertEquals(View.GONE, zumba.findViewById(R.id.itemPreReserveButton).getVisibility());
        assertEquals("Aula lotada: pode entrar na lista de espera.", text(zumba, R.id.itemReserva3hoursError));
        assertEquals("Entrar na lista de espera", text(zumba, R.id.itemWaitList));

        zumba.findViewById(R.id.itemWaitList).performClick();
        confirm();
        waitFor(() -> text(row(main, "Zumba"), R.id.itemWaitList).equals("Sair da lista de espera"));
        synchronized (backend) {
            // The entry is read at index 0 because the waiting list starts empty; the test later
            // expects it empty again after leaving.
            JsonObject entry = backend.data().getAsJsonArray("classWaitingList").get(0).getAsJsonObject();
            assertEquals("1024", entry.get("numSocio").getAsString());
            assertEquals("104", entry.get("id_funcionariosAtividadesGrupo").getAsString());
        }

        row(main, "Zumba").findViewById(R.id.itemWaitList).performClick();
        confirm();
        waitFor(() -> text(row(main, "Zumba"), R.id.itemWaitList).equals("Entrar na lista de espera"));
        synchronized (backend) {
            assertEquals(0, backend.data().getAsJsonArray("classWaitingList").size());
        }
    }

    @Test
    public void theFavouritesFilterShowsOnlyTheStarredClasses() {
        MainActivity main = openTomorrow();
        row(main, "Funcional").findViewById(R.id.itemImageViewFavoritos).performClick();
        // Starring Funcional brings the favourites to 2, so Yoga must already be starred in the
        // fixture, which is why the filter below shows both.
        waitFor(() -> {
            synchronized (backend) {
                return backend.data().getAsJsonArray("classFavourites").size() == 2;
            }
        });

        // The menu item toggles the filter. Idling the main looper lets the list refresh before
        // the rows are counted, and the second click restores all 3 classes.
        shadowOf(main).clickMenuItem(R.id.classes_favoritos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(main).getAdapter().getCount());
        assertNotNull(row(main, "Yoga"));
        assertNotNull(row(main, "Funcional"));
        assertNull(row(main, "Zumba"));

        shadowOf(main).clickMenuItem(R.id.classes_favoritos);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(main).getAdapter().getCount());
    }

    @Test
    public void aLiveClassIsBookedAndItsLinkOpened() {
        MainActivity main = openTomorrow();
        View funcional = row(main, "Funcional");
        // Live places have their own counter, here 0 of 30.
        assertEquals("  0/30", text(funcional, R.id.itemTextViewLiveReserves));
        funcional.findViewById(R.id.textViewLive).performClick();
        // Other activities may be queued first, so the wait is on an ACTION_VIEW intent, whose
        // data is the class's live link.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        assertEquals("https://zoom.example/j/555", shadowOf(main).getNextStartedActivity().getDataString());
        // Opening the live link also records a mode 2 booking for class 105.
        assertNotNull(memberBooking("105", 2));
    }

    @Test
    public void leavingBeforeTheReservationTypesArriveLeavesTheNextSectionOn() {
        MainActivity main = signIn();
        Runnable open = () -> tapDrawerRow(main, "Mapa de Aulas");
        // The section is left for "Metas" before the reservation types arrive. Goals must still be
        // shown afterwards, so a late answer must not bring the timetable back.
        leaveBeforeTheAnswer(main, open, "Metas");
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // or while the session is renewed
        leaveWhileTheSessionIsRenewed(main, open, "Metas");
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    // ---- helpers

    /** Signs in, opens "Mapa de Aulas" and goes to tomorrow's classes (those that can still be booked at any hour). */
    private MainActivity openTomorrow() {
        MainActivity main = signIn();
        openSection(main, "Mapa de Aulas");
        // classes(main) is null until the timetable fragment is in the container. Today's list
        // must be non-empty before paging.
        waitFor(() -> classes(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() > 0);
        // The next button moves the list forward one day, to tomorrow.
        classes(main).getView().findViewById(R.id.nextButton).performClick();
        waitFor(() -> row(main, "Zumba") != null);
        return main;
    }

    /** Presses the positive button of the dialog on screen. */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Pressing the positive button is what sends the action that the dialog was confirming.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JsonObject memberBooking(String classId, int modoReserva) {
        synchronized (backend) {
            for (JsonElement element : backend.data().getAsJsonArray("classBookings")) {
                JsonObject booking = element.getAsJsonObject();
                // The date is read only when present, so bookings without data_atividade are
                // skipped rather than failing.
                if ("1024".equals(booking.get("numSocio").getAsString()) && classId.equals(booking.get("id_funcionariosAtividadesGrupo").getAsString())
                        && booking.get("modoReserva").getAsInt() == modoReserva && booking.has("data_atividade")
                        && TOMORROW.equals(booking.get("data_atividade").getAsString())) {
                    return booking;
                }
            }
            return null;
        }
    }

    private static VirtualGymListClassesActivity classes(MainActivity main) {
        Fragment reserv = main.getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(reserv instanceof VirtualGymOnlineReservActivity)) {
            // Null lets waiting conditions call this before the timetable fragment replaces
            // whatever the container held.
            return null;
        }
        // The class list is the child fragment tagged "0" of the timetable fragment.
        return (VirtualGymListClassesActivity) reserv.getChildFragmentManager().findFragmentByTag("0");
    }

    private static ListView list(MainActivity main) {
        return classes(main).getView().findViewById(R.id.listHistory);
    }

    /** The list's row of the class with that name, scrolled into view as a member would; null when the list doesn't show it. */
    private static View row(MainActivity main, String name) {
        ListView list = list(main);
        if (list.getAdapter() == null) {
            // Null before the adapter exists, so waiting conditions can call row while the list is
            // still loading.
            return null;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A ListView only has child views for visible rows. Selecting each position in turn
            // and idling the looper lays out the rows around it, so off-screen classes are found
            // too. The returned view can be recycled by later scrolling, so callers look the row
            // up again.
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                if (name.contentEquals(((TextView) child.findViewById(R.id.itemTextViewTitle)).getText())) {
                    return child;
                }
            }
        }
        return null;
    }

}
