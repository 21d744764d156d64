/*
 * Robolectric tests that drive the goals screens end to end and check both what the rows show and
 * the JSON records the backend fixture stores. Each test signs in and opens the "Metas" fragment.
 * From there it may open the history activity from the main menu, and from the history open the
 * insert or edit activity from its menu. Screens load asynchronously, so helpers wait for an
 * adapter or a save-button label before acting. Results are handed back with receiveResult, which
 * makes the earlier screen reload. Backend data is read or seeded inside synchronized(backend),
 * and records are deep-copied out so later writes cannot change what a test asserts on.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GoalsTest extends AppTestBase {

    /**
     * Format for dates as the backend records store them (dataInicio, dataLimite).
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Format for dates as the screens display them, in day-month-year order.
     */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @Test
    public void memberSeesGoalsByModuleAndCreatesOne() {
        // openGoals returns only once the goals list has an adapter, so the rows below can be read
        // at once.
        MainActivity main = signIn();
        Fragment goals = openGoals(main);
        ListView list = goals.getView().findViewById(R.id.listGoalsListView);
        assertEquals("AVALIAÇÃO FÍSICA", text(goals.getView(), R.id.textViewGoalDescription));
        // the trainer's goals of the first module
        assertEquals(2, list.getAdapter().getCount());
        View weight = row(list, 0);
        assertEquals("Peso", text(weight, R.id.textviewNameOfGoal));
        // The target value is in the first text view and the current measured value in the second
        // (70.2 kg here).
        assertEquals("68 kg", text(weight, R.id.textviewValueOfGoal));
        assertEquals("70.2 kg", text(weight, R.id.textviewValueOfGoalNow));
        assertEquals("Restam 28 dias", text(weight, R.id.textviewInfoDias));
        // The achievement date is built from today minus 14 days, so the fixture must date that
        // goal relative to the day the test runs.
        assertEquals("Meta atingida em 46 dia(s) - " + DISPLAY.format(LocalDate.now().minusDays(14)),
                text(row(list, 1), R.id.textviewCriator));
        // the member's own goals: one set, one not
        goals.getView().findViewById(R.id.radioButtonMeu).performClick();
        // The same ListView and adapter now show the member's goals, and the weight target becomes
        // 69 kg.
        assertEquals("69 kg", text(row(list, 0), R.id.textviewValueOfGoal));
        assertEquals("Esta meta não se encontra definida", text(row(list, 1), R.id.textviewCriator));
        // a row that showed the trainer's running weight goal, reused for the goal not set
        list.getAdapter().getView(1, weight, list);
        // Asking the adapter for position 1 with the old weight row as convertView checks that
        // binding a goal that is not set resets the reused view.
        assertEquals("Esta meta não se encontra definida", text(weight, R.id.textviewCriator));
        // Without this reset, the status icon and day count left over from the running weight goal
        // would stay visible on the recycled row.
        assertEquals(View.INVISIBLE, weight.findViewById(R.id.imageViewStatus).getVisibility());
        assertEquals(View.GONE, weight.findViewById(R.id.textviewInfoDias).getVisibility());
        // the next module's tab: a trainer's goal that starts in three days
        goals.getView().findViewById(R.id.radioButtonProf).performClick();
        ((TabHost) goals.getView().findViewById(R.id.tabHost)).setCurrentTab(1);
        // The second tab only lists trainer goals after radioButtonProf is selected again. The
        // description header follows the tab.
        assertEquals("PLANO DE TREINO", text(goals.getView(), R.id.textViewGoalDescription));
        assertEquals("Treinos por semana", text(row(list, 0), R.id.textviewNameOfGoal));
        // A goal whose start date is in the future shows a countdown to its start instead of the
        // days remaining.
        assertEquals("Inicia em 3 dias", text(row(list, 0), R.id.textviewInfoDias));
        ((TabHost) goals.getView().findViewById(R.id.tabHost)).setCurrentTab(0);
        // This puts the screen back on the first tab with the member's goals, the state used at
        // the checks on the member's weight and not-set goals above.
        goals.getView().findViewById(R.id.radioButtonMeu).performClick();

        // openHistory clicks the main menu's goToHistoric item and waits for the history list's
        // adapter.
        VirtualGymGoalsHistoryActivity history = openHistory(main);
        ListView historyList = history.findViewById(R.id.listViewHistoricByParameter);
        // The spinner starts on the first goal type, weight, with its latest recorded value beside
        // it.
        assertEquals("Peso", text(history, R.id.spinnerTipoValor));
        assertEquals("70.2 kg", text(history, R.id.textViewUltimoRegisto));
        assertEquals(2, historyList.getAdapter().getCount());
        history.findViewById(R.id.spinnerTipoValor).performClick();
        // Clicking the spinner shows its choices as an AlertDialog list. Item 1 is fat mass.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Massa gorda", text(history, R.id.spinnerTipoValor));
        // The list is filtered by the chosen type, and only one fat-mass entry exists at this
        // point.
        assertEquals(1, historyList.getAdapter().getCount());

        VirtualGymInsertGoalActivity insert = openInsert(history);
        // The insert screen takes its goal type from the history spinner's current choice and
        // shows it in capitals.
        assertEquals("MASSA GORDA", text(insert, R.id.textViewGoalType));
        ((EditText) insert.findViewById(R.id.editTextValor)).setText("24");
        choose(insert, R.id.buttonValidation, 1);      // Menor ou igual
        choose(insert, R.id.buttonRepresentation, 0);  // Valor absoluto
        choose(insert, R.id.buttonRangeType, 1);       // Semanas
        // Confirms the start-date picker as it opens. The stored dataInicio checked below is
        // today.
        pickStartToday(insert);
        ((EditText) insert.findViewById(R.id.editTextRange)).setText("8");
        insert.findViewById(R.id.buttonSave).performClick();
        // Saving is asynchronous, so the test waits until the activity finishes before it reads
        // the backend.
        waitFor(insert::isFinishing);

        JsonObject created = lastGoal();
        // For each list choice checked in these tests, the stored id is the chosen item index plus
        // one: validation item 1 is stored as 2, and range type 1 as 2.
        assertEquals(2, created.get("fk_idMetas").getAsInt());
        assertEquals(2, created.get("fk_idTipoMetas").getAsInt());
        assertEquals("24", created.get("valorMeta").getAsString());
        assertEquals(2, created.get("fk_idCriterioComparacao").getAsInt());
        assertEquals(2, created.get("fk_idPeriodicidade").getAsInt());
        assertEquals(ISO.format(LocalDate.now()), created.get("dataInicio").getAsString());
        // The end date follows from the range: 8 with weeks gives today plus 8 weeks, which is 56
        // days after dataInicio.
        assertEquals(ISO.format(LocalDate.now().plusWeeks(8)), created.get("dataLimite").getAsString());

        // the history lists it, and the goals screen shows it as the member's goal of that kind
        shadowOf(history).receiveResult(insert.getIntent(), ConstantsNew.OPEN_GOALS_HISTORY_RELOAD, null);
        // Returning with request code OPEN_GOALS_HISTORY_RELOAD makes the history reload. The
        // fat-mass list then grows from 1 entry to 2.
        waitFor(() -> historyList.getAdapter().getCount() == 2);
        // The newest goal comes first, and its target is shown as the comparison sign followed by
        // the value: "less or equal" with 24 gives "<= 24".
        assertEquals("<= 24", text(row(historyList, 0), R.id.textViewMeta));
        history.finish();
        // Passing the history's own result code back to MainActivity is what makes the goals
        // fragment reload.
        shadowOf(main).receiveResult(history.getIntent(), shadowOf(history).getResultCode(), null);
        // The member's second goal, which had no value set before, now shows the new target with a
        // percent unit.
        waitFor(() -> list.getAdapter() != null && "24 %".equals(text(row(list, 1), R.id.textviewValueOfGoal)));
    }

    @Test
    public void goalWithoutEndDateKeepsRunning() {
        MainActivity main = signIn();
        Fragment goals = openGoals(main);
        VirtualGymGoalsHistoryActivity history = openHistory(main);
        VirtualGymInsertGoalActivity insert = openInsert(history);
        // With the spinner left alone, the insert screen opens on the first goal type, weight.
        assertEquals("PESO", text(insert, R.id.textViewGoalType));
        ((EditText) insert.findViewById(R.id.editTextValor)).setText("66");
        choose(insert, R.id.buttonValidation, 1);
        choose(insert, R.id.buttonRepresentation, 0);
        pickStartToday(insert);
        // Range type item 4 means no limit, and it is stored below as periodicity 5.
        choose(insert, R.id.buttonRangeType, 4);       // Sem limite
        assertEquals(View.GONE, insert.findViewById(R.id.editTextRange).getVisibility());
        // With no limit, the range field is hidden and the end label shows the goals_7 string in
        // place of a date.
        assertEquals(insert.getString(R.string.goals_7), text(insert, R.id.textViewFim));
        insert.findViewById(R.id.buttonSave).performClick();
        waitFor(insert::isFinishing);

        JsonObject created = lastGoal();
        String today = ISO.format(LocalDate.now());
        assertEquals(5, created.get("fk_idPeriodicidade").getAsInt());
        assertEquals(today, created.get("dataInicio").getAsString());
        // A goal with no limit stores its end date equal to its start date, not an empty value.
        assertEquals(today, created.get("dataLimite").getAsString());

        ListView historyList = history.findViewById(R.id.listViewHistoricByParameter);
        shadowOf(history).receiveResult(insert.getIntent(), ConstantsNew.OPEN_GOALS_HISTORY_RELOAD, null);
        // Weight already had two history entries, so the reload brings the count to 3.
        waitFor(() -> historyList.getAdapter().getCount() == 3);
        assertEquals("<= 66", text(row(historyList, 0), R.id.textViewMeta));
        // The dates text is goals_activity_6 filled with the start date alone.
        assertEquals(history.getString(R.string.goals_activity_6, DISPLAY.format(LocalDate.now())), text(row(historyList, 0), R.id.textViewDates));
        // on the goals screen it is the member's running goal for the weight, with no limit
        history.finish();
        shadowOf(main).receiveResult(history.getIntent(), shadowOf(history).getResultCode(), null);
        ListView list = goals.getView().findViewById(R.id.listGoalsListView);
        goals.getView().findViewById(R.id.radioButtonMeu).performClick();
        waitFor(() -> "66 kg".equals(text(row(list, 0), R.id.textviewValueOfGoal)));
        // The new 66 kg goal is now the member's running weight goal, so the row shows "Sem
        // Limite" and "-" where an end date would go.
        assertEquals("Sem Limite", text(row(list, 0), R.id.textviewInfoDias));
        assertEquals("-", text(row(list, 0), R.id.textviewEndDate));
    }

    @Test
    public void memberEditsAndCancelsOwnGoal() {
        MainActivity main = signIn();
        openGoals(main);
        VirtualGymGoalsHistoryActivity history = openHistory(main);
        ListView historyList = history.findViewById(R.id.listViewHistoricByParameter);
        View own = row(historyList, 0);
        // The first history row is the member's own weight goal, with target 69.
        assertEquals("<= 69", text(own, R.id.textViewMeta));
        // Only the member's own goals show the edit and cancel options. The second row hides them.
        assertEquals(View.VISIBLE, own.findViewById(R.id.linearLayoutPersonalOptions).getVisibility());
        assertEquals(View.GONE, row(historyList, 1).findViewById(R.id.linearLayoutPersonalOptions).getVisibility());

        own.findViewById(R.id.imageViewEdit).performClick();
        VirtualGymInsertGoalActivity edit = next(history, VirtualGymInsertGoalActivity.class);
        // The edit screen is the same insert activity. Its save button reads insert_goal_5 once
        // the goal has loaded, instead of the insert_goal_6 label used when creating.
        waitFor(() -> text(edit, R.id.buttonSave).equals(edit.getString(R.string.insert_goal_5)));
        assertEquals("69", text(edit, R.id.editTextValor));
        assertEquals("4", text(edit, R.id.editTextRange));
        ((EditText) edit.findViewById(R.id.editTextValor)).setText("67");
        edit.findViewById(R.id.buttonSave).performClick();
        waitFor(edit::isFinishing);
        // goal(3) looks the record up by idMetasClientes, so this is the record the edit changed.
        JsonObject goal = goal(3);
        assertEquals("67", goal.get("valorMeta").getAsString());
        // Only the value was changed, and the stored end date is expected to be today plus 21
        // days.
        assertEquals(ISO.format(LocalDate.now().plusDays(21)), goal.get("dataLimite").getAsString());
        shadowOf(history).receiveResult(edit.getIntent(), ConstantsNew.OPEN_GOALS_HISTORY_RELOAD, null);
        waitFor(() -> "<= 67".equals(text(row(historyList, 0), R.id.textViewMeta)));

        row(historyList, 0).findViewById(R.id.imageViewCancel).performClick();
        waitFor(() -> text(row(historyList, 0), R.id.textViewStatus).equals("Cancelada"));
        // Cancelling is done by setting the status id to 5 in the same record, not by deleting it,
        // and the row then shows "Cancelada".
        assertEquals(5, goal(3).get("fk_idStatusMetas").getAsInt());
        assertEquals(View.GONE, row(historyList, 0).findViewById(R.id.linearLayoutPersonalOptions).getVisibility());
        // the goals screen no longer counts it as the member's weight goal
        history.finish();
        // The goals screen is opened afresh rather than reloaded through receiveResult.
        Fragment goals = openGoals(main);
        goals.getView().findViewById(R.id.radioButtonMeu).performClick();
        ListView list = goals.getView().findViewById(R.id.listGoalsListView);
        // With its only weight goal cancelled, the member's weight row falls back to "goal not
        // set".
        assertEquals("Esta meta não se encontra definida", text(row(list, 0), R.id.textviewCriator));
    }

    @Test
    public void goalRowOpensTheHistoryOfThatGoal() {
        MainActivity main = signIn();
        Fragment goals = openGoals(main);
        ListView list = goals.getView().findViewById(R.id.listGoalsListView);
        // A click on the weight row opens the details activity for that goal.
        list.performItemClick(row(list, 0), 0, 0);
        VirtualGymGoalsDetails details = next(main, VirtualGymGoalsDetails.class);
        ListView detailsList = details.findViewById(R.id.listFListView);
        waitFor(() -> detailsList.getAdapter() != null);
        assertEquals(2, detailsList.getAdapter().getCount());
        assertEquals("69 kg", text(row(detailsList, 0), R.id.textviewValueOfGoal));
        // The details list both weight targets seen earlier: the member's 69 kg first, then the
        // trainer's 68 kg.
        assertEquals("68 kg", text(row(detailsList, 1), R.id.textviewValueOfGoal));
    }

    /** A member with no goals is told so, and switching to her personal goals keeps the empty Metas screen on show. */
    @Test
    public void memberWithoutGoalsSwitchesGoalType() {
        synchronized (backend) {
            // The goal types are emptied before sign-in so that the screen loads with none, and
            // the change is made under the backend's lock.
            backend.data().add("goalTypes", new JsonArray());
        }
        MainActivity main = signIn();
        openSection(main, "Metas");
        settle();
        AlertDialog none = latestDialog();
        assertEquals(main.getString(R.string.no_goals_dialog_message), shadowOf(none).getMessage().toString());
        // Dismissing the no-goals dialog must leave the fragment in place for the radio button to
        // be clicked.
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fragment goals = main.getSupportFragmentManager().findFragmentById(R.id.container);
        goals.getView().findViewById(R.id.radioButtonMeu).performClick();
        settle();
        // assertSame proves the container still holds the same fragment instance and was not
        // replaced.
        assertSame(goals, main.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(main.getString(R.string.goals_activity_2), text(goals.getView(), R.id.textViewSelectedRadio));
        assertTrue(rowTexts((ListView) goals.getView().findViewById(R.id.listGoalsListView), R.id.textviewNameOfGoal).isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private Fragment openGoals(MainActivity main) {
        openSection(main, "Metas");
        Fragment goals = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Fails fast if the "Metas" entry opened a different fragment.
        assertTrue(goals instanceof VirtualGymGoalsActivity);
        ListView list = goals.getView().findViewById(R.id.listGoalsListView);
        waitFor(() -> list.getAdapter() != null);
        return goals;
    }

    private VirtualGymGoalsHistoryActivity openHistory(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.goToHistoric);
        VirtualGymGoalsHistoryActivity history = next(main, VirtualGymGoalsHistoryActivity.class);
        ListView list = history.findViewById(R.id.listViewHistoricByParameter);
        waitFor(() -> list.getAdapter() != null);
        return history;
    }

    private VirtualGymInsertGoalActivity openInsert(VirtualGymGoalsHistoryActivity history) {
        // The history menu's itemAddTrainPlan item opens the insert activity.
        shadowOf(history).clickMenuItem(R.id.itemAddTrainPlan);
        VirtualGymInsertGoalActivity insert = next(history, VirtualGymInsertGoalActivity.class);
        // The create label on the save button marks the screen as ready for input.
        waitFor(() -> text(insert, R.id.buttonSave).equals(insert.getString(R.string.insert_goal_6)));
        return insert;
    }

    /**
     * Clicks a button that opens a choice list and picks the item at that index in the newest
     * AlertDialog. The button must open such a dialog, or the latest older dialog would be
     * clicked.
     */
    private static void choose(VirtualGymInsertGoalActivity insert, int button, int item) {
        insert.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void pickStartToday(VirtualGymInsertGoalActivity insert) {
        insert.findViewById(R.id.imageButtonInicio).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Presses the picker's set button without changing anything, keeping the date the picker
        // opened with.
        picker.findViewById(R.id.date_time_set).performClick();
    }

    private JsonObject lastGoal() {
        synchronized (backend) {
            // Takes the last element of clientGoals, where a newly saved goal is expected to be.
            // The deep copy stays unchanged by later backend writes.
            return last(backend.data().getAsJsonArray("clientGoals")).deepCopy();
        }
    }

    private JsonObject goal(int idMetasClientes) {
        synchronized (backend) {
            // Matches on the id as a string, and returns null when no record has that id.
            JsonObject goal = record(backend.data().getAsJsonArray("clientGoals"), "idMetasClientes", String.valueOf(idMetasClientes));
            return goal == null ? null : goal.deepCopy();
        }
    }

}
