/*
 * Robolectric tests for the activity history list reached through the "Marcações" title-bar
 * sub-menu. Rows in the RecyclerView are found by their bound title text and scrolled into view
 * before use. Changes are checked in the backend's historyEntries array, under the backend lock.
 * The tests cover month navigation, the type filter, opening a plan session or a group class,
 * deleting plan sessions by menu or swipe, and leaving the section before its data arrives.
 */
package com.belvidex.FitnessFactory;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the activity history, the appointments' sub-option "History" (reached from the title bar's sub-menu). */
public class HistoryTest extends AppTestBase {

    /**
     * Title of this month's plan session. After it is deleted, the test expects entry id 701 to be
     * gone from the backend.
     */
    private static final String PLAN_ROW = "Plano Força | Scheme 1 | PLAN A";

    @Test
    public void openAPlanSessionOfTheMonthAndDeleteIt() {
        MainActivity main = openHistory();
        RecyclerView list = main.findViewById(R.id.listHistory);
        waitFor(() -> titles(list).contains(PLAN_ROW));
        // The same month also holds a group class, a gym entry and a PT session.
        assertTrue(titles(list).containsAll(List.of("Pilates", "Entrada no ginásio | 07:10", "Sessão PT | Marta Lopes | 18:00")));

        row(list, PLAN_ROW).performClick();
        VirtualGymHistoryTrainingPlan plan = next(main, VirtualGymHistoryTrainingPlan.class);
        ListView exercises = plan.findViewById(R.id.listHistory);
        waitFor(() -> exercises.getAdapter() != null);
        // The plan session lists two exercises.
        assertEquals(List.of("Leg Press", "Passadeira"), rowTexts(exercises, R.id.itemTextViewName));
        // the leg press's records, by evolution type: load and load (RM)
        GridView records = exercises.getAdapter().getView(0, null, exercises).findViewById(R.id.gridViewRecords);
        // The first exercise's record grid has two entries.
        assertEquals(2, records.getAdapter().getCount());

        // the session's delete, confirmed, goes back to the list, which deletes it
        shadowOf(plan).clickMenuItem(R.id.itemDelete);
        // The delete menu item asks for confirmation, and its positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The plan screen only sets its result. Handing it to MainActivity is what starts the
        // deletion in the list.
        shadowOf(main).receiveResult(plan.getIntent(), shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent());
        waitFor(() -> !titles(list).contains(PLAN_ROW));
        synchronized (backend) {
            assertFalse(historyIds().contains("701"));
        }

        // it stays gone after the month before and back
        main.findViewById(R.id.previousButton).performClick();
        // The previous month shows a different plan session.
        waitFor(() -> titles(list).contains("Plano Força | Scheme 2 | PLAN B"));
        main.findViewById(R.id.nextButton).performClick();
        waitFor(() -> titles(list).contains("Pilates"));
        assertFalse(titles(list).contains(PLAN_ROW));
    }

    @Test
    public void historyLeftBeforeItsAnswerLeavesTheNextSectionOn() {
        MainActivity main = signIn();
        // The same runnable opens History in both cases, and a different section is picked before
        // the answer comes.
        Runnable open = () -> tapHistoryOption(main);
        openSection(main, "Marcações");
        leaveBeforeTheAnswer(main, open, "Metas");
        // The section chosen last stays in the container, and the late history answer does not
        // replace it.
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        // or while the session is renewed
        openSection(main, "Marcações");
        leaveWhileTheSessionIsRenewed(main, open, "Metas");
        assertEquals(VirtualGymGoalsActivity.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void swipeDeletesOnlyPlanSessions() {
        MainActivity main = openHistory();
        RecyclerView list = main.findViewById(R.id.listHistory);
        waitFor(() -> titles(list).contains(PLAN_ROW));

        // RowSwipe swipes the plan row and taps, which removes the row.
        RowSwipe.swipeAndTap(list, row(list, PLAN_ROW), 0, 1, 150);
        waitFor(() -> !titles(list).contains(PLAN_ROW));

        // a group class is not sent for deletion, and its "Deleting…" spinner closes
        RowSwipe.swipeAndTap(list, row(list, "Pilates"), 0, 1, 150);
        // The group class still briefly opens a "Deleting…" progress dialog, which must already be
        // closed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        synchronized (backend) {
            assertFalse(historyIds().contains("701"));
            // The deleted plan session's entry is gone and entry 702 remains, so only one delete
            // was sent.
            assertTrue(historyIds().contains("702"));
        }
        assertTrue(titles(list).contains("Pilates"));
    }

    @Test
    public void aGroupClassAttended() {
        MainActivity main = openHistory();
        RecyclerView list = main.findViewById(R.id.listHistory);
        waitFor(() -> titles(list).contains("Pilates"));

        row(list, "Pilates").performClick();
        VirtualGymDetailsGroupClass details = next(main, VirtualGymDetailsGroupClass.class);
        waitFor(() -> text(details, R.id.textViewModalidade).equals("Pilates"));
        // The details show the start and end times and the duration in minutes.
        assertEquals("12:00 - 12:50 | 50'", text(details, R.id.textViewDuration));
        assertEquals("Teacher: Joana Reis", text(details, R.id.textViewProfessor));
    }

    @Test
    public void monthsBackAndForthAndTheTypeFilter() {
        MainActivity main = openHistory();
        RecyclerView list = main.findViewById(R.id.listHistory);
        waitFor(() -> titles(list).contains(PLAN_ROW));

        main.findViewById(R.id.previousButton).performClick();
        waitFor(() -> titles(list).contains("Plano Força | Scheme 2 | PLAN B"));
        assertEquals(2, titles(list).size());
        // The previous month has exactly two rows, and the second is a plan review.
        assertTrue(titles(list).get(1).startsWith("Revisão do Plano | "));

        main.findViewById(R.id.nextButton).performClick();
        waitFor(() -> titles(list).contains(PLAN_ROW));

        // only the appointments: this month has two
        shadowOf(main).clickMenuItem(R.id.calendartype_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.checkboxSelectAll)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.checkboxEventos)).setChecked(true);
        ((android.support.v7.app.AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(list).size() == 2);
        // The order of the two appointments is not fixed, so either position is accepted.
        assertTrue(titles(list).get(0).startsWith("Avaliação Física | ") || titles(list).get(1).startsWith("Avaliação Física | "));

        // none: the empty month panel
        shadowOf(main).clickMenuItem(R.id.calendartype_filter);
        filter = ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.checkboxEventos)).setChecked(false);
        ((android.support.v7.app.AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no type checked, the list is hidden and the empty panel shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutEmpty).getVisibility());
        assertEquals("You have no activity recorded this month.", text(main, R.id.textViewDescricao));
    }

    // ---- helpers

    /** Signs in, opens "Marcações" and picks "History" in the title bar's sub-menu. */
    private static MainActivity openHistory() {
        MainActivity main = signIn();
        openSection(main, "Marcações");
        settle();
        tapHistoryOption(main);
        waitFor(() -> main.findViewById(R.id.listHistory) != null);
        return main;
    }

    private static void tapHistoryOption(MainActivity main) {
        // Clicking the action bar's custom title view opens the sub-menu list.
        main.getSupportActionBar().getCustomView().performClick();
        ListView options = main.findViewById(R.id.listViewFragmentOptionsList);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Each option row is built from the adapter and clicked directly, without being laid
            // out in the list.
            View row = options.getAdapter().getView(i, null, options);
            if (((TextView) row.findViewById(R.id.option)).getText().toString().equals("History")) {
                row.performClick();
                return;
            }
        }
        // Fails the test if no option reads "History".
        throw new AssertionError("no History sub-option");
    }

    /** The rows' titles, as the list's adapter binds them (none while the list is hidden). */
    private static List<String> titles(RecyclerView list) {
        // While the list is hidden, an empty list is returned so that waitFor predicates never
        // match stale rows.
        if (list.getVisibility() != View.VISIBLE) {
            return new ArrayList<>();
        }
        return rowTexts(list, R.id.itemTextViewTitle);
    }

    /** The row with that title, scrolled into view. */
    private static View row(RecyclerView list, String title) {
        // The title must be present. Its adapter position is scrolled to, and the test waits for
        // the view holder to be bound.
        int position = titles(list).indexOf(title);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> historyIds() {
        List<String> out = new ArrayList<>();
        // Callers must hold the backend lock, as this reads the shared array without taking it.
        for (JsonElement element : backend.data().getAsJsonArray("historyEntries")) {
            out.add(element.getAsJsonObject().get("idClientesHistoricoTreinosAtividadesGrupo").getAsString());
        }
        return out;
    }
}
