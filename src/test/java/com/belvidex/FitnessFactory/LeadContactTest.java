/*
 * Signs in as the non-member account "joao.lead" and opens the training plan. Editing an exercise
 * record there shows a dialog offering contact. The test asks for contact and checks that the
 * dialog closes, that a thank-you alert greets the member by name, and that the backend keeps a
 * single lead carrying the member number and mobile number.
 */
package com.belvidex.FitnessFactory;

import android.app.Dialog;
import android.widget.ListView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: a non-member (status 6) who tries to record an exercise is offered to be contacted by the gym. */
public class LeadContactTest extends AppTestBase {

    @Test
    public void nonMemberAsksToBeContactedAndTheGymKeepsTheLead() {
        VirtualGymLoginActivity login = login("joao.lead", "experimenta1");
        // Login completes asynchronously, so the test waits for a started activity before next
        // reads it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = next(login, MainActivity.class);
        ListView exercises = TrainingPlanTest.openPlan(main);

        // For this account the edit control of the first exercise row opens the not-a-client
        // dialog, which becomes the latest dialog.
        exercises.getChildAt(0).findViewById(R.id.imageViewEditRegistOfExercise).performClick();
        Dialog notClient = ShadowDialog.getLatestDialog();
        assertTrue(notClient.isShowing());
        notClient.findViewById(R.id.buttonAskForContact).performClick();
        assertFalse(notClient.isShowing());

        // Waits for the alert titled "Pedido de contacto", because another alert may be the latest
        // one before it appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Pedido de contacto".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Obrigado, João Pereira. A equipa da Fitness Factory - Centro vai contactá-lo em breve.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        synchronized (backend) {
            JsonArray leads = backend.data().getAsJsonArray("leads");
            // Exactly one lead must be stored, holding the member number 2048 and the phone number
            // the app sent.
            assertEquals(1, leads.size());
            JsonObject lead = leads.get(0).getAsJsonObject();
            assertEquals("2048", lead.get("numSocio").getAsString());
            assertEquals("934567890", lead.get("numeroTelemovel").getAsString());
        }
    }
}
