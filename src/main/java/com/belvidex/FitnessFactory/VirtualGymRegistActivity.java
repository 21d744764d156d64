/*
 * Runs the registration form: onCreate binds the views through importarAssets and wires two
 * buttons. One button opens the request-code flow, and the other checks the four fields before
 * calling registClient. registClient posts the form as JSON and disables the button while the
 * request runs. Both response callbacks restore the button and the progress bar before anything
 * else. A successful answer shows a dialog that cannot be dismissed any other way than OK, and OK
 * rebuilds the back stack as launcher then login.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New-account registration. Opened with no extras by the launcher's Register button and by
 * VirtualGymRegistCodeConfirmEmailActivity once the registration code has been e-mailed. A visitor
 * without a code asks for one here (VirtualGymRequestRegistCodeActivity, then
 * VirtualGymRegistCodeConfirmEmailActivity, which comes back to this screen). With the code, the
 * member number, a username and a password are sent to registClient; on success the visitor is
 * taken to the login screen above the launcher.
 */
public class VirtualGymRegistActivity extends AppCompatActivity {

    /**
     * These fields are bound once by importarAssets; both click listeners and the network
     * callbacks use them without null checks.
     */
    private EditText editTextCustomerNumber;
    private EditText editTextRegistCode;
    private EditText editTextUsername;
    private EditText editTextPassword;
    private Button bt_registClient;
    private Button bt_requestRegistCode;
    private ProgressBar progressRegistClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.regist_client);
        // This must come after setContentView and before the listeners are attached below; in any
        // other order the button fields are still null and setOnClickListener throws.
        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bt_requestRegistCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code steps end by opening this screen again, with the code in the e-mail.
                Intent i = new Intent(getApplicationContext(), VirtualGymRequestRegistCodeActivity.class);
                // This screen is not finished here, so it stays below the code-request screens.
                startActivity(i);
            }
        });

        bt_registClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first, so it is gone whichever branch follows, toast or
                // request.
                hideKeyboard();
                // The fields are checked in screen order and only the first empty one is reported.
                // length counts spaces, so a field holding only blanks passes. For example, with a
                // number filled in and an empty code, only the empty-code toast shows.
                if (editTextCustomerNumber.length() == 0) {
                    Toast.makeText(VirtualGymRegistActivity.this, R.string.regist_client_empty_number, Toast.LENGTH_SHORT).show();
                } else if (editTextRegistCode.length() == 0) {
                    Toast.makeText(VirtualGymRegistActivity.this, R.string.regist_client_empty_code, Toast.LENGTH_SHORT).show();
                } else if (editTextUsername.length() == 0) {
                    Toast.makeText(VirtualGymRegistActivity.this, R.string.regist_client_empty_username, Toast.LENGTH_SHORT).show();
                } else if (editTextPassword.length() == 0) {
                    Toast.makeText(VirtualGymRegistActivity.this, R.string.login_labels_8, Toast.LENGTH_SHORT).show();
                } else {
                    // A JSONException can only come from the put calls, which run before the
                    // button is disabled, so such a failure leaves the form usable.
                    try {
                        registClient();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void importarAssets() {
        editTextCustomerNumber = (EditText) findViewById(R.id.editTextRegistCustomerNumber);
        editTextRegistCode = (EditText) findViewById(R.id.editTextRegistCode);
        editTextUsername = (EditText) findViewById(R.id.editTextRegistUsername);
        editTextPassword = (EditText) findViewById(R.id.editTextRegistPassword);
        bt_registClient = (Button) findViewById(R.id.bt_registClient);
        bt_requestRegistCode = (Button) findViewById(R.id.bt_requestRegistCode);
        progressRegistClient = (ProgressBar) findViewById(R.id.progressRegistClient);
    }

    /**
     * Sends {numSocio, codigo, username, password} to registClient, before login, so with no token.
     * The answer is read like sendRegisterCodeToClient's: successRegistClient 1 is done, 0 comes
     * with errorTitle and errorMessage.
     */
    private void registClient() throws JSONException {

        // Values are sent exactly as typed, without trimming.
        final JSONObject jsonParams = new JSONObject();
        jsonParams.put("numSocio", editTextCustomerNumber.getText().toString());
        jsonParams.put("codigo", editTextRegistCode.getText().toString());
        jsonParams.put("username", editTextUsername.getText().toString());
        jsonParams.put("password", editTextPassword.getText().toString());
        // Encoded as UTF-8, so non-ASCII usernames and passwords reach the server as UTF-8 bytes.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The button stays disabled while the request is pending, which blocks a second post; each
        // callback below enables it again.
        bt_registClient.setEnabled(false);
        progressRegistClient.setVisibility(View.VISIBLE);

        // Emptied because registration happens before any login. The field is static, so the empty
        // value remains for anything that reads it later.
        RestClient.currentToken = "";
        RestClient.postJson(this, Constants.BASE_URL, Constants.REGIST_URL, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resultado = "";
                try {
                    // If decoding fails, resultado stays empty, and parsing it below fails into
                    // the no-communication dialog.
                    resultado = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The form is restored before parsing, so it is usable again whatever the parse
                // outcome.
                progressRegistClient.setVisibility(View.GONE);
                bt_registClient.setEnabled(true);
                Log.d("RESTCLIENT", resultado);

                try {
                    JSONObject json = new JSONObject(resultado);
                    // getString also accepts a JSON number. A value that is not numeric throws
                    // NumberFormatException, which the catch turns into the no-communication
                    // dialog. Any number other than 1 takes the error branch.
                    Integer success = Integer.parseInt(json.getString("successRegistClient"));
                    if (success == 1) {
                        showAlertDialogMessageOk(getString(R.string.regist_client_title), getString(R.string.regist_client_success));
                    } else {
                        // If errorTitle or errorMessage is absent, getString throws, and the
                        // refusal is shown as the generic no-communication message.
                        LayoutUtilities.showAlertDialogMessage(VirtualGymRegistActivity.this, json.getString("errorTitle"), json.getString("errorMessage"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.showAlertDialogMessage(VirtualGymRegistActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // This runs for HTTP error statuses and for network failures alike; the response
                // body is ignored and one generic message is shown.
                progressRegistClient.setVisibility(View.GONE);
                bt_registClient.setEnabled(true);
                LayoutUtilities.showAlertDialogMessage(VirtualGymRegistActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, not only Up, closes the screen.
        finish();

        return true;
    }

    /**
     * After a registration, OK goes back to the launcher (clearing the register and code screens
     * above it) and opens the login screen on top of it, where the new account signs in.
     */
    private void showAlertDialogMessageOk(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        // Back cannot dismiss the dialog, so the only way out is OK, which always navigates.
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent launcher = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing launcher instance in the task has the
                // activities above it removed and is reused through onNewIntent instead of being
                // recreated.
                launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent login = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                // The array order puts login on top of the launcher, so Back from login returns to
                // the launcher.
                startActivities(new Intent[]{launcher, login});
                // finish matters when no launcher was already below, because CLEAR_TOP then has
                // nothing to clear and this screen would otherwise stay in the stack.
                finish();
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.create().show();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus. The resulting exception is
            // caught, so nothing is hidden and the app does not crash.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
