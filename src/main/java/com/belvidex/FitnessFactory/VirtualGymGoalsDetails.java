/*
 * Shows the history of one goal for the signed-in member. onCreate reads the member number from
 * the "com.virtualgym" preferences and the goal id from the intent, then loadHistoryGoals requests
 * the history from the server and fills the ListView with one ListViewItem per returned record. If
 * the response body carries a "status" outside 200–299, a token refresh starts instead, and the
 * goal id is kept in fk_idMetaToReload. onTokenChange then repeats the request when the refresh
 * reports code 1, or sends the user to the login screen on any other code. Network failures offer
 * a retry with the same goal id.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewGoalsDetails;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that the token refresh started inside loadHistoryGoals can call back
 * into onTokenChange.
 */
public class VirtualGymGoalsDetails extends Activity implements TokenObserver {

    private CustomListViewGoalsDetails adapter;
    /**
     * Rebuilt as a new list on every successful response, so a reload replaces the rows rather
     * than appending to them.
     */
    private List<ListViewItem> items;
    /**
     * Read once in onCreate and sent as the numSocio request parameter on every load, including
     * retries and reloads after a token refresh.
     */
    private String numSocio;
    private ListView listFListView;
    /**
     * A new dialog is shown at the start of every load. The success, no-data, error and failure
     * paths dismiss it, while the token-refresh path hands it to generateAccessToken instead.
     */
    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 only when a load got a status outside 200–299. onTokenChange checks it so that a
     * token change this activity did not ask for triggers no reload, and resets it to null
     * afterwards.
     */
    private Integer requestToReload = null;
    /**
     * Goal id of the request that must be repeated after the token refresh; onTokenChange clears
     * it once the reload has been issued.
     */
    private String fk_idMetaToReload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On phones the screen is locked to portrait while tablets may rotate; onResume applies
        // the same rule again.
        if (!ConstantsNew.tablet) {
            //Set portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.goals_details);

        //accede às preferências
        SharedPreferences sharedPreferencesAccount = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = sharedPreferencesAccount.getString("numSocio", "");


        listFListView = (ListView) findViewById(R.id.listFListView);
        //load goals
        String fk_idMeta = "";
        Bundle extras = getIntent().getExtras();
        if ((extras != null) && (extras.containsKey("idMeta"))) {
            fk_idMeta = extras.getString("idMeta");
        }
        //load history goal
        loadHistoryGoals(fk_idMeta);

        // Turns on the up arrow, which onOptionsItemSelected maps to finish().
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each call shows a new progress dialog and sends one asynchronous GET, so the method returns
     * before any data arrives. It is also called from the retry dialog and from onTokenChange,
     * always with the same fk_idMeta.
     */
    public void loadHistoryGoals(final String fk_idMeta) {

        //load goals
        progressDialog = ProgressDialog.show(this, "", getString(R.string.load_all_goals_progress_dialog));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idMetas", fk_idMeta);

        //get access Token
        RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiGoals.php?method=getHistoryGoalsOfModuleMobile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // If decoding fails, json stays empty, both JSON parses below throw JSONException,
                // and the last catch dismisses the progress dialog.
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                JSONObject jsonObjectStatus = null;

                try {
                    jsonObjectStatus = new JSONObject(json);
                    if (jsonObjectStatus.has("status")) {
                        // The status check reads the body, not the HTTP code. For example, a body
                        // with "status": 401 takes this branch, while a body with 200 or with no
                        // "status" key goes on to normal parsing.
                        if (jsonObjectStatus.getInt("status") < 200 || jsonObjectStatus.getInt("status") > 299) {
                            //Refresh token.
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGoalsDetails.this);
                            requestToReload = 1;
                            fk_idMetaToReload = fk_idMeta;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGoalsDetails.this, getApplicationContext(), progressDialog);
                            // Returns with the progress dialog still showing; the list stays
                            // unchanged until onTokenChange repeats the load.
                            return;
                        }
                    }
                } catch (JSONException e2) {
                    // A body that is not a JSON object is only logged here; the second parse below
                    // fails the same way and handles it.
                    e2.printStackTrace();
                }
                items = new ArrayList<ListViewItem>();
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    //campo success
                    String successGetHistoryGoalsOfModuleMobile = jsonObject.getString("successGetHistoryGoalsOfModuleMobile");
                    // A value of 0 means there is no history: the dialog is dismissed and a
                    // warning is shown, leaving the list as it was.
                    if (Integer.parseInt(successGetHistoryGoalsOfModuleMobile) == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.no_data_on_goal_dialog_message));

                    } else if (Integer.parseInt(successGetHistoryGoalsOfModuleMobile) == 1) {

                        JSONObject jsonObject2 = new JSONObject(json);
                        //campo getHistoryGoalsOfModuleMobile
                        JSONArray getHistoryGoalsOfModuleMobile = jsonObject2.getJSONArray("getHistoryGoalsOfModuleMobile");

                        //para cada item
                        for (int i = 0; i < getHistoryGoalsOfModuleMobile.length(); i++) {
                            // Every field is read with getString, so a single record that lacks
                            // any key throws JSONException, and the catch below abandons the whole
                            // list, not just that record.
                            final JSONObject objLeitura = getHistoryGoalsOfModuleMobile.getJSONObject(i);
                            final String nomeMeta = objLeitura.getString("nomeMeta");
                            final String idMetas = objLeitura.getString("idMetas");
                            final String nomeModulo = objLeitura.getString("nomeModulo");
                            final String fk_idModulos = objLeitura.getString("fk_idModulos");
                            final String dataCriacao = objLeitura.getString("dataCriacao");
                            final String dataInicio = objLeitura.getString("dataInicio");
                            final String dataLimite = objLeitura.getString("dataLimite");
                            final String valorMeta = objLeitura.getString("valorMeta");
                            final String abreviatura = objLeitura.getString("abreviatura");
                            final String statusMeta = objLeitura.getString("statusMeta");
                            final String fk_idStatusMetas = objLeitura.getString("fk_idStatusMetas");
                            final String periocidade = objLeitura.getString("periocidade");
                            final String criterioComparacao = objLeitura.getString("criterioComparacao");
                            final String nickname = objLeitura.getString("nickname");

                            // Argument order matters here: dataCriacao comes before dataInicio,
                            // and the JSON keys valorMeta, statusMeta, periocidade and nickname
                            // end up in valor, status, periodicidade and nomeProf.
                            items.add(new ListViewItem(idMetas, nomeMeta, nomeModulo, fk_idModulos, dataCriacao, dataInicio, dataLimite, valorMeta, abreviatura, statusMeta, fk_idStatusMetas, periocidade, criterioComparacao, nickname));
                        }
                        //Update ListView
                        adapter = new CustomListViewGoalsDetails(VirtualGymGoalsDetails.this, items);
                        listFListView.setAdapter(adapter);

                        progressDialog.dismiss();

                    }

                } catch (JSONException e) {
                    // Covers a missing success field or array and any malformed record; the user
                    // sees no message, only the progress dialog closing.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Runs for transport errors and non-2xx HTTP codes. The dialog cannot be
                // cancelled, so the user must choose Yes or No.
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGoalsDetails.this);
                builder.setTitle(R.string.warning);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // Yes reloads with the same fk_idMeta, which opens a fresh progress dialog; No
                // only closes the dialog and leaves the list as it was.
                builder.setMessage(R.string.server_comunication_error_message).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        //Try loading again
                        loadHistoryGoals(fk_idMeta);
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                //Create the alert dialog
                AlertDialog alertDialog = builder.create();
                //Show the alert dialog
                alertDialog.show();
            }
        });
    }


    //Show alert dialog message
    private void showAlertDialogMessage(String title, String message) {
        // The Ok listener is empty, so pressing it only closes the dialog and the activity stays
        // open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        //Create the alert dialog
        AlertDialog alertDialog = builder.create();
        //Show the alert dialog
        alertDialog.show();
    }

    /**
     * Holds one goal record, with every value kept as the string the server sent; no dates or
     * numbers are parsed.
     */
    public class ListViewItem {
        public String idMeta;
        public String nomeMeta;
        public String nomeModulo;
        public String fk_idModulos;
        public String dataInicio;
        public String dataCriacao;
        public String dataLimite;
        public String valor;
        public String abreviatura;
        public String status;
        public String fk_idStatusMetas;
        public String periodicidade;
        public String criterioComparacao;
        public String nomeProf;

        //Constructor.
        public ListViewItem(String idMeta, String nomeMeta, String nomeModulo, String fk_idModulos, String dataCriacao, String dataInicio, String dataLimite, String valor, String abreviatura, String status, String fk_idStatusMetas, String periodicidade, String criterioComparacao, String nomeProf) {
            this.idMeta = idMeta;
            this.nomeMeta = nomeMeta;
            this.nomeModulo = nomeModulo;
            this.fk_idModulos = fk_idModulos;
            this.dataInicio = dataInicio;
            this.dataCriacao = dataCriacao;
            this.dataLimite = dataLimite;
            this.valor = valor;
            this.abreviatura = abreviatura;
            this.status = status;
            this.fk_idStatusMetas = fk_idStatusMetas;
            this.periodicidade = periodicidade;
            this.criterioComparacao = criterioComparacao;
            this.nomeProf = nomeProf;
        }
    }

    @Override
    public void onTokenChange(Integer requestCode) {
        // Code 1 is treated as a successful refresh; any other code clears the session state and
        // returns the user to the login screen.
        if (requestCode == 1) {//Refreshed token.
            // Reloads only when this activity itself started the refresh and still holds the goal
            // id to repeat.
            if (requestToReload != null && requestToReload == 1) {
                if (fk_idMetaToReload != null) {
                    loadHistoryGoals(fk_idMetaToReload);
                    // Cleared after the call so that a later token change cannot repeat this
                    // reload.
                    fk_idMetaToReload = null;
                }
            }
            // Reset on every successful refresh, whether or not a reload was issued.
            requestToReload = null;
        } else {
            //Return to log in screen.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();//Destroy training plan list.
            // Only the password and mTitle entries are removed; numSocio and the stored access
            // token stay in preferences.
            SharedPreferences sharedPreferencesAccount = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            sharedPreferencesAccount.edit().remove("password").apply();
            sharedPreferencesAccount.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing login activity in the task and
            // closes the activities above it; this activity is also finished explicitly before the
            // start.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }
    }
}
