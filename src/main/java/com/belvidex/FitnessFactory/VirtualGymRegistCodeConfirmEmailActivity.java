/*
 * Confirms that the member typing an email owns the masked address the server returned, then asks
 * the server to email a registration code. onCreate reads numSocio, the masked email and an
 * optional gymName from the launching intent, and shows the mask as the field hint.
 * requestRegistCode(View) validates the typed address, masks it locally and compares it with that
 * hint before calling the private requestRegistCode. The async callback of that call re-enables
 * the buttons and reports the result, so the buttons stay disabled while a request is pending.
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

public class VirtualGymRegistCodeConfirmEmailActivity  extends AppCompatActivity {
    private String numSocio;
    /**
     * Masked address received from the previous screen; it is shown as the field hint and is the
     * value the typed address must mask to.
     */
    private String email;
    private String gymName;
    private String emailEncript;
    private String emailInserido;

    EditText editTextEmail;
    Button bt_sendRequestCode;
    Button bt_loginRequestCode;

    ProgressBar progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets (ConstantsNew.tablet) keep free rotation;
        // onResume applies the same rule again.
        if (!ConstantsNew.tablet)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.insert_email_for_code);

        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching activity must supply the numSocio and email extras; getExtras returns null
        // when the intent carries none, and the calls below would then throw.
        Bundle bundle = getIntent().getExtras();
        numSocio= bundle.getString("numSocio");
        email = bundle.getString("email");

        editTextEmail.setHint(email);

        // An absent gymName becomes the empty string, which the private requestRegistCode reads as
        // "send no gymName".
        if(bundle.containsKey("gymName")){
            gymName = bundle.getString("gymName");
        }else{
            gymName = "";
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }


    private void importarAssets() {

        editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        bt_sendRequestCode = (Button)findViewById(R.id.bt_sendEmailRequestCode);
        bt_loginRequestCode = (Button)findViewById(R.id.bt_cancelEmailRequestCode);
        progressBar = (ProgressBar) findViewById(R.id.progressBarRequestCode);
    }

    /**
     * Click handler for the send button. Passing isEmailValid guarantees exactly one '@' and a
     * non-empty local part, so charAt(0) and split("@")[1] below cannot go out of range.
     */
    public void requestRegistCode(View view){
        hideKeyboard();

        Integer x;
        //Verificar se o email é válido
        if(!isEmailValid(editTextEmail.getText().toString())){
            showAlertDialogMessage("Email Inválido", "Por favor, insira um email válido");
            return;
        }else{
            emailInserido =  editTextEmail.getText().toString();
            x = emailInserido.split("@")[0].length();

            // Mask the local part the same way the server masks the stored email
            String email1 = String.valueOf(emailInserido.charAt(0));
            String email2 = x > 1 ? String.valueOf(emailInserido.charAt(x-1)) : "";
            char[] chars = new char[Math.max(0, x-2)];
            // A new char array is filled with '\0', so replacing that char yields a run of exactly
            // x-2 asterisks (none when x is 1 or 2).
            String asteriscos = new String(chars).replace('\0', '*');
            emailEncript = email1+asteriscos+email2+"@"+emailInserido.split("@")[1];
        }


        // Only an exact, case-sensitive match against the server's mask lets the request go out;
        // any other address sends the member to reception instead.
        if(email.equals(emailEncript)){
            try {
                // Both buttons stay disabled until one of the callbacks re-enables them, so a
                // second request cannot start while one is pending.
                bt_sendRequestCode.setEnabled(false);
                bt_loginRequestCode.setEnabled(false);
                requestRegistCode();
                progressBar.setVisibility(View.VISIBLE);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            showAlertDialogMessage("Email Errado", "Por favor, diriga-se á receção para atualizar/confirmar o seu email.");

        }
    }
    /**
     * Posts numSocio and the full typed address, not the mask, to sendRegisterCodeToClient.
     * gymName is added only when one was passed in.
     */
    private void requestRegistCode() throws JSONException{

        final JSONObject jsonParams = new JSONObject();
        jsonParams.put("numSocio",numSocio);
        jsonParams.put("email",editTextEmail.getText().toString());
        if(!gymName.equals("")){
            jsonParams.put("gymName",gymName);
        }
        StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
        Log.d("TESTE", jsonParams.toString());

        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendRegisterCodeToClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If UTF-8 decoding fails, resultado stays empty, the JSON parse below throws, and
                // the communication-failure dialog is shown.
                String resultado = "";
                try {
                    resultado = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
                bt_sendRequestCode.setEnabled(true);
                bt_loginRequestCode.setEnabled(true);

                try{
                    Integer success = new JSONObject(resultado).getInt("successSendRegisterCodeToClient");
                    JSONObject json = new JSONObject(resultado);
                    // 0 shows the server's own errorTitle and errorMessage. 1 shows the
                    // confirmation whose Ok leaves for VirtualGymRegistActivity. Any other value
                    // shows nothing beyond the re-enabled buttons.
                    if(success == 0){
                        showAlertDialogMessage(json.getString("errorTitle"),json.getString("errorMessage"));
                    }else if(success == 1 ){
                        showAlertDialogMessageOk("Obter Código" ,"Verifique por favor o seu email:"+ editTextEmail.getText().toString()+".\n\nO código foi enviado para o seu email.");

                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                bt_sendRequestCode.setEnabled(true);
                bt_loginRequestCode.setEnabled(true);
                showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");

            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including the Up arrow enabled in onCreate, simply closes this screen.
        finish();

        return true;
    }
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus; the resulting exception is caught
        // so the request still goes ahead.
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishActivity(View view){
        finish();
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    /**
     * Informational dialog whose Ok only dismisses it, leaving the member on this screen to try
     * again.
     */
    private void showAlertDialogMessage(String title,String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.create().show();
    }

    /**
     * Success dialog: Ok opens VirtualGymRegistActivity and finishes this one, so Back does not
     * return to the email form.
     */
    private void showAlertDialogMessageOk(String title,String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(getApplicationContext(), VirtualGymRegistActivity.class);
                startActivity(i);
                finish();
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.create().show();
    }



}
