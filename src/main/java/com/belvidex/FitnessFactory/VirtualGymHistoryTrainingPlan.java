/*
 * Shows the recorded details of one past training session. onCreate reads the session id, a title
 * and a " - "-separated data string from the intent extras, and binds the views in importarAssets.
 * getAllDetailsofTrainingPlan then fetches the session's rows and groups them by machine id into
 * an ordered map for the list adapter. If the response body carries a "status" outside 200–299, a
 * token refresh starts, and onTokenChange either repeats the fetch or logs the user out. The
 * delete menu item and a successful child result both finish the activity with a result code for
 * its caller: OPEN_PT_DELETE or OPEN_PT_RELOAD.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewHistoryTrainingPlanAdapter;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only after a fetch fails the status check, so token
 * callbacks arrive only from then on.
 */
public class VirtualGymHistoryTrainingPlan extends AppCompatActivity implements TokenObserver {
    /**
     * Maps each machine id (idMaq) to that machine's rows. A LinkedHashMap keeps the machines in
     * the order their first row arrived.
     */
    private LinkedHashMap<String,ArrayList<TrainingPlanDetails>> TrainingPlanExec;
    private CustomListViewHistoryTrainingPlanAdapter adapter;
    /**
     * Taken from the intent and sent unchanged on every fetch, so retries and reloads after a
     * token refresh need no extra saved state.
     */
    private String fk_idClientesHistoricoTreinosAtividadesGrupo;
    private String title, data;
    private ListView listHistory;
    private TextView Title, textViewData;
    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * Holds 1 while a fetch waits for a token refresh; onTokenChange reloads only in that case and
     * then clears it.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!ConstantsNew.tablet) {
            //Set portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.list_history_training_plan);

        Bundle extras = getIntent().getExtras();
        // getExtras() is assumed to be non-null, so this activity must be started with the
        // fk_idClientesHistoricoTreinosAtividadesGrupo, title and data extras.
        fk_idClientesHistoricoTreinosAtividadesGrupo=extras.getString("fk_idClientesHistoricoTreinosAtividadesGrupo");
        title=extras.getString("title");
        // data must contain " - ", because onCreate shows only the piece after the first
        // separator. For example, "A - B" shows "B", and "A - B - C" also shows "B"; a value
        // without the separator throws ArrayIndexOutOfBoundsException.
        data=extras.getString("data");

        // Must run before the setText calls that follow, since it assigns Title and textViewData.
        importarAssets();
        //Set Title
        Title.setText(title);
        //Data
        textViewData.setText(data.split(" - ")[1]);
        //Load details into the ListView
        getAllDetailsofTrainingPlan();
        //Show home as up
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //Show action back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Items from this menu are dispatched to onOptionsItemSelected, where only itemDelete and
        // home get special handling.
        getMenuInflater().inflate(R.menu.notifications_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The id is a boxed Integer, so the comparisons go through intValue() rather than
        // comparing references.
        final Integer id = item.getItemId();
        if (id.intValue() == android.R.id.home) {
            finish();
            return true;
        } else if (id.intValue() == R.id.itemDelete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymHistoryTrainingPlan.this);
            builder.setTitle(R.string.eliminate_history_pt_confirmation_dialog_title);
            builder.setIcon(android.R.drawable.ic_delete);
            builder.setMessage(R.string.eliminate_history_pt_confirmation_dialog_message).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    Intent intent = new Intent();
                    setResult(ConstantsNew.OPEN_PT_DELETE, intent);
                    finish();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            //Create the alert dialog.
            AlertDialog alertDialog = builder.create();
            //Show the alert dialog.
            alertDialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Every call resets TrainingPlanExec and shows a new progress dialog, so a retry or a reload
     * after a token refresh rebuilds the grouping from scratch instead of appending to old rows.
     */
    private void getAllDetailsofTrainingPlan() {
        //load details
        progressDialog = ProgressDialog.show(this, "", getString(R.string.load_details_progress_dialog_message));

        TrainingPlanExec = new LinkedHashMap<>();
        RequestParams params = new RequestParams();
        params.put("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);

        //get access Token
        RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getHistoricTrainingPlanDetailsOfClientNew", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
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
                        // The status check reads the body, not the HTTP code. For example,
                        // "status": 401 starts a refresh, while 200 or a missing key goes on to
                        // parsing.
                        if (jsonObjectStatus.getInt("status") < 200 || jsonObjectStatus.getInt("status") > 299) {
                            //Refresh token.
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymHistoryTrainingPlan.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymHistoryTrainingPlan.this, getApplicationContext(), progressDialog);
                            // Returns with the progress dialog handed to generateAccessToken and
                            // still showing; the list waits for onTokenChange.
                            return;
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String successGetHistoricTrainingPlanDetailsOfClient = jsonObject.getString("successGetHistoricTrainingPlanDetailsOfClient");
                    // Only 0 means there is no history; any other parsable value goes on to read
                    // the array. The Ok button of the alert shown for 0 finishes the activity.
                    if (Integer.parseInt(successGetHistoricTrainingPlanDetailsOfClient) == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessageOk(getString(R.string.no_history_dialog_title),getString(R.string.no_history_dialog_message));
                    } else {
                        JSONObject jsonObject2 = new JSONObject(json);
                        JSONArray getHistoricTrainingPlanDetailsOfClient = jsonObject2.getJSONArray("getHistoricTrainingPlanDetailsOfClient");
                        TrainingPlanDetails details;
                        for (int i = 0; i < getHistoricTrainingPlanDetailsOfClient.length(); i++) {
                            final JSONObject objLeitura = getHistoricTrainingPlanDetailsOfClient.getJSONObject(i);
                            // The seventh argument, fk_idRelacaoEvolucaoGruposTreino, fills type,
                            // and idEvo is passed twice, so abreviatura holds the idEvo value. A
                            // row missing any key throws JSONException, and the whole response is
                            // abandoned.
                            details=new TrainingPlanDetails(objLeitura.getString("numEsquema"), objLeitura.getString("nome"), objLeitura.getString("data"), objLeitura.getString("registo"), objLeitura.getString("idMaq"), objLeitura.getString("sequencia"), objLeitura.getString("fk_idRelacaoEvolucaoGruposTreino"), objLeitura.getString("groupName"), objLeitura.getString("idEvo"), objLeitura.getString("idEvo"));
                            // Groups rows by idMaq. For example, rows with idMaq 7, 3, 7 give the
                            // keys 7 then 3, and key 7 holds its two rows in response order.
                            if(TrainingPlanExec.containsKey(objLeitura.getString("idMaq"))){//Already added, add exercise to this machine's list
                                TrainingPlanExec.get(objLeitura.getString("idMaq")).add(details);
                            } else{//Create new list for this machine and add the exercise.
                                ArrayList<TrainingPlanDetails> listTrainingPlanDetails=new ArrayList<TrainingPlanDetails>();
                                listTrainingPlanDetails.add(details);
                                // The map stores a shallow clone of the one-element list, and
                                // later rows for this machine are added to that stored copy
                                // through get().
                                TrainingPlanExec.put(objLeitura.getString("idMaq"),(ArrayList<TrainingPlanDetails>)listTrainingPlanDetails.clone());
                            }
                        }

                        //Update ListView
                        adapter= new CustomListViewHistoryTrainingPlanAdapter(VirtualGymHistoryTrainingPlan.this,TrainingPlanExec);
                        listHistory.setAdapter(adapter);

                        progressDialog.dismiss();
                    }
                } catch (JSONException e3) {
                    // Malformed or incomplete data only closes the dialog; no message is shown and
                    // the list is not updated.
                    progressDialog.dismiss();
                    e3.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog cannot be cancelled: Yes fetches again with the same session id, and
                // No finishes the activity.
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymHistoryTrainingPlan.this);
                builder.setTitle(getString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.server_comunication_error_message)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        //Try loading again.
                        getAllDetailsofTrainingPlan();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                });
                //Create the alert dialog.
                AlertDialog alertDialog = builder.create();
                //Show the alert dialog.
                alertDialog.show();
            }
        });

    }

    /**
     * Binds the three views that onCreate and the fetch callbacks use; onCreate calls it before
     * any of them is touched.
     */
    public void importarAssets() {
        listHistory=(ListView)findViewById(R.id.listHistory);
        Title = (TextView) findViewById(R.id.textViewTitle);
        textViewData=(TextView)findViewById(R.id.textViewData);
    }

    /**
     * The Ok button finishes the activity, so an empty history closes this screen once the user
     * acknowledges it.
     */
    private void showAlertDialogMessageOk(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        //Create the alert dialog.
        AlertDialog alertDialog = builder.create();
        //Show the alert dialog.
        alertDialog.show();
    }

    @Override
    public void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                setResult(ConstantsNew.OPEN_PT_RELOAD, intent);
                finish();
            }
        }
    }

    @Override
    public void onTokenChange(Integer request) {
        // Code 1 is treated as a successful refresh; any other code clears the session state and
        // returns the user to the login screen.
        if (request == 1) {//Refreshed token.
            if (requestToReload!=null && requestToReload==1) {
                getAllDetailsofTrainingPlan();
            }
            // Cleared on every successful refresh, so a later token change does not trigger
            // another fetch.
            requestToReload = null;
        } else {
            //Return to log in screen.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();//Destroy training plan list.
            SharedPreferences sharedPreferencesAccount = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            // Only the password and mTitle entries are removed; the stored access token stays in
            // preferences.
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

    /**
     * Holds one exercise row, with every value kept as the string the server sent; the adapter
     * receives these rows grouped per machine.
     */
    public class TrainingPlanDetails {
        public String numEsquema;
        public String nome;
        public String data;
        public String registo;
        public String idMaq;
        public String sequencia;
        public String type;
        public String groupName;
        public String idEvo;
        public String abreviatura;

        //Constructor.
        public TrainingPlanDetails(String numEsquema, String nome, String data, String registo, String idMaq, String sequencia, String type, String groupName, String idEvo, String abreviatura) {
            this.numEsquema = numEsquema;
            this.nome = nome;
            this.data = data;
            this.registo = registo;
            this.idMaq = idMaq;
            this.sequencia = sequencia;
            this.type = type;
            this.groupName = groupName;
            this.idEvo = idEvo;
            this.abreviatura = abreviatura;
        }
    }
}
