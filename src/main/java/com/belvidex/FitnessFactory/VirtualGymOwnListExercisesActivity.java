package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.VirtualGymListExercisesActivity.ListViewItem;
import com.belvidex.FitnessFactory.VirtualGymListExercisesActivity.ListViewItemClasses;
import com.belvidex.FitnessFactory.lazyImages.LazyAdapterExeImages;
import com.belvidex.FitnessFactory.library.Alongamentos;
import com.belvidex.FitnessFactory.library.AulasGrupo;
import com.belvidex.FitnessFactory.library.CardioFitness;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.CustomExpandableListViewTrainingClassesAdapter;
import com.belvidex.FitnessFactory.library.CustomListViewExercisesAdapter;
import com.belvidex.FitnessFactory.library.CustomSubOptionsMenuApdater;
import com.belvidex.FitnessFactory.library.EvolucaosPlanoTreino;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.Musculacao;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.SubPlanoTreino;
import com.belvidex.FitnessFactory.library.TreinoFuncional;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver, so onTokenChange can replay a request after the access token is
 * renewed, and implements the list adapter's nested ExerciseAtivity interface.
 */
public class VirtualGymOwnListExercisesActivity extends Fragment implements TokenObserver, CustomListViewExercisesAdapter.ExerciseAtivity {
    /**
     * Rows for the ListView of the current non-'Z' plan. loadListOfExercises replaces this with a
     * new list on each build, and ExercicioObserver walks whichever list is current when an image
     * arrives.
     */
    private List<ListViewItem> items;
    /**
     * Replaced by a new adapter on each completed loadListOfExercises and stays null until the
     * first one, which is why onResume and ExercicioObserver test it before use.
     */
    private CustomListViewExercisesAdapter adapter;
    private ListView listViewExercises;
    /**
     * A Button acting as the plan picker. Its text holds a label followed by the plan letter, and
     * several handlers read the letter back out of this text instead of from plano.
     */
    private Button spinnerPlanoTreino;
    private ImageButton imageButtonGoToData;
    private ImageButton imageButtonShowColorCode;
    private LinearLayout linearLayoutExpandableList;
    private LinearLayout linearLayoutContainer;
    private LinearLayout belowPanel;
    private RelativeLayout relativeLayoutSize;
    private LinearLayout linearLayoutTreinoAulas;
    private LinearLayout linearLayoutBirthday;
    private TextView numEsquema;
    private TextView inicioPlanoTextView;
    private TextView fimPlanoTextView;
    private TextView numIMC;
    private TextView novoTreinoTextView;
    private TextView finalizarTreinoTextView;
    private TextView textViewMensagemAulas;
    private Button botaoPlanoTreino;
    private Button botaoMapaAulas;
    /**
     * Exercises of the current plan letter as returned by the singleton. loadListOfExercises
     * reassigns it for every build.
     */
    private ArrayList<SubPlanoTreino> listExercises;
    /**
     * Plan letters the server reports as open, filled from getOpenPlans in getTrainingPlans.
     * isFinalize tests membership, and a successful finish removes the letter.
     */
    private ArrayList<String> openPlans;
    private ExpandableListView expandableListExercisesListView;
    private String numSocio;
    /**
     * Assigned in importarAssets, so importarAssets must run before anything reads prefs;
     * onCreateView guarantees this order.
     */
    SharedPreferences prefs;
    private TextView exerciciosFinalizadosTextView;
    private ImageView iconIMC;
    /**
     * In this class, both handlers are only used for removeMessages(0) calls before a rebuild or a
     * date check.
     */
    private Handler mHandler = new Handler();
    private Handler mHandler2 = new Handler();
    /**
     * One dialog reference shared by every request. Each new request overwrites it, and the
     * response handlers dismiss whatever it holds at that moment.
     */
    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * Scheme number from the plan response, shown in initPlan with the suffix "º Esquema"; for
     * example, 3 becomes "3º Esquema".
     */
    private Integer numEsquemaInt;
    /**
     * Set from the history screen's result. While non-null it is sent as id_planoTreino in every
     * later loadTrainingPlan, so that plan keeps being opened instead of the default.
     */
    private Integer id_planoTreinoToOpen = null;
    /**
     * Identifier of the loaded plan, taken from the load response. It is sent with the start and
     * finish requests and handed to the exercises adapter.
     */
    private Integer id_planoTreino;
    /**
     * Current plan letter. 'Z' selects the group-class view; any other letter selects the exercise
     * list. It starts as the char default until getTrainingPlans sets it.
     */
    private char plano;
    /**
     * Which request to replay after token renewal: 1 = finish plan, 2 = load plan, 3 = start plan.
     * onTokenChange consumes it and sets it back to null.
     */
    private Integer requestToReload = null;
    /**
     * Static, so the count is shared by every instance of this fragment. It counts list builds
     * since the last reset and stops the automatic rebuilds in loadListOfExercises after the
     * fourth build.
     */
    private static int reloadCount;
    /**
     * Result code that a child activity started with request code 1 returns; onActivityResult then
     * rebuilds the exercise list.
     */
    public static final Integer EVOLUTIONS_EDITED = 12;
    private int cont = 0;
    LazyAdapterExeImages lazyAdapter;
    /**
     * ListView scroll and selection state, saved in onPause and restored onto the ListView in
     * onResume.
     */
    Parcelable state;
    SimpleDateFormat simpleDateFormatDataBase;
    /**
     * Group classes per weekday header, used only when plano is 'Z'. The values are the same list
     * objects that loadListOfExercises keeps appending to.
     */
    HashMap<String, List<ListViewItemClasses>> listDataChild;
    /**
     * Weekday headers in the order each day first appears in the class list, not in calendar
     * order.
     */
    List<String> listDataHeader;
    /**
     * Plan menu entries in the form "PLANO A;PLANO B;", built in getTrainingPlans and stored as
     * listOfPlans for the spinner dialog.
     */
    StringBuilder planos;

    /**
     * Looks up every view field and installs the two header button listeners. All other methods
     * depend on these fields, so onCreateView calls this first, right after inflating.
     */
    public void importarAssets(View v) {
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        belowPanel = (LinearLayout) v.findViewById(R.id.belowPanel);
        expandableListExercisesListView = (ExpandableListView) v.findViewById(R.id.expandableListExercisesListView);
        linearLayoutExpandableList = (LinearLayout) v.findViewById(R.id.linearLayoutExpandableList);
        linearLayoutBirthday = (LinearLayout) v.findViewById(R.id.linearLayoutBirthday);
        listViewExercises = (ListView) v.findViewById(R.id.listExercisesListView);
        numEsquema = (TextView) v.findViewById(R.id.numEsquemaTextView);
        inicioPlanoTextView = (TextView) v.findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) v.findViewById(R.id.fimPlanoTextView);
        numIMC = (TextView) v.findViewById(R.id.numIMCTextView);
        iconIMC = (ImageView) v.findViewById(R.id.iconIMCImageView);
        novoTreinoTextView = (TextView) v.findViewById(R.id.textviewNovoTreino);
        finalizarTreinoTextView = (TextView) v.findViewById(R.id.textviewFinalizarTreino);
        exerciciosFinalizadosTextView = (TextView) v.findViewById(R.id.textviewFinalizados);
        linearLayoutTreinoAulas = (LinearLayout) v.findViewById(R.id.linearLayoutTreinoAulas);
        textViewMensagemAulas = (TextView) v.findViewById(R.id.textViewMensagemAulas);
        spinnerPlanoTreino = (Button) v.findViewById(R.id.spinnerPlanoTreino);
        botaoPlanoTreino = (Button) v.findViewById(R.id.botaoPlanoTreino);
        botaoMapaAulas = (Button) v.findViewById(R.id.botaoMapaAulas);
        relativeLayoutSize = (RelativeLayout) v.findViewById(R.id.relativeLayoutSize);
        imageButtonGoToData = (ImageButton) v.findViewById(R.id.imageButtonGoToData);
        linearLayoutContainer = (LinearLayout) v.findViewById(R.id.linearLayoutContainer);
        imageButtonShowColorCode = (ImageButton) v.findViewById(R.id.imageButtonShowColorCode);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // shows trainings data menu
        imageButtonGoToData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).goToTrainingData();
            }
        });
        // Opens the plan legend screen with the number of exercises of each type for the letter
        // shown on the button. Request code 1 makes a returned EVOLUTIONS_EDITED result rebuild
        // the list.
        imageButtonShowColorCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no exercises loaded in the singleton there is nothing to count, so the
                // click does nothing.
                if (planoTreino.receberTamanho() == 0)
                    return;
                Intent intent = new Intent(getContext(), VirtualGymPlanosListViewActivity.class);
                String currentPlan = spinnerPlanoTreino.getText().toString();
                // Reads the letter from a fixed position in the button text. For example, "PLANO
                // B" has 'B' at index 6, so this relies on the text having exactly that prefix
                // width.
                char plan = currentPlan.charAt(6);
                // Each count is for one exercise type and the chosen letter only. Alongamentos is
                // counted here even though registTrainingData does not handle that type.
                int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plan);
                int numberExeCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness", plan);
                int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", plan);
                int numberExeAlongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos", plan);
                intent.putExtra("numberExeTreinoFuncional", numberExeTreinoFuncional);
                intent.putExtra("numberExeCardioFitness", numberExeCardioFitness);
                intent.putExtra("numberExeMusculacao", numberExeMusculacao);
                intent.putExtra("numberExeAlongamentos", numberExeAlongamentos);
                intent.putExtra("noAction","1");

                startActivityForResult(intent, 1);

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_exercises_listview, container, false);
        importarAssets(view);

        // Stays invisible until initPlan runs. If the load fails, initNoPlan does not show it, so
        // the plan area remains hidden.
        linearLayoutContainer.setVisibility(View.INVISIBLE);

        setHasOptionsMenu(true);
        // An empty string when no member number is stored. It is still sent with every request and
        // intent.
        numSocio = prefs.getString("numSocio", "");

        // Returns at once. The plan arrives later in the HTTP callback, which drives initPlan or
        // initNoPlan.
        loadTrainingPlan();

        // Configures the host activity's sub-menu for this screen; the cast requires the host to
        // be a MainActivity.
        CustomSubOptionsMenuApdater.configSubMenu(((MainActivity) getActivity()), getString(R.string.sub_option_own_train_plan));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.own_plan_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.goToHistoric) {
            // Request code 50000 with myPlans true; a result of 50001 may carry
            // id_planoTreinoToOpen, which onActivityResult uses to reload that plan.
            Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
            intent.putExtra("numSocio", numSocio);
            intent.putExtra("myPlans", true);
            startActivityForResult(intent, 50000);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == EVOLUTIONS_EDITED) {
            // Rebuilds only the list, not the singleton. Data the child screen changed appears
            // here only if it was written into the shared singleton objects.
            loadListOfExercises();
        }
        if (requestCode == 50000 && resultCode == 50001) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                if (extras.containsKey("id_planoTreinoToOpen")) {
                    // Kept for all later loads, not just this one, because loadTrainingPlan never
                    // clears it.
                    id_planoTreinoToOpen = extras.getInt("id_planoTreinoToOpen");
                }
            }

            // Fetches the plan again from the server and resets the singleton before the new data
            // is parsed.
            loadTrainingPlan();
        }
    }

    /**
     * Screen state when no plan could be loaded: the start label and the scheme number are hidden,
     * and only the birthday check still runs.
     */
    public void initNoPlan() {
        novoTreinoTextView.setVisibility(View.INVISIBLE);
        numEsquema.setVisibility(View.GONE);
        checkBirthdayDateOfUser();
    }

    /**
     * Field initialiser runs at construction. loadTrainingPlan removes the singleton and reassigns
     * this field, so later code must read the field again and not keep an older reference.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * Called from getTrainingPlans after all plan data has been parsed. It normalises the current
     * letter, fills the header, wires the buttons, builds the list and closes the load dialog.
     */
    public void initPlan() {

        linearLayoutContainer.setVisibility(View.VISIBLE);

        // While lockCount is non-zero, the container becomes visible but nothing else is set up.
        if (lockCount > 0) {
            return;
        }

        spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + plano);
        // 'Z' marks the group-class view, which is not used as a starting state, so the letter
        // falls back to A.
        if (plano == 'Z') {
            plano = 'A';
            spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " A");
        }
        // A default letter that has no exercises also falls back to A. For example, defaultPlan
        // 'C' with zero exercises in C shows plan A; if A is empty too, the list is empty.
        if (planoTreino.receberExerciciosPorPlano(plano) == 0) {
            plano = 'A';
            spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " A");
        }

        // Constructs LazyAdapterExeImages over the current singleton and keeps it in lazyAdapter.
        getAllImagesOfExercises();

        numEsquema.setText(numEsquemaInt + "º Esquema");
        // Reads the dates that preencherDadosPlanoTreino wrote earlier in the same success path.
        // The empty string is the default when they are missing.
        inicioPlanoTextView.setText(prefs.getString("inicioPlano", ""));
        fimPlanoTextView.setText(prefs.getString("fimPlano", ""));

        // Runs after the end date text is set, because it only changes that text's colour.
        checkDateOfTraning();

        calcularMG_Actual();

        checkBirthdayDateOfUser();

        // Switches to the exercise list. The letter is read back from the spinner text because the
        // classes button overwrites plano with 'Z'.
        botaoPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botaoMapaAulas.setBackgroundResource(R.color.blackColor);
                botaoPlanoTreino.setBackgroundResource(R.color.gymColor);

                imageButtonShowColorCode.setVisibility(View.VISIBLE);
                // Strips the label and one space, then takes the first character. For example,
                // with the label L, the text "L B" gives "B" and then 'B'.
                plano = spinnerPlanoTreino.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label) + " ", "").charAt(0);

                spinnerPlanoTreino.setVisibility(View.VISIBLE);
                textViewMensagemAulas.setVisibility(View.INVISIBLE);
                expandableListExercisesListView.setVisibility(View.GONE);
                linearLayoutExpandableList.setVisibility(View.GONE);
                listViewExercises.setVisibility(View.VISIBLE);
                belowPanel.setVisibility(View.VISIBLE);
                // Resets the retry budget so the rebuilds in loadListOfExercises can run again for
                // this view.
                reloadCount = 0;
                loadListOfExercises();
            }
        });

        // Switches to the group-class view: setting plano to 'Z' makes loadListOfExercises build
        // the weekday expandable list instead of the exercise rows.
        botaoMapaAulas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botaoMapaAulas.setBackgroundResource(R.color.gymColor);
                botaoPlanoTreino.setBackgroundResource(R.color.blackColor);
                imageButtonShowColorCode.setVisibility(View.GONE);

                spinnerPlanoTreino.setVisibility(View.INVISIBLE);
                textViewMensagemAulas.setVisibility(View.VISIBLE);
                plano = 'Z';
                expandableListExercisesListView.setVisibility(View.VISIBLE);
                linearLayoutExpandableList.setVisibility(View.VISIBLE);
                listViewExercises.setVisibility(View.GONE);
                belowPanel.setVisibility(View.GONE);

                reloadCount = 0;
                loadListOfExercises();
            }
        });



        spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // listOfPlans is stored as "PLANO A;PLANO B;". String.split drops the trailing
                // empty piece, giving ["PLANO A","PLANO B"]; a missing value gives a list with one
                // empty entry.
                String listOfPlans = prefs.getString("listOfPlans", "");
                ArrayList<String> items = new ArrayList<String>(Arrays.asList(listOfPlans.split(";")));
                escolherTipoValor(items);

            }
        });

        // First list build for the normalised letter. It can rebuild itself up to three more times
        // while exercise images are still missing.
        loadListOfExercises();


        novoTreinoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts a start request for the current letter and reloads the plan when the
                // server accepts it.
                startTrainingPlanRequest();
            }
        });

        finalizarTreinoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizeTrainingPlanRequest();
            }
        });

        // Overwritten again on the next loadListOfExercises, which reads the list for the current
        // letter.
        listExercises = planoTreino.receberListaExercicios('Z');

        // Both view-switch buttons and their row are hidden, so in this state the screen shows
        // only the exercise list.
        botaoMapaAulas.setVisibility(View.GONE);
        botaoPlanoTreino.setVisibility(View.GONE);
        linearLayoutTreinoAulas.setVisibility(View.GONE);
        // Zero height with weight 8.4 makes the area's height a share of the parent LinearLayout's
        // free space, proportional to its weight among its siblings' weights.
        relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 8.4f));

        // Needs openPlans, which getTrainingPlans has filled before calling initPlan.
        updateFinalize();

        // On a successful load, the load handler does not close its progress dialog; this is where
        // it is closed.
        progressDialog.dismiss();
    }

    /**
     * Shows the start label when the current letter has no open plan and the finish label
     * otherwise. For example, openPlans ["A"] with plano 'B' shows start.
     */
    public void updateFinalize() {
        if (isFinalize()) {
            novoTreinoTextView.setVisibility(View.VISIBLE);
            finalizarTreinoTextView.setVisibility(View.GONE);
        } else {
            novoTreinoTextView.setVisibility(View.GONE);
            finalizarTreinoTextView.setVisibility(View.VISIBLE);
        }
    }

    public void finalizeTrainingPlanRequest() {
        // Asks for confirmation first. On yes, it posts id_planoTreino and the letter to
        // finishTrainingPlanOfClient, with the member number in the query string, and handles the
        // reply asynchronously.
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.finalize_train_confirm_dialog_title)
                .setMessage(R.string.finalize_train_confirm_dialog_message)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any failure while showing the dialog is swallowed so the request still
                        // goes out; progressDialog then keeps the previous dialog, which the
                        // handlers dismiss.
                        try {
                            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_train_data_progress_message));
                        } catch (Exception e) {

                        }

                        StringEntity mStringEntity = null;

                        final JSONObject jsonObjectSend = new JSONObject();


                        try {
                            SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                            jsonObjectSend.put("id_planoTreino", id_planoTreino);
                            jsonObjectSend.put("plano", plano + "");
                            // The body is sent as UTF-8 JSON, for example
                            // {"id_planoTreino":7,"plano":"B"}.
                            mStringEntity = new StringEntity(jsonObjectSend.toString(), "UTF-8");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // RestClient.currentToken is a static field set just before each request
                        // from the stored token; "accessToken" is used as the value when none is
                        // stored.
                        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                        RestClient.postJson(getActivity(), Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + numSocio, mStringEntity, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                                progressDialog.dismiss();
                                String response = null;
                                try {
                                    response = new String(responseBody, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    response = "";
                                }

                                try {
                                    final JSONObject obj = new JSONObject(response);
                                    // if there is a json parameter in response, it means it's an error
                                    if (obj.has("status")) {
                                        int status = obj.getInt("status");
                                        if (status < 200 || status > 299) {
                                            // create an access token observer
                                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                            mAccessTokenUtilities.registerObserver(VirtualGymOwnListExercisesActivity.this);

                                            // saves id request to reload
                                            requestToReload = 1;

                                            // generate an access token
                                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                                            return;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The flag arrives as a string. "0" shows an error, "1"
                                    // refreshes the screen, and any other number does nothing
                                    // visible.
                                    int success = Integer.parseInt(jsonObject.getString("successFinishTrainingPlanOfClient"));

                                    if (success == 0) {
                                        Toast.makeText(getActivity().getBaseContext(), R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG).show();
                                    } else if (success == 1) {
                                        // refresh data
                                        openPlans.remove(String.valueOf(plano));

                                        updateFinalize();
                                        adapter.notifyDataSetChanged();

                                        Toast.makeText(getActivity(), getString(R.string.finalize_train_success_toast_message1) + plano + getString(R.string.finalize_train_success_toast_message2), Toast.LENGTH_LONG).show();

                                        // get plan goal reached data
                                        JSONArray goalsReachedJSONArray = new JSONObject(response).getJSONArray("goalsReached");
                                        Map<String, String> goalsReachedDataMap = new HashMap<String, String>();

                                        // fill the reached goals details
                                        if (goalsReachedJSONArray != null) {
                                            for (int j = 0; j < goalsReachedJSONArray.length(); j++) {

                                                // Get object "goalsReachedJSONObject" from array
                                                JSONObject goalsReachedJSONObject = goalsReachedJSONArray.getJSONObject(j);

                                                String nomeMeta = goalsReachedJSONObject.getString("nomeMeta");
                                                String diffDays = goalsReachedJSONObject.getString("diffDays");

                                                // An empty or literal "null" day difference counts
                                                // as 0, the "reached on time" wording below.
                                                if (diffDays.length() == 0 || diffDays.equals("null")) {
                                                    diffDays = "0";
                                                }

                                                // Keyed by goal name, so two goals with the same
                                                // name keep only the last difference. HashMap order
                                                // also means the message may list goals in a
                                                // different order than the array.
                                                goalsReachedDataMap.put(nomeMeta, diffDays);
                                            }
                                        }

                                        if (goalsReachedDataMap.size() != 0) {
                                            StringBuilder message = new StringBuilder();
                                            // One goal uses the singular heading with no gap;
                                            // several use the plural heading plus a blank line,
                                            // and each entry gets a "- " prefix.
                                            if (goalsReachedDataMap.size() == 1) {
                                                message.append(getString(R.string.goalReached_message));
                                            } else {
                                                message.append(getString(R.string.goalsReached_message)).append("\n\n");
                                            }

                                            // iterate the map and build the alert message
                                            Iterator<Map.Entry<String, String>> it = goalsReachedDataMap.entrySet().iterator();
                                            while (it.hasNext()) {
                                                Map.Entry<String, String> pair = it.next();
                                                String metaName = pair.getKey();
                                                String diff = pair.getValue();

                                                // A zero difference appends message2 without a
                                                // newline. A non-zero one appends message3, the
                                                // number, message4 and a newline; for example, diff
                                                // "5" gives name + message3 + "5" + message4 + "\n".
                                                if (Integer.parseInt(diff) == 0) {
                                                    if (goalsReachedDataMap.size() > 1) {
                                                        message.append("- ");
                                                    }
                                                    message.append(metaName).append(getString(R.string.goalsReached_message2));
                                                } else {
                                                    if (goalsReachedDataMap.size() > 1) {
                                                        message.append("- ");
                                                    }
                                                    message.append(metaName).append(getString(R.string.goalsReached_message3)).append(diff).append(getString(R.string.goalsReached_message4)).append("\n");
                                                }
                                            }

                                            showAlertDialogMessage(getString(R.string.goalsReached_title), message.toString());
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Also reached when the success reply lacks the expected keys.
                                    Toast.makeText(getActivity().getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                                // Transport or HTTP failure: the dialog is closed and nothing on
                                // screen changes.
                                progressDialog.dismiss();
                                Toast.makeText(getActivity().getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).setNegativeButton(getString(R.string.no), null).show();
    }

    /**
     * Posts numSocio, id_planoTreino and the current letter to startTrainningPlan. On acceptance
     * it reloads the whole plan so openPlans and the labels come from the server.
     */
    public void startTrainingPlanRequest() {
        try {
            // A failure to show the dialog is ignored, as in the finish flow, and the request
            // still goes out.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_train_data_progress_message));
        } catch (Exception e) {

        }


        JSONObject jsonObjectSend = new JSONObject();

        //(json)add all data in jsonObject
        try {
            jsonObjectSend.put("numSocio", numSocio);
            jsonObjectSend.put("id_planoTreino", id_planoTreino);
            jsonObjectSend.put("plano", String.valueOf(plano));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity mStringEntity = new StringEntity(jsonObjectSend.toString(), "UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "api.php?method=startTrainningPlan", mStringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String response = null;
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    response = "";
                }
                try {
                    try {
                        final JSONObject obj = new JSONObject(response);
                        // if there is a json parameter in response, it means it's an error
                        if (obj.has("status")) {
                            int status = obj.getInt("status");
                            // Same token handling as the other requests, with 3 so that
                            // onTokenChange sends the start request again.
                            if (status < 200 || status > 299) {
                                // create an access token observer
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymOwnListExercisesActivity.this);

                                // saves id request to reload
                                requestToReload = 3;

                                // generate an access token
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing key or a non-numeric value throws and is caught by the outer
                    // handler below, which shows the start error toast.
                    int success = Integer.parseInt(jsonObject.getString("successStartTrainningPlan"));

                    if (success == 1) {
                        progressDialog.dismiss();
                        // Reloading rebuilds the singleton, openPlans and the default letter, so
                        // the new plan's state replaces the current screen.
                        loadTrainingPlan();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity().getBaseContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getActivity().getBaseContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] Headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(getActivity().getBaseContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * java.util.Observer attached to an exercise whose image is still null. When the exercise
     * notifies, the image is copied into the matching rows and the list is redrawn; once the image
     * is set, the observer removes itself.
     */
    public class ExercicioObserver implements Observer {
        private SubPlanoTreino exec;

        ExercicioObserver(SubPlanoTreino exec) {
            this.exec = exec;
        }

        /**
         * Gives equals access to the enclosing fragment, so observers from two fragment instances
         * watching one exercise count as different.
         */
        private VirtualGymOwnListExercisesActivity fragment() {
            return VirtualGymOwnListExercisesActivity.this;
        }

        // One observer per exercise and fragment, so a repeated addObserver adds nothing.
        @Override
        public boolean equals(Object o) {
            // Compares by reference, not by content: the same exercise object and the same
            // fragment object.
            return o instanceof ExercicioObserver && ((ExercicioObserver) o).exec == exec
                    && ((ExercicioObserver) o).fragment() == fragment();
        }

        @Override
        public int hashCode() {
            // Uses only the exercise's identity hash, which matches equals because equal observers
            // share the same exercise object.
            return System.identityHashCode(exec);
        }

        @Override
        public void update(Observable o, Object arg) {
            // Matches rows by title, so every row whose name equals this exercise's name receives
            // its image, including rows built from other exercises with the same name.
            for (ListViewItem item:items) {
                if (item.title.equals(exec.getNome())) {
                    item.image = exec.getImageExercise();
                }
            }
            // Before the first list build the adapter is null and only the row data is updated.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Keeps listening while the image is still null. Removing itself during notification
            // is possible because java.util.Observable notifies from a copy of its observer array.
            if (exec.getImageExercise() != null) {
                o.deleteObserver(this);
            }
        }
    }

    /**
     * True when the current letter is not among the open plans. It needs openPlans, which
     * getTrainingPlans creates.
     */
    public boolean isFinalize() {
        return !openPlans.contains(String.valueOf(plano));
    }

    @Override
    public void onResume() {
        super.onResume();
        loadListOfExercises();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Setting the adapter again makes the ListView take the current adapter before the
            // saved state is applied to it.
            listViewExercises.setAdapter(adapter);
            if (state != null) {
                listViewExercises.onRestoreInstanceState(state);
            }
        }

        // Reset after the build, so the next user action starts with the full retry budget.
        reloadCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        state = listViewExercises.onSaveInstanceState();
    }

    /**
     * Colours the end date red when it has passed. The date parses to midnight at the start of
     * that day, so the end day itself is already shown red from just after 00:00.
     */
    public void checkDateOfTraning() {
        mHandler2.removeMessages(0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences prefs2 = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        Date d2 = null;
        try {
            // A missing or badly formatted date leaves d2 null, and the colour stays as it is.
            d2 = sdf.parse(prefs2.getString("fimPlano", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Date now = new Date();
        if (d2 != null && now.after(d2)) {
            // Only red is ever set here, so the text stays red for this view once the date has
            // passed.
            fimPlanoTextView.setTextColor(Color.RED);
        }
    }

    @Override
    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void registTrainingData(final ListViewItem itemToUse) {

        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymInsertDataActivity.class);
        intent.putExtra("nomeExercicio", itemToUse.title);
        // Looks the id up by name in the singleton. When no match is found, the idExercicio extra
        // is simply left out.
        String idExer = planoTreino.receberIdExerciciosPorNome(itemToUse.title);
        if (idExer != null) {
            intent.putExtra("idExercicio", idExer);
        }
        intent.putExtra("numSocio", numSocio);

        String typePlan;
        // typePlan is the exercise's simple class name, set in loadListOfExercises. Only the three
        // types below open the screen; Alongamentos and any other type return without doing
        // anything.
        switch (itemToUse.typePlan) {
            case "TreinoFuncional":
                typePlan = "TREINO FUNCIONAL";
                break;
            case "CardioFitness":
                typePlan = "CARDIO FITNESS";
                break;
            case "Musculacao":
                typePlan = "MUSCULAÇÃO";
                break;
            default:
                return;
        }
        // Uses the row's own letter, not the fragment's plano field that this local variable
        // shadows.
        char plano = itemToUse.plano;
        String sequencia = itemToUse.sequence;
        intent.putExtra("tipoPlanoTreino", typePlan);
        intent.putExtra("plano", plano);
        intent.putExtra("sequence", sequencia);

        startActivityForResult(intent, 1);
    }

    /**
     * Compares today's day and month with the stored birth date, split on "-", with index 0 as the
     * day and index 1 as the month. On a match it shows the birthday background and a
     * congratulation dialog.
     */
    public void checkBirthdayDateOfUser() {
        try {
            SimpleDateFormat s = new SimpleDateFormat("dd-MM");
            String formattedDateToday = s.format(new Date());

            SharedPreferences prefs3 = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            // The default "-" splits into an empty array, so the index access below throws and the
            // catch clears the background.
            String dataNascimento = prefs3.getString("dataDeNascimento", "-");

            String[] partsToday = new String[2];
            String[] partsBirthDate = new String[2];

            if (formattedDateToday.contains("-") && dataNascimento.contains("-")) {
                partsToday = formattedDateToday.split("-");
                partsBirthDate = dataNascimento.split("-");
            } else {
                linearLayoutBirthday.setBackgroundResource(0);
            }

            // Cleared first so only an exact day and month match leaves the birthday drawable in
            // place.
            linearLayoutBirthday.setBackgroundResource(0);
            if (Integer.parseInt(partsToday[1]) == Integer.parseInt(partsBirthDate[1])) {
                if (Integer.parseInt(partsToday[0]) == Integer.parseInt(partsBirthDate[0])) {
                    linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
                    try {
                        // Runs on every plan load that reaches initPlan or initNoPlan, so the
                        // dialog can appear more than once on the birthday.
                        showAlertDialogMessage(getString(R.string.congrats), getString(R.string.congrats_message1) + "\n\nFitnessFactory" + getString(R.string.congrats_message2));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            linearLayoutBirthday.setBackgroundResource(0);
        }
    }

    /*
     *   GETS THE IMAGES OF THE EXERCISES WITH THE LAZY ADAPTER
     * */
    public void getAllImagesOfExercises() {
        // Builds the lazy image adapter over the current singleton; the two trailing arguments are
        // passed as null.
        lazyAdapter = new LazyAdapterExeImages(getActivity(), planoTreino, null, null);
    }

    /**
     * Shows the stored body-fat percentage and picks a coloured icon. The cut-offs depend on sex
     * and on the age bands under 26, under 36, under 46, under 56 and 56 or older.
     */
    public void calcularMG_Actual(){
        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String massa_gorda = prefs.getString("massa_gorda", "");
        // "---" or the text "null" shows only the placeholder and skips the icon.
        if (massa_gorda.equalsIgnoreCase("---") || massa_gorda == null || massa_gorda.equalsIgnoreCase("null")) {
            numIMC.setText("---");

            return;
        }
        numIMC.setText("% M.G.: " + massa_gorda);
        float mg = Float.parseFloat(massa_gorda);
        int idade = Integer.parseInt(prefs.getString("idade", ""));
        // Only "M" (any case) uses the male table; every other value, including an empty one, uses
        // the female table.
        if (prefs.getString("sexo", "").equalsIgnoreCase("M")) {
            // Each band checks inclusive upper limits from blue to orange, and anything above the
            // last limit is red. For example, a male aged 30 with 21.5 falls in the under-36 band,
            // above 20 and at most 22, so yellow.
            if (idade < 26) {
                if (mg <= 10) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 16) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 20) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 24) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else if (idade < 36) {
                if (mg <= 15) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 20) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 22) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 24) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else if (idade < 46) {
                if (mg <= 18) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 23) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 25) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 29) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else if (idade < 56) {
                if (mg <= 20) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 25) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 27) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 30) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else {
                if (mg <= 21) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 25) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 27) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 30) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }

            }

        } else {

            // The female table has higher limits per band. For example, age 40 with 29 is in the
            // under-46 band, above 23 and at most 29, so green.
            if (idade < 26) {
                if (mg <= 19) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 25) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 28) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 31) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else if (idade < 36) {
                if (mg <= 20) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 25) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 29) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 33) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else if (idade < 46) {
                if (mg <= 23) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 29) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 32) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 36) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }
            } else if (idade < 56) {
                if (mg <= 25) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 31) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 34) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 38) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }

            } else {
                if (mg <= 26) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                } else if (mg <= 32) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                } else if (mg <= 35) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                } else if (mg <= 38) {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                } else {
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                }

            }
        }

    }

    /*
    ** GETS ALL THE INFORMATION RELATED TO THE WORKOUT PLANS
     */
    public void loadTrainingPlan() {
        // Shows the blocking load dialog. On success it stays open until initPlan dismisses it, or
        // a failure branch closes it.
        progressDialog = ProgressDialog.show(getActivity(), "Aguarde!", "Estamos a carregar informações do plano de treino...");

        // Dropping and re-creating the singleton keeps exercises from an earlier load out of the
        // new plan; the field must be reassigned, or it would still point to the removed instance.
        planoTreino.removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        // A fixed plan type value of 2 is sent with every load from this screen.
        params.put("fk_idTipoPlanoTreino", 2);
        // Without an explicit id, the server chooses which plan to return.
        if (id_planoTreinoToOpen != null) {
            params.put("id_planoTreino", id_planoTreinoToOpen);
        }

        RestClient.currentToken = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] Headers, byte[] responseBody) {

                String response = null;
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    response = "";
                }

                try {
                    final JSONObject obj = new JSONObject(response);
                    // if there is a json parameter in response, it means it's an error
                    if (obj.has("status")) {
                        int status = obj.getInt("status");
                        // A non-2xx status triggers token renewal, with 2 so the whole load runs
                        // again afterwards.
                        if (status < 200 || status > 299) {
                            // create an access token observer
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymOwnListExercisesActivity.this);

                            // saves id request to reload
                            requestToReload = 2;

                            // generate an access token
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // The load counts as successful only when this flag is 1; any other value
                    // shows the no-plan state.
                    Integer success = json.getInt("successGetLastTrainingPlanForClientOrEmployee");

                    if (success == 1) {
                        id_planoTreino = json.getInt("id_planoTreino");
                        numEsquemaInt = json.getInt("numEsquema");

                        // Each step runs only if the previous one returned true. Exercises already
                        // inserted into the singleton stay there even when a later step fails.
                        boolean saveData = preencherExerciciosPlanoTreino(response);
                        if (saveData) {
                            saveData = preencherDadosPlanoTreino(response);
                        }

                        if (saveData) {
                            // getTrainingPlans calls initPlan itself on success, so the dialog is
                            // dismissed here only in the failure case.
                            saveData = getTrainingPlans(response);

                            if (!saveData) { //checks if it was successful getting the plan info
                                initNoPlan();

                                progressDialog.dismiss();
                            }
                        } else {
                            initNoPlan();

                            progressDialog.dismiss();
                        }
                    } else {
                        initNoPlan();
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    initNoPlan();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] Headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                initNoPlan();
            }

        });
    }

    /**
     * Parses the "user" array into typed exercises in the singleton, attaches each one's last
     * records, video, done flag and plan-exercise id, then groups the evolution types by training
     * group. Any JSONException returns false.
     */
    public boolean preencherExerciciosPlanoTreino(String response) {

        try {
            JSONArray json = new JSONObject(response).getJSONArray("user");

            for (int a = 0; a < json.length(); a++) {

                JSONObject obj = json.getJSONObject(a);

                // vai buscar o tipo de treino
                int type = Integer.parseInt(obj.getString("typePlan"));


                SubPlanoTreino tre = null;

                switch (type) {
                    case 1: //TRINAMENTO FUNCIONAL
                        // The plan letter is the first character of "plano"; an empty value would
                        // throw here.
                        char planoF = obj.getString("plano").charAt(0);
                        String nomeF = obj.getString("nome");
                        String sequenciaF = obj.getString("sequencia");
                        String seriesF = obj.getString("series");
                        String cargaF = obj.getString("carga");
                        String repeticoesF = obj.getString("repeticoes");
                        String intervaloF = obj.getString("intervalo");
                        String especificacaoF = obj.getString("especificacao");
                        String idF = obj.getString("id");
                        String descricaoF = obj.getString("descricao");
                        String tempoF = obj.getString("tempo");
                        String observacoesF = obj.getString("observacoes");
                        String regCarga = obj.getString("regCarga");
                        String regRepeticoes = obj.getString("regRepeticoes");

                        tre = new TreinoFuncional(planoF, nomeF, sequenciaF, seriesF, cargaF, repeticoesF, intervaloF, "", especificacaoF, idF, descricaoF, tempoF, observacoesF, regCarga,regRepeticoes);
                        planoTreino.insereExercicio(tre);
                        break;
                    case 2: //CARDIO FITNESS
                        char planoC = obj.getString("plano").charAt(0);
                        String nomeC = obj.getString("nome");
                        String sequenciaC = obj.getString("sequencia");
                        String tempoCar = obj.getString("tempo");
                        String velocidadeCar = obj.getString("velocidade");
                        String inclinacaoNivel = obj.getString("inclinacaoNivel");
                        String FCTCar = obj.getString("FCT");
                        String especificacaoCar = obj.getString("especificacao");
                        String idCar = obj.getString("id");
                        String observacoesCar = obj.getString("observacoes");
                        String regDistancia = obj.getString("regDistancia");
                        String regCalorias = obj.getString("regCalorias");
                        String regFC = obj.getString("regFC");

                        tre = new CardioFitness(planoC, nomeC, sequenciaC, tempoCar, velocidadeCar, inclinacaoNivel, FCTCar, "", especificacaoCar, idCar, observacoesCar, regDistancia, regCalorias, regFC);
                        planoTreino.insereExercicio(tre);
                        break;
                    case 3: //MUSCULACAO
                        char planoM = obj.getString("plano").charAt(0);
                        String nomeM = obj.getString("nome");
                        String sequenciaM = obj.getString("sequencia");
                        String seriesMu = obj.getString("series");
                        String cargaMu = obj.getString("carga");
                        String repeticoesMu = obj.getString("repeticoes");
                        String intervaloMu = obj.getString("intervalo");
                        String especificacaoMu = obj.getString("especificacao");
                        String idMu = obj.getString("id");
                        String descricaoMu = obj.getString("descricao");
                        String id_alongMu = obj.getString("id_along");
                        String numeroMaquinaMu = obj.getString("numeroMaq");
                        String observacoesMu = obj.getString("observacoes");
                        String regCargaMu = obj.getString("regCarga");
                        String regCargaRM = obj.getString("regCargaRM");

                        tre = new Musculacao(planoM, nomeM, sequenciaM, seriesMu, cargaMu, repeticoesMu, intervaloMu, "", especificacaoMu, idMu, descricaoMu, id_alongMu, numeroMaquinaMu, observacoesMu, regCargaMu, regCargaRM);
                        planoTreino.insereExercicio(tre);
                        break;
                    case 4: //ALONGAMENTOS
                        char planoA = obj.getString("plano").charAt(0);
                        String nomeA = obj.getString("nome");
                        String sequenciaA = obj.getString("sequencia");
                        String seriesAlong = obj.getString("series");
                        String tempoAlong = obj.getString("tempo");
                        String especificacaoAlong = obj.getString("especificacao");
                        String idAlong = obj.getString("id");
                        String descricaoAlong = obj.getString("descricao");
                        String observacoesAlong = obj.getString("observacoes");

                        tre = new Alongamentos(planoA, nomeA, sequenciaA, seriesAlong, tempoAlong, "", especificacaoAlong, idAlong, descricaoAlong, observacoesAlong);
                        planoTreino.insereExercicio(tre);
                        break;
                    case 5: //AULAS_GRUPO
                        // Group classes are always stored under 'Z', whatever the row says, which
                        // is how the 'Z' view finds them.
                        char planoGrupo = 'Z';
                        String nomeGrupo = obj.getString("nome");
                        String epsGroup = obj.getString("sequencia");
                        String diaSemana = obj.getString("dia_semana");
                        String hora = obj.getString("hora");
                        String duracao = obj.getString("duracao");
                        String gastoCalorico = obj.getString("gasto_calorico");
                        String localAtividade = obj.getString("localAtividade");
                        String nickname = obj.getString("nickname");
                        String numFuncionario = obj.getString("numFuncionario");
                        String nome_imagem = obj.getString("nome_imagem");
                        String descricao_breve = obj.getString("descricao_breve");
                        String code = obj.getString("code");
                        String lotacaoTotal = obj.getString("lotacaoTotal");
                        String especificacaoGrupo = obj.getString("especificacao");
                        String idGrupo = obj.getString("id");
                        String observacoesGrupo = obj.getString("observacoes");

                        tre = new AulasGrupo(planoGrupo, nomeGrupo, epsGroup, diaSemana, hora, duracao, gastoCalorico, localAtividade, nickname, numFuncionario, nome_imagem, descricao_breve, code, lotacaoTotal, especificacaoGrupo, idGrupo, observacoesGrupo);
                        planoTreino.insereExercicio(tre);
                        break;
                    // Unknown types create nothing, but the row is still read below.
                    default:
                        break;
                }

                // Read before the null check, so every row, even one of an unknown type, must
                // contain lastRecords or the whole parse returns false.
                JSONArray lastRecords = obj.getJSONArray("lastRecords");
                if (tre != null) {
                    for (int i = 0; i < lastRecords.length(); i++) {
                        JSONObject record = (JSONObject) lastRecords.get(i);

                        Integer id = record.getInt("id");
                        Integer fk_idRelacaoEvolucaoGruposTreino = record.getInt("fk_idRelacaoEvolucaoGruposTreino");
                        String registo = record.getString("registo");
                        Integer idEvolucoesTreino = record.getInt("idEvolucoesTreino");
                        String descricao = record.getString("descricao");
                        String iconName = record.getString("iconName");
                        String abreviatura = record.getString("abreviatura");

                        SubPlanoTreino.Record newRecord = new SubPlanoTreino.Record(id, fk_idRelacaoEvolucaoGruposTreino, registo, idEvolucoesTreino, descricao, iconName, abreviatura);
                        tre.addLastRecord(newRecord);
                    }
                    tre.setVideo(obj.getString("video"));
                    // Only the string "1" marks the exercise as finished; any other value means
                    // not finished.
                    tre.setFinalizado(obj.getString("finalizado").equals("1"));
                    // A non-numeric id throws NumberFormatException, which the JSONException
                    // handler does not catch.
                    tre.setId_planoExercicio(Integer.parseInt(obj.getString("id_planoExercicio")));
                }
            }

            // get plan evolutions object
            JSONArray evolutionsTypesJSONArray = new JSONObject(response).getJSONArray("evolutionsTypes");
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> mEvolucoesPlanoTreinoMap = new HashMap<Integer, ArrayList<EvolucaosPlanoTreino>>();

            // fill the plans evolutions response list
            for (int j = 0; j < evolutionsTypesJSONArray.length(); j++) {

                // Get object "evolutionsTypesJSONObject" from array
                JSONObject evolutionsTypesJSONObject = evolutionsTypesJSONArray.getJSONObject(j);

                // Get evolutions data
                Integer idGruposPlanoTreino = evolutionsTypesJSONObject.getInt("idGruposPlanoTreino");
                Integer idRelacao = evolutionsTypesJSONObject.getInt("idRelacaoEvolucaoGruposTreino");
                String descricaoGrupoTreino = evolutionsTypesJSONObject.getString("descricaoGrupoTreino");
                String chartIndex = evolutionsTypesJSONObject.getString("chartIndex");
                Integer idEvolucoesTreino = evolutionsTypesJSONObject.getInt("idEvolucoesTreino");
                String descricao = evolutionsTypesJSONObject.getString("descricao");
                String iconName = evolutionsTypesJSONObject.getString("iconName");
                String abreviatura = evolutionsTypesJSONObject.getString("abreviatura");
                String tipoResposta = evolutionsTypesJSONObject.getString("tipoResposta");
                String regex = evolutionsTypesJSONObject.getString("regex");

                // Add to evolutions object
                EvolucaosPlanoTreino evolutionsObject = new EvolucaosPlanoTreino(idRelacao, idGruposPlanoTreino, descricaoGrupoTreino, chartIndex, idEvolucoesTreino, descricao, iconName, abreviatura, tipoResposta, regex);

                // The first entry of a group creates its list. For example, group ids 4, 4 and 7
                // give {4:[e1,e2], 7:[e3]}.
                if (mEvolucoesPlanoTreinoMap.containsKey(idGruposPlanoTreino)) {
                    mEvolucoesPlanoTreinoMap.get(idGruposPlanoTreino).add(evolutionsObject);
                } else {
                    mEvolucoesPlanoTreinoMap.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    mEvolucoesPlanoTreinoMap.get(idGruposPlanoTreino).add(evolutionsObject);
                }
            }

            // add plan evolutions response to plans list
            planoTreino.setEvolucoesPlanoTreino(mEvolucoesPlanoTreinoMap);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes plan details from each row of getDataTrainingPlan into SharedPreferences; with
     * several rows, the last row's values remain. Returns false on a JSONException.
     */
    public boolean preencherDadosPlanoTreino(String response) {

        try {
            JSONArray json = new JSONObject(response).getJSONArray("getDataTrainingPlan");

            for (int a = 0; a < json.length(); a++) {

                JSONObject obj = json.getJSONObject(a);

                String textoPatologias = "Patologias:";
                String massa_gorda = (obj.getString("massa_gorda") == null && obj.getString("massa_gorda").equalsIgnoreCase("null")) ? "---" : obj.getString("massa_gorda");

                // Each flag equal to 1 appends its name, and a final "." closes the list. For
                // example, cifose 1 and pe_plano 1 give "Patologias: -Cifose -Pé plano."; no flags
                // give "Patologias:.". A missing or non-numeric flag switches to the
                // no-pathologies text.
                try {
                    if (Integer.parseInt(obj.getString("cifose")) == 1)
                        textoPatologias += " -Cifose";
                    if (Integer.parseInt(obj.getString("hiperlordose")) == 1)
                        textoPatologias += " -Hiperlordose";
                    if (Integer.parseInt(obj.getString("escleose")) == 1)
                        textoPatologias += " -Escoliose";
                    if (Integer.parseInt(obj.getString("costa_plana")) == 1)
                        textoPatologias += " -Costa plana";
                    if (Integer.parseInt(obj.getString("genorecurvado")) == 1)
                        textoPatologias += " -Genorecurvado";
                    if (Integer.parseInt(obj.getString("genoflexo")) == 1)
                        textoPatologias += " -Genoflexo";
                    if (Integer.parseInt(obj.getString("genovalgo")) == 1)
                        textoPatologias += " -Genovalgo";
                    if (Integer.parseInt(obj.getString("genovaro")) == 1)
                        textoPatologias += " -Genovaro";
                    if (Integer.parseInt(obj.getString("pe_plano")) == 1)
                        textoPatologias += " -Pé plano";
                    if (Integer.parseInt(obj.getString("pe_cavo")) == 1)
                        textoPatologias += " -Pé cavo";
                    if (Integer.parseInt(obj.getString("pe_supinado")) == 1)
                        textoPatologias += " -Pé supinado";
                    if (Integer.parseInt(obj.getString("pe_pronado")) == 1)
                        textoPatologias += " -Pé pronado";
                    if (Integer.parseInt(obj.getString("pe_abduto")) == 1)
                        textoPatologias += " -Pé abduto";
                    if (Integer.parseInt(obj.getString("pe_convergente")) == 1)
                        textoPatologias += " -Pé convergente";
                    textoPatologias += ".";
                } catch (Exception e) {
                    textoPatologias = getString(R.string.no_pathologies);
                }

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("ownOlanData", "1");
                // Most values are stored with a leading space and some with a unit; for example,
                // altura 175 is stored as " 175cm" and frequencia 3 as " 3x p/ semana".
                edit.putString("programaTreino", "Programa de " + obj.getString("Objectivo"));
                edit.putString("emailProf", obj.getString("email"));
                edit.putString("metodoTreino", " " + obj.getString("metodoTreino"));
                edit.putString("modoAplicacao", " " + obj.getString("modoAplicacao"));
                edit.putString("tipoTrabalhoMuscular", " " + obj.getString("tipoTrabalhoMuscular"));
                edit.putString("intensidade", " " + obj.getString("intensidade"));
                edit.putString("altura", " " + obj.getString("altura") + "cm");
                edit.putString("peso", " " + obj.getString("peso") + "Kg");
                // calcularMG_Actual reads this value back and parses it as a number unless it is
                // "---" or "null".
                edit.putString("massa_gorda", massa_gorda);
                edit.putString("frequenciaTreino", " " + obj.getString("frequencia") + "x p/ semana");
                edit.putString("observacoesTreino", " " + obj.getString("observacoes"));
                edit.putString("professor", " " + obj.getString("Professor"));
                edit.putString("tipoPlanoTreino", "MUSCULAÇÃO");
                // initPlan shows both dates, and checkDateOfTraning parses fimPlano with the
                // pattern yyyy-MM-dd.
                edit.putString("inicioPlano", obj.getString("inicio"));
                edit.putString("fimPlano", obj.getString("fim"));
                edit.putString("patologias", textoPatologias);
                // commit writes synchronously, before getTrainingPlans and initPlan run in the
                // same callback.
                edit.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds the plan menu, rotates the stored day plan once per calendar day, fills openPlans,
     * picks the starting letter from defaultPlan (else A) and calls initPlan. A JSONException
     * returns false before initPlan.
     */
    public boolean getTrainingPlans(String response) {
        StringBuilder listPlanos = new StringBuilder();

        try {
            JSONArray json = new JSONObject(response).getJSONArray("getNumberTrainingPlans");

            planos = new StringBuilder();

            for (int a = 0; a < json.length(); a++) {

                JSONObject obj = json.getJSONObject(a);

                // For example, rows with plano A and B give planos "PLANO A;PLANO B;" and
                // listPlanos "A;B;".
                planos.append("PLANO " + obj.getString("plano"));
                planos.append(";");

                listPlanos.append(obj.getString("plano") + ";");
            }

            SharedPreferences.Editor editComNomeSocio = prefs.edit();
            editComNomeSocio.putString("listOfPlans", planos.toString());
            // apply saves the menu asynchronously; the same editor is reused for the day rotation
            // below and committed there.
            editComNomeSocio.apply();


            //New Day => Save new Day
            //Get Current date
            CharSequence currentDateTime = DateFormat.format("dd-MM-yyyy", new Date().getTime());


            //---get the last date from the sharedPreferences
            String lastTrainingPlanDate = prefs.getString("LastTrainingPlanDate", "");
            // The first run stores today's date, so rotation only happens here when
            // LastTrainingPlan has never been saved.
            if (lastTrainingPlanDate.length() == 0) {
                editComNomeSocio.putString("LastTrainingPlanDate", currentDateTime.toString());
                editComNomeSocio.commit();
                lastTrainingPlanDate = currentDateTime.toString();
            }

            //---set the change of plan per day
            if (!lastTrainingPlanDate.equalsIgnoreCase(currentDateTime.toString())
                    || !prefs.contains("LastTrainingPlan")) {
                editComNomeSocio.putString("LastTrainingPlanDate", currentDateTime.toString());

                String lastTrainingPlan = prefs.getString("LastTrainingPlan", "");
                if (lastTrainingPlan.length() == 0) {
                    editComNomeSocio.putString("planoTreinoMenu", "A");
                    editComNomeSocio.commit();
                } else {
                    //Find the Plan and get the next one
                    String[] listPlanosSplit = listPlanos.toString().split(";");
                    // For example, listPlanos "A;B;C;" with last "C" stores "A", and with last "A"
                    // stores "B". A stored letter that is not in the list leaves LastTrainingPlan
                    // unchanged.
                    for (int g = 0; g < listPlanosSplit.length; g++) {
                        if (listPlanosSplit[g].equalsIgnoreCase(lastTrainingPlan)) {
                            if (g == listPlanosSplit.length - 1) { //GO TO BEGGINING
                                editComNomeSocio.putString("LastTrainingPlan", listPlanosSplit[0]);
                            } else { //GET NEXT ONE
                                editComNomeSocio.putString("LastTrainingPlan", listPlanosSplit[g + 1]);
                            }
                        }
                    }
                }
                editComNomeSocio.commit();
            }

            // Rebuilt on every load, so letters that a finish removed locally are replaced by the
            // server's current list.
            JSONArray jsonOpenPlans = new JSONObject(response).getJSONArray("getOpenPlans");
            openPlans = new ArrayList<>();
            for (int b = 0; b < jsonOpenPlans.length(); b++) {
                JSONObject row = jsonOpenPlans.getJSONObject(b);
                openPlans.add(row.getString("nome"));
            }

            // Only the first character of defaultPlan is used; when the key is absent the screen
            // starts on A, and initPlan may still change the letter.
            if (new JSONObject(response).has("defaultPlan")){
                plano = new JSONObject(response).getString("defaultPlan").charAt(0);
            }else{
                plano = 'A';
            }

            // Runs before returning true, and the load handler relies on it to close the progress
            // dialog.
            initPlan();
        } catch (JSONException e) {
            //no info in API (erro)
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public ArrayList<String> getOpenPlans() {
        // Returns the same list object that isFinalize and the finish handler use, not a copy.
        return openPlans;
    }

    /**
     * While non-zero, loadListOfExercises returns at once and initPlan stops after showing the
     * container. In this class the value is only read.
     */
    int lockCount = 0;

    /*
     *   LOADS THE INTERNAL ARRAYLIST WITH ALL OF THE LISTVIEW INFORMATION
     * */
    private void loadListOfExercises() {
        // Rebuilds the screen content for the current letter: for 'Z' the weekday expandable list,
        // otherwise the exercise rows, then a new adapter and row click handler.
        if(lockCount != 0){
            return;
        }

        // Counts builds since the last reset; the image-wait rebuilds below stop once it exceeds
        // 3.
        reloadCount++;
        items = new ArrayList<>();
        // For 'Z' this is the group-class list, which the branch below casts element by element to
        // AulasGrupo.
        listExercises = planoTreino.receberListaExercicios(plano);
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();



        // Days 0 to 6 map to Monday through Sunday. For example, classes on days 2, 0, 2 give
        // headers [Quarta-Feira, Segunda-Feira], with two classes under Quarta-Feira.
        if (plano == 'Z') {
            List<ListViewItemClasses> segundaFeira = new ArrayList<ListViewItemClasses>();
            List<ListViewItemClasses> tercaFeira = new ArrayList<ListViewItemClasses>();
            List<ListViewItemClasses> quartaFeira = new ArrayList<ListViewItemClasses>();
            List<ListViewItemClasses> quintaFeira = new ArrayList<ListViewItemClasses>();
            List<ListViewItemClasses> sextaFeira = new ArrayList<ListViewItemClasses>();
            List<ListViewItemClasses> sabado = new ArrayList<ListViewItemClasses>();
            List<ListViewItemClasses> domingo = new ArrayList<ListViewItemClasses>();

            for (int i = 0; i < listExercises.size(); i++) {
                AulasGrupo subG = (AulasGrupo) listExercises.get(i);

                // The weekday is stored as text and parsed for each comparison; values outside 0
                // to 6 are skipped without a header.
                if (Integer.parseInt(subG.getdiaSemana()) == 0) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Segunda-Feira")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Segunda-Feira");
                    }

                    segundaFeira.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Segunda-Feira", segundaFeira);
                } else if (Integer.parseInt(subG.getdiaSemana()) == 1) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Terça-Feira")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Terça-Feira");
                    }

                    tercaFeira.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Terça-Feira", tercaFeira);
                } else if (Integer.parseInt(subG.getdiaSemana()) == 2) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Quarta-Feira")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Quarta-Feira");
                    }
                    quartaFeira.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Quarta-Feira", quartaFeira);
                } else if (Integer.parseInt(subG.getdiaSemana()) == 3) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Quinta-Feira")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Quinta-Feira");
                    }
                    quintaFeira.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Quinta-Feira", quintaFeira);
                } else if (Integer.parseInt(subG.getdiaSemana()) == 4) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Sexta-Feira")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Sexta-Feira");
                    }
                    sextaFeira.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Sexta-Feira", sextaFeira);
                } else if (Integer.parseInt(subG.getdiaSemana()) == 5) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Sábado")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Sábado");
                    }
                    sabado.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Sábado", sabado);
                } else if (Integer.parseInt(subG.getdiaSemana()) == 6) {
                    boolean isOnList = false;
                    for (String curr:listDataHeader) {
                        if (curr.equals("Domingo")) {
                            isOnList = true;
                        }
                    }

                    if (!isOnList) {
                        listDataHeader.add("Domingo");
                    }
                    domingo.add(new ListViewItemClasses(subG.getdiaSemana(), subG.getHora(), subG.getNome(), subG.getDuracao(), subG.getGastoCalorico(), subG.getLocalAtividade(),
                            subG.getNickname(), subG.getNumFuncionario(), subG.getFigura(), subG.getDescricaoBreve(), subG.getCode(), subG.getLotacaoTotal(), subG.getObservacoes()));
                    listDataChild.put("Domingo", domingo);
                }
            }

            CustomExpandableListViewTrainingClassesAdapter expandAdapter = new CustomExpandableListViewTrainingClassesAdapter(getActivity(), listDataHeader, listDataChild);
            expandableListExercisesListView.setAdapter(expandAdapter);

            // Every weekday group starts expanded.
            for (int j = 0;j < expandAdapter.getGroupCount();j++) {
                expandableListExercisesListView.expandGroup(j);
            }
        } else {
            // counts the exercises whose image is not loaded yet
            int alreadyLoaded = 0;
            for (int i = 0; i < listExercises.size(); i++) {

                SubPlanoTreino sub = listExercises.get(i);
                String machineNumber = "";
                String details = "";
                String details2 = "";
                String observations = "";
                String[][] bonusDetails = null;

                String regCarga = "";
                String regRepeticoes = "";
                String regDistancia = "";
                String regCalorias = "";
                String regFC = "";
                String regCargaRM = "";

                // The exercise's runtime class decides the formatting: two text columns (details,
                // details2) plus a label/value table in bonusDetails for all types except
                // Alongamentos.
                if (sub.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                    TreinoFuncional treinoFun = (TreinoFuncional) sub;
                    details += "Séries: " + treinoFun.getSeries() + "\nCarga: " + treinoFun.getCarga() + "\nTempo: " + treinoFun.getTempo();
                    details2 += "Repetições: " + treinoFun.getRepeticoes() + "\nIntervalo: " + treinoFun.getIntervalo();

                    bonusDetails = new String[5][2];
                    bonusDetails[0][0] = "Séries: ";
                    bonusDetails[0][1] = treinoFun.getSeries();
                    bonusDetails[1][0] = "Repetições: ";
                    bonusDetails[1][1] = treinoFun.getRepeticoes();
                    bonusDetails[2][0] = "Carga: ";
                    bonusDetails[2][1] = treinoFun.getCarga();
                    bonusDetails[3][0] = "Intervalo: ";
                    bonusDetails[3][1] = treinoFun.getIntervalo();
                    bonusDetails[4][0] = "Tempo: ";
                    bonusDetails[4][1] = treinoFun.getTempo();

                    regCarga = treinoFun.getRegCarga();
                    regRepeticoes = treinoFun.getRegRepeticoes();
                }

                if (sub.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                    CardioFitness treinoFun = (CardioFitness) sub;
                    details += "Velocidade: " + treinoFun.getVelocidade() + "\nInclinação/Nível: " + treinoFun.getInclinacaoNivel();
                    details2 += "Tempo: " + treinoFun.getTempo() + "\nF.C.: " + treinoFun.getFCT();

                    bonusDetails = new String[4][2];
                    bonusDetails[0][0] = "Velocidade: ";
                    bonusDetails[0][1] = treinoFun.getVelocidade();
                    bonusDetails[1][0] = "Tempo: ";
                    bonusDetails[1][1] = treinoFun.getTempo();
                    bonusDetails[2][0] = "Inclinação/Nível: ";
                    bonusDetails[2][1] = treinoFun.getInclinacaoNivel();
                    bonusDetails[3][0] = "F.C.: ";
                    bonusDetails[3][1] = treinoFun.getFCT();

                    regDistancia = treinoFun.getRegDistancia();
                    regCalorias = treinoFun.getRegCalorias();
                    regFC = treinoFun.getRegFrequenciaCardiaca();
                }

                if (sub.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                    Musculacao treinoFun = (Musculacao) sub;

                    // Machine number "0" shows no machine line; any other value becomes "Máquina
                    // Nº: " followed by the number.
                    machineNumber = treinoFun.getNumeroMaquina().equals("0") ? "" : "Máquina Nº: " + treinoFun.getNumeroMaquina();
                    details += "Séries: " + treinoFun.getSeries() + "\nCarga: " + treinoFun.getCarga();
                    details2 += "Repetições: " + treinoFun.getRepeticoes() + "\nIntervalo: " + treinoFun.getIntervalo();

                    bonusDetails = new String[4][2];
                    bonusDetails[0][0] = "Séries: ";
                    bonusDetails[0][1] = treinoFun.getSeries();
                    bonusDetails[1][0] = "Repetições: ";
                    bonusDetails[1][1] = treinoFun.getRepeticoes();
                    bonusDetails[2][0] = "Carga: ";
                    bonusDetails[2][1] = treinoFun.getCarga();
                    bonusDetails[3][0] = "Intervalo: ";
                    bonusDetails[3][1] = treinoFun.getIntervalo();

                    regCarga = treinoFun.getRegCarga();
                    regCargaRM = treinoFun.getRegCargaRM();
                }

                if (sub.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                    Alongamentos treinoFun = (Alongamentos) sub;
                    // Alongamentos gets only series and time and keeps bonusDetails null, so its
                    // row has no label table.
                    details += "Séries: " + treinoFun.getSeries() + "";
                    details2 += "Tempo: " + treinoFun.getTempo() + "";
                }

                // Empty observations and a lone "-" count as none.
                if (!sub.getObservacoes().isEmpty() && !sub.getObservacoes().equalsIgnoreCase("-")) {
                    observations = "" + sub.getObservacoes();
                }

                ListViewItem item = new ListViewItem(sub.getImageExercise(), sub.getNome(), machineNumber, details, details2, observations, sub.getSequencia(),
                        sub.getClass().getSimpleName(), sub.getPlano(), regCarga, regRepeticoes, regCargaRM, regDistancia, regCalorias, regFC,
                        sub.getLastRecord());
                item.labels = bonusDetails;
                item.videoLink = sub.getVideo();
                item.finalizado = sub.getFinalizado();
                item.datafinalizado = sub.getDatafinalizado();
                // Keeps the source exercise on the row, so the adapter can reach the full
                // SubPlanoTreino object.
                item.subPlanoTreino = sub;

                items.add(item);

                // Registers an observer for each exercise that is still missing its image;
                // equality on ExercicioObserver stops repeated builds from stacking duplicates.
                if (sub.getImageExercise() == null) {
                    alreadyLoaded++;
                    ExercicioObserver observer = new ExercicioObserver(sub);
                    sub.addObserver(observer);
                }
            }

            mHandler.removeMessages(0);
            // When every row lacks an image, the list is rebuilt at once. reloadCount goes 1, 2,
            // 3, 4 across the calls, so after a reset at most four builds run in a row before the
            // adapter is set anyway.
            if (alreadyLoaded == items.size() && reloadCount <= 3) {
                reloadListOfExercises();
                return;
            } else if (alreadyLoaded > listExercises.size() - 5 && alreadyLoaded != items.size() && listExercises.size() > 7 && reloadCount <= 3) {
                reloadListOfExercises();
                return;
            }
        }

        // Also runs for 'Z', where items is empty, so the plain ListView gets an empty adapter
        // while the expandable list shows the classes.
        adapter = new CustomListViewExercisesAdapter(getActivity(), items, id_planoTreino);
        listViewExercises.setAdapter(adapter);

        listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the row's closed overlay is visible, tapping does nothing.
                RelativeLayout itemRelativeLayoutExercisesClosed = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercisesClosed);
                if (itemRelativeLayoutExercisesClosed.getVisibility() == View.VISIBLE) {
                    return;
                }

                // Sequence and type are read from the row's views, not from items, so they must be
                // bound in the row layout by the adapter.
                TextView textViewSequence = (TextView) view.findViewById(R.id.itemTextViewSequence);
                TextView textViewTypePlan = (TextView) view.findViewById(R.id.itemTextViewTypePlan);
                String value = textViewSequence.getText().toString();
                String typePlan = textViewTypePlan.getText().toString();

                Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymMainActivity.class);
                intent.putExtra("numSocio", numSocio);
                intent.putExtra("resultTypePlan", typePlan);
                intent.putExtra("resultFromExercises", value);
                // Passes the fragment's current letter, which matches the rows shown because both
                // come from the same build.
                intent.putExtra("resultPlan", plano);
                startActivity(intent);
            }
        });
    }

    private void reloadListOfExercises() {
        // Detaches the adapter and builds again. The recursion depth is bounded by the reloadCount
        // check in loadListOfExercises.
        mHandler.removeMessages(0);

        listViewExercises.setAdapter(null);
        loadListOfExercises();
    }

    public void startInfo() {
        // Builds a fixed Portuguese info dialog about recommended group classes and shows it
        // through showAlertDialogMessage.
        String title = "Aulas de grupo recomendadas";
        String messsage = "Esta área serve apenas para visualizar as aulas de grupo recomendadas pelo Professor.\n"
                + "Para mais informações e Pré-Reservas das aulas de grupo, selecione no menu a opção 'Mapa de Aulas'.";

        showAlertDialogMessage(title, messsage);
    }


    /*
     *   STARTS THE MENU  AUXILIARY
     * */
    public void escolherTipoValor(ArrayList<String> nomeSpinerAux) {
        // Copies the entries and shows them as a dialog list. Choosing one sets the button text
        // and letter, switches to the exercise list, rebuilds it and updates the start/finish
        // label.
        final ArrayList<String> nomeSpiner = new ArrayList<String>();
        try {
            for (String verificaNomeSpiner : nomeSpinerAux) {
                nomeSpiner.add(verificaNomeSpiner);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Escolha um plano de treino")
                    .setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            spinnerPlanoTreino.setText(nomeSpiner.get(which));
                            // For example, "PLANO C" becomes "C" and then 'C'.
                            plano = (nomeSpiner.get(which).replace("PLANO ", "")).charAt(0);

                            expandableListExercisesListView.setVisibility(View.GONE);
                            linearLayoutExpandableList.setVisibility(View.GONE);
                            listViewExercises.setVisibility(View.VISIBLE);
                            belowPanel.setVisibility(View.VISIBLE);

                            // The retry budget is reset before the rebuild, so the new plan gets
                            // up to four builds.
                            reloadCount = 0;
                            loadListOfExercises();

                            // Runs after the rebuild so the label matches the newly chosen letter.
                            updateFinalize();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
        }
    }

    // token observer
    @Override
    public void onTokenChange(final Integer tokenStatus) {
        // Status 1 replays the request recorded in requestToReload and then clears it; any other
        // status logs the user out through the host activity.
        if (tokenStatus == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    // Replaying the finish flow reopens its confirmation dialog instead of posting
                    // immediately.
                    finalizeTrainingPlanRequest();
                }
                if (requestToReload == 2) {
                    loadTrainingPlan();
                }
                if (requestToReload == 3) {
                    startTrainingPlanRequest();
                }
            }
            // Cleared even when nothing was pending, so one renewal replays at most one request.
            requestToReload = null;
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }

    @Override
    public void updateFinalizados() {
    }
}
