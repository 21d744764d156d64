/*
 * Tests the questionnaires screen against the backend's "inquiries" records. An unread
 * questionnaire opens its page and is marked read, an answered one opens its answers, the home
 * grid counts questionnaires neither read nor answered, and an NPS survey present at sign-in is
 * shown in a dialog and can be ignored. Each test signs in, then checks both the views and the
 * backend record, which it reads through inquiry while holding the backend lock. Records the app
 * must see at sign-in are added before signIn.
 */
package com.belvidex.FitnessFactory;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J22: the member's questionnaires, answering one, seeing the answers of another, and the NPS survey. */
public class InquiriesTest extends AppTestBase {

    /**
     * Returns the access token the app keeps in its "com.virtualgym" preferences, or an empty
     * string if none is stored; every expected page URL ends with it.
     */
    private static String token() {
        return context().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "");
    }

    /**
     * Measures and lays the list out at 1080 by 5000 pixels so that the view holder for the
     * position exists; findViewHolderForAdapterPosition gives null for a row that was never laid
     * out, and the call would then throw.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView openInquiries(MainActivity main) {
        openSection(main, "Questionários");
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits for at least two rows, because the tests read rows 0 and 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        return list;
    }

    private JsonObject inquiry(int id) {
        // Looks the record up under the backend lock and returns a deep copy, so the caller reads
        // a snapshot after the lock is released; returns null when no record has that id.
        synchronized (backend) {
            JsonObject inquiry = record(backend.data().getAsJsonArray("inquiries"), "idQuestionarios", String.valueOf(id));
            return inquiry == null ? null : inquiry.deepCopy();
        }
    }

    @Test
    public void unreadInquiryOpensItsPageIsMarkedReadAndClosesWhenAnswered() {
        MainActivity main = signIn();
        RecyclerView list = openInquiries(main);
        // Row 0 is the unread questionnaire, so its unread label and its answer button are both
        // visible.
        View unread = row(list, 0);
        assertEquals("Satisfação com as aulas de grupo", text(unread, R.id.textViewTipoQuestionario));
        assertEquals("Rui Costa", text(unread, R.id.textViewToEvaluate));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.textViewNaoLido).getVisibility());
        assertEquals(View.VISIBLE, unread.findViewById(R.id.imageButtonResponder).getVisibility());

        // The answer button starts the page activity; its url extra ends with the member number
        // 1024, the type 2, the inquiry 11 and other path parts, followed by the token.
        unread.findViewById(R.id.imageButtonResponder).performClick();
        Intent page = shadowOf(main).peekNextStartedActivity();
        assertTrue(page.getStringExtra("url").endsWith("questionarios/1024/c/2/11/6/0/" + token()));
        // Opening the page must set statusLeituraCliente to 1 in the backend; waitFor polls
        // because the request completes later.
        waitFor(() -> inquiry(11).get("statusLeituraCliente").getAsInt() == 1);

        VirtualGymAnswerInquiryActivity answer = next(main, VirtualGymAnswerInquiryActivity.class);
        assertEquals(answer.getString(R.string.answer_inquiry_1), answer.getSupportActionBar().getTitle().toString());
        WebView webView = answer.findViewById(R.id.webView);
        assertEquals(page.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
        // the page tells that the answers were saved
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("1##Respostas guardadas", "", 0, ConsoleMessage.MessageLevel.LOG));
        // When the page's console message begins with "1##", the activity finishes and shows the
        // text after the separator as a toast.
        assertTrue(answer.isFinishing());
        assertEquals("Respostas guardadas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answeredInquiryShowsItsDateAndOpensItsAnswers() {
        MainActivity main = signIn();
        RecyclerView list = openInquiries(main);
        // Row 1 is already answered: it shows its answer date, hides the answer button and shows
        // the see-answers button.
        View answered = row(list, 1);
        assertEquals("Avaliação do acompanhamento", text(answered, R.id.textViewTipoQuestionario));
        assertEquals("16-01-2026 08:45", text(answered, R.id.textViewDataResposta));
        assertEquals(View.GONE, answered.findViewById(R.id.imageButtonResponder).getVisibility());
        assertEquals(View.VISIBLE, answered.findViewById(R.id.imageButtonVerRespostas).getVisibility());

        // A click on the row itself opens the answers page, flagged with the extra respondido set
        // to 1 and a "questionarios/respostas/12/6/" url ending in the token.
        answered.performClick();
        VirtualGymAnswerInquiryActivity answers = next(main, VirtualGymAnswerInquiryActivity.class);
        assertEquals(1, answers.getIntent().getIntExtra("respondido", 0));
        assertTrue(answers.getIntent().getStringExtra("url").endsWith("questionarios/respostas/12/6/" + token()));
        assertEquals(answers.getString(R.string.answer_inquiry_2), answers.getSupportActionBar().getTitle().toString());
        // Read without waitFor, so the record must already show 1 once the answers activity
        // exists.
        assertEquals(1, inquiry(12).get("statusLeituraCliente").getAsInt());
    }

    @Test
    public void homeGridCountsTheInquiriesNotYetReadNorAnswered() {
        // a second questionnaire has come, unread
        synchronized (backend) {
            // Adds inquiry 14, unread and unanswered, before signIn so that the menu counts it;
            // with the unread inquiry 11 the tile's badge must read "2".
            backend.data().getAsJsonArray("inquiries").add(JsonParser.parseString("{\"idQuestionarios\":14,\"numSocio\":1024,"
                    + "\"idTipoQuestionario\":2,\"descricao\":\"Limpeza dos balneários\",\"nickname\":null,\"dataRegisto\":\"2026-03-12 10:00:00\","
                    + "\"dataResposta\":null,\"statusLeituraCliente\":0,\"nps\":0}"));
        }
        ViewGroup grid = next(signIn(), VirtualGymMenu.class).findViewById(R.id.mainGridLayout);
        // Finds the tile by its title rather than by its position in the grid, and fails when no
        // tile has that title.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("QUESTIONÁRIOS".equals(text(grid.getChildAt(i), R.id.textViewOfType))) {
                assertEquals("2", text(grid.getChildAt(i), R.id.labelNumberOfNotifications));
                return;
            }
        }
        fail("no inquiries tile");
    }

    @Test
    public void npsSurveyNamedAtSignInOpensAndCanBeIgnored() {
        // the gym has sent its NPS survey to the member
        synchronized (backend) {
            // Inquiry 13 has type 6 and nps 1, and is added before signIn so that the sign-in flow
            // can offer it as the survey.
            backend.data().getAsJsonArray("inquiries").add(JsonParser.parseString("{\"idQuestionarios\":13,\"numSocio\":1024,"
                    + "\"idTipoQuestionario\":6,\"descricao\":\"Recomendaria o ginásio?\",\"nickname\":null,\"dataRegisto\":\"2026-03-10 12:00:00\","
                    + "\"dataResposta\":null,\"statusLeituraCliente\":0,\"nps\":1}"));
        }
        MainActivity main = signIn();
        openSection(main, "Conteúdos");
        Dialog nps = null;
        // Keeps the last shown dialog that has an ignore control, since other dialogs may also
        // have been shown.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.textViewIgnore) != null) {
                nps = shown;
            }
        }
        assertNotNull("no NPS dialog", nps);
        WebView page = nps.findViewById(R.id.webView);
        // The survey's web view loads a url ending with the member, the type 6, the inquiry 13 and
        // the token.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("questionarios/1024/c/6/13/6/1/" + token()));

        // Ignoring closes the dialog, marks the backend record with "ignorado" and leaves no
        // idQuestionariosNPS key in preferences.
        nps.findViewById(R.id.textViewIgnore).performClick();
        assertFalse(nps.isShowing());
        waitFor(() -> inquiry(13).has("ignorado"));
        assertFalse(context().getSharedPreferences("com.virtualgym", 0).contains("idQuestionariosNPS"));

        // ignored, it is no longer offered at sign-in
        signIn();
        // After signing in again the key is still absent, so an ignored survey is not offered a
        // second time.
        assertFalse(context().getSharedPreferences("com.virtualgym", 0).contains("idQuestionariosNPS"));
    }
}
