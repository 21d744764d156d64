/*
 * Asks a member to type the email address of their account so a password recovery message can be
 * sent, and checks the address locally first. onCreate reads the member number, user name, a
 * masked copy of the account email and an optional gym name from the launching intent, and shows
 * the masked email as the field's hint. sendEmailForgotPassword masks the typed address the same
 * way and, only when both masks match, calls sendEmailForgotPasswordRequest. A confirmed reply
 * leads to the login screen; any other outcome shows an alert and leaves the user here.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInsertEmail extends AppCompatActivity {
    private EditText editTextEmail;
    private String numSocio;
    private String username;
    /**
     * Set to the empty string when the intent has no gymName extra, which makes the request leave
     * that key out.
     */
    private String gymName;
    private String email;

    /**
     * Both buttons are disabled while a request is in flight and re-enabled in either response
     * callback, so the request cannot be sent twice.
     */
    private Button bt_sendForgotPassword;
    private Button bt_loginForgotPassword;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, tablets may rotate; onResume applies the same lock each
        // time the screen returns to the front.
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.insert_email);

        importarAssets(); // Import the views.

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        numSocio = bundle.getString("numSocio");
        username = bundle.getString("username");
        email = bundle.getString("email");

        // The masked email is shown as a hint
        editTextEmail.setHint(email);

        if (bundle.containsKey("gymName")) {
            gymName = bundle.getString("gymName");
        } else {
            gymName = "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Must run after setContentView, because the views are looked up in the inflated layout.
     */
    public void importarAssets() {
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        this.bt_sendForgotPassword = (Button) findViewById(R.id.bt_sendEmailForgotPassword);
        this.bt_loginForgotPassword = (Button) findViewById(R.id.bt_cancelEmailForgotPassword);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBarForgotPassword);
    }

    /**
     * Click handler for the send button: a regex failure shows the invalid-email alert, and a mask
     * mismatch shows the wrong-email alert.
     */
    public void sendEmailForgotPassword(View v) {
        hideKeyboard();

        if (isEmailValid(editTextEmail.getText().toString())) {
            // Mask the entered email (first char, stars, last char) to compare it with the stored masked one
            String introdEmailToCheck = editTextEmail.getText().toString();
            // isEmailValid allows exactly one '@', so the split always gives two parts and
            // introdEmailArray[1] is the domain.
            String[] introdEmailArray = introdEmailToCheck.split("@");
            Integer preEmailchar = introdEmailArray[0].length();
            String mascara = String.valueOf(introdEmailToCheck.charAt(0));
            String mascara3 = preEmailchar > 1 ? String.valueOf(introdEmailToCheck.charAt(preEmailchar - 1)) : "";
            char[] charArray = new char[Math.max(preEmailchar - 2, 0)];
            String mascara2 = new String(charArray).replace('\0', '*');
            mascara += mascara2 + mascara3;
            mascara += "@" + introdEmailArray[1];
            // Compared in upper case so letter case in either address does not matter.
            if (email.toUpperCase().equals(mascara.toUpperCase())) {

                try {
                    // The request returns at once; its callbacks run later and hide the progress
                    // bar again.
                    progressBar.setVisibility(View.GONE);
                    bt_sendForgotPassword.setEnabled(false);
                    bt_loginForgotPassword.setEnabled(false);
                    sendEmailForgotPasswordRequest();
                    progressBar.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                showAlertDialogMessage(getString(R.string.wrong_email_dialog_title), getString(R.string.wrong_email_dialog_message));
            }
        } else {
            showAlertDialogMessage(getString(R.string.invalida_email_dialog_title), getString(R.string.invalida_email_dialog_message));
        }
    }

    /**
     * Posts the member number, user name, full typed email and, when present, the gym name as a
     * UTF-8 JSON body.
     */
    public void sendEmailForgotPasswordRequest() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("numSocio", numSocio);
        obj.put("username", username);
        obj.put("email", editTextEmail.getText().toString());

        if (!gymName.equals("")) {
            obj.put("gymName", gymName);
        }

        StringEntity postJson = new StringEntity(obj.toString(), "UTF-8");

        RestClient.currentToken = "";
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail", postJson, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultado = "";
                try {
                    resultado = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
                bt_sendForgotPassword.setEnabled(true);
                bt_loginForgotPassword.setEnabled(true);

                try {
                    JSONObject jsonobject = new JSONObject(resultado);
                    String success = jsonobject.getString("successGenerateTokenToRecoverPasswordWithEmail");

                    JSONObject jsonObject = new JSONObject(resultado);

                    // 0 shows the server's own error title and message, 1 shows the confirmation
                    // with the typed address, and any other value shows nothing.
                    if (Integer.parseInt(success) == 0) {
                        showAlertDialogMessage(jsonObject.getString("errorTitle"), jsonObject.getString("errorMessage"));
                    } else if (Integer.parseInt(success) == 1) {
                        showAlertDialogMessageOk(getString(R.string.check_email_dialog_message) + editTextEmail.getText().toString() + getString(R.string.check_email_dialog_message_2));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                bt_sendForgotPassword.setEnabled(true);
                bt_loginForgotPassword.setEnabled(true);
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";    //  Validação email costume
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    public void finishActivity(View v) {
        finish();
    }

    /**
     * Esconde o teclado aquando da introdução da password / email / NIF.
     */
    private void hideKeyboard() {
        // With nothing focused getCurrentFocus() returns null; the exception is caught and
        // printed, and the keyboard stays as it is.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alert with a warning icon; its Ok button only dismisses it.
     */
    private void showAlertDialogMessage(String title, String messageDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymInsertEmail.this);
        builder.setTitle(title);
        builder.setMessage(messageDialog);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown after the server confirms; Ok opens the login screen and finishes this one, so going
     * back does not return here.
     */
    private void showAlertDialogMessageOk(String messageDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymInsertEmail.this);
        builder.setTitle(getString(R.string.pass_renew_dialog_title));
        builder.setMessage(messageDialog);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
