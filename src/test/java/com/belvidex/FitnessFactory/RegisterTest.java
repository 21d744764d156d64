/*
 * Walks member registration from the launcher: requesting a code for a member number and gym,
 * confirming the masked e-mail, typing the code the backend stored, registering and then signing
 * in. The other tests drive each refusal on the request, confirm and registration screens. Each
 * step's screen is taken with next from the previous activity's start queue, and answers arriving
 * later are awaited with waitFor or waitForDialog. The registration code is read straight from
 * backend data under its lock, which stands in for the e-mail the member would read.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: a member without an app account asks for a registration code and registers, from the launcher. */
public class RegisterTest extends AppTestBase {

    @Test
    public void registerWithEmailedCodeThenSignIn() {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        launcher.findViewById(R.id.buttonRegist).performClick();
        VirtualGymRegistActivity regist = next(launcher, VirtualGymRegistActivity.class);
        regist.findViewById(R.id.bt_requestRegistCode).performClick();
        VirtualGymRequestRegistCodeActivity request = next(regist, VirtualGymRequestRegistCodeActivity.class);

        // the stand-in has two gyms, so the member picks theirs
        assertEquals("Boavista", chooseGym(request, "Boavista").getText().toString());
        type(request, R.id.editTextCustomerNumber, "6001");
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        // The request is answered asynchronously, so the test waits for the confirm screen to be
        // queued.
        waitFor(() -> shadowOf(request).peekNextStartedActivity() != null);
        VirtualGymRegistCodeConfirmEmailActivity confirm = next(request, VirtualGymRegistCodeConfirmEmailActivity.class);
        EditText email = confirm.findViewById(R.id.editTextEmail);
        // The hint is the member's address with its middle masked; the typed full address is
        // checked against it.
        assertEquals("b*********a@example.com", email.getHint().toString());

        email.setText("bruno.costa@example.com");
        confirm.findViewById(R.id.bt_sendEmailRequestCode).performClick();
        AlertDialog sent = waitForDialog();
        // Read only after the dialog shows, since the code record exists in the backend once the
        // request has been answered; registrationCode throws if it is missing.
        String code = registrationCode("6001");
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog brings the member back to the registration form.
        VirtualGymRegistActivity withCode = next(confirm, VirtualGymRegistActivity.class);

        type(withCode, R.id.editTextRegistCustomerNumber, "6001");
        type(withCode, R.id.editTextRegistCode, code);
        type(withCode, R.id.editTextRegistUsername, "bruno.costa");
        type(withCode, R.id.editTextRegistPassword, "boavista88");
        withCode.findViewById(R.id.bt_registClient).performClick();
        AlertDialog registered = waitForDialog();
        assertEquals(context().getString(R.string.regist_client_success), shadowOf(registered).getMessage().toString());
        registered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the login screen opens on top of the launcher
        assertEquals(VirtualGymLoginActivity.class.getName(), shadowOf(withCode).getNextStartedActivity().getComponent().getClassName());
        assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(withCode).getNextStartedActivity().getComponent().getClassName());

        VirtualGymLoginActivity login = login("bruno.costa", "boavista88");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MainActivity.class);
        synchronized (backend) {
            // Once used, the backend holds no code record for member 6001.
            assertNull("the code is used up", registrationCodeOrNull("6001"));
        }
    }

    /** The request screen's refusals: no number, no gym chosen, not a member of that gym, inactive, no e-mail. */
    @Test
    public void requestCodeRefusals() {
        VirtualGymRequestRegistCodeActivity request = Robolectric.buildActivity(VirtualGymRequestRegistCodeActivity.class).setup().get();
        // The gym spinner becomes visible only once the gym list has loaded, so the clicks below
        // wait for it.
        waitFor(() -> request.findViewById(R.id.spinner_gyms).getVisibility() == View.VISIBLE);

        request.findViewById(R.id.bt_sendRegistCode).performClick();
        // An empty member number is refused with a toast before any request is made.
        assertEquals("Por favor, indica o teu número de sócio.", ShadowToast.getTextOfLatestToast());

        type(request, R.id.editTextCustomerNumber, "6001");
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        // With a number but no gym chosen, the refusal is an alert dialog instead.
        assertEquals("Tem que escolher um ginásio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertEquals("Centro", chooseGym(request, "Centro").getText().toString());
        // Each number is set up in backend data for one refusal: 6001 is not registered at this
        // gym, 6002 is inactive and 6003 has no e-mail.
        assertTrue(send(request).contains("não se encontra registado"));
        type(request, R.id.editTextCustomerNumber, "6002");
        assertTrue(send(request).contains("inativo"));
        type(request, R.id.editTextCustomerNumber, "6003");
        assertTrue(send(request).contains("não tem nenhum email"));
        // None of the refusals started another screen.
        assertNull(shadowOf(request).getNextStartedActivity());
    }

    /** A typed e-mail that does not match the masked one gets no code; a wrong code does not register. */
    @Test
    public void wrongEmailOrCodeIsRefused() {
        // Opens the confirm screen directly, with the member number, masked address and gym name
        // as extras.
        Intent intent = new Intent(context(), VirtualGymRegistCodeConfirmEmailActivity.class)
                .putExtra("numSocio", "6001").putExtra("email", "b*********a@example.com").putExtra("gymName", "Boavista");
        VirtualGymRegistCodeConfirmEmailActivity confirm = Robolectric.buildActivity(VirtualGymRegistCodeConfirmEmailActivity.class, intent).setup().get();
        type(confirm, R.id.editTextEmail, "bruno@example.com");
        confirm.findViewById(R.id.bt_sendEmailRequestCode).performClick();
        // An address that does not match the mask is refused with an "Email Errado" dialog, and no
        // code record is created.
        assertEquals("Email Errado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        synchronized (backend) {
            assertNull(registrationCodeOrNull("6001"));
        }

        VirtualGymRegistActivity regist = Robolectric.buildActivity(VirtualGymRegistActivity.class).setup().get();
        type(regist, R.id.editTextRegistCustomerNumber, "6001");
        type(regist, R.id.editTextRegistCode, "ABC123");
        type(regist, R.id.editTextRegistUsername, "bruno.costa");
        type(regist, R.id.editTextRegistPassword, "boavista88");
        // A made-up code sent with valid-looking fields must be refused by the backend.
        regist.findViewById(R.id.bt_registClient).performClick();
        AlertDialog refused = waitForDialog();
        assertEquals("Registo", shadowOf(refused).getTitle().toString());
        assertNull(shadowOf(regist).getNextStartedActivity());
        synchronized (backend) {
            JsonObject member = member("6001");
            // The member's username stays JSON null, so nothing was registered.
            assertTrue(member.get("username").isJsonNull());
        }
    }

    /** Sends the request and returns the message of the dialog the answer shows. */
    private static String send(VirtualGymRequestRegistCodeActivity request) {
        // Keeps the dialog shown before the click and waits for a different one; because the
        // comparison is by reference, a repeated message still counts as a new answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String registrationCode(String numSocio) {
        // Takes the backend lock itself, then throws AssertionError when no code exists for the
        // member.
        synchronized (backend) {
            String code = registrationCodeOrNull(numSocio);
            if (code == null) {
                throw new AssertionError("no registration code for " + numSocio);
            }
            return code;
        }
    }

    private String registrationCodeOrNull(String numSocio) {
        JsonObject code = record(backend.data().getAsJsonArray("registrationCodes"), "numSocio", numSocio);
        // A missing record gives null; otherwise the codigo field is returned as a string.
        return code == null ? null : code.get("codigo").getAsString();
    }

    private JsonObject member(String numSocio) {
        // Callers hold the backend lock; a missing member fails the test.
        JsonObject member = record(backend.data().getAsJsonArray("members"), "numSocio", numSocio);
        if (member == null) {
            throw new AssertionError("no member " + numSocio);
        }
        return member;
    }
}
