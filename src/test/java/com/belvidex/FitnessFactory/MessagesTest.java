/*
 * Tests the drawer's messages section against the backend's "messageSubjects" and "messages"
 * records. The tests read and reply to a conversation, compose to a chosen staff member, archive a
 * gym alert, and use the row swipe buttons. They also filter by archived state, search subjects,
 * load further pages and delete the member's own message. A child activity's result is handed back
 * to its parent with receiveResult, and the list is then polled with waitFor until it reloads.
 * Backend records are read and changed only while the test holds the backend lock.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J15: the drawer's "Mensagens": read, reply, compose, archive, delete. */
@Config(qualifiers = "xxhdpi") // a phone's width in pixels, where a row's three swipe buttons (450 px) fit
public class MessagesTest extends AppTestBase {

    @Test
    public void readAConversationAndReply() {
        MainActivity main = signIn();
        // The drawer's counter starts with two unread conversations.
        assertEquals("2", counter(main));
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        // The list must show the three fixture subjects in this order; the first row's title
        // carries the conversation's message count in parentheses.
        waitFor(() -> subjects(list).equals(List.of("Plano de treino novo", "Avaliação Física", "Sem Assunto")));
        assertEquals("Rui Costa (2)", rowTexts(list, R.id.itemTextViewTitle).get(0));

        row(list, 0).performClick();
        VirtualGymNotificationDetails details = next(main, VirtualGymNotificationDetails.class);
        RecyclerView thread = details.findViewById(R.id.listNotifications);
        waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 2);

        // This control on the details screen opens the reply screen, where the subject field is
        // disabled because a reply keeps the conversation's subject.
        details.findViewById(R.id.textviewFinalizarTreino).performClick();
        VirtualGymNotificationSendNew send = next(details, VirtualGymNotificationSendNew.class);
        assertFalse(send.findViewById(R.id.editTextAssunto).isEnabled());
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("Obrigada, começo amanhã!");
        send.findViewById(R.id.bt_sendNotification).performClick();
        waitFor(send::isFinishing);
        // The reply screen's result is handed to details by hand, after which the thread must
        // reload to three messages, with the member's own, titled "Eu", last.
        shadowOf(details).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        waitFor(() -> thread.getAdapter().getItemCount() == 3);
        assertEquals("Eu", rowTexts(thread, R.id.itemTextViewTitle).get(2));

        synchronized (backend) {
            // The stored reply must point at subject 902 and staff member 7, and opening the
            // thread must have marked message 1003 as read.
            JsonObject reply = lastMessage();
            assertEquals("902", reply.get("fk_idFuncionarioMensagensAssunto").getAsString());
            assertEquals("7", reply.get("numFuncionarioDestino").getAsString());
            assertEquals("1", message("1003").get("statusLeitura").getAsString());
        }
        // the conversation read, only the gym's alert is left unread
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Closes and reopens the drawer without animation so that its counter is read again; one
        // unread conversation, the gym's alert, is left.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        waitFor(() -> counter(main).equals("1"));
    }

    @Test
    public void composeToAChosenStaffMember() {
        MainActivity main = signIn();
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        waitFor(() -> subjects(list).size() == 3);

        // The add menu item opens a dialog whose spinner lists staff as "name - (role)"; the loop
        // selects the matching entry.
        shadowOf(main).clickMenuItem(R.id.notifications_add);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        Spinner staff = choose.findViewById(R.id.spinner);
        for (int i = 0; i < staff.getAdapter().getCount(); i++) {
            if (staff.getAdapter().getItem(i).equals("Sofia Dias - (Nutricionista)")) {
                staff.setSelection(i);
            }
        }
        // Idles the main looper so that the spinner's selection is handled before the positive
        // button reads it.
        shadowOf(Looper.getMainLooper()).idle();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        VirtualGymNotificationSendNew send = next(main, VirtualGymNotificationSendNew.class);
        // The send screen names the chosen recipient as "To: name (role)".
        assertEquals("To: Sofia Dias (Nutricionista)", text(send, R.id.textViewSendNewRecipient));
        ((EditText) send.findViewById(R.id.editTextAssunto)).setText("Dúvida sobre o lanche");
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("Posso trocar o iogurte por fruta?");
        send.findViewById(R.id.bt_sendNotification).performClick();
        waitFor(send::isFinishing);
        // Once the result reaches main, the list must reload to four subjects with the new one
        // first.
        shadowOf(main).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

        waitFor(() -> subjects(list).size() == 4 && subjects(list).get(0).equals("Dúvida sobre o lanche"));
        assertEquals("Sofia Dias", rowTexts(list, R.id.itemTextViewTitle).get(0));
        synchronized (backend) {
            // The stored message must go to staff member 15 from member 1024.
            assertEquals("15", lastMessage().get("numFuncionarioDestino").getAsString());
            assertEquals("1024", lastMessage().get("numSocioRemetente").getAsString());
        }
    }

    @Test
    public void aGymAlertOpensAloneAndIsArchivedFromItsScreen() {
        MainActivity main = signIn();
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        waitFor(() -> subjects(list).size() == 3);
        // The third row is the gym's alert, whose title is the gym's name instead of a staff name.
        assertEquals("FitnessFactory", rowTexts(list, R.id.itemTextViewTitle).get(2));

        row(list, 2).performClick();
        VirtualGymNotificationDetails details = next(main, VirtualGymNotificationDetails.class);
        RecyclerView thread = details.findViewById(R.id.listNotifications);
        waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 1);
        // An alert opens as a thread of one message and has no reply bar.
        assertEquals(View.GONE, details.findViewById(R.id.responderLinearLayout).getVisibility());

        // Archiving from the menu asks for confirmation; once the result reaches main, the alert's
        // row is gone and two subjects are left.
        shadowOf(details).clickMenuItem(R.id.itemArchive);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        waitFor(() -> subjects(list).size() == 2);
        synchronized (backend) {
            // Opening the alert marked message 1005 as read, and archiving set archivedByClient on
            // the subject of group 3.
            assertEquals("1", message("1005").get("statusLeitura").getAsString());
            JsonObject alert = record(backend.data().getAsJsonArray("messageSubjects"), "fk_idGrupoNotificacoes", "3");
            assertEquals(1, alert.get("archivedByClient").getAsInt());
        }
    }

    @Test
    public void swipeToArchiveMarkUnreadOrDelete() {
        MainActivity main = signIn();
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        waitFor(() -> subjects(list).size() == 3);

        // buttons: archive, delete, mark unread
        RowSwipe.swipeAndTap(list, row(list, subjects(list).indexOf("Avaliação Física")), 0, 3, 150);
        waitFor(() -> !subjects(list).contains("Avaliação Física"));
        assertEquals("Conversa arquivada.", ShadowToast.getTextOfLatestToast());

        // Button 2 marks the conversation unread, which sets statusLeitura of message 1003 back to
        // "0"; the check is polled under the lock.
        RowSwipe.swipeAndTap(list, row(list, subjects(list).indexOf("Plano de treino novo")), 2, 3, 150);
        waitFor(() -> {
            synchronized (backend) {
                return message("1003").get("statusLeitura").getAsString().equals("0");
            }
        });

        // Button 1 deletes after confirmation, leaving one subject.
        RowSwipe.swipeAndTap(list, row(list, subjects(list).indexOf("Sem Assunto")), 1, 3, 150);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> subjects(list).equals(List.of("Plano de treino novo")));

        synchronized (backend) {
            // Archiving set archivedByClient on subject 901, and deleting set deletedByDestino on
            // message 1005.
            assertEquals(1, subject("901").get("archivedByClient").getAsInt());
            assertEquals("1", message("1005").get("deletedByDestino").getAsString());
        }
    }

    @Test
    public void archivedFilterAndSubjectSearch() {
        MainActivity main = signIn();
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        waitFor(() -> subjects(list).size() == 3);

        shadowOf(main).clickMenuItem(R.id.notifications_filter);
        android.support.v7.app.AlertDialog filter = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With "Archived" checked and "Not archived" cleared, the list must hold the one archived
        // subject.
        checkBox(filter, "Archived").setChecked(true);
        checkBox(filter, "Not archived").setChecked(false);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> subjects(list).equals(List.of("Horário de verão")));

        shadowOf(main).clickMenuItem(R.id.notifications_filter);
        filter = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With both boxes checked, the archived subject joins the other three, giving four.
        checkBox(filter, "Not archived").setChecked(true);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> subjects(list).size() == 4);

        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) main.findViewById(R.id.inputSearchSubject)).setText("plano");
        // Advances the main looper by a second so that work queued with a delay after typing can
        // run; "plano" must then match "Plano de treino novo" regardless of case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> subjects(list).equals(List.of("Plano de treino novo")));
    }

    @Test
    public void morePagesLoadAtTheEndOfTheList() {
        synchronized (backend) {
            JsonArray subjects = backend.data().getAsJsonArray("messageSubjects");
            JsonArray messages = backend.data().getAsJsonArray("messages");
            // Adds 26 copies of subject 901 with ids 951 to 976, each with one message copied from
            // 1001 and dated a day apart, for 29 subjects. The first page shows 25, and scrolling
            // to position 24 must load the other 4, with "Aviso 1", the earliest, last at index
            // 28.
            for (int i = 1; i <= 26; i++) {
                JsonObject subject = subject("901").deepCopy();
                subject.addProperty("idFuncionarioMensagensAssunto", String.valueOf(950 + i));
                subject.addProperty("assunto", "Aviso " + i);
                subjects.add(subject);
                JsonObject message = message("1001").deepCopy();
                message.addProperty("id_funcionarios_mensagens", String.valueOf(2000 + i));
                message.addProperty("data_registo", String.format("2025-05-%02d 10:00:00", i));
                message.addProperty("fk_idFuncionarioMensagensAssunto", String.valueOf(950 + i));
                messages.add(message);
            }
        }
        MainActivity main = signIn();
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        waitFor(() -> subjects(list).size() == 25);

        list.scrollToPosition(24);
        waitFor(() -> subjects(list).size() == 29);
        assertEquals("Aviso 1", subjects(list).get(28));
    }

    @Test
    public void deleteOwnMessageOfAConversation() {
        MainActivity main = signIn();
        synchronized (backend) {
            // Adds the member's own message 1100 after sign-in but before the list is opened, so
            // that the thread loads it.
            backend.data().getAsJsonArray("messages").add(ownMessage());
        }
        openSection(main, "Mensagens");
        RecyclerView list = main.findViewById(R.id.listNotifications);
        waitFor(() -> subjects(list).size() == 3);
        row(list, subjects(list).indexOf("Avaliação Física")).performClick();
        VirtualGymNotificationDetails details = next(main, VirtualGymNotificationDetails.class);
        RecyclerView thread = details.findViewById(R.id.listNotifications);
        waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 2);

        // The second message is scrolled into view first; a thread row has one swipe button,
        // delete, so index 0 of 1 is tapped and confirmed.
        thread.scrollToPosition(1);
        waitFor(() -> thread.findViewHolderForAdapterPosition(1) != null);
        RowSwipe.swipeAndTap(thread, thread.findViewHolderForAdapterPosition(1).itemView, 0, 1, 150);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> thread.getAdapter().getItemCount() == 1);
        synchronized (backend) {
            // Deleting the member's own message sets deletedByRemetente, leaving one message in
            // the thread.
            assertEquals("1", message("1100").get("deletedByRemetente").getAsString());
        }
    }

    // ---- helpers

    /** The drawer row "Mensagens"'s unread counter ("0" when hidden). */
    private static String counter(MainActivity main) {
        ListView drawer = main.findViewById(R.id.navigationDrawerList);
        // Walks the drawer adapter for the "Mensagens" item and builds its row view to read the
        // counter; a hidden counter reads as "0", and a missing row fails the test.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Mensagens".equals(drawer.getAdapter().getItem(i))) {
                TextView count = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.navigationDrawerItemCounter);
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "0";
            }
        }
        throw new AssertionError("no Mensagens row");
    }

    private static List<String> subjects(RecyclerView list) {
        // Reads the subject text of each row through rowTexts.
        return rowTexts(list, R.id.itemTextViewAssunto);
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolls first because a row outside the laid-out range has no view holder, then waits
        // until the layout creates one.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CheckBox checkBox(android.app.Dialog dialog, String label) {
        List<View> found = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches text that contains the label, ignoring case, so "Archived"
        // also finds "Not archived"; the loop keeps check boxes whose text equals the label, and
        // exactly one must be left.
        dialog.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof CheckBox && ((CheckBox) view).getText().toString().equals(label)) {
                found.add(view);
            }
        }
        assertEquals(1, found.size());
        return (CheckBox) found.get(0);
    }

    private JsonObject lastMessage() {
        // Returns the last message record; like message and subject, it is called while the
        // backend lock is held.
        return last(backend.data().getAsJsonArray("messages"));
    }

    private JsonObject message(String id) {
        // Ids are matched as strings, so callers pass values such as "1003".
        return record(backend.data().getAsJsonArray("messages"), "id_funcionarios_mensagens", id);
    }

    private JsonObject subject(String id) {
        return record(backend.data().getAsJsonArray("messageSubjects"), "idFuncionarioMensagensAssunto", id);
    }

    /** The member's answer in the conversation "Avaliação Física". */
    private JsonObject ownMessage() {
        // Copies message 1001 and turns it around: member 1024 becomes the sender and staff member
        // 12 the recipient, with the staff sender and the member recipient set to JSON null, its
        // own id 1100, a date and a text.
        JsonObject message = message("1001").deepCopy();
        message.addProperty("id_funcionarios_mensagens", "1100");
        message.addProperty("data_registo", "2025-11-20 10:00:00");
        message.addProperty("mensagem", "Confirmo, até logo.");
        message.add("numFuncionarioRemetente", com.google.gson.JsonNull.INSTANCE);
        message.addProperty("numFuncionarioDestino", "12");
        message.addProperty("nicknameDestino", "Marta Lopes");
        message.addProperty("numSocioRemetente", "1024");
        message.add("numSocioDestino", com.google.gson.JsonNull.INSTANCE);
        return message;
    }
}
