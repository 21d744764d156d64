/*
 * Robolectric tests that drive one exercise's card and its record screen through the real UI,
 * against the in-memory backend from AppTestBase. openCard walks a signed-in member from the plan
 * to a workout row and returns the card. openRecords then presses the record button and waits
 * until that screen's history list has rows. Tests read widgets through the text, find and shadow
 * helpers, and read dialogs through ShadowDialog. They check what reached the backend by copying
 * its exerciseEvolutions array while holding the backend's lock, the same lock used when a test
 * edits member data before signing in.
 */
package com.belvidex.FitnessFactory;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvidex.FitnessFactory.library.CountdownTimerService;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: one exercise's card, and recording values for it. */
public class ExerciseRecordsTest extends AppTestBase {

    /** Opens the plan, starts today's workout (A) and taps its row at position, as a member does. */
    static VirtualGymMainActivity openCard(MainActivity main, int position) {
        // openPlan must leave the plan screen in front, because the new-workout label is looked up
        // on main itself.
        TrainingPlanTest.openPlan(main);
        main.findViewById(R.id.textviewNovoTreino).performClick();
        // The finish-workout label only turns visible once the workout has started, so it marks
        // the point where the exercise list can fill.
        waitFor(() -> main.findViewById(R.id.textviewFinalizarTreino).getVisibility() == View.VISIBLE);
        ListView list = main.findViewById(R.id.listExercisesListView);
        // performItemClick needs a laid-out child at that index, so for position 0 at least one
        // row must exist.
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, 0);
        // The row click starts the exercise card screen, and next hands it back typed so the
        // caller can read its views.
        return next(main, VirtualGymMainActivity.class);
    }

    /** The record screen of the plan's first exercise (Supino plano, Musculação), its history loaded. */
    private static VirtualGymInsertDataActivity openRecords() {
        VirtualGymMainActivity card = openCard(signIn(), 0);
        card.findViewById(R.id.bt_registo).performClick();
        VirtualGymInsertDataActivity insert = next(card, VirtualGymInsertDataActivity.class);
        // The adapter is null until the history request answers, so it is checked before getCount;
        // the wait asks for at least one row because the tests read row 0 right away.
        waitFor(() -> history(insert) != null && history(insert).getCount() > 0);
        return insert;
    }

    private static ListAdapter history(VirtualGymInsertDataActivity insert) {
        // Returns null before the history loads, which is why the waits test for null first.
        return ((ListView) insert.findViewById(R.id.listViewHistoricByParameter)).getAdapter();
    }

    /** Row i of the record history, as the adapter draws it. */
    private static View historyRow(VirtualGymInsertDataActivity insert, int i) {
        ListView list = insert.findViewById(R.id.listViewHistoricByParameter);
        // A null convertView makes the adapter inflate and bind a new row, so the check sees what
        // index i binds, whether or not that row is on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static Button button(android.app.Activity activity, String text) {
        // Matches by the label the button shows, searched across the whole window, so buttons in
        // any part of the layout are found.
        return find(activity.getWindow().getDecorView(), Button.class, text);
    }

    private JsonArray evolutions() {
        // Holding the backend lock while reading, and deep-copying, gives the test a snapshot that
        // later requests cannot change.
        synchronized (backend) {
            return backend.data().getAsJsonArray("exerciseEvolutions").deepCopy();
        }
    }

    /** The exercise of the recorded value, or null when no record holds it. */
    private static String exerciseOfValue(JsonArray evolutions, String valor) {
        // Matches on the valor field as a string, so "46" and "46.0" count as different values.
        JsonObject evolution = record(evolutions, "valor", valor);
        // The exercise id is read as a string so it compares with "11" in the tests.
        return evolution == null ? null : evolution.get("idExercicio").getAsString();
    }

    @Test
    public void cardShowsEachTypeOfExerciseAndItsInfo() {
        // Row 0 of workout A is the bench press, a strength exercise, so its record button shows.
        VirtualGymMainActivity card = openCard(signIn(), 0);
        assertEquals("Supino plano", text(card, R.id.nomeExercicioTextView));
        assertEquals("MUSCULAÇÃO", text(card, R.id.planoTreinoTextView));
        assertEquals("3", text(card, R.id.seriesTextView));
        assertEquals("40", text(card, R.id.repeticoesTextView));
        assertEquals("60''", text(card, R.id.intervaloTextView));
        assertEquals(View.VISIBLE, card.findViewById(R.id.bt_registo).getVisibility());

        // the info icon shows the stretch tied to this exercise
        card.findViewById(R.id.bt_info_icon).performClick();
        assertEquals("Alongamento de peitoral", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textDialog));
        ShadowDialog.getLatestDialog().dismiss();

        // the picture opens the info dialog: explanation, muscle and the video from the server's link template
        card.findViewById(R.id.imageExercise).performClick();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Deitado no banco, descer a barra até ao peito e empurrar.", text(info, R.id.textViewExp));
        assertEquals("Peitoral", text(info, R.id.textViewMuscAgonista));
        info.findViewById(R.id.imageViewStartDownload).performClick();
        String token = card.getSharedPreferences("com.virtualgym", 0).getString("accessToken", "");
        // The token is the one the app saved in its preferences at sign-in, so the link must carry
        // exactly that value; the "" default keeps the string non-null.
        assertEquals("https://fitnessfactory.gymsuite.example/Media/video.php?tag=musc&id=11&numSocio=1024&os=6&token=" + token,
                shadowOf(card).getNextStartedActivity().getStringExtra("webViewDirectLink"));
        ShadowDialog.getLatestDialog().dismiss();

        // Next steps through the workout in plan order: a cardio exercise, then a functional one,
        // then a stretch.
        card.findViewById(R.id.nextButton).performClick();
        assertEquals("Passadeira", text(card, R.id.nomeExercicioTextView));
        assertEquals("CARDIO FITNESS", text(card, R.id.planoTreinoTextView));
        assertEquals("15'", text(card, R.id.seriesTextView));
        assertEquals("140", text(card, R.id.intervaloTextView));

        card.findViewById(R.id.nextButton).performClick();
        assertEquals("TREINO FUNCIONAL", text(card, R.id.planoTreinoTextView));

        card.findViewById(R.id.nextButton).performClick();
        assertEquals("Alongamento de peitoral", text(card, R.id.nomeExercicioTextView));
        assertEquals("ALONGAMENTOS", text(card, R.id.planoTreinoTextView));
        assertEquals("30''", text(card, R.id.repeticoesTextView));
        // Stretches hide the record button, unlike the strength exercise checked above.
        assertEquals(View.GONE, card.findViewById(R.id.bt_registo).getVisibility());

        // Previous steps back one, from the stretch to the functional exercise.
        card.findViewById(R.id.previousButton).performClick();
        assertEquals("Agachamento com kettlebell", text(card, R.id.nomeExercicioTextView));

        // the type title opens the types of the letter with their counts; picking one shows its first exercise
        card.findViewById(R.id.planoTreinoTextView).performClick();
        VirtualGymPlanosListViewActivity types = next(card, VirtualGymPlanosListViewActivity.class);
        // The types screen lists each type of this workout letter with its exercise count; cardio
        // has one.
        assertEquals("1 exercises", text(types, R.id.textViewNumberCardio));
        types.findViewById(R.id.linearLayoutPlanoCardio).performClick();
        // Hands the types screen's result back to the card, which then jumps to the first exercise
        // of the chosen type.
        OwnPlansTest.returnResult(card, types);
        assertEquals("Passadeira", text(card, R.id.nomeExercicioTextView));
    }

    @Test
    public void memberRecordsEditsAndDeletesAValue() {
        VirtualGymInsertDataActivity insert = openRecords();
        assertEquals("Carga", text(insert, R.id.spinnerTipoValor));
        // Two records exist before saving: the member's 40 kg, shown first, and the trainer's.
        assertEquals(2, history(insert).getCount());
        assertEquals("40 Kg", text(historyRow(insert, 0), R.id.textViewValueOfRegist));
        // the trainer's record can't be changed by the member
        assertEquals(View.GONE, historyRow(insert, 1).findViewById(R.id.imageViewEditRegist).getVisibility());

        ((EditText) insert.findViewById(R.id.editTextValor)).setText("47.5");
        button(insert, "Save").performClick();
        // Saving adds a row, taking the count from 2 to 3, and the new value appears at the top.
        waitFor(() -> history(insert).getCount() == 3);
        assertEquals("47.5 Kg", text(historyRow(insert, 0), R.id.textViewValueOfRegist));
        assertEquals("11", exerciseOfValue(evolutions(), "47.5"));
        // 47.5 passes the 45 kg goal on this exercise, so saving also shows a goals alert.
        assertTrue(shownAlert("Goals reached").contains("Supino plano a 45 kg (reached in 30 days)"));

        historyRow(insert, 0).findViewById(R.id.imageViewEditRegist).performClick();
        // The edit dialog is the support-library AlertDialog, and its getButton gives the positive
        // button clicked below.
        android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(edit.getWindow().getDecorView(), EditText.class, null).setText("46");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count stays at 3 after an edit, so the wait watches the row's text instead.
        waitFor(() -> text(historyRow(insert, 0), R.id.textViewValueOfRegist).equals("46 Kg"));
        // An edit replaces the stored value and keeps it under the same exercise.
        assertNull(exerciseOfValue(evolutions(), "47.5"));
        assertEquals("11", exerciseOfValue(evolutions(), "46"));

        historyRow(insert, 0).findViewById(R.id.imageViewDeleteRegist).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete takes the history back to 2 rows.
        waitFor(() -> history(insert).getCount() == 2);
        assertEquals("Registo de 46 eliminado.", ShadowToast.getTextOfLatestToast());
        assertNull(exerciseOfValue(evolutions(), "46"));
    }

    /** The message of the shown alert with that title (progress dialogs shown after it are AlertDialogs too). */
    static String shownAlert(String title) {
        // Returns the first shown dialog whose title matches rather than the latest, because
        // dialogs shown afterwards would hide it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null title into "null", so untitled dialogs are skipped
            // instead of throwing.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return shadowOf((AlertDialog) dialog).getMessage().toString();
            }
        }
        throw new AssertionError("no alert " + title);
    }

    @Test
    public void valueTheTypesRegexRefusesIsNotSent() {
        VirtualGymInsertDataActivity insert = openRecords();
        int before = evolutions().size();

        ((EditText) insert.findViewById(R.id.editTextValor)).setText("4O");
        button(insert, "Save").performClick();

        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid value", shadowOf(refused).getTitle().toString());
        assertEquals("The value is not valid.\nEnter a number such as 12.5.", shadowOf(refused).getMessage().toString());
        // Running the main looper's queued work first means any pending send would already show in
        // the backend count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, evolutions().size());
        assertEquals(2, history(insert).getCount());
    }

    @Test
    public void restTimerCountsDownThroughTheTimerService() {
        VirtualGymInsertDataActivity insert = openRecords();
        // The timer starts from the exercise's 60-second rest interval.
        assertEquals(View.VISIBLE, insert.findViewById(R.id.linearLayoutTimer).getVisibility());
        assertEquals("60", text(insert, R.id.textViewTimer));

        insert.findViewById(R.id.imageViewPlay).performClick();
        // Other services may start on the same click, so started intents are skipped until one
        // targets CountdownTimerService; null means none was found.
        Intent started = shadowOf(insert).getNextStartedService();
        while (started != null && (started.getComponent() == null
                || !started.getComponent().getClassName().equals(CountdownTimerService.class.getName()))) {
            started = shadowOf(insert).getNextStartedService();
        }
        assertNotNull("the timer service was not started", started);
        // Robolectric does not run a started service on its own, so the test builds it from that
        // intent and sends one start command with flags 0 and startId 1.
        Robolectric.buildService(CountdownTimerService.class, started).create().startCommand(0, 1);

        // Moving the looper clock on by one second fires one tick: 60 becomes 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59", text(insert, R.id.textViewTimer));
        // Another 59 seconds makes 60 in all, so the countdown reaches its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // "STOPPED" puts the rest back to its full length
        assertEquals("60", text(insert, R.id.textViewTimer));
    }

    @Test
    public void clientWhoIsNotAGymMemberGetsTheLeadDialogInsteadOfRecording() {
        // The member's status is changed before sign-in, so the app reads the new value.
        synchronized (backend) {
            for (JsonObject member : records(backend.data().getAsJsonArray("members"), "numSocio", "1024")) {
                // Every member record with number 1024 is changed, in case more than one matches.
                member.addProperty("fk_idStatusClientes", 6);
            }
        }
        VirtualGymMainActivity card = openCard(signIn(), 0);
        shadowOf(card).clearNextStartedActivities(); // the screens opened so far

        card.findViewById(R.id.bt_registo).performClick();

        Dialog lead = ShadowDialog.getLatestDialog();
        assertTrue(lead.isShowing());
        assertNotNull(lead.findViewById(R.id.buttonAskForContact));
        // No activity starts: the lead dialog takes the place of the records screen.
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void chartsTrainerNoteAndFacebookShareCarryTheExercise() {
        // Android grants the manifest's INTERNET permission at install; the Facebook SDK checks it
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The records screen is opened only after the permission is granted.
        VirtualGymInsertDataActivity insert = openRecords();

        button(insert, "Charts").performClick();
        VirtualGymChartsEvolutionActivity charts = next(insert, VirtualGymChartsEvolutionActivity.class);
        WebView web = charts.findViewById(R.id.chartview);
        // The chart page loads asynchronously, so the wait is for a loaded URL.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://fitnessfactory.gymsuite.example/charts/areaChart/indexMusculacao.php?width=0&height=0&widthC=540&heightC=235"
                + "&numSocio=1024&idExe=11&interval=7&attribute=new&id=5&desc=Carga&unidade=Kg", shadowOf(web).getLastLoadedUrl());
        // The token goes in a Bearer Authorization header on the load instead of in the URL.
        assertEquals("Bearer " + charts.getSharedPreferences("com.virtualgym", 0).getString("accessToken", ""),
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // This button opens a new message to the member's trainer, with the exercise's name as its
        // subject.
        insert.findViewById(R.id.buttonOb).performClick();
        VirtualGymNotificationSendNew note = next(insert, VirtualGymNotificationSendNew.class);
        assertEquals("Supino plano", note.getIntent().getStringExtra("assunto"));
        assertEquals("Rui Costa", note.getIntent().getStringExtra("clientManager"));

        // share the 40 kg record: its share icon opens the drawer, whose Facebook button posts it
        historyRow(insert, 0).findViewById(R.id.imageViewShareRegist).performClick();
        // Clearing here means the next started activity can only come from the Facebook button.
        shadowOf(insert).clearNextStartedActivities(); // the screens opened so far
        insert.findViewById(R.id.facebookButton).performClick();
        // The share screen starts asynchronously, so the test waits until one is queued.
        waitFor(() -> shadowOf(insert).peekNextStartedActivity() != null);
        Intent share = shadowOf(insert).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        // The shared fields travel as a JSON string under action_properties inside the Facebook
        // protocol's params bundle.
        String action = share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("action_properties");
        JsonObject victory = com.google.gson.JsonParser.parseString(action).getAsJsonObject().getAsJsonObject("victory");
        assertEquals("Supino plano", victory.get("title").getAsString());
        // The description joins the type, the value and the unit, and ends with a space.
        assertEquals("Carga 40 Kg ", victory.get("description").getAsString());
        assertEquals("https://www.facebook.com/fitnessfactory.example", victory.get("url").getAsString());
    }
}
