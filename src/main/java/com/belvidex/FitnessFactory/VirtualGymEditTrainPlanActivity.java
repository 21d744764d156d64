/*
 * Lets a staff member build or edit a member's training plan and posts it to the server. The plan
 * is split into lettered exercise lists plus a group-class list. Loading runs as a chain of
 * requests, each started from the previous success callback: stretch names, then lookup tables for
 * methods, muscle work, application modes and objectives, then (when editing or copying) the
 * stored plan. That plan fills planDetails and rebuilds one list adapter per plan label. The
 * adapters change the shared lists in place through deletes, drag-and-drop reordering and note
 * edits, while child screens return settings, exercise values and new exercises through
 * onActivityResult. save() checks the plan order, turns planDetails into JSON and posts it, and a
 * response status outside 200 to 299 triggers a token refresh after which onTokenChange repeats
 * the request noted in requestToReload.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Alongamentos;
import com.belvidex.FitnessFactory.library.AulasGrupo;
import com.belvidex.FitnessFactory.library.CardioFitness;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.Musculacao;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.SubPlanoTreino;
import com.belvidex.FitnessFactory.library.TreinoFuncional;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All editor state is kept in fields because the network callbacks, the dialogs and the inner
 * adapter all read and write it. The adapter reaches back through its activity reference for
 * exitDialogFlag, initialPositon, pos and groupClassesIds, and calls editExercise on the activity.
 */
public class VirtualGymEditTrainPlanActivity extends AppCompatActivity implements TokenObserver{

    private ListView listExercisesListView;
    private TextView numEsquemaTextView;
    private TextView inicioPlanoTextView;
    private TextView fimPlanoTextView;
    private TextView textViewObj;
    private Button spinnerPlanoTreino;
    private Button spinnerDay;
    private Button buttonGuardar;
    private LinearLayout linearLayoutList;
    private LinearLayout linearLayoutDay;
    private ImageButton imageButtonEditGeneralInfo;

    /**
     * Created in importarAssets, which onCreate runs before reading numFuncionario from it;
     * finishEditor writes to it after a successful save.
     */
    SharedPreferences prefs;
    private ProgressDialog progressDialog;

    /**
     * The six plan labels in display order. They are the keys of planDetails and adapters, the
     * choices of the plan picker, and the order the save check walks.
     */
    private ArrayList<String> planos;

    /**
     * Sent with numSocio to the stretch request in getAllAlong.
     */
    private Integer numFuncionario;
    private Integer numSocio;
    /**
     * Scheme number of the plan being edited or copied: read from the extras, or set to
     * lastPersonalPlan + 1 by getTrainingPlan.
     */
    private Integer numEsquema;

    /**
     * Plan label to its entries. Rebuilt by getTrainingPlan or by the new-plan branch of
     * getDataBaseData, and it is the only source save() reads when building the request.
     */
    private HashMap<String, ArrayList<SubPlanoTreino>> planDetails;
    /**
     * Label of the list shown in listExercisesListView. It is null until setUpAdapters first runs
     * and is then kept across adapter rebuilds.
     */
    private String currentPlan;
    /**
     * Week-day label chosen in spinnerDay; WEEK_DAYS_ID turns it into the id that filterDay
     * compares with each group class.
     */
    public String currentDay;

    /**
     * One adapter per plan label, all recreated together on every setUpAdapters call.
     */
    private HashMap<String, CustomListViewEditTrainPlanAdapter> adapters;

    /**
     * True when an existing plan is changed. It picks the update endpoint and success key, sends
     * fk_idPlanoTreino and the kept numEsquema, and makes a successful finish return 60002.
     */
    private Boolean edit;
    /**
     * Only read for a new plan: when true, settings come from the extras and the exercises of
     * fk_idPlanoTreino are loaded as a starting point.
     */
    private Boolean prevData;
    /**
     * inicio and fim are yyyy-MM-dd texts, shown as they are and sent unchanged in planInfo.
     */
    private String inicio = ""; //ano-mes-dia
    private String fim = ""; //ano-mes-dia
    /**
     * Plan length in days from the server's prolongamentoPlanoTreino. It sets fim for a new plan
     * and is handed to the general-info screen.
     */
    private int addDays;

    /**
     * Days offered in spinnerDay: WEEK_DAYS.get(0) plus each day that has at least one group
     * class, kept in WEEK_DAYS order.
     */
    private ArrayList<String> visibleWeekDays = null;
    private ArrayList<String> notVisibleWeekDays = null;
    /**
     * Ids of the loaded group classes; deleteRow removes the id of a deleted class so the list
     * matches the remaining entries.
     */
    public ArrayList<String> groupClassesIds;

    /**
     * List position where the current drag started; the row drop handler moves the item found at
     * this position.
     */
    public int initialPositon;

    /**
     * Static, so one value is shared by every instance and outlives the activity. -1 means no
     * start position is known, in which case the list drag listener takes pos.
     */
    public static int PositionOfDraggedItem = -1;

    /**
     * Which request to repeat once a token refresh finishes: 1 getTrainingPlan, 3 save, 5
     * getAllAlong, 6 getDataBaseData. onTokenChange reads it and then clears it.
     */
    private Integer requestToReload = null;
    private Integer idToReload = null;
    private Integer idPlanoToReload = null;
    Bundle extras;

    /**
     * Row under the drag, copied from pos on each drag-location event and compared with the
     * visible range to decide auto-scrolling.
     */
    public int PositionOfItemDraggedOver = -1;

    /**
     * Last scheme number from the extras, 0 when absent. A new plan is shown and saved as
     * ultimoEsquema + 1.
     */
    private int ultimoEsquema = 0;

    /**
     * Plan id used to load from and, when editing, to update. A save response can replace it, and
     * finishEditor returns it to the caller as id_planoTreino.
     */
    private Integer fk_idPlanoTreino = null;

    /**
     * Asks the plan request for the last personal plan and, after a successful save, makes
     * finishEditor store the plan-menu option.
     */
    private Boolean getLastPersonalPlan;

    /**
     * Position of the row the drag last entered, written by the row drag listener in getView and
     * read by the list drag listener.
     */
    public int pos = 0;
    /**
     * Set when a row is deleted or from a child screen's result. While true, back and home open
     * exitDialog instead of closing at once.
     */
    public Boolean exitDialogFlag = false;

    /**
     * General plan settings are held as the description texts shown to the user; save() turns the
     * four lookup-backed ones into ids through the tables below.
     */
    private String intensidade = "";
    private String metodoTreino = "";
    private String tipoTrabalhoMuscular = "";
    private String modoAplicacao = "";
    private String observacoes = "";
    private String objetivo = "";

    /**
     * Stretch id to name, filled by getAllAlong before any plan is loaded so strength entries can
     * be given their stretch name.
     */
    private HashMap<Integer, String> listaAlogamentos;
    /**
     * Description-to-id tables filled by getDataBaseData. save() looks the chosen descriptions up
     * here, and a new plan without a source defaults to one key of each.
     */
    private HashMap<String, Integer> metodosTreino;
    private HashMap<String, Integer> tiposMusculares;
    private HashMap<String, Integer> modosAplicacao;
    private HashMap<String, Integer> objetivos;

    private HashMap<Integer, String> preDefPlans;
    private HashMap<Integer, String> preDefPlansClub;
    private HashMap<Integer, String> preDefObj;
    private HashMap<Integer, String> preDefObjClub;

    /**
     * Token refresher this activity registers with as an observer when a response reports a bad
     * status.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Binds the views, reads the launch extras and starts the load chain. The lists and adapters
     * are built later from network callbacks, so nothing is ready when onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_training_plan);

        planos = new ArrayList<>();
        planos.add(getString(R.string.edit_train_plan_18));
        planos.add(getString(R.string.edit_train_plan_19));
        planos.add(getString(R.string.edit_train_plan_20));
        planos.add(getString(R.string.edit_train_plan_21));
        planos.add(getString(R.string.edit_train_plan_22));
        planos.add(getString(R.string.edit_train_plan_23));

        // Has to run before the prefs read below and before getAllAlong, because it creates prefs
        // and progressDialog.
        importarAssets();

        // The masked screen size is compared with SCREENLAYOUT_SIZE_LARGE: large (3) and
        // extra-large (4) screens are locked to landscape, small and normal ones to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The employee number is stored as text; with no stored entry the default "0" parses to 0.
        numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));
        extras = getIntent().getExtras();
        // Bundle.getInt and getBoolean give 0 and false for absent keys, so a missing numSocio,
        // edit or prevData reads as 0 or false.
        numSocio = extras.getInt("numSocio");


        if(extras.containsKey("ultimoEsquema")) {
            ultimoEsquema = extras.getInt("ultimoEsquema");
        }

        edit = extras.getBoolean("edit");
        prevData = extras.getBoolean("prevData");

        // Read only when present, so fk_idPlanoTreino stays null, not 0, when the caller passes no
        // plan id.
        if (extras.containsKey("fk_idPlanoTreino")) {
            fk_idPlanoTreino = extras.getInt("fk_idPlanoTreino");
        }

        if(extras.containsKey("getLastPersonalPlan")){
            getLastPersonalPlan = extras.getBoolean("getLastPersonalPlan");
        }else{
            getLastPersonalPlan = false;
        }

        setImageButtonEditGeneralInfo();
        // Starts the chain getAllAlong, then getDataBaseData, then getTrainingPlan when editing or
        // copying.
        getAllAlong();

        if (edit){
            getSupportActionBar().setTitle(R.string.edit_train_plan_1);
        } else {
            getSupportActionBar().setTitle(R.string.edit_train_plan_2);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Merges what the child screens return: request 10000 the general settings, 20000 one
     * exercise's values and note, 30000 newly picked exercises. Each branch acts only for result
     * code 10001, so any other code leaves the state untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        //Dialog Plano Geral
        if (requestCode == 10000) {
            if (resultCode == 10001) {
                Bundle bundle = data.getExtras();

                // Only inicio, fim and the objective are shown on screen; the other settings are
                // held for save() and for the next opening of the general-info screen.
                inicio = bundle.getString("inicio");
                fim = bundle.getString("fim");
                intensidade = bundle.getString("intensidade");
                metodoTreino = bundle.getString("metodoTreino");
                tipoTrabalhoMuscular = bundle.getString("tipoTrabalhoMuscular");
                modoAplicacao = bundle.getString("modoAplicacao");
                objetivo = bundle.getString("objetivo");
                observacoes = bundle.getString("observacoes");
                // The returned flag replaces the current one rather than being combined with it.
                exitDialogFlag = bundle.getBoolean("exitDialogFlag");

                inicioPlanoTextView.setText(inicio);
                fimPlanoTextView.setText(fim);
                textViewObj.setText(objetivo);
            }
        }

        //Dialog Valores Exercicio
        if (requestCode == 20000) {
            if (resultCode == 10001) {
                Bundle bundle = data.getExtras();

                String values = bundle.getString("values");
                String obs = bundle.getString("obs");
                String plano = bundle.getString("plano");
                String sequencia = bundle.getString("sequencia");
                exitDialogFlag = bundle.getBoolean("exitDialogFlag");

                String switchCaseWord = "";

                // Rebuilds the planDetails key from the plan letter the value editor returns: "Z"
                // is the group-class list, any other letter is appended to the exercise-list
                // label, matching how getTrainingPlan filed the entries.
                if (plano.equals("Z")) {
                    switchCaseWord = getString(R.string.edit_train_plan_24);
                } else {
                    switchCaseWord = getString(R.string.training_plan_list_exercicses_label) + plano;
                }

                // Looks the edited entry up by its sequence text and stops at the first match.
                for (SubPlanoTreino subPlanoTreino : planDetails.get(switchCaseWord)) {

                    String className = subPlanoTreino.getClass().getSimpleName();
                    if (subPlanoTreino.getSequencia().equals(sequencia)) {

                        subPlanoTreino.setObservacoes(obs);

                        // values holds one field per line. Strength is carga, series, repeticoes,
                        // intervalo; functional training adds tempo on a fifth line; cardio is
                        // tempo, velocidade, inclinacaoNivel, FCT; stretching is tempo then
                        // series. A group class matches none of these branches, so only its note
                        // changes.
                        if (className.equalsIgnoreCase("Musculacao")) {

                            ((Musculacao) subPlanoTreino).setCarga(values.split("\n")[0]);
                            ((Musculacao) subPlanoTreino).setSeries(values.split("\n")[1]);
                            ((Musculacao) subPlanoTreino).setRepeticoes(values.split("\n")[2]);
                            ((Musculacao) subPlanoTreino).setIntervalo(values.split("\n")[3]);

                        } else if (className.equalsIgnoreCase("TreinoFuncional")) {

                            ((TreinoFuncional) subPlanoTreino).setCarga(values.split("\n")[0]);
                            ((TreinoFuncional) subPlanoTreino).setSeries(values.split("\n")[1]);
                            ((TreinoFuncional) subPlanoTreino).setRepeticoes(values.split("\n")[2]);
                            ((TreinoFuncional) subPlanoTreino).setIntervalo(values.split("\n")[3]);
                            ((TreinoFuncional) subPlanoTreino).setTempo(values.split("\n")[4]);

                        } else if (className.equalsIgnoreCase("CardioFitness")) {

                            ((CardioFitness) subPlanoTreino).setTempo(values.split("\n")[0]);
                            ((CardioFitness) subPlanoTreino).setVelocidade(values.split("\n")[1]);
                            ((CardioFitness) subPlanoTreino).setInclinacaiNivel(values.split("\n")[2]);
                            ((CardioFitness) subPlanoTreino).setFCT(values.split("\n")[3]);

                        } else if (className.equalsIgnoreCase("Alongamentos")) {

                            ((Alongamentos) subPlanoTreino).setTempo(values.split("\n")[0]);
                            ((Alongamentos) subPlanoTreino).setSeries(values.split("\n")[1]);
                        }

                        // Only the adapter of the changed plan is redrawn; the adapter's copy
                        // holds the same entry objects, so the change is already visible to it.
                        adapters.get(switchCaseWord).notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        //ADD EXERCICIOS
        if (requestCode == 30000) {
            if (resultCode == 10001) {

                // The week-day lists are rebuilt from scratch. WEEK_DAYS.get(0) and the day of
                // every group class are taken out of notVisibleWeekDays, so after the loop below
                // visibleWeekDays holds those days.
                visibleWeekDays = new ArrayList<>();
                notVisibleWeekDays = new ArrayList<>();
                notVisibleWeekDays.addAll(ConstantsNew.WEEK_DAYS);
                notVisibleWeekDays.remove(ConstantsNew.WEEK_DAYS.get(0));
                for (ArrayList<SubPlanoTreino> planoDias : planDetails.values()) {
                    for (SubPlanoTreino subDia : planoDias) {
                        if (subDia instanceof AulasGrupo) {
                            notVisibleWeekDays.remove(ConstantsNew.WEEK_DAYS.get(Integer.parseInt(((AulasGrupo) subDia).getdiaSemana()) + 1));
                        }
                    }
                }

                // The add-exercise screen returns JSON text with the target plan label in "plano"
                // and the picked exercises in "arrayResposta".
                Bundle bundle = data.getExtras();
                exitDialogFlag = bundle.getBoolean("exitDialogFlag");

                try {

                    JSONObject jsonObject = new JSONObject(bundle.getString("resposta"));

                    String plano = jsonObject.getString("plano");
                    // The plan letter is the first character of the label's second space-separated
                    // word; a label whose second word is A gives 'A'.
                    char letraPlano = plano.split(" ")[1].charAt(0);

                    // New entries are numbered after the highest existing sequence: with 1, 2 and
                    // 3 already in the list, two added exercises get 4 and 5.
                    Integer sequenciaTreino = 0;

                    // The returned label has to be one of planos, since entries are appended
                    // straight to that planDetails list.
                    List<SubPlanoTreino> list = planDetails.get(jsonObject.getString("plano"));

                    for (SubPlanoTreino subP : list) {
                        if (Integer.parseInt(subP.getSequencia()) > sequenciaTreino) {
                            sequenciaTreino = Integer.parseInt(subP.getSequencia());
                        }
                    }

                    JSONArray array = jsonObject.getJSONArray("arrayResposta");

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jO = array.getJSONObject(i);

                        // The counter advances before the type is checked, so a type outside the
                        // four cases adds nothing but still uses up a sequence number.
                        sequenciaTreino++;

                        String type = jO.getString("type");

                        switch (type) {
                            case "Musculação":
                                String[] values = jO.getString("values").split("\n");
                                String musculoAgonista = jO.getString("musculoAgonista");

                                list.add(new Musculacao(letraPlano, jO.getString("nome"), sequenciaTreino.toString(),
                                        values[1], values[0], values[2],
                                        values[3], "", jO.getString("especificacao"),
                                        jO.getString("id"), musculoAgonista, jO.getString("id_along"), jO.getString("numeroMaq"), jO.getString("obs"), "", ""));
                                break;

                            case "Cardio":
                                // Cardio lines go in order to tempo, velocidade, inclinacaoNivel
                                // and FCT, which is also the constructor order.
                                values = jO.getString("values").split("\n");

                                list.add(new CardioFitness(letraPlano, jO.getString("nome"), sequenciaTreino.toString(),
                                        values[0], values[1], values[2],
                                        values[3], "", jO.getString("especificacao"),
                                        jO.getString("id"), jO.getString("obs"), "", "", ""));
                                break;

                            case "Treino Funcional":

                                values = jO.getString("values").split("\n");

                                list.add(new TreinoFuncional(letraPlano, jO.getString("nome"), sequenciaTreino.toString(),
                                        values[1], values[0], values[2],
                                        values[3], "", jO.getString("especificacao"),
                                        jO.getString("id"), "", values[4], jO.getString("obs"), "", ""));
                                break;

                            case "Alongamentos":

                                values = jO.getString("values").split("\n");

                                list.add(new Alongamentos(letraPlano, jO.getString("nome"), sequenciaTreino.toString(),
                                        values[1], values[0], "", jO.getString("especificacao"),
                                        jO.getString("id"), "", jO.getString("obs")));
                                break;
                        }
                    }

                    // Runs after the loop above took the existing group-class days out of
                    // notVisibleWeekDays; none of the added types is a group class, so the added
                    // entries change no days.
                    for(String day : ConstantsNew.WEEK_DAYS){
                        if(!notVisibleWeekDays.contains(day)){
                            visibleWeekDays.add(day);
                        }
                    }

                    // Recreates every adapter so the appended entries show in sorted order.
                    // currentPlan is kept, while currentDay goes back to the first visible day.
                    setUpAdapters();

                } catch (JSONException e) {
                    // A JSON error is only logged here; no dialog is shown and no adapters are
                    // rebuilt.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);
        return true;
    }

    /**
     * Home behaves like back; the add item opens the exercise picker for the plan now shown and
     * waits for request 30000.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Integer option = item.getItemId();
        if (option == android.R.id.home) {

            // With changes flagged, the exit dialog decides what happens; otherwise the editor
            // closes with result 60003.
            if(exitDialogFlag){
                exitDialog();
                return true;
            }

            finishEditor(false);
            return true;

        } else if (option == R.id.itemAddExercise) {
            Intent intent = new Intent(getApplicationContext(), VirtualGymAddExerciseActivity.class);
            // The picker receives the current plan label and is expected to return it in "plano",
            // which decides the list the new entries join.
            intent.putExtra("plano", currentPlan);
            startActivityForResult(intent, 30000);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same rule as the home button. The default back handling is never called, so leaving always
     * goes through exitDialog or finishEditor.
     */
    @Override
    public void onBackPressed() {
        if(exitDialogFlag){

            exitDialog();
            return;

        }

        finishEditor(false);
        return;
    }

    /**
     * Loads one stored plan by member and plan id, files each entry under its plan label, collects
     * group-class ids and days, then rebuilds the adapters. It depends on listaAlogamentos being
     * filled first, which the load chain ensures.
     */
    private void getTrainingPlan() {

        // All lists from an earlier load are replaced, including ones edited since.
        planDetails = new HashMap<>();
        groupClassesIds = new ArrayList<>();
        visibleWeekDays = new ArrayList<>();
        notVisibleWeekDays = new ArrayList<>();
        notVisibleWeekDays.addAll(ConstantsNew.WEEK_DAYS);
        // The first entry of WEEK_DAYS is always selectable; other days become selectable only
        // when a group class falls on them.
        notVisibleWeekDays.remove(ConstantsNew.WEEK_DAYS.get(0));

        // Every label starts with an empty list, so a plan with no entries still gets an adapter
        // and save() sees it as empty instead of missing.
        for (String plan : planos) {
            planDetails.put(plan, new ArrayList<SubPlanoTreino>());
        }

        progressDialog.setMessage(getString(R.string.edit_train_plan_3));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("id_planoTreino", fk_idPlanoTreino);

        // get current token val for the next call
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Sent only when asked for, so otherwise the request carries no such parameter.
        if (getLastPersonalPlan) {
            params.put("getLastPersonalPlan", 1);
        }

        // The token is copied into RestClient's static field before each request, with
        // "accessToken" as the fallback when nothing is stored.
        String currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.currentToken = currentToken;

        RestClient.get("api.php?method=getTraininPlanMobileByID", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // get status
                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A "status" outside 200 to 299 stores request code 1, so when the refreshed
                    // token arrives onTokenChange calls getTrainingPlan again.
                    if(jsonObject.has("status")) {
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            // this means token is expired
                            // create instance and pass it around to get access token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                    VirtualGymEditTrainPlanActivity.this,
                                    getApplicationContext(), progressDialog
                            );
                            return; // do not proceed
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    Integer successGetPlanoTreino = Integer.valueOf(jsonObject.getInt("successGetTrainingPlanMobile"));

                    // Any value other than 1 shows the info dialog and leaves planDetails holding
                    // its empty lists, with the adapters not rebuilt.
                    if (successGetPlanoTreino == 1) {

                        JSONArray array = new JSONArray();

                        // Without a "user" array the loop runs zero times, so the lists stay empty
                        // but the adapters are still built.
                        if (jsonObject.has("user")) {
                            array = jsonObject.getJSONArray("user");
                        }

                        for (int i = 0; i < array.length(); i++) {

                            SubPlanoTreino subPlanoTreino = null;

                            JSONObject obj = array.getJSONObject(i);

                            // Group classes (plano "Z") are filed under the edit_train_plan_24
                            // label, any other entry under the exercise-list label plus its "plano"
                            // value. An entry whose key is not one of planos is dropped.
                            String switchCaseWord = obj.getString("plano").equals("Z") ? getString(R.string.edit_train_plan_24) : getString(R.string.training_plan_list_exercicses_label) + obj.getString("plano");

                            int swPlan = Integer.parseInt(obj.getString("typePlan"));

                            switch (swPlan) {

                                //Treino funcional
                                case 1: {

                                    // The plan letter is the first character of "plano"; the
                                    // constructor takes series before carga, and the stored
                                    // regCarga and regRepeticoes values go into the entry too.
                                    subPlanoTreino = new TreinoFuncional(obj.getString("plano").charAt(0),
                                            obj.getString("nome"), obj.getString("sequencia"), obj.getString("series"), obj.getString("carga"),
                                            obj.getString("repeticoes"), obj.getString("intervalo"), "", obj.getString("especificacao"),
                                            obj.getString("id"), obj.getString("descricao"), obj.getString("tempo"), obj.getString("observacoes"), obj.getString("regCarga"), obj.getString("regRepeticoes"));

                                }
                                break;

                                //Cardio
                                case 2: {

                                    subPlanoTreino = new CardioFitness(obj.getString("plano").charAt(0),
                                            obj.getString("nome"), obj.getString("sequencia"), obj.getString("tempo"), obj.getString("velocidade"),
                                            obj.getString("inclinacaoNivel"), obj.getString("FCT"), "", obj.getString("especificacao"),
                                            obj.getString("id"), obj.getString("observacoes"), obj.getString("regDistancia"), obj.getString("regCalorias"), obj.getString("regFC"));

                                }
                                break;

                                //Musculaçao
                                case 3: {

                                    // The stretch name is looked up in listaAlogamentos by
                                    // id_along; an id not in that table gives a null name while
                                    // id_along itself is still kept.
                                    subPlanoTreino = new Musculacao(obj.getString("plano").charAt(0),
                                            obj.getString("nome"), obj.getString("sequencia"), obj.getString("series"), obj.getString("carga"),
                                            obj.getString("repeticoes"), obj.getString("intervalo"), "", obj.getString("especificacao"),
                                            obj.getString("id"), listaAlogamentos.get(obj.getInt("id_along")), obj.getString("id_along"), obj.getString("numeroMaq"), obj.getString("observacoes"), obj.getString("regCarga"), obj.getString("regCargaRM"));

                                }
                                break;

                                //Alongamentos
                                case 4: {

                                    subPlanoTreino = new Alongamentos(obj.getString("plano").charAt(0),
                                            obj.getString("nome"), obj.getString("sequencia"), obj.getString("series"), obj.getString("tempo"), "",
                                            obj.getString("especificacao"), obj.getString("id"), obj.getString("descricao"), obj.getString("observacoes"));

                                }
                                break;

                                //Aulas de grupo
                                case 5: {

                                    // Group classes always get plan letter 'Z', the letter
                                    // onActivityResult maps back to the group-class label.
                                    subPlanoTreino = new AulasGrupo('Z',
                                            obj.getString("nome"), obj.getString("sequencia"), obj.getString("dia_semana"), obj.getString("hora"),
                                            obj.getString("duracao"), obj.getString("gasto_calorico"), obj.getString("localAtividade"), obj.getString("nickname"),
                                            obj.getString("numFuncionario"), obj.getString("nome_imagem"), obj.getString("descricao_breve"), obj.getString("code"), obj.getString("lotacaoTotal"), obj.getString("especificacao"), obj.getString("id"), obj.getString("observacoes"));

                                    // Each group-class id is recorded for deleteRow to keep in
                                    // step.
                                    groupClassesIds.add(obj.getString("id"));
                                    // dia_semana runs from 0 for Monday, and WEEK_DAYS starts with
                                    // all days, so its day is at dia_semana + 1. Removing that day
                                    // from notVisibleWeekDays makes it selectable in spinnerDay.
                                    notVisibleWeekDays.remove(ConstantsNew.WEEK_DAYS.get(Integer.parseInt(obj.getString("dia_semana")) + 1));
                                }
                                break;
                            }

                            if (planDetails.containsKey(switchCaseWord)) {
                                planDetails.get(switchCaseWord).add(subPlanoTreino);
                            }
                        }

                        // lastPersonalPlan sets the next scheme number: a stored 4 is shown as 5,
                        // and an edit saves 5.
                        if (jsonObject.has("lastPersonalPlan")) {
                            numEsquema = jsonObject.getInt("lastPersonalPlan") + 1;
                            numEsquemaTextView.setText(String.format(getString(R.string.edit_train_plan_4), numEsquema));
                        }

                        // Builds the selectable days in WEEK_DAYS order, so the first visible day
                        // that setUpAdapters picks is always WEEK_DAYS.get(0).
                        for(String day : ConstantsNew.WEEK_DAYS){
                            if(!notVisibleWeekDays.contains(day)){
                                visibleWeekDays.add(day);
                            }
                        }

                        // Adapters are built only once planDetails is complete, because each
                        // adapter copies its list when it is created.
                        setUpAdapters();

                    } else {
                        showAlertDialogMessage("Info", getString(R.string.edit_train_plan_5));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Builds one adapter per plan label over its sorted list, shows currentPlan (the first label
     * on first use) and the first visible day, and wires the plan and day pickers. visibleWeekDays
     * must hold at least one day, since element 0 is read.
     */
    private void setUpAdapters() {

        adapters = new HashMap<>();

        for (String plan : planos) {

            List<SubPlanoTreino> listPlan = planDetails.get(plan);
            // Sorting the planDetails list itself also fixes the order save() later walks.
            Collections.sort(listPlan);

            // Each adapter keeps the very list stored in planDetails and shows a copy of it.
            // Reordering and deleting through the adapter therefore change what save() later
            // reads from planDetails; day filtering does not.
            CustomListViewEditTrainPlanAdapter adapter = new CustomListViewEditTrainPlanAdapter(getApplicationContext(), listPlan, numSocio, this);
            adapters.put(plan, adapter);
        }

        // currentPlan survives rebuilds, so after adding exercises the same plan stays on screen.
        if(currentPlan == null) {
            currentPlan = planos.get(0);
        }

        spinnerPlanoTreino.setText(currentPlan);

        // Always resets to the first visible day, dropping any earlier day choice.
        currentDay = visibleWeekDays.get(0);
        spinnerDay.setText(currentDay);

        CustomListViewEditTrainPlanAdapter adapter = adapters.get(currentPlan);

        listExercisesListView.setAdapter(adapter);

        // Attaches the long-press drag and the auto-scroll listener to the list.
        setUpListeners();

        // The pickers read planos, adapters and visibleWeekDays when clicked, so they follow the
        // latest rebuild; setting them again replaces the previous listeners.
        spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);

                builder.setTitle(R.string.edit_train_plan_6)
                        .setItems(planos.toArray(new CharSequence[planos.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                currentPlan = planos.get(which);

                                spinnerPlanoTreino.setText(currentPlan);

                                CustomListViewEditTrainPlanAdapter adapter = adapters.get(currentPlan);
                                listExercisesListView.setAdapter(adapter);

                                // Only the label "AULAS DE GRUPO" turns on the day row: the list
                                // gets layout weight 9 instead of 10, is filtered to currentDay
                                // and loses its long-press drag. Any other label hides the day row
                                // and gets the drag listeners back.
                                if (currentPlan.equals("AULAS DE GRUPO")) {

                                    linearLayoutDay.setVisibility(View.VISIBLE);
                                    spinnerDay.setVisibility(View.VISIBLE);
                                    ((LinearLayout.LayoutParams) linearLayoutList.getLayoutParams()).weight = 9;
                                    adapter.filterDay(ConstantsNew.WEEK_DAYS_ID.get(currentDay));
                                    listExercisesListView.setOnItemLongClickListener(null);

                                } else {

                                    ((LinearLayout.LayoutParams) linearLayoutList.getLayoutParams()).weight = 10;
                                    spinnerDay.setVisibility(View.GONE);
                                    linearLayoutDay.setVisibility(View.GONE);
                                    setUpListeners();
                                }
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        spinnerDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);

                builder.setTitle(R.string.edit_train_plan_7)
                        .setItems(visibleWeekDays.toArray(new CharSequence[visibleWeekDays.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Picking a day refilters the "AULAS DE GRUPO" adapter by that
                                // day's id; filterDay treats -1 as every day.
                                currentDay = visibleWeekDays.get(which);

                                spinnerDay.setText(currentDay);

                                adapters.get("AULAS DE GRUPO").filterDay(ConstantsNew.WEEK_DAYS_ID.get(currentDay));
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * A long press on a row starts a system drag of that row, and the list's drag listener scrolls
     * the list while the drag nears its visible edges. The actual reordering happens in the row
     * drag listener set in getView.
     */
    public void setUpListeners() {

        listExercisesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                adapters.get(currentPlan).colapseAll();
                // The start goes both to initialPositon, read on drop, and to the static
                // PositionOfDraggedItem, read by the scroll logic.
                initialPositon = position;
                PositionOfDraggedItem = position;

                // The holder keeps the last touch point inside the row, recorded by the adapter's
                // onTouch; adding .5f before the int cast rounds it, so 12.6 becomes 13.
                CustomListViewEditTrainPlanAdapter.ViewHolder holder = (CustomListViewEditTrainPlanAdapter.ViewHolder) view.getTag();
                final int tX = (int) (holder.lastTouchedX + .5f),
                        tY = (int) (holder.lastTouchedY + .5f);

                view.startDrag(
                        null,
                        new View.DragShadowBuilder(view) {

                            @Override
                            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                                super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);

                                // Putting the shadow's touch point at the finger's spot keeps the
                                // grabbed part of the row under the finger, instead of the default
                                // centre.
                                outShadowTouchPoint.x = tX;
                                outShadowTouchPoint.y = tY;
                            }

                            @Override
                            public void onDrawShadow(Canvas canvas) {
                                super.onDrawShadow(canvas);
                            }

                        },
                        view, 0);
                // The row view travels as the drag's local state; returning true consumes the long
                // press.
                return true;
            }
        });

        listExercisesListView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                // Only ACTION_DRAG_LOCATION does work, but every event returns true so the list
                // keeps receiving the events of the drag.
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_LOCATION:

                        if (PositionOfDraggedItem == -1) {
                            PositionOfDraggedItem = pos;
                        }

                        PositionOfItemDraggedOver = pos;

                        int X = listExercisesListView.getLastVisiblePosition();
                        int Y = listExercisesListView.getFirstVisiblePosition();

                        // Faz scroll quando o item arrastado está perto do fim ou do início da parte visível
                        if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {

                            // Scrolls one row past the edge when the hovered row is within one of
                            // the last or first visible position. With first visible 5 and last
                            // visible 12, hovering over 11, 12 or 13 scrolls to 13, and over 4, 5
                            // or 6 scrolls to 4. Nothing scrolls while the hovered row is the
                            // start row.
                            if (PositionOfItemDraggedOver == X - 1 || PositionOfItemDraggedOver == X || PositionOfItemDraggedOver == X + 1) {
                                listExercisesListView.smoothScrollToPosition(X + 1);
                            } else if (PositionOfItemDraggedOver == Y - 1 || PositionOfItemDraggedOver == Y + 1 || PositionOfItemDraggedOver == Y) {
                                listExercisesListView.smoothScrollToPosition(Y - 1);
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Será utilizado no listener do ImageButton imageViewEditExercise para editar os valores de um exercício.
     */
    public void editExercise(String nome, String valores, String notas, String plano, String sequencia) {
        // Hands the row's values text and note to the value editor under request 20000;
        // onActivityResult uses the returned plano and sequencia to find the entry again.
        Intent intentEditarValoresExercicio = new Intent(getApplicationContext(), VirtualGymEditExerciseValuesActivity.class);
        intentEditarValoresExercicio.putExtra("nome", nome);
        intentEditarValoresExercicio.putExtra("values", valores);
        intentEditarValoresExercicio.putExtra("obs", notas);
        intentEditarValoresExercicio.putExtra("plano", plano);
        intentEditarValoresExercicio.putExtra("sequencia", sequencia);
        startActivityForResult(intentEditarValoresExercicio, 20000);
    }

    /**
     * Faz a ligação entre as variaveis declaradas no Java e as variaveis declaradas no XML.
     */
    private void importarAssets() {

        // prefs and progressDialog are created here, so this method has to run before anything
        // that shows the dialog or reads preferences.
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(this);

        numEsquemaTextView = (TextView) findViewById(R.id.numEsquemaTextView);
        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);
        textViewObj = (TextView) findViewById(R.id.textViewObj);

        linearLayoutList = (LinearLayout) findViewById(R.id.linearLayoutList);
        linearLayoutDay = (LinearLayout) findViewById(R.id.linearLayoutDay);

        spinnerPlanoTreino = (Button) findViewById(R.id.spinnerPlanoTreino);
        spinnerDay = (Button) findViewById(R.id.spinnerDay);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);

        // The save button calls save() directly, while back and home go through exitDialog when
        // changes are flagged.
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);
        imageButtonEditGeneralInfo = (ImageButton) findViewById(R.id.imageButtonEditGeneralInfo);
    }

    /**
     * Valida a ordem dos planos preenchidos e se o plano do dia tem exercícios.
     * Cria um JSON com todas as informação do plano e todos os exercicios e envia-o num pedido HTTP (post),
     * para criar um plano novo ou actualizar o plano a ser editado.
     */
    private void save() {

        // Shows the spinner, validates, builds the JSON and posts it. Each validation failure
        // closes the spinner and shows a dialog that keeps the editor open.
        progressDialog.setMessage(getString(R.string.edit_train_plan_8));
        progressDialog.show();

        // frequencia counts every list with at least one entry, the group list included: three
        // filled exercise lists and a filled group list give 4.
        Integer frequencia = 0;

        //Conta os planos com exercícios.
        for (ArrayList<SubPlanoTreino> plano : planDetails.values()) {
            if (plano.size() > 0) {
                frequencia++;
            }
        }

        String incompletePlan = "";

        Boolean hasPlan = null;

        String plans = getString(R.string.edit_train_plan_25);

        // Checks that the lettered plans, all labels except "AULAS DE GRUPO", are filled without
        // gaps in planos order. hasPlan is null before the first label and then tells whether the
        // labels so far were filled. Example: first filled, second empty, third filled gives
        // incompletePlan = third letter and plans = the edit_train_plan_25 text + ", " + second
        // letter. Each label must have a second word, since its letter is split out.
        for (String key : planos) {

            if (!key.equals("AULAS DE GRUPO")) {

                if (hasPlan != null) {
                    if (hasPlan) {
                        plans = plans + ", " + key.split(" ")[1];
                        hasPlan = planDetails.get(key).size() != 0;
                    } else {
                        if (planDetails.get(key).size() == 0) {
                            plans = plans + ", " + key.split(" ")[1];
                        } else {
                            incompletePlan = key.split(" ")[1];
                            break;
                        }
                    }
                } else {
                    if (planDetails.get(key).size() == 0) {
                        hasPlan = false;
                    } else {
                        hasPlan = true;
                    }
                }
            }
        }

        // The message names the plan that follows a gap, then the empty letters gathered in plans.
        if (!incompletePlan.equals("")) {

            String msg = getString(R.string.edit_train_plan_26) + incompletePlan + ", " + plans + ".";

            showAlertDialogMessageError(getString(R.string.edit_train_plan_28), msg, false);
            progressDialog.dismiss();
            return;
        }

        // Refuses to save while the list under the upper-cased label_dia_do_plano text has no
        // entries.
        if (planDetails.get(getString(R.string.label_dia_do_plano).toUpperCase()).size() == 0) {
            showAlertDialogMessageError(getString(R.string.edit_train_plan_28), getString(R.string.edit_train_plan_27), false);
            progressDialog.dismiss();
            return;
        }

        //Cria o objeto JSON a enviar.
        JSONObject param = new JSONObject();

        //Cria um objeto JSONObject.
        JSONObject planInfo = new JSONObject();

        //Cria um JSONArray.
        JSONArray treinosFuncionais = new JSONArray();
        JSONArray treinosCardio = new JSONArray();
        JSONArray treinosMusculação = new JSONArray();
        JSONArray treinosAlongamento = new JSONArray();
        

        JSONArray aulasGrupo = new JSONArray();

        List<SubPlanoTreino> subPlanList;

        try {


            // altura and peso are always sent as empty text.
            planInfo.put("altura", "");
            planInfo.put("fim", fim);
            // The stored descriptions are turned back into ids; a description missing from its
            // table yields null, and JSONObject.put with a null value leaves that key out.
            planInfo.put("fk_idMetodoTreino", metodosTreino.get(metodoTreino));
            planInfo.put("fk_idModoAplicacao", modosAplicacao.get(modoAplicacao));
            planInfo.put("fk_idObjectivo", objetivos.get(objetivo));

            if (edit) {
                // The cast routes the Integer through put(String, Object), so a null id leaves the
                // key out instead of being unboxed.
                planInfo.put("fk_idPlanoTreino", (Object) fk_idPlanoTreino);
            }

            planInfo.put("fk_idTipoTrabalhoMuscular", tiposMusculares.get(tipoTrabalhoMuscular));
            planInfo.put("fk_numSocio", numSocio);
            planInfo.put("frequencia", frequencia);
            planInfo.put("inicio", inicio);

            // An edit keeps the plan's scheme number; a new plan takes the one after
            // ultimoEsquema, whatever numEsquema holds.
            if (edit) {
                planInfo.put("numEsquema", numEsquema);
            } else {
                planInfo.put("numEsquema", ultimoEsquema + 1);
            }

            //Escapa as aspas simples e duplas
            planInfo.put("observacoes", observacoes.replace("'", "\\'").replace("\"", "\\\""));

            planInfo.put("peso", "");
            planInfo.put("intensidade", intensidade);
            planInfo.put("isMobile", 1);

            param.put("planInfo", planInfo);

            // Each entry goes into the array of its class, with plano set to the second word of
            // its label, so entries under a label whose second word is B are sent with plano B.
            // Group classes carry no plano, only their id, note and sequence.
            for (String key : planDetails.keySet()) {

                subPlanList = planDetails.get(key);

                for (SubPlanoTreino subPlanoTreino : subPlanList) {

                    // Classes are told apart by simple class name; an entry of any other class is
                    // not sent.
                    String className = subPlanoTreino.getClass().getSimpleName();

                    if (className.equalsIgnoreCase("Musculacao")) {

                        JSONObject exercicio = new JSONObject();
                        exercicio.put("nomeExercicio", ((Musculacao) subPlanoTreino).getNome());
                        exercicio.put("plano", key.split(" ")[1]);
                        //Escapa as aspas simples e duplas
                        exercicio.put("carga", ((Musculacao) subPlanoTreino).getCarga().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("series", ((Musculacao) subPlanoTreino).getSeries().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("repeticoes", ((Musculacao) subPlanoTreino).getRepeticoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("intervalo", ((Musculacao) subPlanoTreino).getIntervalo().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("alongamento", ((Musculacao) subPlanoTreino).getMusculoAgonista());
                        exercicio.put("observacoes", ((Musculacao) subPlanoTreino).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("sequencia", ((Musculacao) subPlanoTreino).getSequencia());

                        treinosMusculação.put(exercicio);

                    } else if (className.equalsIgnoreCase("TreinoFuncional")) {

                        JSONObject exercicio = new JSONObject();
                        exercicio.put("nomeExercicio", ((TreinoFuncional) subPlanoTreino).getNome());
                        exercicio.put("plano", key.split(" ")[1]);
                        //Escapa as aspas simples e duplas
                        exercicio.put("carga", ((TreinoFuncional) subPlanoTreino).getCarga().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("series", ((TreinoFuncional) subPlanoTreino).getSeries().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("repeticoes", ((TreinoFuncional) subPlanoTreino).getRepeticoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("intervalo", ((TreinoFuncional) subPlanoTreino).getIntervalo().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("tempo", ((TreinoFuncional) subPlanoTreino).getTempo());
                        exercicio.put("observacoes", ((TreinoFuncional) subPlanoTreino).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("sequencia", ((TreinoFuncional) subPlanoTreino).getSequencia());

                        treinosFuncionais.put(exercicio);

                    } else if (className.equalsIgnoreCase("CardioFitness")) {

                        JSONObject exercicio = new JSONObject();
                        exercicio.put("nomeExercicio", ((CardioFitness) subPlanoTreino).getNome());
                        exercicio.put("plano", key.split(" ")[1]);
                        //Escapa as aspas simples e duplas
                        exercicio.put("tempo", ((CardioFitness) subPlanoTreino).getTempo().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("velocidade", ((CardioFitness) subPlanoTreino).getVelocidade().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("inclinacaoNivel", ((CardioFitness) subPlanoTreino).getInclinacaoNivel().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("FCT", ((CardioFitness) subPlanoTreino).getFCT().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("observacoes", ((CardioFitness) subPlanoTreino).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("sequencia", ((CardioFitness) subPlanoTreino).getSequencia());

                        treinosCardio.put(exercicio);

                    } else if (className.equalsIgnoreCase("Alongamentos")) {

                        JSONObject exercicio = new JSONObject();
                        exercicio.put("nomeExercicio", ((Alongamentos) subPlanoTreino).getNome());
                        exercicio.put("plano", key.split(" ")[1]);
                        //Escapa as aspas simples e duplas
                        exercicio.put("tempo", ((Alongamentos) subPlanoTreino).getTempo().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("series", ((Alongamentos) subPlanoTreino).getSeries().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("observacoes", ((Alongamentos) subPlanoTreino).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("sequencia", ((Alongamentos) subPlanoTreino).getSequencia());
                        treinosAlongamento.put(exercicio);

                    } else if (className.equalsIgnoreCase("AulasGrupo")) {

                        JSONObject exercicio = new JSONObject();
                        exercicio.put("idFuncionarioAtividadesGrupo", ((AulasGrupo) subPlanoTreino).getIdExercicio());
                        //Escapa as aspas simples e duplas
                        exercicio.put("observacoes", ((AulasGrupo) subPlanoTreino).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                        exercicio.put("sequencia", ((AulasGrupo) subPlanoTreino).getSequencia());

                        aulasGrupo.put(exercicio);
                    }
                }
            }

            param.put("functionalTrainingExercises", treinosFuncionais);
            param.put("cardioExercises", treinosCardio);
            param.put("bodyBuildingExercises", treinosMusculação);
            param.put("stretchingExercises", treinosAlongamento);
            param.put("groupClasses", aulasGrupo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        // The body is the JSON text encoded as UTF-8.
        entity = new StringEntity(param.toString(), "UTF-8");

        String url;

        // edit picks both this endpoint and, in the callback, which success key is read.
        if (edit) {
            url = "api.php?method=updateTrainingPlanAndExercisesByClient";
        } else {
            url = "api.php?method=createTrainingPlanByClient";
        }

        // get current token val for the next call
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        String currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.currentToken = currentToken;

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // get status
                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A bad status stores request code 3, so after the token refresh onTokenChange
                    // runs save() again, validation included.
                    if(jsonObject.has("status")) {
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            // this means token is expired
                            // create instance and pass it around to get access token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 3;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                    VirtualGymEditTrainPlanActivity.this,
                                    getApplicationContext(), progressDialog
                            );
                            return; // do not proceed
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // The success flag is read as text and parsed; a missing key or non-numeric
                    // value lands in the catch below, which reports a communication error and
                    // closes the editor after OK.
                    int successGuardarPlanoTreino = edit ? Integer.parseInt(jsonObject.getString("successUpdateTrainingPlanAndExercises")) : Integer.parseInt(jsonObject.getString("successCreateTrainingPlan"));
                    String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
                    String msg = jsonObject.has("message") ? jsonObject.getString("message") : null;

                    // The server's plan id replaces fk_idPlanoTreino so finishEditor can return it
                    // to the caller.
                    if (jsonObject.has("fk_idPlanoTreino")) {
                        fk_idPlanoTreino = jsonObject.getInt("fk_idPlanoTreino");
                    }

                    // Title and message sent by the server win; otherwise texts chosen by edit and
                    // by the outcome are used.
                    if (title == null) {
                        if (edit) {
                            title = getString(R.string.edit_train_plan_29);
                        } else {
                            title = getString(R.string.edit_train_plan_30);
                        }
                    }

                    if (successGuardarPlanoTreino == 1) {

                        if (msg == null) {
                            if (edit) {
                                msg = getString(R.string.edit_train_plan_31);
                            } else {
                                msg = getString(R.string.edit_train_plan_32);
                            }
                        }

                        // Its OK button calls finishEditor(true), which returns 60001 or 60002
                        // with the plan id.
                        showAlertDialogMessage2(title, msg);

                    } else {
                        if (msg == null) {
                            if (edit) {
                                msg = getString(R.string.edit_train_plan_33);
                            } else {
                                msg = getString(R.string.edit_train_plan_34);
                            }
                        }

                        // A refused save also closes the editor after OK, with result 60003.
                        showAlertDialogMessageError(title, msg, true);
                    }

                } catch (Exception e) {
                    showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message), true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message), true);
            }
        });
    }

    /**
     * First step of the load chain: fills listaAlogamentos and only on success calls
     * getDataBaseData. Any failure stops the chain with a dialog and leaves planDetails and the
     * adapters unset.
     */
    private void getAllAlong() {

        progressDialog.setMessage(getString(R.string.edit_train_plan_35));
        progressDialog.show();

        // Recreated on each call, so a repeat after a token refresh starts from an empty table.
        listaAlogamentos = new HashMap<>();

        RequestParams params = new RequestParams();
        params.put("numFuncionario", numFuncionario);
        params.put("numSocio", numSocio);

        // get current token val for the next call
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        String currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.currentToken = currentToken;

        RestClient.get("api.php?method=getExercisesByClientMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // get status
                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A bad status stores request code 5, so the refreshed token reruns this step
                    // and with it the rest of the chain.
                    if(jsonObject.has("status")) {
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            // this means token is expired
                            // create instance and pass it around to get access token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 5;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                    VirtualGymEditTrainPlanActivity.this,
                                    getApplicationContext(), progressDialog
                            );
                            return; // do not proceed
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    Integer successGetExercisesMobile = Integer.valueOf(jsonObject.getInt("successGetExercisesMobile"));

                    if (successGetExercisesMobile == 1) {

                        JSONArray array = new JSONArray();

                        if (jsonObject.has("getExercisesAlongamentos")) {
                            array = jsonObject.getJSONArray("getExercisesAlongamentos");
                        }

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Maps idMaq to the stretch name; a repeated id keeps the last name.
                            listaAlogamentos.put(obj.getInt("idMaq"), obj.getString("nome"));
                        }

                        // The chain continues only once the table is filled, since strength
                        // entries read it during getTrainingPlan.
                        getDataBaseData();

                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Second step of the chain: fills the four description-to-id tables and addDays, then sets up
     * either an edit (settings from the extras, exercises from getTrainingPlan) or a new plan
     * (empty lists, dates from today, and optionally a copied plan).
     */
    private void getDataBaseData() {

        // All four tables are replaced on each call, like listaAlogamentos.
        metodosTreino = new HashMap<>();
        tiposMusculares = new HashMap<>();
        modosAplicacao = new HashMap<>();
        objetivos = new HashMap<>();

        RequestParams params = new RequestParams();

        // get current token val for the next call
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        String currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.currentToken = currentToken;

        RestClient.get("api.php?method=getDatabaseDataByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String resposta = "";

                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // get status
                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A bad status stores request code 6 so onTokenChange reruns this step.
                    if(jsonObject.has("status")) {
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            // this means token is expired
                            // create instance and pass it around to get access token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = 6;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                    VirtualGymEditTrainPlanActivity.this,
                                    getApplicationContext(), progressDialog
                            );
                            return; // do not proceed
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // Each table maps the text shown to the user to its id, and a repeated
                    // description keeps the last id. A missing array key throws JSONException and
                    // shows the no-communication dialog.
                    JSONArray array = jsonObject.getJSONArray("TrainingMethod");
                    JSONObject obj = null;

                    for (int i = 0; i < array.length(); i++) {
                        obj = (JSONObject) array.get(i);
                        metodosTreino.put(obj.getString("descricao"), obj.getInt("idMetodoTreino"));
                    }

                    array = jsonObject.getJSONArray("MuscularType");

                    for (int i = 0; i < array.length(); i++) {
                        obj = (JSONObject) array.get(i);
                        tiposMusculares.put(obj.getString("descricao"), obj.getInt("idTipoTrabalhoMuscular"));
                    }

                    array = jsonObject.getJSONArray("ApplicationMethod");

                    for (int i = 0; i < array.length(); i++) {
                        obj = (JSONObject) array.get(i);
                        modosAplicacao.put(obj.getString("descricao"), obj.getInt("idModoAplicacao"));
                    }

                    array = jsonObject.getJSONArray("Objectives");

                    for (int i = 0; i < array.length(); i++) {
                        obj = (JSONObject) array.get(i);
                        objetivos.put(obj.getString("descricao"), obj.getInt("idObjetivo"));
                    }

                    // A missing prolongamentoPlanoTreino also ends in that dialog, before any plan
                    // state is set.
                    addDays = jsonObject.getInt("prolongamentoPlanoTreino");

                    if (edit) {

                        // An edit takes the plan's settings from the launching Intent; only the
                        // entries come from the server through getTrainingPlan.
                        numEsquema = extras.getInt("numEsquema");
                        inicio = extras.getString("inicio");
                        fim = extras.getString("fim");
                        intensidade = extras.getString("intensidade");
                        metodoTreino = extras.getString("metodoTreino");
                        tipoTrabalhoMuscular = extras.getString("tipoTrabalhoMuscular");
                        modoAplicacao = extras.getString("modoAplicacao");
                        objetivo = extras.getString("objetivo");
                        observacoes = extras.getString("observacoes");

                        numEsquemaTextView.setText(String.format(getString(R.string.edit_train_plan_4), numEsquema));
                        inicioPlanoTextView.setText(inicio);
                        fimPlanoTextView.setText(fim);
                        textViewObj.setText(objetivo);

                        buttonGuardar.setText(R.string.edit_train_plan_38);

                        getTrainingPlan();

                    } else {

                        // A new plan starts with an empty list under each label and only the first
                        // week day selectable, so setUpAdapters has a day to show.
                        planDetails = new HashMap<>();

                        for (String plan : planos) {
                            planDetails.put(plan, new ArrayList<SubPlanoTreino>());
                        }

                        visibleWeekDays = new ArrayList<>();
                        visibleWeekDays.add(ConstantsNew.WEEK_DAYS.get(0));

                        setUpAdapters();

                        // Display only; save() computes ultimoEsquema + 1 again itself.
                        Integer proximoEsquema = ultimoEsquema + 1;
                        numEsquemaTextView.setText(String.format(getString(R.string.edit_train_plan_4), proximoEsquema));

                        // inicio is today and fim is addDays later, both as yyyy-MM-dd;
                        // Calendar.add rolls over month and year ends, so 30 days from the 20th
                        // lands in the next month.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar cal = GregorianCalendar.getInstance();

                        inicio = sdf.format(cal.getTime());

                        cal.add(Calendar.DATE, addDays);

                        fim = sdf.format(cal.getTime());

                        // Copying keeps today's dates but takes the other settings from the extras
                        // and loads the entries of fk_idPlanoTreino, whose getTrainingPlan
                        // replaces the empty lists and adapters built above.
                        if (prevData) {

                            numEsquema = extras.getInt("numEsquema");
                            intensidade = extras.getString("intensidade");
                            metodoTreino = extras.getString("metodoTreino");
                            tipoTrabalhoMuscular = extras.getString("tipoTrabalhoMuscular");
                            modoAplicacao = extras.getString("modoAplicacao");
                            objetivo = extras.getString("objetivo");
                            observacoes = extras.getString("observacoes");
                            getTrainingPlan();

                        } else {

                            // Created here because getTrainingPlan, which otherwise creates it, is
                            // not called on this path.
                            groupClassesIds = new ArrayList<>();
                            intensidade = "0";
                            // Without a source plan each setting defaults to the first key the
                            // HashMap iterator yields, which follows hash order rather than the
                            // order the server listed.
                            metodoTreino = metodosTreino.keySet().iterator().next();
                            tipoTrabalhoMuscular = tiposMusculares.keySet().iterator().next();
                            modoAplicacao = modosAplicacao.keySet().iterator().next();
                            objetivo = objetivos.keySet().iterator().next();
                            observacoes = "";
                        }

                        inicioPlanoTextView.setText(inicio);
                        fimPlanoTextView.setText(fim);
                        textViewObj.setText(objetivo);

                        buttonGuardar.setText(R.string.edit_train_plan_36);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Listener do imageButtonEditGeneralInfo, caso seja clicado, abre o activity para editar as opções e informações gerais do plano.
     */
    private void setImageButtonEditGeneralInfo() {

        // Sends the current settings and addDays to the general-info screen; its result under
        // request 10000 replaces them.
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentEditPlanoTreino = new Intent(getApplicationContext(), VirtualGymEditTrainPlanGeneralInfoActivity.class);
                intentEditPlanoTreino.putExtra("numSocio", numSocio);
                intentEditPlanoTreino.putExtra("numEsquema", numEsquema);
                intentEditPlanoTreino.putExtra("inicio", inicio);
                intentEditPlanoTreino.putExtra("fim", fim);
                intentEditPlanoTreino.putExtra("intensidade", intensidade);
                intentEditPlanoTreino.putExtra("metodoTreino", metodoTreino);
                intentEditPlanoTreino.putExtra("tipoTrabalhoMuscular", tipoTrabalhoMuscular);
                intentEditPlanoTreino.putExtra("modoAplicacao", modoAplicacao);
                intentEditPlanoTreino.putExtra("objetivo", objetivo);
                intentEditPlanoTreino.putExtra("observacoes", observacoes);
                intentEditPlanoTreino.putExtra("addDays", addDays);
                startActivityForResult(intentEditPlanoTreino, 10000);
            }
        });

    }

    /**
     * Cria uma alerta dialog para visualização de uma mensagem.
     *
     * @param title   Recebe como parametro o o string do tiulo a colocar no cabeçalho do dialog.
     * @param message Recebe como parametro o string da mensagem.
     */
    private void showAlertDialogMessage(String title, String message) {

        // Information dialog whose OK only closes it; load errors use it, so the editor stays open
        // after a failed load.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.create().show();
    }

    private void showAlertDialogMessage2(String title, String message) {

        // Success dialog: OK ends the editor through finishEditor(true). It stays cancellable, so
        // back closes only the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finishEditor(true);
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Cria uma alerta dialog para visualização de uma mensagem.
     *
     * @param title   Recebe como parametro o o string do tiulo a colocar no cabeçalho do dialog.
     * @param message Recebe como parametro o string da mensagem.
     * @param activityQuit Indica se o botao OK termina o activity ou não.
     */
    private void showAlertDialogMessageError(String title, String message, final boolean activityQuit) {

        // setCancelable(false) forces the choice through OK, so activityQuit alone decides whether
        // the editor then closes with 60003.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if(activityQuit) {
                    finishEditor(false);
                }
            }
        });
        alertDialogBuilder.create().show();
    }


    //Class CustomListViewEditTrainPlanAdapter implements View.OnTouchListener.
    public class CustomListViewEditTrainPlanAdapter extends BaseAdapter implements View.OnTouchListener {

        private List<SubPlanoTreino> items;
        private List<SubPlanoTreino> allItems;
        Context context;
        LayoutInflater inflater;
        VirtualGymEditTrainPlanActivity activity;

        private int firstPosition;
        private int lastPosition;
        private int prevPosition;

        Integer numSocio;

        /**
         * allItems is kept by reference, so it is the planDetails list. items is the copy that is
         * shown and that filterDay refills from allItems.
         */
        public CustomListViewEditTrainPlanAdapter(Context context, List<SubPlanoTreino> items, Integer numSocio, VirtualGymEditTrainPlanActivity activity) {
            // context is the application context given by setUpAdapters; the dialogs and popup
            // below are built on activity instead.
            this.context = context;
            this.items = new ArrayList<>(items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.numSocio = numSocio;
            this.activity = activity;
            this.firstPosition = 0;
            // lastPosition is -1 for an empty list.
            this.lastPosition = items.size() - 1;
            this.prevPosition = -1;

            allItems = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public SubPlanoTreino getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row: reuses or inflates the view, restores the collapsed state stored on the
         * entry, fills name and values by class, and attaches the click, long-press and drag
         * listeners again each time because they capture this row's entry and position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // position indexes items, the shown copy, which for a filtered group list differs from
            // the planDetails list.
            final SubPlanoTreino item = items.get(position);

            View rowView = convertView;
            ViewHolder holder;

            if (rowView == null) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);

                // Set once per inflated view; onTouch keeps that view's last touch point in its
                // holder for the drag shadow.
                rowView.setOnTouchListener(this);

                holder = new ViewHolder(rowView);
                holder.setSubPlanoTreino(item);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final ViewHolder vh = holder;

            // The collapsed flag lives on the entry, not on the recycled view, so a reused row
            // shows the state of the entry it now holds.
            if(item.isColapsed()) {

                vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                vh.linearLayoutExpandaded.setVisibility(View.GONE);

                vh.textViewInfo.setVisibility(View.GONE);
                vh.textViewObs.setVisibility(View.GONE);

                vh.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_right)) ;
            } else {
                vh.linearLayoutRetracted.setVisibility(View.GONE);
                vh.linearLayoutExpandaded.setVisibility(View.VISIBLE);

                vh.textViewInfo.setVisibility(View.VISIBLE);
                vh.textViewObs.setVisibility(View.VISIBLE);

                vh.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down)) ;
            }

            vh.imageViewColapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toggle reads the current visibility of the short layout and flips both
                    // the views and the entry's flag, so a later redraw shows the same state.
                    if(vh.linearLayoutRetracted.getVisibility() == View.VISIBLE) {
                        item.setColapsed(false);

                        vh.linearLayoutRetracted.setVisibility(View.GONE);
                        vh.linearLayoutExpandaded.setVisibility(View.VISIBLE);

                        vh.textViewInfo.setVisibility(View.VISIBLE);
                        vh.textViewObs.setVisibility(View.VISIBLE);

                        vh.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_down)) ;
                    } else {
                        item.setColapsed(true);

                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);

                        vh.textViewInfo.setVisibility(View.GONE);
                        vh.textViewObs.setVisibility(View.GONE);

                        vh.imageViewColapse.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_arrow_right)) ;
                    }
                }
            });

            // className decides the row content here and the behaviour of edit and the options
            // menu below.
            final String className = item.getClass().getSimpleName();

            String idExercise = item.getIdExercicio();
            String urlImageExercicio = "";

            final StringBuilder valores = new StringBuilder("");
            final StringBuilder values2 = new StringBuilder("");

            // Group classes show hour, duration, nickname and place, with no image and no edit
            // button.
            if (className.equalsIgnoreCase("AulasGrupo")) {

                vh.textViewNome.setText(item.getNome());

                valores.append(String.format(getString(R.string.edit_train_plan_39), ((AulasGrupo) item).getHora()));
                valores.append(String.format(getString(R.string.edit_train_plan_40), ((AulasGrupo) item).getDuracao()));
                valores.append(String.format(getString(R.string.edit_train_plan_41), ((AulasGrupo) item).getNickname()));
                valores.append(String.format(getString(R.string.edit_train_plan_42), ((AulasGrupo) item).getLocalAtividade()));

                vh.itemImageViewExercise.setVisibility(View.GONE);
                vh.imageViewEditExercise.setVisibility(View.GONE);
            } else {

                // Exercises show their sequence ahead of the name, such as "3 - " followed by the
                // name.
                vh.textViewNome.setText(item.getSequencia() + " - " + item.getNome());

                // m starts as a generic drawable and is swapped for the category's one; it is the
                // placeholder while the image loads and the fallback if loading fails.
                int m = R.drawable.no_exercise;
                int funcional = R.drawable.no_funcional;
                int musculacao = R.drawable.no_musculacao;
                int cardio = R.drawable.no_cardio;
                int alongamento = R.drawable.no_alongamento;

                if (className.equalsIgnoreCase("Musculacao")) {

                    // The image address is the category folder plus the exercise id and ".png".
                    urlImageExercicio = "https://cdn.images.example/media/club/exercises/musculacao/" + idExercise + ".png";

                    m = musculacao;

                    valores.append(String.format(getString(R.string.edit_train_plan_43),
                            ((Musculacao) item).getCarga()));
                    valores.append(String.format(getString(R.string.edit_train_plan_44),
                            ((Musculacao) item).getSeries()));
                    valores.append(String.format(getString(R.string.edit_train_plan_45),
                            ((Musculacao) item).getRepeticoes()));
                    valores.append(String.format(getString(R.string.edit_train_plan_46),
                            ((Musculacao) item).getIntervalo()));

                    // values2 holds the same text as valores and is what the value editor
                    // receives.
                    values2.append(valores);

                } else if (className.equalsIgnoreCase("TreinoFuncional")) {

                    urlImageExercicio = "https://cdn.images.example/media/club/exercises/treinoFuncional/" + idExercise + ".png";

                    m = funcional;

                    valores.append(String.format(getString(R.string.edit_train_plan_47),
                            ((TreinoFuncional) item).getCarga()));
                    valores.append(String.format(getString(R.string.edit_train_plan_48),
                            ((TreinoFuncional) item).getSeries()));
                    valores.append(String.format(getString(R.string.edit_train_plan_49),
                            ((TreinoFuncional) item).getRepeticoes()));
                    valores.append(String.format(getString(R.string.edit_train_plan_50),
                            ((TreinoFuncional) item).getIntervalo()));
                    valores.append(String.format(getString(R.string.edit_train_plan_51),
                            ((TreinoFuncional) item).getTempo()));

                    values2.append(valores);

                } else if (className.equalsIgnoreCase("CardioFitness")) {

                    urlImageExercicio = "https://cdn.images.example/media/club/exercises/cardioFitness/" + idExercise + ".png";

                    m = cardio;

                    valores.append(String.format(getString(R.string.edit_train_plan_52),
                            ((CardioFitness) item).getTempo()));
                    valores.append(String.format(getString(R.string.edit_train_plan_53),
                            ((CardioFitness) item).getVelocidade()));
                    valores.append(String.format(getString(R.string.edit_train_plan_54),
                            ((CardioFitness) item).getInclinacaoNivel()));
                    valores.append(String.format(getString(R.string.edit_train_plan_55),
                            ((CardioFitness) item).getFCT()));

                    values2.append(valores);

                } else if (className.equalsIgnoreCase("Alongamentos")) {

                    urlImageExercicio = "https://cdn.images.example/media/club/exercises/alongamentos/" + idExercise + ".png";

                    m = alongamento;

                    valores.append(String.format(getString(R.string.edit_train_plan_56), ((Alongamentos) item).getTempo()));
                    valores.append(String.format(getString(R.string.edit_train_plan_57), ((Alongamentos) item).getSeries()));

                    values2.append(valores);
                }

                Picasso.get()
                        .load(urlImageExercicio)
                        .placeholder(m)
                        .error(m)
                        .into(vh.itemImageViewExercise);

                final int finalI2 = m;
                final String finalUrl1 = urlImageExercicio;
                // Tapping the image opens it enlarged, with the same category drawable as
                // fallback.
                vh.itemImageViewExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        zoomPic(finalUrl1, finalI2);
                    }
                });

                final View finalRowView = rowView;
                // Long presses on the image and on the arrow start the same drag as the list's row
                // long press, using the finger point stored in the holder.
                vh.itemImageViewExercise.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        colapseAll();
                        activity.initialPositon = position;
                        PositionOfDraggedItem = position;

                        CustomListViewEditTrainPlanAdapter.ViewHolder holder = (CustomListViewEditTrainPlanAdapter.ViewHolder) finalRowView.getTag();
                        final int tX = (int) (holder.lastTouchedX + .5f),
                                tY = (int) (holder.lastTouchedY + .5f);

                        finalRowView.startDrag(
                                null,
                                new View.DragShadowBuilder(finalRowView) {

                                    @Override
                                    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                                        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);

                                        outShadowTouchPoint.x = tX;
                                        outShadowTouchPoint.y = tY;
                                    }

                                    @Override
                                    public void onDrawShadow(Canvas canvas) {
                                        super.onDrawShadow(canvas);
                                    }

                                },
                                finalRowView, 0);
                        return true;
                    }
                });

                vh.imageViewColapse.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        colapseAll();
                        activity.initialPositon = position;
                        PositionOfDraggedItem = position;

                        CustomListViewEditTrainPlanAdapter.ViewHolder holder = (CustomListViewEditTrainPlanAdapter.ViewHolder) finalRowView.getTag();
                        final int tX = (int) (holder.lastTouchedX + .5f),
                                tY = (int) (holder.lastTouchedY + .5f);

                        finalRowView.startDrag(
                                null,
                                new View.DragShadowBuilder(finalRowView) {

                                    @Override
                                    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                                        super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);

                                        outShadowTouchPoint.x = tX;
                                        outShadowTouchPoint.y = tY;
                                    }

                                    @Override
                                    public void onDrawShadow(Canvas canvas) {
                                        super.onDrawShadow(canvas);
                                    }

                                },
                                finalRowView, 0);
                        return true;
                    }
                });

                // Each exercise row handles drops itself: entering a row marks it with a top line
                // and stores its position in activity.pos, leaving or dropping clears the mark.
                rowView.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        int action = event.getAction();

                        // The list is found through the root view, so getPositionForView gives the
                        // row's position in the current adapter.
                        ListView listView = (ListView) v.getRootView().findViewById(R.id.listExercisesListView);

                        switch (action) {

                            case DragEvent.ACTION_DRAG_ENTERED:

                                prevPosition = listView.getPositionForView(v);

                                v.setBackgroundResource(R.drawable.line_top);

                                activity.pos = listView.getPositionForView(v);

                                break;

                            case DragEvent.ACTION_DROP:

                                // The dragged entry takes the sequence of the row it lands on:
                                // dragging sequence 2 onto sequence 5 gives it 5 and moves 3, 4
                                // and 5 to 2, 3 and 4.
                                String nextSeq = items.get(listView.getPositionForView(v)).getSequencia();

                                changePosition(items.get(activity.initialPositon), Integer.parseInt(nextSeq));

                                v.setBackgroundResource(android.R.color.transparent);

                                break;

                            case DragEvent.ACTION_DRAG_EXITED:

                                v.setBackgroundResource(android.R.color.transparent);

                                break;
                        }
                        return true;
                    }
                });

            }

            vh.textViewInfo.setText(valores.toString());
            vh.textViewObs.setText(String.format(getString(R.string.edit_train_plan_58), item.getObservacoes()));

            vh.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTextDialogNotes(item);
                }
            });

            // Deleting marks unsaved changes so that leaving asks first.
            vh.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.exitDialogFlag = true;
                    deleteRow(item, position);
                }
            });

            final StringBuilder finalValues2 = values2;
            vh.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Group classes send no values, so their editor only changes the note, which
                    // matches onActivityResult updating only the note for them.
                    if (className.equalsIgnoreCase("AulasGrupo")) {

                        activity.editExercise(item.getNome(), "", item.getObservacoes(), Character.toString(
                                item.getPlano()), item.getSequencia());

                    } else {

                        activity.editExercise(item.getNome(), finalValues2.toString(), item.getObservacoes(), Character.toString(
                                item.getPlano()), item.getSequencia());
                    }

                }
            });


            vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Group classes lose the Edit entry; Delete, Edit and Notes do the same as the
                    // row buttons.
                    PopupMenu popup = new PopupMenu(activity, vh.imageViewOptions);

                    popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());

                    if (className.equalsIgnoreCase("AulasGrupo")) {
                        popup.getMenu().removeItem(R.id.itemEdit);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            if (menuItem.getItemId() == R.id.itemDelete) {

                                activity.exitDialogFlag = true;
                                deleteRow(item, position);

                            } else if (menuItem.getItemId() == R.id.itemEdit) {

                                if (className.equalsIgnoreCase("AulasGrupo")) {

                                    activity.editExercise(item.getNome(), "", item.getObservacoes(), Character.toString(
                                            item.getPlano()), item.getSequencia());

                                } else {

                                    activity.editExercise(item.getNome(), finalValues2.toString(), item.getObservacoes(), Character.toString(
                                            item.getPlano()), item.getSequencia());
                                }

                            } else if (menuItem.getItemId() == R.id.itemObs) {

                                showTextDialogNotes(item);
                            }

                            return true;
                        }
                    });
                    popup.show();
                }
            });

            return rowView;
        }

        /**
         * Returns false so the touch still reaches click and long-click handling; it only records
         * the coordinates, relative to the row, for the drag shadow.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            ViewHolder holder = (ViewHolder) v.getTag();
            holder.lastTouchedX = event.getX();
            holder.lastTouchedY = event.getY();
            return false;
        }

        /**
         * Caches a row's child views and its last touch point; getView stores it as the row's tag
         * and the drag code reads it back from the tag.
         */
        public class ViewHolder {
            public float lastTouchedX;
            public float lastTouchedY;

            SubPlanoTreino subPlanoTreino;

            TextView textViewNome;
            TextView textViewInfo;
            TextView textViewObs;

            ImageButton imageViewDeleteExercise;
            ImageButton imageViewEditExercise;
            public ImageView itemImageViewExercise;
            ImageButton imageViewNotas;
            ImageButton imageViewColapse;
            ImageButton imageViewOptions;

            LinearLayout linearLayoutRetracted;
            LinearLayout linearLayoutExpandaded;

            public ViewHolder(View view) {

                textViewNome = (TextView) view.findViewById(R.id.textViewNome);
                textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
                textViewObs = (TextView) view.findViewById(R.id.textViewObs);

                imageViewDeleteExercise = (ImageButton) view.findViewById(R.id.imageViewDeleteExercise);
                imageViewEditExercise = (ImageButton) view.findViewById(R.id.imageViewEditExercise);
                itemImageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
                imageViewNotas = (ImageButton) view.findViewById(R.id.imageViewNotas);
                imageViewColapse =  (ImageButton) view.findViewById(R.id.imageViewColapse);
                imageViewOptions =  (ImageButton) view.findViewById(R.id.imageViewOptions);

                linearLayoutRetracted = (LinearLayout) view.findViewById(R.id.linearLayoutRetracted);
                linearLayoutExpandaded = (LinearLayout) view.findViewById(R.id.linearLayoutExpandaded);
            }

            public void setSubPlanoTreino(SubPlanoTreino subPlanoTreino) {
                this.subPlanoTreino = subPlanoTreino;
            }
        }

        //Será utilizado para eliminar um exercício do plano, caso exista mais algum exercício abaixo deste, a sequencia do mesmo é actualizada.
        public void deleteRow(SubPlanoTreino subPlanoTreino, int position) {

            // Removes the entry from the shown copy by position, closes the gap in sequence
            // numbers, then removes the same object from the planDetails list. Deleting sequence 2
            // of 1 to 4 turns 3 and 4 into 2 and 3. The renumbering walks items, so in a filtered
            // group list only the shown day is renumbered.
            items.remove(position);
            Integer currentSequencia = Integer.parseInt(subPlanoTreino.getSequencia());

            for (SubPlanoTreino subPlaoNext : items) {

                if (Integer.parseInt(subPlaoNext.getSequencia()) > currentSequencia) {
                    subPlaoNext.setSequencia("" + (Integer.parseInt(subPlaoNext.getSequencia()) - 1));
                }
            }

            CustomListViewEditTrainPlanAdapter.this.allItems.remove(subPlanoTreino);

            if (subPlanoTreino.getClass().getSimpleName().equalsIgnoreCase("AulasGrupo")) {
                // Keeps groupClassesIds in step with the deleted group class.
                activity.groupClassesIds.remove(subPlanoTreino.getIdExercicio());
            }

            CustomListViewEditTrainPlanAdapter.this.notifyDataSetChanged();
        }

        /**
         * Collapses every entry in the shown list and redraws; the flag is stored on the entries,
         * so it also holds after the adapters are rebuilt.
         */
        public void colapseAll() {

            for (SubPlanoTreino subPlanoTreino : items) {
                subPlanoTreino.setColapsed(true);
            }

            CustomListViewEditTrainPlanAdapter.this.notifyDataSetChanged();
        }

        public void changePosition(SubPlanoTreino subPlanoTreino, Integer posReceived) {

            // Moves one entry to sequence posReceived by shifting those in between one step toward
            // its old place, then re-sorts the shown list by SubPlanoTreino's own ordering. Moving
            // 4 to 2 turns 2 and 3 into 3 and 4. Only items is re-sorted here; the planDetails
            // list shares the changed numbers and is sorted again in setUpAdapters.
            Integer currentPos = Integer.parseInt(subPlanoTreino.getSequencia());

            Integer tempSeq;

            if (posReceived > currentPos) {

                for (SubPlanoTreino subPlanoTreino1 : items) {

                    tempSeq = Integer.parseInt(subPlanoTreino1.getSequencia());
                    if (tempSeq > currentPos && tempSeq <= posReceived) {
                        subPlanoTreino1.setSequencia("" + (tempSeq - 1));
                    }
                }
            }

            if (posReceived < currentPos) {

                for (SubPlanoTreino subPlanoTreino1 : items) {

                    tempSeq = Integer.parseInt(subPlanoTreino1.getSequencia());
                    if (tempSeq < currentPos && tempSeq >= posReceived) {
                        subPlanoTreino1.setSequencia("" + (tempSeq + 1));
                    }
                }
            }

            subPlanoTreino.setSequencia("" + posReceived);

            Collections.sort(items);

            CustomListViewEditTrainPlanAdapter.this.notifyDataSetChanged();
        }

        /**
         * Refills the shown list with the group classes whose dia_semana equals dayId, or with all
         * of them when dayId is -1. Every element of allItems is cast to AulasGrupo, so only the
         * group-class adapter may call this.
         */
        public void filterDay(Integer dayId) {

            // items is the adapter's own copy, so clearing it leaves the planDetails list, held in
            // allItems, complete.
            items.clear();

            for(SubPlanoTreino groupClass : allItems) {

                if(Integer.parseInt(((AulasGrupo) groupClass).getdiaSemana()) == dayId || dayId == -1) {
                    items.add(groupClass);
                }
            }

            CustomListViewEditTrainPlanAdapter.this.notifyDataSetChanged();
        }

        //Cria uma alarte dialog que permite visualizar ou editar as notas de um exercício.
        public void showTextDialogNotes(final SubPlanoTreino subPlanoTreino) {
            // The editor starts empty when the note is empty or the text "null". Save writes the
            // new text onto the entry and redraws; Cancel changes nothing. Neither sets
            // exitDialogFlag.
            final EditText taskEditText = new EditText(context);
            if (subPlanoTreino.getObservacoes().length() == 0 || subPlanoTreino.getObservacoes().equals("null")) {
                taskEditText.setText("");
            } else {
                taskEditText.setText(subPlanoTreino.getObservacoes());
            }

            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.edit_train_plan_59)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_no_caps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            subPlanoTreino.setObservacoes(taskEditText.getText().toString());
                            CustomListViewEditTrainPlanAdapter.this.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        }

        public void zoomPic(String url, int resourceId) {

            // A title-less dialog with the image shown and the text hidden; an animated progress
            // drawable shows while loading and resourceId replaces the image if loading fails.
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.zoom_pic_dialog);

            ImageView imageViewZoom = (ImageView) dialog.findViewById(R.id.imageViewZoom);
            TextView textViewZoom = (TextView) dialog.findViewById(R.id.textViewZoom);

            imageViewZoom.setVisibility(View.VISIBLE);
            textViewZoom.setVisibility(View.GONE);

            Picasso.get()
                    .load(url)
                    .error(resourceId)
                    .placeholder(R.drawable.progress_animation)
                    .into(imageViewZoom);

            dialog.show();
        }
    }

    //Cria uma alarte dialog para saida do activity.
    public void exitDialog() {

        // Three choices when leaving with changes: Yes runs save(), which ends the editor only
        // after the server answers or keeps it open on a validation error; No leaves with 60003;
        // Cancel stays in the editor.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        //define o titulo
        builder.setTitle(getString(R.string.logout_dialog_title));

        //define a mensagem
        builder.setMessage(R.string.edit_train_plan_37);

        //define um botão como positivo
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                save();
            }
        });

        //define um botão como negativo.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                finishEditor(false);
            }
        });

        //define um botão como neutro.
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //define o ícone
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        //cria o AlertDialog
        android.support.v7.app.AlertDialog alertDialog = builder.create();

        //Exibe
        alertDialog.show();
    }

    /**
     * Called by AccessTokenUtilities after a refresh. A value of 1 repeats the request noted in
     * requestToReload; any other value logs out: it clears the stored plan list and the password
     * and mTitle preferences, ends this editor with 60003 and opens the login screen with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Override
    public void onTokenChange(Integer token) {
        // let's reload the last method to be called
        if(token == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getTrainingPlan();
                }
                if (requestToReload == 2) {
                    if (idToReload != null) {
                        getPreDefTrainingPlan(idToReload);
                    }
                    idToReload = null;
                }
                if (requestToReload == 3) {
                    save();
                }
                if (requestToReload == 5) {
                    getAllAlong();
                }
                if (requestToReload == 6) {
                    getDataBaseData();
                }
            }
            // Cleared whatever branch ran, so a later refresh does not repeat an old request.
            requestToReload = null;
        } else {
            // logout
            ListaPlanoTreino listaPlanoTreino = ListaPlanoTreino.getSingletonInstance();
            listaPlanoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            prefs.edit().remove("password").apply();
            prefs.edit().remove("mTitle").apply();

            ConstantsNew.firstTimeMenu = true;

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finishEditor(false);
            startActivity(intent);

        }
    }

    /**
     * Every exit goes through here. Success returns 60002 after an edit or 60001 after a create,
     * both with id_planoTreino; any other exit returns 60003 with an empty Intent. Success with
     * getLastPersonalPlan also stores "2" as the plan-menu option.
     */
    public void finishEditor(Boolean sucess) {

        Intent output = new Intent();

        int code;

        if(sucess) {

            if(getLastPersonalPlan) {
                prefs.edit().putString(MenuTitles.title_Plano_Treino + "_Option", "2").apply();
            }

            output.putExtra("id_planoTreino", fk_idPlanoTreino);

            if(edit) {
                code = 60002;
            } else {
                code = 60001;
            }
        } else {
            code = 60003;
        }

        setResult(code, output);
        finish();
    }

    private void getPreDefTrainingPlan(Integer id) {


    }
}
