/*
 * Robolectric tests for "Serviços PT", which lists member 1024's PT packages as periods and opens
 * a period's payments in a details screen. Each filter is set through its dialog's check boxes and
 * number pickers, and the positive button then applies it. Idling the main looper lets the list
 * update before its count is read. Other tests switch the reservation type through a choice dialog
 * and leave the section before the periods arrive. The fragment helper returns null until the
 * section is showing, which the waits use.
 */
package com.belvidex.FitnessFactory;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the member's PT packages on "Serviços PT": periods, sessions used, payments, and the filters. */
public class PtPackagesTest extends AppTestBase {

    @Test
    public void thePeriodsShowTheirSessionsAndPayments() {
        MainActivity main = openPtServices();
        View screen = fragment(main).getView();
        assertEquals("Sessões de PT", text(screen, R.id.textViewChooseType));
        assertEquals(context().getString(R.string.sessoes_soltas_label), text(screen, R.id.textViewState));
        // The loose-sessions row shows 1 for the PT type.
        assertEquals("1", text(screen, R.id.textViewVagas));
        ListView periods = screen.findViewById(R.id.listViewPeriods);
        // The backend returns two periods for this type, one active and one inactivated.
        assertEquals(2, periods.getAdapter().getCount());
        // newest first: 2 of its 3 sessions are booked (the inactive payment doesn't count)
        View current = row(periods, 0);
        assertEquals("2/3", text(current, R.id.textViewVagas));
        assertEquals(context().getString(R.string.active), text(current, R.id.textViewState));
        assertEquals(context().getString(R.string.inativated), text(row(periods, 1), R.id.textViewState));

        // A click on the newest period opens its details screen, which next returns.
        periods.performItemClick(current, 0, 0);
        VirtualGymPeriodDetailsActivity details = next(main, VirtualGymPeriodDetailsActivity.class);
        SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -20);
        // The period text begins with the start date 20 days back, formatted as dd-MM-yyyy.
        assertTrue(((TextView) details.findViewById(R.id.textViewPeriod)).getText().toString().startsWith(shown.format(start.getTime())));
        ListView payments = details.findViewById(R.id.listViewPayments);
        // The period has four payments: booked ones, one not booked and one inactivated.
        assertEquals(4, payments.getAdapter().getCount());
        // the later session first; the two paid the same day without a session keep the server's order
        List<String> states = rowTexts(payments, R.id.textViewState);
        assertTrue(states.toString(), states.get(1).startsWith(context().getString(R.string.not_reserved)));
        assertTrue(states.toString(), states.get(2).startsWith(context().getString(R.string.inativated)));

        // only the booked payments
        shadowOf(details).clickMenuItem(R.id.itemFilter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.checkboxPlanos)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.checkboxAulas)).setChecked(false);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, payments.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertTrue(text(row(payments, i), R.id.textViewState).startsWith(context().getString(R.string.reserved)));
        }
    }

    @Test
    public void thePeriodFiltersChooseByStateAndMonth() {
        MainActivity main = openPtServices();
        ListView periods = fragment(main).getView().findViewById(R.id.listViewPeriods);

        AlertDialog filter = openFilter(main);
        ((CheckBox) filter.findViewById(R.id.checkboxAtive)).setChecked(false);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, periods.getAdapter().getCount());
        assertEquals(context().getString(R.string.inativated), text(row(periods, 0), R.id.textViewState));

        // both states, in the month the old period ran
        LocalDate old = LocalDate.now().minusDays(150);
        filter = openFilter(main);
        ((CheckBox) filter.findViewById(R.id.checkboxAtive)).setChecked(true);
        ((CheckBox) filter.findViewById(R.id.checkboxDateFiter)).setChecked(true);
        ((NumberPicker) filter.findViewById(R.id.picker_month)).setValue(old.getMonthValue());
        ((NumberPicker) filter.findViewById(R.id.picker_year)).setValue(old.getYear());
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, periods.getAdapter().getCount());
        assertEquals(context().getString(R.string.inativated), text(row(periods, 0), R.id.textViewState));

        // and in this month
        filter = openFilter(main);
        ((NumberPicker) filter.findViewById(R.id.picker_month)).setValue(LocalDate.now().getMonthValue());
        ((NumberPicker) filter.findViewById(R.id.picker_year)).setValue(LocalDate.now().getYear());
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, periods.getAdapter().getCount());
        // Only the current period falls in this month, and it keeps its "2/3" count.
        assertEquals("2/3", text(row(periods, 0), R.id.textViewVagas));
    }

    @Test
    public void anotherReservationTypeShowsItsPeriodsAndBookedSessions() {
        MainActivity main = openPtServices();
        View screen = fragment(main).getView();
        screen.findViewById(R.id.relativeLayoutChooseType).performClick();
        // Item 1 of the type choice is "Natação", as the title assert that follows confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Natação", text(screen, R.id.textViewChooseType));
        assertEquals(context().getString(R.string.sessoes_reservadas_label), text(screen, R.id.textViewState));
        assertEquals("1", text(screen, R.id.textViewVagas));
        ListView periods = screen.findViewById(R.id.listViewPeriods);
        assertEquals(1, periods.getAdapter().getCount());
        // For this type the period row shows a plain count, "2", with no total after a slash.
        assertEquals("2", text(row(periods, 0), R.id.textViewVagas));

        // The loose-reservations row opens the same details screen, listing that type's single
        // free booking.
        screen.findViewById(R.id.linearLayoutLooseReservations).performClick();
        VirtualGymPeriodDetailsActivity details = next(main, VirtualGymPeriodDetailsActivity.class);
        ListView bookings = details.findViewById(R.id.listViewPayments);
        assertEquals(1, bookings.getAdapter().getCount());
        assertEquals("Natação livre", text(row(bookings, 0), R.id.textViewTransation));
    }

    @Test
    public void leavingBeforeThePeriodsArriveLeavesTheNextSectionOn() {
        MainActivity main = signIn();
        // The same drawer tap is reused for both ways of leaving, each time toward "Metas".
        Runnable open = () -> tapDrawerRow(main, "Serviços PT");
        leaveBeforeTheAnswer(main, open, "Metas");
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // or while the session is renewed
        leaveWhileTheSessionIsRenewed(main, open, "Metas");
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void theFilterConfirmedBeforeThePeriodsArriveLeavesThemAllToShow() {
        MainActivity main = signIn();
        // settle is called before the backend lock is taken, so the sign-in's own requests are out
        // of the way.
        settle();
        // the stand-in answers nothing while it is held: the filter is confirmed before the periods are in
        synchronized (backend) {
            openSection(main, "Serviços PT");
            openFilter(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView periods = fragment(main).getView().findViewById(R.id.listViewPeriods);
        waitFor(() -> periods.getAdapter() != null);
        // Both periods are shown, so the early confirmed filter hid nothing.
        assertEquals(2, periods.getAdapter().getCount());
    }

    // ---- helpers

    private MainActivity openPtServices() {
        MainActivity main = signIn();
        openSection(main, "Serviços PT");
        waitFor(() -> fragment(main) != null && fragment(main).getView() != null
                && ((ListView) fragment(main).getView().findViewById(R.id.listViewPeriods)).getAdapter() != null);
        return main;
    }

    private static AlertDialog openFilter(MainActivity main) {
        // The menu click only posts the dialog, so the looper is idled before the latest dialog is
        // taken.
        shadowOf(main).clickMenuItem(R.id.itemFilter);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static VirtualGymPTInfoActivity fragment(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null while the container holds another section or nothing, so the wait conditions keep
        // waiting.
        return fragment instanceof VirtualGymPTInfoActivity ? (VirtualGymPTInfoActivity) fragment : null;
    }

}
