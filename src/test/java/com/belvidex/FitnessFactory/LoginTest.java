/*
 * Tests sign-in, log-out and the launcher's paths. A valid sign-in stores the member number and
 * fills the home grid with one tile per active menu title. A wrong password or a minimum version
 * above the app's keeps the login screen, log-out clears the stored password, a stored member is
 * signed in from the launcher, and an expired token is renewed without closing the app. Backend
 * data is changed under its lock before the step that reads it, and prefs reads the preferences
 * where the app keeps its token and credentials.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 sign in, J28 log out, and the launcher's own paths. */
public class LoginTest extends AppTestBase {

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("com.virtualgym", 0);
    }

    @Test
    public void signInReachesHomeGridWithTheServersModules() {
        MainActivity main = signIn();
        assertEquals("1024", prefs().getString("numSocio", ""));
        VirtualGymMenu menu = next(main, VirtualGymMenu.class);
        ViewGroup grid = menu.findViewById(R.id.mainGridLayout);
        // Counts the menu titles whose active field is 1; the grid must hold exactly that many
        // tiles, with the training plan tile first.
        int active = 0;
        synchronized (backend) {
            for (JsonElement title : backend.data().getAsJsonArray("menuTitles")) {
                if (title.getAsJsonObject().get("active").getAsInt() == 1) {
                    active++;
                }
            }
        }
        assertEquals(active, grid.getChildCount());
        assertEquals("PLANO DE TREINO", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewOfType)).getText().toString());
    }

    @Test
    public void homeGridShowsThePlanOpenedLastAndTheUnreadPlans() {
        synchronized (backend) {
            // the member's own plan was opened last; the trainer's plan is not yet read
            backend.data().getAsJsonArray("trainingPlans").get(1).getAsJsonObject().addProperty("abertoDiasAtras", 0);
            backend.data().getAsJsonArray("trainingPlans").get(0).getAsJsonObject().addProperty("lido", 0);
        }
        VirtualGymMenu menu = next(signIn(), VirtualGymMenu.class);
        assertEquals("Os Meus Planos\nScheme 1 | Plan Plano de Verão | 31/07/2026", text(menu, R.id.textViewDataFinalPlano));
        ViewGroup grid = menu.findViewById(R.id.mainGridLayout);
        assertEquals("1", text(grid.getChildAt(0), R.id.labelNumberOfNotifications));
    }

    @Test
    public void wrongPasswordShowsTheFailureDialogAndStays() {
        // A wrong password must bring the login_labels_14 alert, start no activity and leave the
        // stored token empty.
        VirtualGymLoginActivity login = login(MEMBER_USER, "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.login_labels_14),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", prefs().getString("accessToken", ""));
    }

    @Test
    public void logOutReturnsToTheLauncherAndForgetsThePassword() {
        MainActivity main = signIn();
        // The stored password is checked first, so that an empty value after log-out shows it was
        // cleared.
        assertFalse(prefs().getString("password", "").isEmpty());
        openSection(main, main.getString(R.string.title_Sair));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the log-out alert must finish the main activity and start the launcher.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        next(main, VirtualGymMainLoginActivity.class);
        assertEquals("", prefs().getString("password", ""));
    }

    @Test
    public void storedMemberSignsInAutomaticallyFromTheLauncher() {
        signIn();
        // signIn leaves credentials stored, so a freshly built launcher must go straight on to the
        // main activity.
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        assertNotNull(next(launcher, MainActivity.class));
    }

    @Test
    public void aMinimumVersionAboveTheAppsAsksForTheUpdateInsteadOfStarting() {
        synchronized (backend) {
            // A minimum version of "99" is above the app's own, so login must show the
            // update-required dialog instead of starting an activity.
            backend.data().getAsJsonObject("gym").addProperty("versaoMinima", "99");
        }
        VirtualGymLoginActivity login = login(MEMBER_USER, MEMBER_PASSWORD);
        // Waits for a support-library AlertDialog, the class the update dialog is checked as,
        // rather than for any dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.update_required_message),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        assertTrue(update.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anExpiredTokenIsRenewedBySigningInAgainAndTheRequestReplayed() {
        MainActivity main = signIn();
        String first = prefs().getString("accessToken", "");
        // Once the old token is expired, opening "Metas" must still fill the goals list while the
        // stored token changes and the main activity stays open; that can happen only if the app
        // signs in again and repeats the request.
        backend.expireTokens();
        openSection(main, "Metas");
        Fragment goals = main.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> goals.getView() != null
                && ((ListView) goals.getView().findViewById(R.id.listGoalsListView)).getAdapter() != null);
        assertTrue(((ListView) goals.getView().findViewById(R.id.listGoalsListView)).getAdapter().getCount() > 0);
        assertNotEquals(first, prefs().getString("accessToken", ""));
        assertFalse(main.isFinishing());
    }
}
