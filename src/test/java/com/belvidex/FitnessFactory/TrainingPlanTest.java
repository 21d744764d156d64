/*
 * Follows the training plan section through a workout: today's letter, recording locked until a
 * workout starts, finishing an exercise and then the workout, and the goals that reach. The plan
 * is read back from the backend by its id, as a copy taken under the backend's lock, so the tests
 * check both the screen and the stored fields. openPlan is shared with other test classes and
 * waits for laid-out exercise rows, since the list fills only after the plan loads. A further test
 * adds an unread plan before sign-in so that the section first shows its notice.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the plan of the day from the drawer's "Plano de Treino", starting and finishing a workout. */
public class TrainingPlanTest extends AppTestBase {

    /** Signs in and opens the plan section; returns once the plan's exercise rows are laid out. */
    static ListView openPlan(MainActivity main) {
        openSection(main, "Plano de Treino");
        waitFor(() -> {
            ListView list = main.findViewById(R.id.listExercisesListView);
            // Rows must be laid out, not just an adapter set, because callers read child views
            // right away.
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        return main.findViewById(R.id.listExercisesListView);
    }

    /** The stand-in's plan of that id (a copy). */
    private JsonObject plan(int id) {
        synchronized (backend) {
            // The copy keeps later backend changes from altering the returned object while it is
            // inspected.
            return find(backend.data().getAsJsonArray("trainingPlans"), "id_planoTreino", String.valueOf(id)).deepCopy();
        }
    }

    private static JsonObject find(JsonArray records, String field, String value) {
        JsonObject found = record(records, field, value);
        if (found == null) {
            // Failing here names the field and value sought, instead of a null pointer error
            // further on.
            throw new AssertionError("no " + field + " " + value);
        }
        return found;
    }

    @Test
    public void memberStartsTicksAndFinishesTodaysWorkout() {
        MainActivity main = signIn();
        ListView list = openPlan(main);

        // plan B was done last, so today's letter is A: its four exercises, none done, the workout not started
        assertEquals("Scheme 1", text(main, R.id.numEsquemaTextView));
        assertEquals("2026-09-01", text(main, R.id.inicioPlanoTextView));
        assertTrue(text(main, R.id.spinnerPlanoTreino).endsWith("A"));
        assertEquals("0 of 4 done", text(main, R.id.textviewFinalizados));
        assertEquals("Supino plano", text(list.getChildAt(0), R.id.itemTextViewTitle));

        // recording before the workout is started only explains that the letter is closed
        list.getChildAt(0).findViewById(R.id.imageViewEditRegistOfExercise).performClick();
        assertEquals("Plan A is closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Starting the workout stores letter A in the plan's open list and shows the finish
        // button.
        main.findViewById(R.id.textviewNovoTreino).performClick();
        waitFor(() -> main.findViewById(R.id.textviewFinalizarTreino).getVisibility() == View.VISIBLE);
        assertEquals("A", plan(1).getAsJsonArray("abertos").get(0).getAsString());

        ListView started = main.findViewById(R.id.listExercisesListView);
        waitFor(() -> started.getChildCount() > 0);
        // Finishing the first exercise sets its finalizado field to 1 and moves the count to 1 of
        // 4.
        started.getChildAt(0).findViewById(R.id.imageViewFinalizeExercise).performClick();
        waitFor(() -> text(main, R.id.textviewFinalizados).equals("1 of 4 done"));
        assertEquals("1", plan(1).getAsJsonArray("exercicios").get(0).getAsJsonObject().get("finalizado").getAsString());

        main.findViewById(R.id.textviewFinalizarTreino).performClick();
        // Finishing asks for confirmation; its positive button ends the workout, after which the
        // start button shows again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.textviewNovoTreino).getVisibility() == View.VISIBLE);

        // the third workout reaches the member's goal of three workouts
        AlertDialog goals = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Goals reached", shadowOf(goals).getTitle().toString());
        assertTrue(shadowOf(goals).getMessage().toString().contains("Completar 3 treinos (reached in 12 days)"));
        assertEquals("Workout of plan A finished.", ShadowToast.getTextOfLatestToast());
        // A finished workout leaves no letter open, and the member's stored workouts rise to
        // three.
        assertEquals(0, plan(1).getAsJsonArray("abertos").size());
        int workouts;
        synchronized (backend) {
            workouts = records(backend.data().getAsJsonArray("planWorkouts"), "numSocio", "1024").size();
        }
        assertEquals(3, workouts);
    }

    @Test
    public void classesTabShowsTheRecommendedClassesByWeekday() {
        MainActivity main = signIn();
        openPlan(main);

        // The classes button swaps the exercise list for the grouped list of classes.
        main.findViewById(R.id.botaoMapaAulas).performClick();

        ExpandableListView classes = main.findViewById(R.id.expandableListExercisesListView);
        assertEquals(View.VISIBLE, classes.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listExercisesListView).getVisibility());
        assertEquals(2, classes.getExpandableListAdapter().getGroupCount());
        assertEquals("Terça-Feira", classes.getExpandableListAdapter().getGroup(0));
        assertEquals("Quinta-Feira", classes.getExpandableListAdapter().getGroup(1));
        // Group 1 is Thursday; its first child is the Cycling class at 18:30.
        VirtualGymListExercisesActivity.ListViewItemClasses cycling =
                (VirtualGymListExercisesActivity.ListViewItemClasses) classes.getExpandableListAdapter().getChild(1, 0);
        assertEquals("Cycling", cycling.descricaoAula);
        assertEquals("18:30:00", cycling.hora);
    }

    @Test
    public void newPlanNoticeStartsTheTrainersNewPlan() {
        // the trainer has just made scheme 2, which the member has not seen
        synchronized (backend) {
            JsonArray plans = backend.data().getAsJsonArray("trainingPlans");
            // Plan 1 is copied as plan 3 with scheme 2, unread, created today and without an
            // opened field, which is what makes the app show the notice.
            JsonObject fresh = find(plans, "id_planoTreino", "1").deepCopy();
            fresh.addProperty("id_planoTreino", 3);
            fresh.addProperty("numEsquema", 2);
            fresh.addProperty("lido", 0);
            fresh.addProperty("criadoDiasAtras", 0);
            fresh.remove("abertoDiasAtras");
            plans.add(fresh);
        }
        MainActivity main = signIn();
        openSection(main, "Plano de Treino");
        // Other dialogs may appear first, so the wait checks that the latest one mentions scheme
        // 2.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("esquema 2"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();

        // Pending work is settled before accepting, so the click acts on the finished screen.
        settle();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(main, R.id.numEsquemaTextView).equals("Scheme 2"));
        JsonObject opened = plan(3);
        // Accepting marks the new plan read and records when it was opened.
        assertEquals(1, opened.get("lido").getAsInt());
        assertTrue(opened.has("abertoEm"));
    }
}
