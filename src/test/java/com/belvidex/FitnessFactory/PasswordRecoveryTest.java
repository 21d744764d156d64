/*
 * Covers the forgot-password flow from the login screen: gym and member number, then an e-mail
 * checked against the account's masked address. Screens are reached in order with next(). Outcomes
 * are read from toasts, dialogs and the backend's passwordRecoveryTokens, which are checked under
 * the backend lock. One accepted request leaves exactly one token for member 1024, and a refused
 * e-mail leaves none. Gym settings are changed in backend data before the login screen is built.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J3: a member who forgot the password asks, from the login screen, for the recovery e-mail. */
public class PasswordRecoveryTest extends AppTestBase {

    @Test
    public void recoverPasswordByEmail() {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        View forgotPassword = login.findViewById(R.id.bt_forgotpassword);
        // The test waits until the button has a click listener, since clicking it earlier would do
        // nothing.
        waitFor(forgotPassword::hasOnClickListeners);
        forgotPassword.performClick();
        VirtualGymForgotPasswordActivity forgot = next(login, VirtualGymForgotPasswordActivity.class);
        chooseGym(forgot, "Centro");
        ((EditText) forgot.findViewById(R.id.editTextCustomerNumber)).setText("1024");
        forgot.findViewById(R.id.bt_sendForgotPassword).performClick();
        // The next screen is taken only once a started activity is queued, after the answer for
        // member 1024 has come back.
        waitFor(() -> shadowOf(forgot).peekNextStartedActivity() != null);
        VirtualGymInsertEmail insertEmail = next(forgot, VirtualGymInsertEmail.class);
        EditText email = insertEmail.findViewById(R.id.editTextEmail);
        // The e-mail screen shows the account's address only as a masked hint.
        assertEquals("a*******a@example.com", email.getHint().toString());

        // the mask is compared regardless of case here
        email.setText("Ana.Silva@example.com");
        insertEmail.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        AlertDialog sent = waitForDialog();
        assertEquals(context().getString(R.string.pass_renew_dialog_title), shadowOf(sent).getTitle().toString());
        // Exactly one token is stored, and it names member 1024 and the member's username.
        synchronized (backend) {
            JsonArray tokens = backend.data().getAsJsonArray("passwordRecoveryTokens");
            assertEquals(1, tokens.size());
            JsonObject token = tokens.get(0).getAsJsonObject();
            assertEquals("1024", token.get("numSocio").getAsString());
            assertEquals(MEMBER_USER, token.get("username").getAsString());
        }
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog leads back to the login screen.
        next(insertEmail, VirtualGymLoginActivity.class);
    }

    /** The answers that stop a recovery: no number, no account, inactive, no e-mail. */
    @Test
    public void recoveryRefusals() {
        // The screen is built directly with no gym chosen and no number typed, so the first
        // refusal is a toast, not a dialog.
        VirtualGymForgotPasswordActivity forgot = Robolectric.buildActivity(VirtualGymForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.bt_sendForgotPassword).performClick();
        assertEquals(context().getString(R.string.indicate_n_client_error_toast), ShadowToast.getTextOfLatestToast());

        chooseGym(forgot, "Centro");
        // Numbers 9999, 6002 and 6003 give, in turn, the no-account, inactive and no-e-mail
        // messages.
        assertEquals(context().getString(R.string.account_do_not_exists_dialog_message), send(forgot, "9999"));
        assertEquals(context().getString(R.string.n_inactive_dialog_message), send(forgot, "6002"));
        assertEquals(context().getString(R.string.no_email_dialog_message), send(forgot, "6003"));
        // None of the refusals starts the e-mail screen.
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    /** An e-mail that does not match the account's gets no recovery e-mail. */
    @Test
    public void emailThatDoesNotMatchIsRefused() {
        // Builds the e-mail screen with the extras it takes, so the test skips the earlier
        // screens.
        Intent intent = new Intent(context(), VirtualGymInsertEmail.class).putExtra("numSocio", "1024")
                .putExtra("username", MEMBER_USER).putExtra("email", "a*******a@example.com").putExtra("gymName", "Centro");
        VirtualGymInsertEmail insertEmail = Robolectric.buildActivity(VirtualGymInsertEmail.class, intent).setup().get();
        ((EditText) insertEmail.findViewById(R.id.editTextEmail)).setText("anabela.silva@example.com");
        insertEmail.findViewById(R.id.bt_sendEmailForgotPassword).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.wrong_email_dialog_title), shadowOf(refused).getTitle().toString());
        // Idling lets any request from the click run before the token count is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        synchronized (backend) {
            assertEquals(0, backend.data().getAsJsonArray("passwordRecoveryTokens").size());
        }
    }

    /** When the gym sends no e-mails, "forgot password" only tells the member to ask at the desk. */
    @Test
    public void noRecoveryWhenGymSendsNoEmails() {
        synchronized (backend) {
            // Setting sendEmailToClients to 0 before the login screen is built means the screen
            // starts with it in place.
            backend.data().getAsJsonObject("gym").addProperty("sendEmailToClients", 0);
        }
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        View forgotPassword = login.findViewById(R.id.bt_forgotpassword);
        waitFor(forgotPassword::hasOnClickListeners);
        forgotPassword.performClick();
        assertEquals(context().getString(R.string.login_labels_1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Only the dialog shows; no activity is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Sends the member number and returns the message of the dialog the answer shows. */
    private static String send(VirtualGymForgotPasswordActivity forgot, String numSocio) {
        ((EditText) forgot.findViewById(R.id.editTextCustomerNumber)).setText(numSocio);
        forgot.findViewById(R.id.bt_sendForgotPassword).performClick();
        // The message of the dialog the answer shows is returned as a string for comparison.
        return shadowOf(waitForDialog()).getMessage().toString();
    }
}
