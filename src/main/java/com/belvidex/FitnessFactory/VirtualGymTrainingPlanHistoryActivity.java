/*
 * Shows a member's training plans from the server in a list and lets the user start one, edit or
 * copy one, or add a new one through the plan editor screen. onCreate reads the member number and
 * mode flags from the launching intent, then getAllTrainingPlanInfo turns the reply into
 * TrainingPlanInfo objects that the inner adapter draws row by row. An editor result of 60001 or
 * 60002 and a tap on a row's open button both lead to startTrainingPlanRequest, which on success
 * hands result 50001 back to the caller and closes this screen. When a reply carries a status
 * outside 200–299, the pending call is stored in requestToReload, the activity registers as a
 * token observer, and onTokenChange later either repeats that call or sends the user back to
 * login.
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
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomSubOptionsMenuApdater;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainingPlanHistoryActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Shared by the list load, the plan start and the token refresh. startTrainingPlanRequest
     * replaces it with a new dialog, so later dismiss calls act on whichever instance was created
     * last.
     */
    private ProgressDialog progressDialog;

    /**
     * Member number, parsed from a String extra in onCreate and sent with every server request
     * made from this screen.
     */
    private Integer numSocio;

    private TextView textViewProfHeader;

    /**
     * Replaced with a new adapter on each successful list load; onTokenChange goes through it to
     * retry a delete.
     */
    private CustomListViewTrainingPlanAdapter adapter;

    /**
     * Rebuilt as an empty list at the start of every getAllTrainingPlanInfo call and filled from
     * the reply. The adapter keeps this same list object, so deletePlan's removal changes it
     * directly.
     */
    public List<TrainingPlanInfo> trainingPlanInfos;
    private int countHttpResponses;

    private Handler mHandler = new Handler();

    /**
     * Plan id that startTrainingPlanRequest sends. It is set from the editor result or from the
     * row whose open button was tapped, and it has to be set before that request runs.
     */
    private Integer id_planoTreinoToOpen;
    private Integer id_planoTreinoFromResult;
    /**
     * Id of the plan currently open, read from the launching intent; a missing extra reads as 0
     * from the bundle. The row with this id shows an indicator instead of the open button.
     */
    private Integer id_planoTreinoOpen;
    /**
     * True when the list shows the user's own plans. It hides the trainer header and trainer
     * column, keeps the add menu item, and makes the edit button edit the plan instead of offering
     * a copy.
     */
    private boolean myPlans;
    /**
     * Set only when the launching extras contain the key, whatever value the key holds.
     */
    private boolean goToAdd;

    /**
     * Token helper singleton, looked up and registered only after a reply reports a status outside
     * 200–299.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Which call to repeat after a token refresh: 1 reloads the list, 2 retries deleting
     * infoToReload, 3 retries starting the plan. Null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Plan whose delete is retried when requestToReload is 2.
     */
    private TrainingPlanInfo infoToReload = null;

    //o número do ultimo esquema é guardado numa variavel.
    public int ultimoEsquema = 0;
    /**
     * Id of the plan with the highest scheme number, written together with ultimoEsquema by the
     * adapter constructor; both stay at their initial values until a list has loaded.
     */
    public Integer idUltimoPlanoTreino;

    StringBuilder planos;
    private ListView listViewTrainPlan;

    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * Has to run after setContentView, because findViewById searches the layout that was just set.
     * It also creates the progress dialog that getAllTrainingPlanInfo shows.
     */
    private void importarAssets() {
        progressDialog = new ProgressDialog(this);
        listViewTrainPlan = (ListView) findViewById(R.id.listViewTrainPlan);
        textViewProfHeader = (TextView) findViewById(R.id.textViewProfHeader);
    }

    /**
     * Order matters here: the layout and views come first, then orientation and extras, then an
     * optional jump straight into the editor, and the list load last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_plan);
        importarAssets();
        // Masks the size bits out of screenLayout. Large and extra-large screens compare at or
        // above SCREENLAYOUT_SIZE_LARGE and are locked to landscape; every smaller size is locked
        // to portrait.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle extras = this.getIntent().getExtras();
        // The member number arrives as a String and is parsed here. A missing or non-numeric value
        // makes parseInt throw, so launchers need to send it as a numeric string.
        numSocio = Integer.parseInt(extras.getString("numSocio"));
        myPlans = extras.getBoolean("myPlans");
        id_planoTreinoOpen = extras.getInt("id_planoTreinoOpen");
        if (extras.containsKey("goToAdd")) {
            goToAdd = true;
        }
        //se o extras tiver este boolean, abre logo a criação de um novo plano de treino
        if (goToAdd) {
            // The editor opens before the list loads, so it gets scheme 0 because ultimoEsquema is
            // not known yet. The list still loads below and is in place when the editor returns.
            Intent i = new Intent(getApplicationContext(), VirtualGymEditTrainPlanActivity.class);
            i.putExtra("numSocio", numSocio);
            //passar o número do ultimo esquema
            i.putExtra("ultimoEsquema", 0);
            //dizer se é criaçao ou edicao de plano de treino
            i.putExtra("edit", false);
            //indicar que não vai ter informação previa
            i.putExtra("prevData", false);
            // 60000 is the request code that onActivityResult checks. Adding, editing and copying
            // a plan all use it.
            startActivityForResult(i, 60000);
        }

        // The trainer header is shown only for plans made by a trainer.
        if (myPlans) {
            textViewProfHeader.setVisibility(View.GONE);
        } else {
            textViewProfHeader.setVisibility(View.VISIBLE);
        }

        getSupportActionBar().setTitle("Planos de Treino");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs last, so the progress dialog from importarAssets and the extras read above are
        // already in place.
        getAllTrainingPlanInfo();
    }


    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When trainer plans are shown the add item is hidden, so only the user's own list offers
        // adding.
        getMenuInflater().inflate(R.menu.training_plan_menu, menu);
        if(!myPlans){
            menu.findItem(R.id.itemAddTrainPlan).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId = item.getItemId();
        // Going up returns result 50001 with an empty intent. A successful plan start uses the
        // same code but also carries id_planoTreinoToOpen.
        if (itemId == android.R.id.home) {
            Intent data = new Intent();
            setResult(50001, data);
            finish();
            return true;
        } else if (itemId == R.id.itemAddTrainPlan) {
            Intent i = new Intent(getApplicationContext(), VirtualGymEditTrainPlanActivity.class);
            i.putExtra("numSocio", numSocio);
            //passar o número do ultimo esquema
            i.putExtra("ultimoEsquema", ultimoEsquema);
            //dizer se é criaçao ou edicao de plano de treino
            i.putExtra("edit", false);
            //indicar que não vai ter informação previa
            i.putExtra("prevData", false);
            startActivityForResult(i, 60000);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //se a requestCode for criação/edição e o resultado deu Ok
        if (requestCode == 60000) {
            if (resultCode == 60001 || resultCode == 60002) {
                id_planoTreinoToOpen = data.getExtras().getInt("id_planoTreino");
                startTrainingPlanRequest();
            }
        }
    }

    /**
     * Sends the member number and the plan type kept in preferences under the plan menu title plus
     * "_Option", with "2" as the default. The reply is handled in the callback: a status outside
     * 200–299 hands over to the token refresh, success 1 fills the list and installs a new
     * adapter, and anything else shows an error dialog.
     */
    public void getAllTrainingPlanInfo() {
        // A fresh list object on each call, so the old adapter keeps its old list until the new
        // adapter replaces it.
        trainingPlanInfos = new ArrayList<TrainingPlanInfo>();
        progressDialog.setMessage(getString(R.string.trainning_history_1));
        progressDialog.show();

        final SharedPreferences sharedPref = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // The stored option is a String, and Integer.valueOf throws if it is not numeric.
        params.put("fk_idTipoPlanoTreino", Integer.valueOf(sharedPref.getString(MenuTitles.title_Plano_Treino + "_Option","2")));

        // RestClient.currentToken is a shared static, so it is set again from preferences right
        // before each request on this screen.
        RestClient.currentToken = getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricalOfTrainingPlanByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The loading dialog is closed before parsing, so neither the error dialog nor the
                // token refresh starts while it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String mystr = "";
                try {
                    mystr = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A body that is not a JSON object skips this check and fails again in the next
                // block, which then shows the error dialog.
                try {
                    JSONObject jsonObj = new JSONObject(mystr);
                    if(jsonObj.has("status")) {
                        // A status such as 401 means the token must be renewed. The activity
                        // registers as observer, records request 1 and returns, and onTokenChange
                        // does the reload.
                        if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(mystr);
                    // A missing success field throws JSONException, which is handled below like a
                    // failed load.
                    int success = Integer.valueOf(jsonObj.getInt("successGetHistoricalOfTrainingPlan"));
                    if (success == 1) {
                        JSONArray plans = new JSONArray();
                        // With success 1 but no array, the list stays empty and an empty adapter
                        // is still installed.
                        if (jsonObj.has("getHistoricalOfTrainingPlan")) {
                            plans = jsonObj.getJSONArray("getHistoricalOfTrainingPlan");
                        }
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject plan = plans.getJSONObject(i);
                            String prof = plan.getString("Professor");
                            // A JSON null trainer reads as the text "null" through getString. Such
                            // plans are the user's own and get the label "Meu", which getView's
                            // delete check compares against.
                            if (prof.equals("null")) {
                                prof = "Meu";
                            }
                            // Arguments follow the TrainingPlanInfo constructor order. Any missing
                            // or non-numeric getInt field throws and sends the whole load to the
                            // error dialog. A lido of 1 means read; any other number means unread.
                            TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(plan.getInt("id_planoTreino"),
                                    plan.getInt("fk_idTipoPlanoTreino"),
                                    prof,
                                    plan.getInt("numEsquema"),
                                    plan.getString("objectivo"),
                                    plan.getString("inicio"),
                                    plan.getString("fim"),
                                    plan.getInt("frequencia"),
                                    plan.getInt("peso"),
                                    plan.getInt("altura"),
                                    plan.getString("metodoTreino"),
                                    plan.getString("modoAplicacao"),
                                    plan.getString("tipoTrabalhoMuscular"),
                                    plan.getString("intensidade"),
                                    plan.getString("observacoes"),
                                    plan.getInt("lido") == 1 ? true : false);
                            trainingPlanInfos.add(trainingPlanInfo);
                        }
                        // Custom List Adapter
                        adapter = new CustomListViewTrainingPlanAdapter(VirtualGymTrainingPlanHistoryActivity.this,
                                getApplicationContext(), trainingPlanInfos, numSocio, VirtualGymTrainingPlanHistoryActivity.this);

                        listViewTrainPlan.setAdapter(adapter);
                    } else {
                        showAlertDialogMessage(getString(R.string.trainning_history_2), getString(R.string.trainning_history_3));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.trainning_history_2), getString(R.string.trainning_history_3));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Reached when the request itself fails, for example with no connection, as
                // opposed to a reply that reports an error.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * The activity's own message dialog: Ok only closes it, while the adapter's version also
     * reloads the list.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Asks the server to start the plan in id_planoTreinoToOpen for this member by posting a JSON
     * body. On success 1 the screen closes with result 50001 and the plan id in
     * "id_planoTreinoToOpen". Every other outcome shows a toast and leaves the list open.
     */
    public void startTrainingPlanRequest() {
        try {
            // A new dialog replaces the field. Exceptions from showing it are caught, so the
            // request is still sent.
            progressDialog = ProgressDialog.show(VirtualGymTrainingPlanHistoryActivity.this, "", getString(R.string.start_trian_progress_message));
        } catch (Exception ex) {
        }
        JSONObject json = new JSONObject();
        try {
            json.put("numSocio", numSocio);
            json.put("id_planoTreino", id_planoTreinoToOpen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity se = new StringEntity(json.toString(), "UTF-8");
        RestClient.currentToken = getApplicationContext().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "api.php?method=startTrainningPlan", se, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String mystr = "";
                try {
                    mystr = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(mystr);
                        if(jsonObj.has("status")) {
                            // Records request 3 so that onTokenChange calls this method again once
                            // a new token exists.
                            if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);
                                requestToReload = 3;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), progressDialog);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    jsonObj = new JSONObject(mystr);
                    // The flag is read as a String and then parsed. A non-numeric value throws
                    // NumberFormatException, which the general Exception handler below reports
                    // with the same toast as a failure.
                    int success = Integer.parseInt(jsonObj.getString("successStartTrainningPlan"));
                    if (success == 1) {
                        Intent data = new Intent();
                        data.putExtra("id_planoTreinoToOpen", id_planoTreinoToOpen);
                        // finish only schedules the close, so the dismiss after it still runs on
                        // this screen's dialog.
                        setResult(50001, data);
                        finish();
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called by the token helper. A tokenExpire of 1 means a new token was obtained, so the
     * pending call is repeated. Any other value logs the user out: it clears the plan singleton,
     * removes the stored password and menu title, resets the first-time menu flag and opens login.
     */
    @Override
    public void onTokenChange(Integer tokenExpire) {
        if(tokenExpire == 1) {
            if(requestToReload != null) {
                if (requestToReload == 1) {
                    getAllTrainingPlanInfo();
                } else if (requestToReload == 2) {
                    if(infoToReload != null){
                        // The delete is retried through the adapter, using the plan saved when the
                        // first attempt was refused.
                        adapter.deletePlan(infoToReload);
                    }
                }else if (requestToReload == 3) {
                    startTrainingPlanRequest();
                }
            }
            // Cleared even when no case matched, so a later refresh cannot repeat an old request.
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences sharedPref = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            sharedPref.edit().remove("password").apply();
            sharedPref.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes any activities above an existing login screen in the task. This
            // screen finishes itself before login starts.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(i);
        }
    }

    // Trainning plan Information class
    public class TrainingPlanInfo {
        /**
         * Server id of the plan. It is compared with id_planoTreinoOpen and sent when a plan is
         * started or deleted.
         */
        public Integer id_planoTreino;
        /**
         * Plan type. The edit button appears only for types 1 and 2.
         */
        public Integer idTipoPlanoTreino;
        public String professor;
        /**
         * Scheme number. The adapter takes the highest one as the most recent plan.
         */
        public Integer numEsquema;
        public String objectivo;
        public String inicio;
        public String fim;
        public Integer frequencia;
        public Integer peso;
        public Integer altura;
        public String metodoTreino;
        public String modoAplicacao;
        public String tipoTrabalhoMuscular;
        public String intensidade;
        public String observacoes;
        /**
         * False for unread plans. getView shows these in larger bold text with an unread label,
         * and opening one first calls the helper that marks it read.
         */
        public boolean lido;

        /**
         * Keeps each value as given. getAllTrainingPlanInfo has already mapped a null trainer to
         * "Meu" and turned lido from a number into a boolean.
         */
        public TrainingPlanInfo(Integer id_planoTreino,
                                Integer idTipoPlanoTreino,
                                String professor,
                                Integer numEsquema,
                                String objectivo,
                                String inicio,
                                String fim,
                                Integer frequencia,
                                Integer peso,
                                Integer altura,
                                String metodoTreino,
                                String modoAplicacao,
                                String tipoTrabalhoMuscular,
                                String intensidade,
                                String observacoes,
                                boolean lido
        ) {
            this.id_planoTreino = id_planoTreino;
            this.idTipoPlanoTreino = idTipoPlanoTreino;
            this.professor = professor;
            this.numEsquema = numEsquema;
            this.objectivo = objectivo;
            this.inicio = inicio;
            this.fim = fim;
            this.frequencia = frequencia;
            this.peso = peso;
            this.altura = altura;
            this.metodoTreino = metodoTreino;
            this.modoAplicacao = modoAplicacao;
            this.tipoTrabalhoMuscular = tipoTrabalhoMuscular;
            this.intensidade = intensidade;
            this.observacoes = observacoes;
            this.lido = lido;
        }
    }

    // Custom adapter for showing plans on listview
    public class CustomListViewTrainingPlanAdapter extends BaseAdapter {

        /**
         * Background colour string per 1-based row index. A row scrolled back into view reuses the
         * colour it first got instead of moving the cycle on again.
         */
        private HashMap<Integer, String> arrayOfColor;
        Context context;
        LayoutInflater inflater;
        private List<TrainingPlanInfo> items = null;
        Integer numSocio;
        VirtualGymTrainingPlanHistoryActivity historyActivity;
        /**
         * Highest numEsquema found by the constructor. It is sent as ultimoEsquema when an own
         * plan is edited.
         */
        Integer mostRecentPlan = 0;
        Integer idUltimoPlanoTreino = 0;
        Activity activity;

        //////////////////////////////////////////////Cores
        int endValueColor = 50;
        /**
         * Direction of the opacity cycle, which moves in steps of sumValueColor between
         * startValueColor 90 and endValueColor 50 percent.
         */
        private boolean isUp = true;
        int startValueColor = 90;
        /**
         * Current opacity percent, carried over from one newly coloured row to the next.
         */
        int valueColor = 90;

        int sumValueColor = 20;

        /**
         * Scans every plan for the highest numEsquema. Strict greater-than keeps the first plan
         * when two share the top number, and a plan with numEsquema 0 or below never wins, so an
         * empty list leaves both values at 0. Both are then written back into the activity.
         */
        public CustomListViewTrainingPlanAdapter(Activity activity, Context context, List<TrainingPlanInfo> items, Integer numSocio, VirtualGymTrainingPlanHistoryActivity historyActivity) {
            this.context = context;
            this.items = items;
            this.activity = activity;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.numSocio = numSocio;
            this.historyActivity = historyActivity;

            for (TrainingPlanInfo item : items) {
                if (item.numEsquema > mostRecentPlan) {
                    mostRecentPlan = item.numEsquema;
                    idUltimoPlanoTreino = item.id_planoTreino;
                }
            }

            historyActivity.ultimoEsquema = mostRecentPlan;
            historyActivity.idUltimoPlanoTreino = idUltimoPlanoTreino;
            arrayOfColor = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanInfo getItem(int position) {
            return items.get(position);
        }

        /**
         * Returns 0 for every row, so rows cannot be told apart by id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new row on every call and does not reuse the recycled view. It then colours
         * the row, fills its texts and sets up its buttons for the plan at this position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final TrainingPlanInfo item = items.get(position);
            View entry = inflater.inflate(R.layout.training_plan_row, null);

            final int idx = position + 1;

            // Only the first render of a row index moves the cycle, so colours follow the order in
            // which rows are first shown. Rows 1 to 6 shown in order get 90, 70, 50, 70, 90, 70
            // percent; row 1 keeps the start value because index 1 skips the step.
            if (!arrayOfColor.containsKey(idx)) {
                if (valueColor == startValueColor) {
                    isUp = false;
                } else if (valueColor == endValueColor) {
                    isUp = true;
                }

                if (isUp && (idx != 1)) {
                    valueColor += sumValueColor;
                } else if (!isUp && (idx != 1)) {
                    valueColor -= sumValueColor;
                }
                // Converts percent to alpha from 0 to 255: 90 gives 229.5, rounded to 230 (E6); 70
                // gives 178.5, rounded to 179 (B3); 50 gives 127.5, rounded to 128 (80). All three
                // are two hex digits, and the gymColor string is added after them.
                double alpha = (valueColor / 100.0) * 255.0;
                String hexColor = "#" + Integer.toHexString(Math.round((float) alpha)) + context.getResources().getString(R.string.gymColor);
                hexColor = hexColor.toUpperCase();
                // Color.parseColor throws IllegalArgumentException unless the result is a valid
                // colour, so after the two alpha digits the resource has to supply exactly six hex
                // digits.
                entry.setBackgroundColor(Color.parseColor(hexColor));
                arrayOfColor.put(idx, hexColor);
            } else {
                entry.setBackgroundColor(Color.parseColor(arrayOfColor.get(idx)));
            }

            final Integer idx1 = getCount() - position;
            TextView textViewNEsquema = (TextView) entry.findViewById(R.id.textViewNAvaliacao);
            TextView textViewObj = (TextView) entry.findViewById(R.id.textViewObj);
            TextView textViewInicio = (TextView) entry.findViewById(R.id.textViewInicio);
            TextView textViewFim = (TextView) entry.findViewById(R.id.textViewFim);
            TextView textViewProf = (TextView) entry.findViewById(R.id.textViewProf);
            ImageView imageViewOpen = (ImageView) entry.findViewById(R.id.imageViewOpen);
            ImageButton buttonOpen = (ImageButton) entry.findViewById(R.id.openPlan);
            ImageButton buttonUpdate = (ImageButton) entry.findViewById(R.id.buttonEdit);
            ImageButton buttonDelete = (ImageButton) entry.findViewById(R.id.buttonDelete);
            TextView textViewNaoLido = (TextView) entry.findViewById(R.id.textViewNaoLido);

            textViewNEsquema.setText(item.numEsquema + "");
            textViewObj.setText(item.objectivo);
            textViewInicio.setText(item.inicio);
            textViewFim.setText(item.fim);
            if (myPlans) {
                textViewProf.setVisibility(View.GONE);
            } else {
                textViewProf.setVisibility(View.VISIBLE);
                textViewProf.setText(item.professor);
            }

            // Integer equals compares values. The plan that is already open shows the indicator
            // instead of an open button.
            if (item.id_planoTreino.equals(id_planoTreinoOpen)) {
                imageViewOpen.setVisibility(View.VISIBLE);
                buttonOpen.setVisibility(View.GONE);
            } else {
                imageViewOpen.setVisibility(View.INVISIBLE);
                buttonOpen.setVisibility(View.VISIBLE);
            }

            // Edit is offered only for plan types 1 and 2, and only while the static
            // canCreatePlans flag allows it.
            if ((item.idTipoPlanoTreino != 1 && item.idTipoPlanoTreino != 2) || !CustomSubOptionsMenuApdater.canCreatePlans) {
                buttonUpdate.setVisibility(View.GONE);
            } else {
                buttonUpdate.setVisibility(View.VISIBLE);
            }

            buttonUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For own plans this edits the plan in place, with all its values and edit
                    // true. For trainer plans a confirmation dialog offers to copy the plan into a
                    // new one.
                    if(myPlans) {
                        Intent i = new Intent(context, VirtualGymEditTrainPlanActivity.class);
                        i.putExtra("numSocio", numSocio);
                        i.putExtra("numEsquema", item.numEsquema);
                        i.putExtra("edit", true);
                        i.putExtra("prevData", true);
                        i.putExtra("inicio", item.inicio);
                        i.putExtra("fim", item.fim);
                        i.putExtra("intensidade", item.intensidade);
                        i.putExtra("metodoTreino", item.metodoTreino);
                        i.putExtra("tipoTrabalhoMuscular", item.tipoTrabalhoMuscular);
                        i.putExtra("modoAplicacao", item.modoAplicacao);
                        i.putExtra("objetivo", item.objectivo);
                        i.putExtra("observacoes", item.observacoes);
                        i.putExtra("ultimoEsquema", mostRecentPlan);
                        i.putExtra("fk_idPlanoTreino", item.id_planoTreino);
                        startActivityForResult(i, 60000);
                    } else {
                        showAlertDialogConfirm(getString(R.string.wait), getString(R.string.trainning_history_4), 1, item);
                    }
                }
            });

            if(!myPlans){
                buttonDelete.setVisibility(View.GONE);
            }else{
                buttonDelete.setVisibility(View.VISIBLE);
            }

            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePlan(item);
                }
            });

            if(!item.professor.equals("Meu")){
                buttonDelete.setVisibility(View.GONE);
            }
            buttonDelete.setVisibility(View.GONE);

            // The tapped plan becomes the one to start. An unread plan is marked read first, then
            // startTrainingPlanRequest runs with the id set here.
            buttonOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    id_planoTreinoToOpen = item.id_planoTreino;
                    if (!item.lido) {
                        CustomSubOptionsMenuApdater.setTrainingPlanMessageAsReaded(VirtualGymTrainingPlanHistoryActivity.this, numSocio, item.id_planoTreino);
                    }
                    startTrainingPlanRequest();
                }
            });

            // Read plans use smaller normal text and hide the unread label; unread plans use
            // larger bold text and show it.
            if (item.lido){
                textViewNEsquema.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                textViewObj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewInicio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewFim.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewProf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewNEsquema.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                textViewObj.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                textViewInicio.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                textViewFim.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                textViewProf.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                textViewNaoLido.setVisibility(View.GONE);
            } else {
                textViewNEsquema.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                textViewObj.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewInicio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewFim.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewProf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textViewNEsquema.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textViewObj.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textViewInicio.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textViewFim.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textViewProf.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textViewNaoLido.setVisibility(View.VISIBLE);
            }
            return entry;
        }

        /**
         * Sends a GET with the member number and plan id. A status outside 200–299 stores request
         * 2 and this plan so the delete can be retried after the token refresh. Success 1 removes
         * the plan here and reports it; 2 and every other value show different messages. Each
         * message dialog in this adapter reloads the whole list when Ok is pressed.
         */
        private void deletePlan(final TrainingPlanInfo info){
            RequestParams params = new RequestParams();
            params.put("numSocio", numSocio);
            params.put("id_planoTreino", info.id_planoTreino);
            RestClient.currentToken = context.getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.get("api.php?method=deleteTrainingPlanByClient", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String mystr = "";
                    try {
                        mystr = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(mystr);
                        if(jsonObj.has("status")) {
                            if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);
                                requestToReload = 2;
                                infoToReload = info;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), progressDialog);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(mystr);
                        Integer success = jsonObj.getInt("successDeleteTrainingPlan");
                        if (success == 1) {
                            // TrainingPlanInfo does not override equals, so this removes the very
                            // instance that was passed in.
                            items.remove(info);
                            notifyDataSetChanged();
                            showAlertDialogMessage(getString(R.string.trainning_history_5), getString(R.string.trainning_history_6));
                        } else if (success == 2) {
                            showAlertDialogMessage(getString(R.string.trainning_history_5), getString(R.string.trainning_history_7));
                        } else {
                            showAlertDialogMessage(getString(R.string.trainning_history_5), getString(R.string.trainning_history_8));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlertDialogMessage(getString(R.string.trainning_history_5), getString(R.string.trainning_history_9));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    showAlertDialogMessage(getString(R.string.trainning_history_5), getString(R.string.trainning_history_10));
                }
            });
        }

        /**
         * This dialog cannot be cancelled, and its Ok button reloads the list from the server.
         * That reload builds a new adapter, so every outcome of a delete ends with fresh data.
         */
        private void showAlertDialogMessage(String title, String message) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(historyActivity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    historyActivity.getAllTrainingPlanInfo();
                }
            });
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        /**
         * Only type 1 does anything here. Yes opens the editor in create mode, filled in from the
         * chosen plan with getLastPersonalPlan set, using request 60000 so that saving starts the
         * new plan through onActivityResult. No just closes the dialog.
         */
        private void showAlertDialogConfirm(String title, String message, final int type, final TrainingPlanInfo item) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(historyActivity);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (type == 1) {
                        if (item != null) {
                            Intent i = new Intent(context, VirtualGymEditTrainPlanActivity.class);
                            i.putExtra("numSocio", numSocio);
                            i.putExtra("numEsquema", item.numEsquema);
                            i.putExtra("edit", false);
                            i.putExtra("prevData", true);
                            i.putExtra("getLastPersonalPlan", true);
                            i.putExtra("inicio", item.inicio);
                            i.putExtra("fim", item.fim);
                            i.putExtra("intensidade", item.intensidade);
                            i.putExtra("metodoTreino", item.metodoTreino);
                            i.putExtra("tipoTrabalhoMuscular", item.tipoTrabalhoMuscular);
                            i.putExtra("modoAplicacao", item.modoAplicacao);
                            i.putExtra("objetivo", item.objectivo);
                            // Observations are left empty in the copy rather than taken from the
                            // source plan.
                            i.putExtra("observacoes", "");
                            i.putExtra("fk_idPlanoTreino", item.id_planoTreino);
                            startActivityForResult(i, 60000);
                        }
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                }
            });
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
