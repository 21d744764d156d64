/*
 * Drives member 1024's own training plans through the plan screen, the plan list and the editor,
 * checking both the screens and the backend's stored JSON. Robolectric does not hand results
 * between activities, so returnResult passes each child's result to its parent by hand.
 * saveAndOpen chains the steps in order: editor to list, then list to main. plansOf1024 and
 * planOf1024 read deep copies of backend data under its lock, so later requests cannot change a
 * record a test is asserting on. Drag and drop are simulated with DragEvents built by reflection.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: the member's own training plans: list, create, edit, copy, delete, open. */
public class OwnPlansTest extends AppTestBase {

    /** Hands the child's result back to the activity that started it, as the system does when the child finishes. */
    static void returnResult(Activity parent, Activity child) {
        // Running the main looper first lets the child's setResult and finish take effect. The
        // assert then fails early if the child never finished, instead of handing on a stale
        // result code.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(child.isFinishing());
        // The child's own start intent identifies the request. The final idle runs the parent's
        // result handling before the caller checks its screen.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the title bar and picks the plan menu's entry at position (0 the trainer's plan, 1 own plans). */
    static void pickPlanMenuEntry(MainActivity main, int position) {
        settle();
        main.getSupportActionBar().getCustomView().performClick();
        ListView options = main.findViewById(R.id.listViewFragmentOptionsList);
        // The adapter must hold more than position entries: position 1 needs at least two,
        // otherwise getView would be asked for an item that is not there.
        waitFor(() -> options.getAdapter() != null && options.getAdapter().getCount() > position);
        // Clicks a row view that the adapter builds for that position, not a laid-out child of the
        // list.
        options.getAdapter().getView(position, null, options).performClick();
    }

    /** Waits until the plan list's first row is the named exercise. */
    static void waitForFirstExercise(MainActivity main, String name) {
        // The list is looked up again on every check, so one that appears only after loading is
        // still found; a null list or a list with no children counts as not ready.
        waitFor(() -> {
            ListView list = main.findViewById(R.id.listExercisesListView);
            return list != null && list.getChildCount() > 0 && text(list.getChildAt(0), R.id.itemTextViewTitle).equals(name);
        });
    }

    /** Signs in, switches the plan screen to the member's own plans and opens their list from the screen's menu. */
    private static VirtualGymTrainingPlanHistoryActivity ownPlanList(MainActivity main) {
        // The order matters. Own plans are picked only once the plan screen is open, and the
        // history item is clicked only after the first own exercise, Prancha, has shown. That way
        // the list opens for own plans.
        TrainingPlanTest.openPlan(main);
        pickPlanMenuEntry(main, 1);
        waitForFirstExercise(main, "Prancha");
        shadowOf(main).clickMenuItem(R.id.goToHistoric);
        return planList(main);
    }

    private static VirtualGymTrainingPlanHistoryActivity planList(MainActivity main) {
        VirtualGymTrainingPlanHistoryActivity history = next(main, VirtualGymTrainingPlanHistoryActivity.class);
        ListView plans = history.findViewById(R.id.listViewTrainPlan);
        // planRow reads ListView children, which stay empty until layout, so this waits for
        // laid-out rows and not only for an adapter.
        waitFor(() -> plans.getAdapter() != null && plans.getChildCount() > 0);
        return history;
    }

    private static View planRow(VirtualGymTrainingPlanHistoryActivity history, int i) {
        // i indexes visible children rather than adapter positions, so it reaches only rows that
        // are on screen.
        return ((ListView) history.findViewById(R.id.listViewTrainPlan)).getChildAt(i);
    }

    /** The editor the plan list opened, once its catalogue, options and plan have loaded and its rows are laid out. */
    private static VirtualGymEditTrainPlanActivity editor(Activity from, int rows) {
        VirtualGymEditTrainPlanActivity editor = next(from, VirtualGymEditTrainPlanActivity.class);
        ListView list = editor.findViewById(R.id.listExercisesListView);
        // Both the adapter count and the laid-out child count must equal rows, and the scheme
        // label must have text. For a new plan rows is 0, so the scheme label alone shows the
        // editor is ready.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows
                && !text(editor, R.id.numEsquemaTextView).isEmpty());
        return editor;
    }

    private static List<String> editorRows(VirtualGymEditTrainPlanActivity editor) {
        ListView list = editor.findViewById(R.id.listExercisesListView);
        List<String> names = new ArrayList<>();
        // Returns row names in screen order, each with its sequence prefix, such as "1 - Prancha".
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.textViewNome));
        }
        return names;
    }

    /** Saves in the editor, confirms its "saved" message, and carries the results back until the plan screen reloads. */
    private static void saveAndOpen(MainActivity main, VirtualGymTrainingPlanHistoryActivity history, VirtualGymEditTrainPlanActivity editor) {
        editor.findViewById(R.id.buttonGuardar).performClick();
        // Either the editor finishes or its Ok alert shows; the alert's positive button is then
        // pressed to confirm the save.
        waitFor(() -> editor.isFinishing() || shownOk() != null);
        shownOk().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Results move up one level at a time. The editor's result goes to the list; once the list
        // finishes in response, its result goes to main, which reloads the plan screen.
        returnResult(history, editor);
        waitFor(history::isFinishing);
        returnResult(main, history);
    }

    /** The shown alert that has an "Ok" button (not a progress dialog). */
    private static AlertDialog shownOk() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null for a dismissed alert or a progress dialog, so a wait keeps polling until
        // the real message alert is up.
        return latest != null && latest.isShowing() && !(latest instanceof android.app.ProgressDialog) ? latest : null;
    }

    private List<JsonObject> plansOf1024() {
        List<JsonObject> plans = new ArrayList<>();
        synchronized (backend) {
            // records picks the trainingPlans entries with numSocio "1024". Each one is
            // deep-copied while the lock is held, so no request can change it afterwards.
            for (JsonObject plan : records(backend.data().getAsJsonArray("trainingPlans"), "numSocio", "1024")) {
                plans.add(plan.deepCopy());
            }
        }
        return plans;
    }

    private JsonObject planOf1024(int id) {
        for (JsonObject plan : plansOf1024()) {
            // Gives null when member 1024 has no plan with this id, which the delete test checks
            // for.
            if (plan.get("id_planoTreino").getAsInt() == id) {
                return plan;
            }
        }
        return null;
    }

    /** A drag event as the framework makes it (DragEvent has no public factory). */
    private static DragEvent dragEvent(int action) throws Exception {
        Method obtain = null;
        for (Method method : DragEvent.class.getDeclaredMethods()) {
            // Picks the obtain overload with the most parameters among DragEvent's declared
            // methods.
            if (method.getName().equals("obtain") && (obtain == null || method.getParameterCount() > obtain.getParameterCount())) {
                obtain = method;
            }
        }
        Class<?>[] types = obtain.getParameterTypes();
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Fills each argument by its type: an int in first place gets the action, any other
            // int 0, floats 0f, booleans false, and object types null. An overload (int, float,
            // float, ...) thus gets (action, 0f, 0f, ...).
            arguments[i] = types[i] == int.class ? (Object) (i == 0 ? action : 0)
                    : types[i] == float.class ? (Object) 0f : types[i] == boolean.class ? (Object) false : null;
        }
        // setAccessible lets the call reach the overload even when it is not public.
        obtain.setAccessible(true);
        return (DragEvent) obtain.invoke(null, arguments);
    }

    /** Drops the dragged row on the row: the framework first tells the list a drag started, then drops on the row. */
    private static void drop(ListView list, View on) throws Exception {
        list.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED));
        // The drop goes to the target row itself, after the list alone has been told the drag
        // started.
        on.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP));
    }

    @Test
    public void memberCreatesAPlanThatOpensWithItsExercises() {
        // The member starts with one own plan, Tonificação. A new plan gets scheme 2, an
        // objective, one catalogue exercise and a changed load. It is then saved and checked on
        // screen and in the stored data.
        MainActivity main = signIn();
        VirtualGymTrainingPlanHistoryActivity history = ownPlanList(main);
        assertEquals("Tonificação", text(planRow(history, 0), R.id.textViewObj));

        shadowOf(history).clickMenuItem(R.id.itemAddTrainPlan);
        // A new plan has no rows, so editor(history, 0) waits only for the scheme label.
        VirtualGymEditTrainPlanActivity editor = editor(history, 0);
        assertEquals("Scheme 2", text(editor, R.id.numEsquemaTextView));

        // general data: the objective
        editor.findViewById(R.id.imageButtonEditGeneralInfo).performClick();
        VirtualGymEditTrainPlanGeneralInfoActivity general = next(editor, VirtualGymEditTrainPlanGeneralInfoActivity.class);
        // The screen is used only once the latest alert has closed, so the next
        // getLatestAlertDialog is the picker just opened.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        general.findViewById(R.id.buttonGeneralInfoObjetivo).performClick();
        // Item 2 of the objective picker is the one that shows as "Ganho de força" below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        general.findViewById(R.id.buttonGeneralInfoGuardar).performClick();
        returnResult(editor, general);
        assertEquals("Ganho de força", text(editor, R.id.textViewObj));

        // an exercise from the catalogue: Musculação, Supino plano, with its stretch and values
        shadowOf(editor).clickMenuItem(R.id.itemAddExercise);
        VirtualGymAddExerciseActivity add = next(editor, VirtualGymAddExerciseActivity.class);
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        add.findViewById(R.id.buttonAddExerciseTipo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        add.findViewById(R.id.buttonAddExerciseExercicio).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        add.findViewById(R.id.buttonAddExerciseAlongamento).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        LinearLayout values = add.findViewById(R.id.linearLayoutAddExerciseValues);
        // Field i sits at child 2*i+1 of the values layout, so children 1, 3, 5 and 7 get 30, 3,
        // 10 and 60.
        String[] typed = {"30", "3", "10", "60"};
        for (int i = 0; i < typed.length; i++) {
            ((EditText) values.getChildAt(2 * i + 1)).setText(typed[i]);
        }
        add.findViewById(R.id.buttonAddExerciseAdicionar).performClick();
        returnResult(editor, add);
        ListView rows = editor.findViewById(R.id.listExercisesListView);
        waitFor(() -> rows.getChildCount() == 1);
        // Row names carry their sequence number, so the single exercise reads "1 - Supino plano".
        assertEquals("1 - Supino plano", text(rows.getChildAt(0), R.id.textViewNome));

        // its load changed in the values screen
        rows.getChildAt(0).findViewById(R.id.imageViewEditExercise).performClick();
        VirtualGymEditExerciseValuesActivity edit = next(editor, VirtualGymEditExerciseValuesActivity.class);
        ((EditText) ((LinearLayout) edit.findViewById(R.id.linearLayoutEditValues)).getChildAt(1)).setText("35");
        edit.findViewById(R.id.buttonEditValuesGuardar).performClick();
        returnResult(editor, edit);

        saveAndOpen(main, history, editor);
        // The saved plan reopens on the main screen with Supino plano first and keeps scheme 2.
        waitForFirstExercise(main, "Supino plano");
        assertEquals("Scheme 2", text(main, R.id.numEsquemaTextView));

        // The created plan is taken as the last of member 1024's plans.
        JsonObject created = plansOf1024().get(plansOf1024().size() - 1);
        assertEquals(2, created.get("fk_idTipoPlanoTreino").getAsInt());
        assertEquals(2, created.get("numEsquema").getAsInt());
        assertEquals("Ganho de força", created.get("objectivo").getAsString());
        JsonObject supino = created.getAsJsonArray("exercicios").get(0).getAsJsonObject();
        // idMaq 11 and id_along 41 are the stored ids for the catalogue exercise and stretch
        // chosen above; series keeps the typed 3.
        assertEquals(11, supino.get("idMaq").getAsInt());
        assertEquals("35", supino.get("carga").getAsString());
        assertEquals("3", supino.get("series").getAsString());
        assertEquals(41, supino.get("id_along").getAsInt());
    }

    /**
     * The h2000dp qualifier gives a very tall screen, so every row the test reads or clicks
     * through ListView children is laid out.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void editingAPlanReordersAndDeletesItsExercises() throws Exception {
        MainActivity main = signIn();
        VirtualGymTrainingPlanHistoryActivity history = ownPlanList(main);
        planRow(history, 0).findViewById(R.id.buttonEdit).performClick();
        VirtualGymEditTrainPlanActivity editor = editor(history, 3);
        // Member 1024's own plan opens with three rows in stored order.
        assertEquals(List.of("1 - Prancha", "2 - Bicicleta", "3 - Alongamento de quadricípite"), editorRows(editor));

        // the stretch dragged onto the first row goes first
        ListView rows = editor.findViewById(R.id.listExercisesListView);
        // A long click on the third row's image starts the drag; drop then lands it on row 0.
        rows.getChildAt(2).findViewById(R.id.itemImageViewExercise).performLongClick();
        drop(rows, rows.getChildAt(0));
        // Idling lets the reorder reach the laid-out rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1 - Alongamento de quadricípite", "2 - Prancha", "3 - Bicicleta"), editorRows(editor));

        // After the move, child 2 is Bicicleta, and its delete button is pressed.
        rows.getChildAt(2).findViewById(R.id.imageViewDeleteExercise).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1 - Alongamento de quadricípite", "2 - Prancha"), editorRows(editor));

        saveAndOpen(main, history, editor);
        waitForFirstExercise(main, "Alongamento de quadricípite");
        // the plan now holds the stretch (42) first and the plank (22) second; the bike (32) is gone
        java.util.Map<Integer, String> sequences = new java.util.TreeMap<>();
        // Keying a TreeMap by idMaq makes the check independent of how the rows are ordered in
        // storage, so only the sequence values decide it.
        for (JsonElement row : planOf1024(2).getAsJsonArray("exercicios")) {
            sequences.put(row.getAsJsonObject().get("idMaq").getAsInt(), row.getAsJsonObject().get("sequencia").getAsString());
        }
        assertEquals(java.util.Map.of(42, "1", 22, "2"), sequences);
    }

    /**
     * Without a switch to own plans, the list shows the trainer's plan. Editing it asks for
     * confirmation, and accepting opens a copy with four rows in the editor.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void trainersPlanCopiedBecomesOwnPlan() {
        MainActivity main = signIn();
        TrainingPlanTest.openPlan(main);
        shadowOf(main).clickMenuItem(R.id.goToHistoric);
        VirtualGymTrainingPlanHistoryActivity history = planList(main);
        assertEquals("Rui Costa", text(planRow(history, 0), R.id.textViewProf));

        planRow(history, 0).findViewById(R.id.buttonEdit).performClick();
        // Accepts the confirmation that the trainer's plan is turned into an own copy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        VirtualGymEditTrainPlanActivity editor = editor(history, 4);
        assertEquals("Scheme 2", text(editor, R.id.numEsquemaTextView));

        // its group classes come along, each on its own weekday (Pilates on Tuesday, Cycling on Thursday)
        editor.findViewById(R.id.spinnerPlanoTreino).performClick();
        // Item 5 of the plan picker shows the group classes, Pilates and Cycling, checked next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        ListView rows = editor.findViewById(R.id.listExercisesListView);
        assertEquals(List.of("Pilates", "Cycling"), List.of(text(row(rows, 0), R.id.textViewNome), text(row(rows, 1), R.id.textViewNome)));
        editor.findViewById(R.id.spinnerDay).performClick();
        assertEquals(List.of("All days", "Tuesday", "Thursday"), List.of(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Tuesday alone shows just Pilates; Thursday's Cycling is still saved below
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("Pilates"), rowTexts(rows, R.id.textViewNome));

        saveAndOpen(main, history, editor);
        // Member 1024 had two plans, so the copy is the third, index 2, and the wait lasts until
        // the backend holds it.
        waitFor(() -> plansOf1024().size() == 3);
        JsonObject copy = plansOf1024().get(2);
        waitForFirstExercise(main, "Supino plano");
        assertEquals(2, copy.get("fk_idTipoPlanoTreino").getAsInt());
        assertEquals(2, copy.get("numEsquema").getAsInt());
        // All nine rows are stored, with Cycling at index 8.
        assertEquals(9, copy.getAsJsonArray("exercicios").size());
        assertEquals("Cycling", copy.getAsJsonArray("exercicios").get(8).getAsJsonObject().get("nome").getAsString());
        // The plan screen's saved option is "2" after the copy.
        assertEquals("2", main.getSharedPreferences("com.virtualgym", 0).getString("Plano de Treino_Option", ""));
    }

    @Test
    public void planWithNoExercisesIsRefused() {
        MainActivity main = signIn();
        VirtualGymTrainingPlanHistoryActivity history = ownPlanList(main);
        shadowOf(history).clickMenuItem(R.id.itemAddTrainPlan);
        VirtualGymEditTrainPlanActivity editor = editor(history, 0);

        // Saves a new plan that has no rows at all.
        editor.findViewById(R.id.buttonGuardar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog refused = shownOk();
        assertEquals("Incomplete plan", shadowOf(refused).getTitle().toString());
        assertEquals("The first plan has no exercises. Add at least one exercise to it.", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the refusal leaves the editor open and the backend still with member 1024's
        // two plans.
        assertFalse(editor.isFinishing());
        assertEquals(2, plansOf1024().size());
    }

    @Test
    public void deletedPlanLeavesTheList() {
        MainActivity main = signIn();
        VirtualGymTrainingPlanHistoryActivity history = ownPlanList(main);
        ListView plans = history.findViewById(R.id.listViewTrainPlan);
        // The list shows member 1024's single own plan, which has id 2 in the backend.
        assertEquals(1, plans.getAdapter().getCount());

        // the list hides its delete button on every row (VirtualGymTrainingPlanHistoryActivity's adapter), so the
        // test presses the button the row still wires up
        planRow(history, 0).findViewById(R.id.buttonDelete).performClick();
        waitFor(() -> shownOk() != null);
        assertEquals("The plan was deleted.", shadowOf(shownOk()).getMessage().toString());
        // The row leaves the adapter, and planOf1024(2) finds no plan once the delete has gone
        // through.
        assertEquals(0, plans.getAdapter().getCount());
        assertEquals(null, planOf1024(2));
    }
}
