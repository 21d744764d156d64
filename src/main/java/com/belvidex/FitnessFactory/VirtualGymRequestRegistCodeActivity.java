/*
 * Lets a member ask for a registration code by entering a member number and, when the club list
 * has several gyms, choosing one. onCreate shows a progress dialog and calls getAllGyms, whose
 * callback fills AllGyms and reveals the gym chooser only when there is more than one gym.
 * chooseGym and sendRegistCode both read AllGyms, so they depend on that callback having run.
 * sendRegistCode posts to verifyStateOfClient; when the server returns a masked email, it starts
 * VirtualGymRegistCodeConfirmEmailActivity with numSocio, that email and the chosen gym.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.belvidex.FitnessFactory.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends AppCompatActivity {

    /**
     * Number typed at the moment of sending, kept so the success callback passes the same value on
     * to the next screen.
     */
    private String numSocio;

    private EditText editTextCustomerNumber;;
    private Button bt_sendRegistCode;
    /**
     * A plain Button used as a drop-down: its text is the chosen gym name, which chooseGym sets
     * and sendRegistCode reads.
     */
    private Button spinner_gyms;
    private ProgressDialog progressdialog;
    /**
     * Gym descriptions from getAllGyms. The field is null until that callback runs, and the names
     * are cleaned of their " - " prefix when there are several.
     */
    private ArrayList<String> AllGyms;
    private ProgressBar progressSendRegistCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ConstantsNew.tablet)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.request_code);
        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Covers the form while the gym list loads; the getAllGyms callbacks dismiss it.
        progressdialog = ProgressDialog.show(this, "", "A carregar informações. Por Favor, aguarde.");
        // Hidden by default; only a list with more than one gym makes it visible.
        spinner_gyms.setVisibility(View.GONE);
        getAllGyms();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Click handler: an empty member number only shows a toast and sends nothing. The text is not
     * trimmed, so a blank-looking entry of spaces still passes.
     */
    public void sendRegistCode(View view) throws JSONException{
        hideKeyboard();
        if(editTextCustomerNumber.length()==0){
            Toast.makeText(this, "Por favor, indica o teu número de sócio.", Toast.LENGTH_SHORT).show();
        }else{
            sendRegistCode();
        }


    }
    public void sendRegistCode() throws JSONException{

        final JSONObject jsonParams = new JSONObject();
        // With a single gym, no gymName is sent and no choice is needed. With several, a label
        // still containing "Selecionar" counts as no gym picked, and the request is refused before
        // anything is posted.
        if(AllGyms.size()>1){
            if(spinner_gyms.getText().toString().contains("Selecionar")){
                showAlertDialogMessage("Falhou o Registo","Tem que escolher um ginásio");
                progressSendRegistCode.setVisibility(View.GONE);
                return;
            }else{
                jsonParams.put("gymName", spinner_gyms.getText().toString());
            }
        }
        // The send button stays disabled until a callback re-enables it, which prevents duplicate
        // requests.
        bt_sendRegistCode.setEnabled(false);
        progressSendRegistCode.setVisibility(View.VISIBLE);
        numSocio = editTextCustomerNumber.getText().toString();
        jsonParams.put("numSocio", numSocio);
        StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
        Log.d("teste", jsonParams.toString());

        getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RestClient.currentToken ="";
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=verifyStateOfClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If UTF-8 decoding fails, resultado stays empty, the parse below throws, and the
                // communication-problem dialog is shown.
                String resultado = "";
                try {
                    resultado = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                progressSendRegistCode.setVisibility(View.GONE);
                bt_sendRegistCode.setEnabled(true);
                Log.d("teste", resultado);

                try{
                    // Handled codes are 0 (number not registered), 1 (found), 2 (inactive) and 3
                    // (no email); any other value shows no dialog.
                    Integer success = new JSONObject(resultado).getInt("successVerifyStateOfClient");

                    if(success == 0){
                        showAlertDialogMessage("Obter Código" ,"Lamentamos, mas este número de sócio não se encontra registado.");
                    }else if(success == 1){
                        Log.d("teste", ""+success);
                        JSONArray jArray = new JSONObject(resultado).getJSONArray("verifyStateOfClient");
                        String encEmail = "";
                        // Only the last element's encEmail survives the loop. An empty array
                        // leaves it empty, which gets the same no-email message as code 3.
                        for(int i = 0; i < jArray.length(); i++){
                            JSONObject jObject = jArray.getJSONObject(i);
                            encEmail = jObject.getString("encEmail");
                        }
                        if(encEmail.equals("")){
                            showAlertDialogMessage("Obter Código","Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se á receção para registar o seu email e obter o código de registo.");
                            return;
                        }else{
                            Log.d("teste",encEmail);
                            // The masked email becomes the next screen's hint and the value the
                            // typed address must mask to there.
                            Intent i = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
                            i.putExtra("numSocio",numSocio);
                            i.putExtra("email", encEmail);
                            // This is the same view as spinner_gyms. gymName is forwarded under
                            // the same more-than-one-gym rule used when building the request, so
                            // the next screen sends the same gym to the server.
                            Button b = (Button)findViewById(R.id.spinner_gyms);
                            if(AllGyms.size() > 1){
                                i.putExtra("gymName", b.getText().toString());
                            }
                            startActivity(i);
                        }

                    }else if(success == 2){
                        //economic state === inactive
                        showAlertDialogMessage("Obter Código" ,"Lamentamos, mas este número de sócio encontra-se inativo.");

                    }else if(success == 3){
                        //sem e-mail associado
                        showAlertDialogMessage("Obter Código","Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se á receção para registar o seu email e obter o código de registo.");
                        return;
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Obter Código", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                progressSendRegistCode.setVisibility(View.GONE);
                bt_sendRegistCode.setEnabled(true);
                showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
        });



    }

    /**
     * Any menu item, including the Up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        finish();

        return true;
    }

    private void importarAssets(){

        editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
        spinner_gyms = (Button) findViewById(R.id.spinner_gyms);
        bt_sendRegistCode = (Button) findViewById(R.id.bt_sendRegistCode);
        progressSendRegistCode = (ProgressBar) findViewById(R.id.progressSendRegistCode);
    }

    /**
     * Posts an empty JSON object ({}) to getAllGyms. On code 1, each entry's descricao goes into
     * AllGyms. Code 0, an unparsable body or a network failure shows a dialog that closes the
     * screen, since no request can be built without the list.
     */
    private void getAllGyms() {

        //Get all gyms
        JSONObject jsonParamsGyms = new JSONObject();
        final StringEntity entity1 = new StringEntity(jsonParamsGyms.toString(), "UTF-8");
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=getAllGyms", entity1, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String resultado = "";
                try {
                    resultado = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // AllGyms is replaced on every success response before the code is checked, so it
                // is non-null afterwards even when the code is 0.
                AllGyms = new ArrayList<>();
                try {
                    String sucessoGetAllGyms = new JSONObject(resultado).getString("successGetAllGyms");
                    if (Integer.parseInt(sucessoGetAllGyms) == 0) {
                        progressdialog.dismiss();
                        //ERRO na LISTAGEM dos GINÁSIOS
                        showAlertDialogMessageAndFinish("Novo Registo", "Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");

                    } else if (Integer.parseInt(sucessoGetAllGyms) == 1) {
                        JSONArray jArray = new JSONObject(resultado).getJSONArray("getAllGyms");
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jObject = jArray.getJSONObject(i);
                            AllGyms.add(jObject.getString("descricao"));
                        }
                        String temp1;
                        //LIMPAR DESCRIÇÃO DOS GYMS
                        if(AllGyms.size()>1){
                            ArrayList<String> aux = new ArrayList<>();
                            for (String s: AllGyms) {
                                if(s.contains(" - ")){
                                    temp1 = s.split(" - ")[1];
                                    aux.add(temp1);
                                }else{
                                    aux.add(s);
                                }

                            }
                            // The cleaned list replaces AllGyms, so the names shown in chooseGym
                            // and sent as gymName are the cleaned ones.
                            AllGyms = (ArrayList<String>)aux.clone();
                        }

                        progressdialog.dismiss();
                        // With one gym the chooser stays hidden, and sendRegistCode then never
                        // asks for a choice.
                        if(AllGyms.size()>1){
                            //se existir mais do que um ginásio pode escolher
                            spinner_gyms.setVisibility(View.VISIBLE);
                        }


                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                    progressdialog.dismiss();
                    showAlertDialogMessageAndFinish("Novo Registo", "Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                progressdialog.dismiss();
                showAlertDialogMessageAndFinish("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
        });


    }
    /**
     * Ok only dismisses the dialog, leaving the form as it is for another try.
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
     * Not cancelable, so Back cannot dismiss it; Ok is the only way out, and it finishes the
     * activity.
     */
    private void showAlertDialogMessageAndFinish(String title,String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                VirtualGymRequestRegistCodeActivity.this.finish();
            }
        });
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.create().show();
    }

    /**
     * Click handler of the gym button: the dialog lists AllGyms in order, so the tapped index
     * picks the same entry. The button becomes visible only once AllGyms holds more than one gym.
     */
    public void chooseGym(View view){

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRequestRegistCodeActivity.this);
        builder.setTitle("Escolha um Ginásio")
                .setItems(AllGyms.toArray(new String[AllGyms.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The 'which' argument contains the index position
                        // of the selected item

                        spinner_gyms.setText(AllGyms.get(which));
                    }
                });

        builder.create().show();
    }

    /**
     * When nothing has focus, getCurrentFocus returns null; the resulting exception is caught so
     * sending still goes ahead.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
