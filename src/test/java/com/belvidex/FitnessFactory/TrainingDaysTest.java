/*
 * Checks the plan's data screen reached from the training plan: the trainer's details, the weekday
 * grid of training days and saving it to the backend. openTrainingData settles pending work, taps
 * the data button and waits for the grid, an enabled save button and all eight cells, so every
 * test starts from a loaded screen. savedDays reads the member's saved days back as a copy taken
 * under the backend's lock. The tests cover a trainer's plan, a member the backend no longer knows
 * and the member's own plan.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the plan's data screen with the member's training days. */
public class TrainingDaysTest extends AppTestBase {

    /** The plan's data button on the plan screen, once the saved training days have arrived. */
    private static GridView openTrainingData(MainActivity main) {
        settle();
        main.findViewById(R.id.imageButtonGoToData).performClick();
        waitFor(() -> main.findViewById(R.id.gridViewDaysOfTraining) != null && main.findViewById(R.id.buttonSaveTrainDays).isEnabled());
        GridView days = main.findViewById(R.id.gridViewDaysOfTraining);
        // The grid is complete with eight cells; cell 1 is Monday, 3 Wednesday and 5 Friday, so
        // cell 2 is Tuesday.
        waitFor(() -> days.getChildCount() == 8);
        return days;
    }

    private static boolean checked(GridView days, int i) {
        return ((CheckBox) days.getChildAt(i).findViewById(R.id.checkbox)).isChecked();
    }

    private JsonObject savedDays() {
        synchronized (backend) {
            JsonObject days = record(backend.data().getAsJsonArray("trainingDays"), "numSocio", "1024");
            // Null when the member has no saved days; otherwise a copy, so later backend changes
            // do not alter what is asserted.
            return days == null ? null : days.deepCopy();
        }
    }

    @Test
    public void memberSeesPlanDataAndSavesTrainingDays() {
        MainActivity main = signIn();
        TrainingPlanTest.openPlan(main);
        GridView days = openTrainingData(main);

        assertEquals("Goal: Ganho de força", text(main, R.id.programaTreinoTextView));
        assertEquals(" Séries múltiplas", text(main, R.id.metodoTreinoTextView));
        assertEquals(" Rui Costa", text(main, R.id.professorTextView));
        // Monday, Wednesday and Friday were saved before
        assertEquals("3 times a week", text(main, R.id.frequenciaTextView));
        assertTrue(checked(days, 1) && !checked(days, 2) && checked(days, 3) && checked(days, 5));

        // Ticking Tuesday raises the frequency from three to four at once, before anything is
        // saved.
        days.getChildAt(2).performClick();
        assertEquals("4 times a week", text(main, R.id.frequenciaTextView));
        main.findViewById(R.id.buttonSaveTrainDays).performClick();
        // Saving is complete once Tuesday, stored as ter, reads 1 and the progress dialog has
        // given way to the result dialog.
        waitFor(() -> "1".equals(savedDays().get("ter").getAsString()) && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dias de treino", shadowOf(saved).getTitle().toString());
        assertEquals("Os seus dias de treino foram atualizados: 4 por semana.", shadowOf(saved).getMessage().toString());

        // Back returns to the plan, whose data button shows the saved days again
        saved.dismiss();
        // Going back rebuilds the plan screen, so the second visit must read Tuesday from the
        // saved data.
        main.onBackPressed();
        OwnPlansTest.waitForFirstExercise(main, "Supino plano");
        GridView again = openTrainingData(main);
        assertTrue(checked(again, 2));
        assertEquals("4 times a week", text(main, R.id.frequenciaTextView));
    }

    @Test
    public void daysTheServerCannotGiveCannotBeSaved() {
        MainActivity main = signIn();
        TrainingPlanTest.openPlan(main);
        settle();
        // The member is removed after the plan is shown, so only the data screen's request fails.
        synchronized (backend) {
            JsonArray members = backend.data().getAsJsonArray("members");
            members.remove(record(members, "numSocio", "1024"));
        }
        main.findViewById(R.id.imageButtonGoToData).performClick();
        assertEquals("Sócio desconhecido.", shadowOf(waitForDialog()).getMessage().toString());
        // The save button stays disabled because the days never loaded.
        assertFalse(main.findViewById(R.id.buttonSaveTrainDays).isEnabled());
    }

    @Test
    public void ownPlansDataLeavesOutTheTrainersFields() {
        MainActivity main = signIn();
        TrainingPlanTest.openPlan(main);
        // Menu entry 1 switches to the member's own plan, whose first exercise is Prancha.
        OwnPlansTest.pickPlanMenuEntry(main, 1);
        OwnPlansTest.waitForFirstExercise(main, "Prancha");

        openTrainingData(main);

        assertEquals("Goal: Tonificação", text(main, R.id.programaTreinoTextView));
        // Own plans have no method or trainer, so those rows are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutMetodoTreino).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutProf).getVisibility());
        assertEquals(" Plano de verão.", text(main, R.id.observacoesTextView));
    }
}
