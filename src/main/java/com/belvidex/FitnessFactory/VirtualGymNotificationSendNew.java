/*
 * Composes and sends one message from the logged-in member to a staff member, either as a new
 * conversation or as a reply in an existing one. onCreate fills in defaults for the missing
 * extras, shows the recipient and, when a subject was given, shows it decoded and locks it. The
 * send button checks both fields before calling sendNotification, which posts a JSON body built
 * from the current text with the access token. An answer that reports an expired token starts a
 * renewal, and onTokenChange then either sends the message again or logs the user out.
 */
package com.belvidex.FitnessFactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Composes one message from the member to a staff member and sends it with
 * sendNotificationToClientOrEmployee. Extras (all Strings, any may be missing): clientManager (the
 * recipient's nickname), clientManagerNum (the recipient's employee number; prefs numGestorCliente
 * when absent), cargoFuncionario (the recipient's role), assunto (the subject; editable when
 * empty), fk_idFuncionarioMensagensAssunto (the thread when this is a reply) and
 * detailsAppointments ("SIM" from an appointment's details). A sent message ends the screen with
 * result 1001, which the 1000 callers read as "reload"; from an appointment it also leaves the
 * prefs flag updateNoti, which makes that screen reload its messages on resume.
 */
public class VirtualGymNotificationSendNew extends AppCompatActivity implements TokenObserver {

    /**
     * After onCreate, none of these is null: missing extras become empty text or the stored
     * manager number, while cargoFuncionario and detailsAppointments may stay null and are checked
     * where they are used.
     */
    private String clientManager, clientManagerNum, cargoFuncionario, assunto,
            fk_idFuncionarioMensagensAssunto, detailsAppointments, numSocio;

    private TextView textViewGestorCliente;
    private EditText editTextAssunto, editTextMensagem;
    private Button bt_sendNotification;
    private ProgressDialog progressDialog;

    /**
     * Login preferences, the source of numSocio, numGestorCliente, accessToken and the updateNoti
     * flag.
     */
    SharedPreferences prefs;

    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 only when a send hits an expired token, so that onTokenChange knows to repeat the
     * send.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ConstantsNew.tablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.notification_send_new);

        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The sender's member number; it is empty text when none is stored, and it is sent as
        // numSocioRemetente.
        numSocio = prefs.getString("numSocio", "");

        Intent intent = getIntent();
        clientManager = intent.getStringExtra("clientManager");
        clientManagerNum = intent.getStringExtra("clientManagerNum");
        cargoFuncionario = intent.getStringExtra("cargoFuncionario");
        assunto = intent.getStringExtra("assunto");
        fk_idFuncionarioMensagensAssunto = intent.getStringExtra("fk_idFuncionarioMensagensAssunto");
        detailsAppointments = intent.getStringExtra("detailsAppointments");

        // The exercise screen sends only the manager's name: his number is the one stored at login.
        if (clientManagerNum == null) {
            clientManagerNum = prefs.getString("numGestorCliente", "");
        }
        if (clientManager == null) {
            clientManager = "";
        }
        if (assunto == null) {
            assunto = "";
        }
        // "" and "null" both mean a new conversation.
        if (fk_idFuncionarioMensagensAssunto == null || fk_idFuncionarioMensagensAssunto.equals("null")) {
            fk_idFuncionarioMensagensAssunto = "";
        }

        importarAssets();

        // The role is appended only when it holds a real value; for example, a name X with role Y
        // is shown as "X (Y)", while a role of "null" shows only X.
        String destinatario = clientManager;
        if (cargoFuncionario != null && !cargoFuncionario.equals("") && !cargoFuncionario.equals("null")) {
            destinatario = clientManager + " (" + cargoFuncionario + ")";
        }
        textViewGestorCliente.setText(String.format(getString(R.string.notification_send_new_to), destinatario));

        // A given subject is kept; only a new conversation without one lets the member write it.
        if (!assunto.equals("")) {
            // A subject that came in non-lossy ASCII escaping is decoded for display and locked,
            // so a reply keeps its conversation's subject.
            editTextAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
            editTextAssunto.setEnabled(false);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bt_sendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subject check uses the raw length, so a subject of only spaces passes, while
                // the message is trimmed first and spaces alone are rejected.
                if (editTextAssunto.length() == 0) {
                    Toast.makeText(VirtualGymNotificationSendNew.this, R.string.notification_send_new_empty_subject, Toast.LENGTH_SHORT).show();
                } else if (editTextMensagem.getText().toString().trim().length() == 0) {
                    Toast.makeText(VirtualGymNotificationSendNew.this, R.string.notification_send_new_empty_message, Toast.LENGTH_SHORT).show();
                } else {
                    sendNotification();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void importarAssets() {
        textViewGestorCliente = (TextView) findViewById(R.id.textViewSendNewRecipient);
        editTextAssunto = (EditText) findViewById(R.id.editTextAssunto);
        editTextMensagem = (EditText) findViewById(R.id.editTextMensagem);
        bt_sendNotification = (Button) findViewById(R.id.bt_sendNotification);
    }

    /**
     * Body: {numSocioRemetente, numFuncionarioDestino, assunto, mensagem and, for a reply,
     * fk_idFuncionarioMensagensAssunto}, subject and text escaped as the message screens decode
     * them. Answer: successSendNotificationToClientOrEmployee 1, or anything else with an optional
     * title and message.
     */
    private void sendNotification() {

        // Dismissed on every answer except an expired token, when it is handed to
        // generateAccessToken.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.send_response_progress_dialog));

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocioRemetente", numSocio);
            jsonParams.put("numFuncionarioDestino", clientManagerNum);
            // Both texts are escaped to non-lossy ASCII, the form that the subject decoding in
            // onCreate reads.
            jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(editTextAssunto.getText().toString()));
            jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(editTextMensagem.getText().toString()));
            // The thread id is sent only for a reply; onCreate turned "null" into empty text, so
            // no literal "null" reaches the server.
            if (!fk_idFuncionarioMensagensAssunto.equals("")) {
                jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        // Disabled to block a second send while this one is in flight; every answer except the
        // token renewal enables it again.
        bt_sendNotification.setEnabled(false);

        // The token is read again on every send, so a retry after renewal uses the newly stored
        // one.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, Constants.URL_POST_SEND_NOTIFICATION, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An undecodable body stays empty, which fails the JSON parse below and ends in
                // the no-communication alert.
                String resultado = "";
                try {
                    resultado = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.d("RESTCLIENT", resultado);

                try {
                    JSONObject json = new JSONObject(resultado);
                    // An expired token comes back as a status outside 200-299: renew it and let
                    // onTokenChange send the message again as request 1.
                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
                        return; // if requesting new token => no more task
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                bt_sendNotification.setEnabled(true);

                try {
                    JSONObject json = new JSONObject(resultado);
                    // The value is read as a string and parsed; a missing key or a non-numeric
                    // value throws and is caught below. "1" is a success, while any other number
                    // falls through to the server's title and message when both are present.
                    if (Integer.parseInt(json.getString("successSendNotificationToClientOrEmployee")) == 1) {
                        Toast.makeText(VirtualGymNotificationSendNew.this, R.string.notification_send_new_sent, Toast.LENGTH_SHORT).show();
                        // Comparing from the constant side keeps this check working when the extra
                        // is null.
                        if ("SIM".equals(detailsAppointments)) {
                            prefs.edit().putString("updateNoti", "1").apply();
                        }
                        // Custom result code 1001 with an empty intent; callers treat it as a
                        // signal to reload.
                        setResult(1001, new Intent());
                        finish();
                    } else if (json.has("title") && json.has("message")) {
                        LayoutUtilities.showAlertDialogMessage(VirtualGymNotificationSendNew.this, json.getString("title"), json.getString("message"));
                    } else {
                        LayoutUtilities.showAlertDialogMessage(VirtualGymNotificationSendNew.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.showAlertDialogMessage(VirtualGymNotificationSendNew.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                bt_sendNotification.setEnabled(true);
                LayoutUtilities.showAlertDialogMessage(VirtualGymNotificationSendNew.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes without setting a result, so the caller sees a cancel and does not reload.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTokenChange(Integer state) {
        // State 1 repeats the send only when a send was pending. Any other state clears the plan
        // singleton and the stored password, then returns to the login screen.
        if (state == 1) {
            // token renewed: send the message again
            if (requestToReload != null && requestToReload == 1) {
                sendNotification();
            }
            requestToReload = null;
        } else {
            // token could not be renewed: log out
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            // delete save password
            sharedPreferences.edit().remove("password").apply();
            sharedPreferences.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            Intent intentPage = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // the mask makes the intent go back to the first activity
            intentPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intentPage);
        }
    }
}
