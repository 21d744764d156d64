/*
 * Tests the physical-evaluation section: the last evaluation with its dates, notes and charts, the
 * goals tab, and the records screen where the member adds or edits values. The helpers are called
 * in order: openEvaluation waits for the first chart, openGoalsTab switches tabs, and openRecords
 * opens the history screen from the menu. Expected dates are computed from LocalDate.now(), so the
 * checks hold on any day. answers() returns a deep copy of the stored answers, which starts at six
 * entries.
 */
package com.belvidex.FitnessFactory;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;

import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test signs in and opens "Avaliação Física" from the drawer. Backend data is read, or
 * changed before sign-in, under the backend lock.
 */
public class PhysicalEvaluationTest extends AppTestBase {

    /**
     * ISO matches the dates in chart URLs; DISPLAY matches the on-screen labels.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @Test
    public void memberSeesLastEvaluationAndGoalCharts() {
        MainActivity main = signIn();
        Fragment evaluation = openEvaluation(main);
        View view = evaluation.getView();
        // The latest evaluation is 14 days old and the earliest 60, so the end and start buttons
        // show those two dates.
        String last = DISPLAY.format(LocalDate.now().minusDays(14));
        assertEquals(evaluation.getString(R.string.av_9) + last, text(view, R.id.textViewEvaluationDate));
        assertEquals("Manter o plano de treino e reforçar a hidratação.", text(view, R.id.textViewNotes));
        assertEquals(evaluation.getString(R.string.av_2) + DISPLAY.format(LocalDate.now().minusDays(60)), text(view, R.id.bt_dataInicio));
        assertEquals(evaluation.getString(R.string.av_3) + last, text(view, R.id.bt_dataFim));
        // the chart of the first group compares the older and the newer evaluation, loaded with the member's token
        assertEquals("Composição corporal", text(view, R.id.bt_PhyChartsOptions));
        ShadowWebView chart = shadowOf((WebView) view.findViewById(R.id.webViewCharts));
        assertTrue(chart.getLastLoadedUrl().startsWith(Constants.BASE_URL + "charts/barChart/indexBodyCompositionMobile.php?"));
        // The chart compares evaluations 1 and 2 for group 1, body composition.
        assertTrue(chart.getLastLoadedUrl().endsWith("&numSocio=1024&idAvaliacaoFisica1=1&idAvaliacaoFisica2=2&fk_idGrupoAvaliacaoFisica=1"));
        assertBearer(chart.getLastAdditionalHttpHeaders());
        view.findViewById(R.id.imageButtonNext).performClick();
        assertEquals("Perímetros", text(view, R.id.bt_PhyChartsOptions));
        // The chart reloads for group 2 after Next, so the test waits for the new URL.
        waitFor(() -> chart.getLastLoadedUrl().endsWith("&fk_idGrupoAvaliacaoFisica=2"));
        view.findViewById(R.id.imageButtonNext).performClick();
        assertEquals("Composição corporal", text(view, R.id.bt_PhyChartsOptions));   // the group without a chart is left out

        openGoalsTab(evaluation);
        assertEquals("Peso", text(view, R.id.textViewGoalName));
        assertEquals("68", text(view, R.id.textViewGoal));
        assertEquals("70.8", text(view, R.id.textViewLastRegist));
        assertEquals("kg", text(view, R.id.textViewGoalUni));
        ShadowWebView goalChart = shadowOf((WebView) view.findViewById(R.id.webViewCharts2));
        waitFor(() -> goalChart.getLastLoadedUrl() != null);
        // The goal chart runs from the start date 60 days ago to the goal's deadline 3 days ago,
        // both in ISO form.
        assertEquals(ConstantsNew.BASE_URL_HTTP + "charts/lineChart/indexGoalRealValueMobileNew.php?fk_idMetas=1&fk_numSocio=1024&dataInicio="
                        + ISO.format(LocalDate.now().minusDays(60)) + "&dataLimite=" + ISO.format(LocalDate.now().minusDays(3)),
                goalChart.getLastLoadedUrl());
        // The goal chart is also loaded with the member's bearer token.
        assertBearer(goalChart.getLastAdditionalHttpHeaders());
        // the member's own goal and value
        view.findViewById(R.id.radioButtonMeu).performClick();
        assertEquals("69", text(view, R.id.textViewGoal));
        assertEquals("70.2", text(view, R.id.textViewLastRegist));
    }

    @Test
    public void memberRecordsAValueAndSeesItInTheHistory() {
        MainActivity main = signIn();
        Fragment evaluation = openEvaluation(main);
        openGoalsTab(evaluation);
        VirtualGymInsertPhysicalEvaluationData insert = openRecords(main);
        ListView list = insert.findViewById(R.id.listViewHistoricByParameter);
        assertEquals("Peso", text(insert, R.id.spinnerTipoValor));
        // There are three registers: the member's own 70.2 first, which can be edited, then a
        // trainer's, which cannot.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("70.2 kg", text(row(list, 0), R.id.textViewValueOfRegist));
        assertEquals(insert.getString(R.string.own_label), text(row(list, 0), R.id.textViewProf));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageViewEditRegist).getVisibility());
        assertEquals("Rui Costa", text(row(list, 1), R.id.textViewProf));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.imageViewEditRegist).getVisibility());

        ((EditText) insert.findViewById(R.id.editTextValor)).setText("69.6");
        insert.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("69.6 kg", text(row(list, 0), R.id.textViewValueOfRegist));
        // The stored answers go from six to seven, and the new one, index 6, holds 69.6 for
        // variable 1.
        assertEquals(7, answers().size());
        JsonObject stored = answers().get(6).getAsJsonObject();
        assertEquals("69.6", stored.get("resposta").getAsString());
        assertEquals(1, stored.get("fk_idVariaveisAvaliacaoFisica").getAsInt());

        // back on the goals tab, the member's last value is the new one
        insert.onBackPressed();
        // onBackPressed sets the result, which is handed to main by hand so the goals tab can
        // reload; the own-value radio is then pressed again.
        shadowOf(main).receiveResult(insert.getIntent(), shadowOf(insert).getResultCode(), null);
        evaluation.getView().findViewById(R.id.radioButtonMeu).performClick();
        waitFor(() -> "69.6".equals(text(evaluation.getView(), R.id.textViewLastRegist)));
    }

    @Test
    public void valueTheFieldRefusesIsNotRecorded() {
        MainActivity main = signIn();
        openEvaluation(main);
        VirtualGymInsertPhysicalEvaluationData insert = openRecords(main);
        ListView list = insert.findViewById(R.id.listViewHistoricByParameter);
        insert.findViewById(R.id.spinnerTipoValor).performClick();
        // Item 2 is "Perímetro abdominal", which starts with one register and is stored in cm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Perímetro abdominal", text(insert, R.id.spinnerTipoValor));
        waitFor(() -> list.getAdapter().getCount() == 1);

        // a whole number field refuses a decimal: nothing is sent
        ((EditText) insert.findViewById(R.id.editTextValor)).setText("84.5");
        insert.findViewById(R.id.buttonSave).performClick();
        assertEquals(insert.getString(R.string.physical_evaluation_6), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Still six answers: the decimal value never reached the backend.
        assertEquals(6, answers().size());
        // and takes a whole number
        ((EditText) insert.findViewById(R.id.editTextValor)).setText("83");
        insert.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("83 cm", text(row(list, 0), R.id.textViewValueOfRegist));
    }

    /** After an edit the screen refuses, the member's next value is kept as a new register and the old one is unchanged. */
    @Test
    public void refusedEditLeavesTheNextValueAsANewRegister() {
        MainActivity main = signIn();
        openEvaluation(main);
        VirtualGymInsertPhysicalEvaluationData insert = openRecords(main);
        ListView list = insert.findViewById(R.id.listViewHistoricByParameter);
        assertEquals("70.2 kg", text(row(list, 0), R.id.textViewValueOfRegist));

        // the member edits their own value with a comma, which the field refuses
        row(list, 0).findViewById(R.id.imageViewEditRegist).performClick();
        android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // find returns an EditText from the edit dialog's view tree, and the comma value is typed
        // into it.
        find(edit.getWindow().getDecorView(), EditText.class, null).setText("70,5");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(insert.getString(R.string.physical_evaluation_6), shadowOf(waitForDialog()).getMessage().toString());

        // then records a new value with the screen's save button
        ((EditText) insert.findViewById(R.id.editTextValor)).setText("69.6");
        insert.findViewById(R.id.buttonSave).performClick();
        settle();   // the save and the history it reloads have come back
        assertEquals(7, answers().size());
        // Answer 6 keeps 70.2, and the new value is stored as the last answer, not written over
        // it.
        assertEquals("70.2", record(answers(), "idResposta", "6").get("resposta").getAsString());
        assertEquals("69.6", last(answers()).get("resposta").getAsString());
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("69.6 kg", text(row(list, 0), R.id.textViewValueOfRegist));
    }

    @Test
    public void memberWithoutEvaluationIsShownTheGoals() {
        synchronized (backend) {
            // An empty physicalEvaluations array is put in before sign-in, so the member has no
            // evaluation.
            backend.data().add("physicalEvaluations", new JsonArray());
        }
        MainActivity main = signIn();
        openSection(main, "Avaliação Física");
        Fragment evaluation = main.getSupportFragmentManager().findFragmentById(R.id.container);
        View view = evaluation.getView();
        waitFor(() -> "Peso".equals(text(view, R.id.textViewGoalName)));
        assertEquals(evaluation.getString(R.string.av_6), text(view, R.id.textViewEvaluationDate));
        assertFalse(view.findViewById(R.id.bt_dataInicio).isEnabled());
        // With no evaluation, the start-date button is disabled and the screen opens on tab 1, the
        // goals.
        assertEquals(1, ((android.widget.TabHost) view.findViewById(R.id.tabHost)).getCurrentTab());
    }

    // ---------------------------------------------------------------- helpers

    private Fragment openEvaluation(MainActivity main) {
        openSection(main, "Avaliação Física");
        Fragment evaluation = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(evaluation instanceof VirtualGymPhysicalCondictionData);
        ShadowWebView chart = shadowOf((WebView) evaluation.getView().findViewById(R.id.webViewCharts));
        // The section counts as open only once its first chart has loaded a URL.
        waitFor(() -> chart.getLastLoadedUrl() != null);
        return evaluation;
    }

    private static void openGoalsTab(Fragment evaluation) {
        settle();   // the chart shown gets its token before the tab is switched
        ((TabWidget) evaluation.getView().findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        waitFor(() -> "Peso".equals(text(evaluation.getView(), R.id.textViewGoalName)));
    }

    private static VirtualGymInsertPhysicalEvaluationData openRecords(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.goToHistoric);
        VirtualGymInsertPhysicalEvaluationData insert = next(main, VirtualGymInsertPhysicalEvaluationData.class);
        ListView list = insert.findViewById(R.id.listViewHistoricByParameter);
        // The history list is ready once its adapter is set.
        waitFor(() -> list.getAdapter() != null);
        return insert;
    }

    private static void assertBearer(Map<String, String> headers) {
        String token = context().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "");
        // An empty token would let a bare "Bearer " header pass, so the test first makes sure one
        // was stored.
        assertFalse(token.isEmpty());
        assertEquals("Bearer " + token, headers.get("Authorization"));
    }

    private JsonArray answers() {
        synchronized (backend) {
            // The copy is made while the lock is held, so callers can count and read answers while
            // requests are still running.
            return backend.data().getAsJsonArray("physicalAnswers").deepCopy();
        }
    }

}
