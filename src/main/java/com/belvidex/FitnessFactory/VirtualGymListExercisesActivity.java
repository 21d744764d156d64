/*
 * Shows a gym client's current training plan and lets the client start, finish and log it, backed
 * by a REST API and the shared ListaPlanoTreino singleton. The fragment binds its views in
 * importarAssets, and init picks the plan type from SharedPreferences. loadTrainingPlan then
 * fetches the plan and feeds the response through preencherExerciciosPlanoTreino,
 * preencherDadosPlanoTreino and getTrainingPlans, which ends in initPlan and loadListOfExercises.
 * The current plan letter in plano drives every view: 'A', 'B' and so on show an exercise list,
 * and 'Z' shows group classes grouped by weekday. When a response carries a non-2xx status, the
 * request is recorded in requestToReload, an access token is regenerated, and onTokenChange
 * replays the request.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.belvidex.FitnessFactory.library.MenuTitles;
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
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that renders one training plan at a time; it also acts as the exercise adapter's
 * callback target and as an observer for the plan's sub-options menu and for token refreshes.
 */
public class VirtualGymListExercisesActivity extends Fragment implements TokenObserver, CustomListViewExercisesAdapter.ExerciseAtivity, CustomSubOptionsMenuApdater.Observer {
    /**
     * Shared store of the parsed exercises; loadTrainingPlan discards and recreates the singleton
     * before each fetch, so this reference is reassigned there rather than kept for the fragment's
     * lifetime.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private ListView listViewExercises;
    private TextView numEsquema;
    /**
     * Scheme number returned with the plan, shown through the edit_train_plan_4 format and also
     * saved to prefs as "numEsquema".
     */
    private Integer numEsquemaInt;
    private TextView inicioPlanoTextView;
    private TextView fimPlanoTextView;
    private TextView numIMC;
    private TextView novoTreinoTextView;
    private ImageView iconIMC;
    /**
     * Letter of the sub-plan being shown; 'Z' is reserved for group classes, and every request and
     * list rebuild reads this field.
     */
    private char plano;
    /**
     * Rows of the exercise list, rebuilt from scratch by each loadListOfExercises pass and read by
     * updateFinalizados and ExercicioObserver.
     */
    private List<ListViewItem> items;
    /**
     * Plan id as returned by the server, which differs from id_planoTreinoToOpen, the id the
     * client asked to open from prefs or from the history screen.
     */
    private Integer id_planoTreino;
    private Integer id_planoTreinoToOpen = null;
    private RelativeLayout relativeLayoutSize;
    private ImageButton imageButtonGoToData;
    private LinearLayout linearLayoutContainer;
    private CustomListViewExercisesAdapter adapter;
    /**
     * Counts loadListOfExercises passes, so that waiting for exercise images stops after a few
     * retries; user actions and onResume reset it to 0, and it is static, so it is shared by every
     * instance.
     */
    private static int varStatic;
    private Button botaoPlanoTreino;
    private Button botaoMapaAulas;
    private LinearLayout belowPanel;
    private LinearLayout linearLayoutTreinoAulas;
    private Button spinnerPlanoTreino;
    private TextView textViewMensagemAulas;
    private TextView exerciciosFinalizadosTextView;
    private LinearLayout linearLayoutEmpty;
    private LinearLayout linearLayoutBirthday;
    private ImageView imageViewIcon;
    private Button buttonCallToAction;
    private TextView finalizarTreinoTextView;
    private TextView textViewDescricao;
    private ExpandableListView expandableListExercisesListView;
    private ImageButton imageButtonShowColorCode;
    private LinearLayout linearLayoutExpandableList;
    /**
     * Token utility this fragment registers with when a response reports a non-2xx status; its
     * callback arrives in onTokenChange.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Kept so that showAlertDialogChoose can refuse to stack a second copy while one is showing.
     */
    AlertDialog alertDialogChoose;
    /**
     * Kept so that showAlertDialogChoose2 can avoid duplicates and initNoPlan can dismiss it when
     * "hideNotiMessage" is set.
     */
    AlertDialog alertDialogChoose2;
    /**
     * Result code that, for request code 1, makes onActivityResult rebuild the exercise list.
     */
    public static final  Integer EVOLUTIONS_EDITED = 12;
    /**
     * Letters of plans started but not yet finished, as listed under "getOpenPlans"; isFinalize
     * tests plano against it, and a successful finish removes the letter.
     */
    private ArrayList<String> openPlans;
    private int cont = 0;


    /**
     * One dialog shared by all requests; each request replaces it with a new one, and the response
     * handlers dismiss whichever is current at that time.
     */
    private ProgressDialog progressDialog;
    private Handler mHandler = new Handler();
    private Handler mHandler2 = new Handler();
    /**
     * Which request to replay after a token refresh: 1 finishes the plan, 2 reloads it, 3 starts
     * it, and null means none is pending.
     */
    private  Integer requestToReload = null;
    private ArrayList<SubPlanoTreino> listExercises;

    /**
     * Assigned in importarAssets, which onCreateView calls before anything else reads it.
     */
    SharedPreferences prefs;
    /**
     * Client status read from prefs (default 1) and handed to every new
     * CustomListViewExercisesAdapter.
     */
    int fk_idStatusClientes;
    SimpleDateFormat simpleDateFormatDataBase;

    /**
     * Both initPlan and loadListOfExercises stop early while this is not zero.
     */
    int n=0;
    /**
     * True only when the stored plan type is 2; it switches the empty state to "create a plan" and
     * hides the group-classes toggle.
     */
    private Boolean myPlans = false;
    private Boolean challenge = false;
    /**
     * Plan type from prefs: 1 is the default, 2 means the client's own plans, and a negative value
     * marks a challenge whose plan id is the negated value.
     */
    private Integer idTipoPlanoTreino = 1;
    /**
     * Holds "PLANO <letter>;" entries built by getTrainingPlans and stored under "listOfPlans".
     */
    StringBuilder planos;
    private String numSocio;
    /**
     * Controls whether the history menu item shows for plans not created by the client; it is
     * cleared for challenges and when no plan id is available.
     */
    private boolean showHistoryProfs = true;

    /**
     * Default video link from the last plan response, kept in a static field so it can be read
     * without a fragment instance.
     */
    public static String defaultVideoLink = "";

    /**
     * Finished and total exercise counts, recomputed by updateFinalizados over items.
     */
    int nFinalizados=0, nTotal=0;
    Boolean hasPlansGlobal = false;

    public VirtualGymListExercisesActivity(){

    }

    /**
     * Inflates the layout and binds views through importarAssets first, since that call is what
     * sets prefs. When the sub-options menu already holds an entry for the training-plan title, it
     * loads at once through init(true); either way it then asks CustomSubOptionsMenuApdater to
     * configure that menu for the hosting MainActivity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_exercises_listview, container, false);
        importarAssets(v);
        // Kept hidden until initPlan has data to show, so the empty layout skeleton never flashes.
        linearLayoutContainer.setVisibility(View.GONE);
        setHasOptionsMenu(true);
        this.numSocio = prefs.getString("numSocio", "");
        if (CustomSubOptionsMenuApdater.dinamicMenuItems!=null && CustomSubOptionsMenuApdater.dinamicMenuItems.containsKey(MenuTitles.title_Plano_Treino)){
            this.init(true);
        }
        CustomSubOptionsMenuApdater.configSubMenuDinamicMenu((MainActivity)getActivity(), MenuTitles.title_Plano_Treino);
        return v;
    }

    /**
     * Resolves the plan type, the myPlans and challenge flags and the plan id to open from prefs,
     * then either fetches the plan or shows the empty state. Example: a stored option of "-37"
     * gives idTipoPlanoTreino -37, so challenge becomes true, the history item is hidden, and
     * loadTrainingPlan later requests plan id 37 with type 4.
     */
    @Override
    public void init(Boolean hasPlanos) {
        this.hasPlansGlobal = hasPlanos;
        // Default plan type when nothing is stored: "2" (own plans) when the client may create
        // plans, otherwise "1".
        String val = "1";
        if (CustomSubOptionsMenuApdater.canCreatePlans){
            val="2";
        }

        // If the stored option is not an integer, the exception is swallowed and idTipoPlanoTreino
        // keeps its previous value, 1 on first use.
        try{
            this.idTipoPlanoTreino = Integer.valueOf(prefs.getString(MenuTitles.title_Plano_Treino+"_Option",val));
        }catch (Exception e){

        }

        if (this.idTipoPlanoTreino==2){
            myPlans = true;
        }else{
            myPlans = false;
        }

        // Only negative types count as challenges; for other types showHistoryProfs keeps whatever
        // value it had.
        if (this.idTipoPlanoTreino<0){
            challenge = true;
            showHistoryProfs = false;
        }else{
            challenge = false;
        }

        if (hasPlanos) {
            // verificar se já abriu um plano
            try {
                // A stored id is read only when the key exists; otherwise id_planoTreinoToOpen
                // stays as it was, null on first use, and loadTrainingPlan falls back to the
                // challenge id or to the empty state.
                if (prefs.contains(MenuTitles.title_Plano_Treino + "_IdPlanoTreino")){
                    id_planoTreinoToOpen = Integer.valueOf(prefs.getString(MenuTitles.title_Plano_Treino + "_IdPlanoTreino", val));
                }
            } catch (Exception e) {

            }
            loadTrainingPlan();
        } else {
            initNoPlan();
        }
        // Rebuilds the options menu so that onCreateOptionsMenu recalculates the history item's
        // visibility from the flags just set.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.own_plan_menu, menu);
        if (challenge!=null && myPlans!=null){
            menu.findItem(R.id.goToHistoric).setVisible(myPlans || showHistoryProfs);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ((MainActivity)getActivity()).listViewFragmentOptions.setVisibility(View.GONE);
        if (item.getItemId() == R.id.goToHistoric) {
            // Opens the history screen with request code 50000; onActivityResult treats result
            // 50001 from it as the choice of a plan to open.
            Intent i = new Intent(getActivity().getApplicationContext(),
                    VirtualGymTrainingPlanHistoryActivity.class);
            i.putExtra("numSocio", this.numSocio);
            i.putExtra("myPlans", this.myPlans);
            i.putExtra("id_planoTreinoOpen", this.id_planoTreino);
            startActivityForResult(i, 50000);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two returns. For request 1 with EVOLUTIONS_EDITED, only the local list is
        // rebuilt from the already loaded plan. For request 50000 with 50001, the chosen plan id
        // is saved and the whole plan is fetched again.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1 && resultCode == EVOLUTIONS_EDITED) {
            this.loadListOfExercises();
        }
        if (requestCode == 50000 && resultCode == 50001) {
            Bundle extras = data.getExtras();
            if (extras !=null){
                if (extras.containsKey("id_planoTreinoToOpen")){
                    this.id_planoTreinoToOpen = extras.getInt("id_planoTreinoToOpen");
                    // Saved under the same key that init reads, so the chosen plan is reopened the
                    // next time the fragment starts; the sub-menu is refreshed so it reflects the
                    // new plan.
                    prefs.edit().putString(MenuTitles.title_Plano_Treino + "_IdPlanoTreino", String.valueOf(id_planoTreinoToOpen)).apply();
                    CustomSubOptionsMenuApdater.getDinamicSubItemsByMtitle((MainActivity)getActivity(), prefs, MenuTitles.title_Plano_Treino,true,false);
                }
            }
            // Runs even when the result carried no extras, in which case the previous
            // id_planoTreinoToOpen is reloaded.
            loadTrainingPlan();
        }
    }


    /**
     * Switches to the empty-state panel and picks its message and action. For assigned plans, it
     * offers to notify a professional when "profANotificar" is stored and otherwise only shows a
     * message. For own plans, it offers "create new" only when the client may create plans;
     * otherwise it leaves the icon, text and button as they were.
     */
    public void initNoPlan(){
        //PREENCHER E MUDAR O LAYOUT
        linearLayoutContainer.setVisibility(View.GONE);
        // The call-to-action starts visible and is hidden only on the branch with no professional
        // to notify.
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        buttonCallToAction.setVisibility(View.VISIBLE);
        novoTreinoTextView.setVisibility(View.INVISIBLE);
        this.numEsquema.setVisibility(View.GONE);
        if (!myPlans){
            if (prefs.contains("profANotificar")){
                imageViewIcon.setImageResource(R.drawable.no_regist);
                textViewDescricao.setText(R.string.no_training_plan_dialog_message_prof2);
                buttonCallToAction.setText("Notificar Profissional");
                buttonCallToAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the notification composer prefilled with the professional's stored
                        // nickname and number and the training-plan subject.
                        Intent i = new Intent(getContext(),
                                VirtualGymNotificationSendNew.class);
                        i.putExtra("clientManager", prefs.getString("profANotificarNickname",""));
                        i.putExtra("clientManagerNum", prefs.getString("profANotificar",""));
                        i.putExtra("assunto", getString(R.string.training_plan_1));
                        startActivity(i);
                    }
                });
            }else{
                imageViewIcon.setImageResource(R.drawable.no_regist);
                textViewDescricao.setText(R.string.no_training_plan_dialog_message_prof);
                buttonCallToAction.setVisibility(View.GONE);
            }
        }else{
            if (CustomSubOptionsMenuApdater.canCreatePlans) {
                imageViewIcon.setImageResource(R.drawable.no_regist);
                textViewDescricao.setText(R.string.no_training_plan_dialog_message_cli);

                buttonCallToAction.setText(R.string.create_new);
                buttonCallToAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the history screen directly in add mode; request code 50000 means
                        // a newly created plan comes back through onActivityResult and is loaded.
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                VirtualGymTrainingPlanHistoryActivity.class);
                        i.putExtra("numSocio",VirtualGymListExercisesActivity.this.numSocio);
                        i.putExtra("myPlans",VirtualGymListExercisesActivity.this.myPlans);
                        i.putExtra("id_planoTreinoOpen",VirtualGymListExercisesActivity.this.id_planoTreino);
                        i.putExtra("goToAdd", true);
                        startActivityForResult(i, 50000);
                    }
                });
            }
        }

        // The birthday banner is checked in the empty state as well as in initPlan.
        this.checkBirthdayDateOfUser();
        // A pending notify-professional dialog is closed once "hideNotiMessage" has been stored.
        if (prefs.contains("hideNotiMessage") && alertDialogChoose2!=null)
            alertDialogChoose2.dismiss();
    }

    /**
     * Shows the loaded plan, fixes the current letter, wires the buttons and builds the first
     * list. getTrainingPlans calls it after setting plano, and it dismisses the progress dialog
     * that loadTrainingPlan opened. Example: a defaultPlan of 'C' with no exercises under 'C' is
     * replaced by 'A' before the list is built.
     */
    public void initPlan(){
        linearLayoutContainer.setVisibility(View.VISIBLE);
        linearLayoutEmpty.setVisibility(View.GONE);
        // While n is not zero, only the container is shown and none of the wiring below runs.
        if (n>0){
            return;
        }
        spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + plano);

        // Group classes ('Z') are never the starting view, so the list starts on plan A and the
        // user reaches classes through the toggle.
        if (plano == 'Z'){
            plano = 'A';
            spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + "A");
        }


        // VERIFICA SE EXISTEM EXERCICIOS NO PLANO DE TREINO, SE NÃO HOUVER ABRE 'A' QUE É O PADRÃO
        if (planoTreino.receberExerciciosPorPlano(plano) == 0){
            plano = 'A';
            spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + "A");
        }

        // Creates the lazy image adapter over the freshly filled plan, before the list rows read
        // exercise images.
        getAllImagesOfExercises();
        // Challenges hide the scheme number and the shortcut to training data.
        if (challenge) {
            this.numEsquema.setVisibility(View.GONE);
            this.imageButtonGoToData.setVisibility(View.GONE);
        }else{
            this.numEsquema.setVisibility(View.VISIBLE);
            this.imageButtonGoToData.setVisibility(View.VISIBLE);
        }
        this.numEsquema.setText(String.format(getString(R.string.edit_train_plan_4), numEsquemaInt));
        // Start and end dates come from prefs written moments earlier by
        // preencherDadosPlanoTreino.
        inicioPlanoTextView.setText(prefs.getString("inicioPlano", ""));
        fimPlanoTextView.setText(prefs.getString("fimPlano", ""));

        // The order matters here: the end date has to be on screen before it can be turned red.
        checkDateOfTraning();

        calcularMG_Actual();
        checkBirthdayDateOfUser();

        botaoPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botaoMapaAulas.setBackgroundResource(R.color.blackColor);
                botaoPlanoTreino.setBackgroundResource(R.color.gymColor);

                //Preenche os dados do exercicio com o Plano de Treino selecionado na lista
                imageButtonShowColorCode.setVisibility(View.VISIBLE);
                // Recovers the letter from the button label by removing the label string and one
                // space and keeping the first character, so a label text L showing "L B" gives
                // 'B'. This works only while the label has that exact form.
                plano = spinnerPlanoTreino.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label) + " ", "").charAt(0);

                spinnerPlanoTreino.setVisibility(View.VISIBLE);
                textViewMensagemAulas.setVisibility(View.INVISIBLE);

                expandableListExercisesListView.setVisibility(View.GONE);
                linearLayoutExpandableList.setVisibility(View.GONE);

                listViewExercises.setVisibility(View.VISIBLE);
                belowPanel.setVisibility(View.VISIBLE);
                // Resetting the counter gives the new list a fresh budget of image-wait retries.
                varStatic = 0;
                loadListOfExercises();
            }
        });

        botaoMapaAulas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botaoMapaAulas.setBackgroundResource(R.color.gymColor);
                botaoPlanoTreino.setBackgroundResource(R.color.blackColor);

                //Preenche os dados do exercicio com o Plano de Treino de Aulas
                imageButtonShowColorCode.setVisibility(View.GONE);
                // In classes mode the plan picker is hidden, and plano is set to 'Z' so that
                // loadListOfExercises builds the weekday groups instead of exercise rows.
                spinnerPlanoTreino.setVisibility(View.INVISIBLE);
                textViewMensagemAulas.setVisibility(View.VISIBLE);

                plano = 'Z';

                expandableListExercisesListView.setVisibility(View.VISIBLE);
                linearLayoutExpandableList.setVisibility(View.VISIBLE);

                listViewExercises.setVisibility(View.GONE);
                belowPanel.setVisibility(View.GONE);
                varStatic = 0;
                loadListOfExercises();
            }
        });

        spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored list looks like "PLANO A;PLANO B;", and Java's split drops the
                // trailing empty entry, so the dialog offers exactly ["PLANO A", "PLANO B"].
                ArrayList<String> nomeSpinner = new ArrayList<String>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));

                escolherTipoValor(nomeSpinner);

            }
        });

        // The first list build happens here, after plano has been validated and before the toggle
        // visibility below is decided.
        loadListOfExercises();

        novoTreinoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting is a server call whose success reloads the whole plan, so openPlans and
                // the start/finish buttons come from fresh data.
                startTrainingPlanRequest();
            }
        });

        this.finalizarTreinoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                finalizeTrainingPlanRequest();
            }
        });

        // Aulas de grupo (plano 'Z')
        listExercises = planoTreino.receberListaExercicios('Z');

        /* Lista de Plano de Treino (Planos 'A', 'B', 'C', etc) */
        if (listExercises.size() > 0 && !myPlans) {
            // Reached when the plan has group classes ('Z') and is not the client's own plan; the
            // toggle row appears and the list area gets a layout weight of 7.7 instead of the 8.4
            // used when the row is hidden.
            linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
            botaoMapaAulas.setVisibility(View.VISIBLE);
            botaoPlanoTreino.setVisibility(View.VISIBLE);
            relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 7.7));
        }else {
            /* Caso contrario */
            botaoMapaAulas.setVisibility(View.GONE);
            botaoPlanoTreino.setVisibility(View.GONE);
            linearLayoutTreinoAulas.setVisibility(View.GONE);
            relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) 8.4));
        }
        // Chooses between the start and finish buttons for the current letter; openPlans must
        // already have been filled by getTrainingPlans.
        this.updateFinalize();
        this.progressDialog.dismiss();
    }

    /**
     * Exactly one of "new training" and "finish training" is visible: new when the current letter
     * is not open, finish when it is.
     */
    public void updateFinalize() {
        if (isFinalize()){
            this.novoTreinoTextView.setVisibility(View.VISIBLE);
            this.finalizarTreinoTextView.setVisibility(View.GONE);
        }else{
            this.novoTreinoTextView.setVisibility(View.GONE);
            this.finalizarTreinoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation, then posts id_planoTreino and the current letter to
     * finishTrainingPlanOfClient. On success it closes the letter locally and lists any goals the
     * server reports as reached. A non-2xx status inside the body triggers a token refresh and a
     * replay through onTokenChange with code 1.
     */
    public void finalizeTrainingPlanRequest() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finalize_train_confirm_dialog_title).setMessage(R.string.finalize_train_confirm_dialog_message).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Failures to show the dialog, for example when the activity is gone, are
                    // swallowed, and the request is still sent.
                    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_train_data_progress_message));
                } catch (Exception ex) {

                }
                StringEntity entity = null;
                JSONObject jsonParam = new JSONObject();
                try {

                    getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                    jsonParam.put("id_planoTreino", VirtualGymListExercisesActivity.this.id_planoTreino);
                    jsonParam.put("plano", plano+"");

                    entity = new StringEntity(jsonParam.toString(), "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The token is reread from prefs on every request, so a token refreshed earlier is
                // picked up; "accessToken" is the fallback when none is stored.
                RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
                RestClient.postJson(getActivity(), Constants.BASE_URL,"api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + numSocio, entity,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                progressDialog.dismiss();
                                boolean update = true;
                                String response_string = null;
                                try {
                                    // If the bytes cannot be decoded, the body is treated as
                                    // empty, which then fails JSON parsing below and shows the
                                    // error toast.
                                    response_string = new String(response, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    response_string = "";
                                }

                                try {
                                    JSONObject jArray = new JSONObject(response_string);
                                    if (jArray.has("status")) {
                                        // A "status" field outside 200–299 means the call was not
                                        // accepted: update is cleared so the body is not read as a
                                        // result, and the request is remembered as 1 for replay
                                        // once a new token exists.
                                        if (jArray.getInt("status") < 200 || jArray.getInt("status") > 299) {
                                            update = false;
                                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                            mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
                                            requestToReload = 1;
                                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A body without a "status" field, or one that is not JSON, still
                                // reaches this block; a missing success key throws and shows the
                                // saving-error toast.
                                if (update) {
                                    try {
                                        JSONObject myJson = new JSONObject(response_string);
                                        int success = Integer.parseInt(myJson.getString("successFinishTrainingPlanOfClient"));
                                        if (success == 0) {
                                            Toast toast = Toast.makeText(getActivity().getBaseContext(),
                                                    R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG);
                                            toast.show();
                                        } else if (success == 1) {
                                            // Removing the letter makes isFinalize true again, so
                                            // updateFinalize switches back to "new training"
                                            // without a reload.
                                            openPlans.remove(String.valueOf(plano));
                                            updateFinalize();
                                            adapter.notifyDataSetChanged();
                                            Toast toast = Toast.makeText(getActivity(),
                                                    getString(R.string.finalize_train_success_toast_message1) + plano + getString(R.string.finalize_train_success_toast_message2), Toast.LENGTH_LONG);
                                            toast.show();

                                            // Each goal maps nomeMeta to diffDays, and an empty or
                                            // "null" day count becomes "0". Because a HashMap is
                                            // used, a repeated name keeps only its last count and
                                            // the display order is not the server's.
                                            JSONArray jArrayGoal = new JSONObject(response_string).getJSONArray("goalsReached");
                                            Map<String,String> goalsReached = new HashMap<>();
                                            if (jArrayGoal != null) {
                                                for (int h = 0; h < jArrayGoal.length(); h++) {
                                                    JSONObject jGoal = jArrayGoal.getJSONObject(h);
                                                    String nome = jGoal.getString("nomeMeta");
                                                    String diffDays = jGoal.getString("diffDays");
                                                    if (diffDays.length()==0 || diffDays.equals("null")) diffDays = "0";
                                                    goalsReached.put(nome,diffDays);
                                                }
                                            }
                                            // Mostra as metas atingidas
                                            if (goalsReached.size() != 0) {
                                                // The singular header is used for one goal, the
                                                // plural header plus a blank line for several, and
                                                // only with several goals does each line get a "- "
                                                // prefix.
                                                StringBuilder goalsMessage = new StringBuilder();
                                                if (goalsReached.size()==1){
                                                    goalsMessage.append(getString(R.string.goalReached_message));

                                                }else{
                                                    goalsMessage.append(getString(R.string.goalsReached_message)).append("\n\n");

                                                }

                                                // A count of 0 uses the goalsReached_message2
                                                // wording. Any other count is inserted between
                                                // message3 and message4 and ends the line; for
                                                // example, a goal X with "12" becomes "- X" +
                                                // message3 + "12" + message4 + newline when several
                                                // goals exist.
                                                for (Map.Entry<String,String> entry : goalsReached.entrySet()) {
                                                    String key = entry.getKey();
                                                    String value = entry.getValue();
                                                    if (Integer.parseInt(value)==0){
                                                        if (goalsReached.size()>1) goalsMessage.append("- ");
                                                        goalsMessage.append(key).append(getString(R.string.goalsReached_message2));
                                                    }else{
                                                        if (goalsReached.size()>1) goalsMessage.append("- ");
                                                        goalsMessage.append(key).append(getString(R.string.goalsReached_message3)).append(value).append(getString(R.string.goalsReached_message4)).append("\n");
                                                    }
                                                }

                                                showAlertDialogMessage(getString(R.string.goalsReached_title), goalsMessage.toString());
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Toast toast = Toast.makeText(getActivity().getBaseContext(),
                                                R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Network-level failure only shows a toast; the letter stays open
                                // and nothing is replayed.
                                progressDialog.dismiss();
                                Toast toast = Toast.makeText(getActivity().getBaseContext(),
                                        R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
            }
        }).setNegativeButton(getString(R.string.no), null);
        alert.show();
    }

    /**
     * Posts the client number, plan id and current letter to startTrainningPlan. On success the
     * whole plan is reloaded rather than patched locally, so openPlans, the finish button and the
     * exercise rows all come from the server.
     */
    public void startTrainingPlanRequest() {
        try {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.saving_train_data_progress_message));
        } catch (Exception ex) {

        }
        JSONObject jsonParam = new JSONObject();

        try {
            jsonParam.put("numSocio", numSocio);
            jsonParam.put("id_planoTreino", id_planoTreino);
            jsonParam.put("plano", String.valueOf(plano));
        } catch(JSONException e) {
            e.printStackTrace();
        }
        // If building the JSON failed, the entity still carries whatever fields were added before
        // the exception.
        StringEntity entity = new StringEntity(jsonParam.toString(), "UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL,"api.php?method=startTrainningPlan", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        boolean update = true;
                        String response_string = null;
                        try {
                            response_string = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            response_string = "";
                        }

                        try {
                            JSONObject jArray = new JSONObject(response_string);
                            if (jArray.has("status")) {
                                // Remembered as request 3 for replay; the progress dialog is
                                // handed to generateAccessToken and is not dismissed here.
                                if (jArray.getInt("status") < 200 || jArray.getInt("status") > 299) {
                                    update = false;
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
                                    requestToReload = 3;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Stops here so that a rejected-token response is not also reported as a
                        // failed start.
                        if (!update) return;

                        try {
                            JSONObject myJson = new JSONObject(response_string);
                            int success = Integer.parseInt(myJson.getString("successStartTrainningPlan"));
                            // Only "1" counts as success; any other value, a missing key or a
                            // non-numeric value shows the same starting-error toast.
                            if (success==1) {
                                progressDialog.dismiss();
                                loadTrainingPlan();
                            } else {
                                progressDialog.dismiss();
                                Toast toast = Toast.makeText(getActivity().getBaseContext(),
                                        R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(getActivity().getBaseContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
    }

    /**
     * True when the current letter is not among the open plans. Example: with openPlans ["B"] and
     * plano 'A' it returns true, so the "new training" action is shown. It fails if
     * getTrainingPlans has not filled openPlans yet.
     */
    public boolean isFinalize() {
        return !openPlans.contains(String.valueOf(plano));
    }

    @Override
    public void onResume() {
        // Rebuilds the list on every resume so that progress saved on other screens shows, then
        // puts back the scroll position captured in onPause.
        super.onResume();
        loadListOfExercises();
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
            listViewExercises.setAdapter(adapter);
            if (state != null) {
                listViewExercises.onRestoreInstanceState(state);
            }
        }
        // Reset after the rebuild, so the next user-driven rebuild starts with a full retry
        // budget.
        varStatic = 0;
    }

    /**
     * Scroll and selection state of the exercise list, captured in onPause and restored in
     * onResume.
     */
    Parcelable state;
    @Override
    public void onPause(){
        super.onPause();
        state = listViewExercises.onSaveInstanceState();
    }

    /**
     * Colours the end date red once the current moment is past the stored "fimPlano" parsed as
     * yyyy-MM-dd. The parsed date is midnight at the start of that day, so it already turns red
     * during the end day itself. A value that does not parse leaves the colour unchanged.
     */
    public void checkDateOfTraning() {
        mHandler2.removeMessages(0);

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        // Reads the same preferences file as the prefs field; the local variable only shadows it.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String hmfimPlano = prefs.getString("fimPlano", "");

        Date actualDate = new Date();
        Date finalDate = null;

        try {
            finalDate = dt.parse(hmfimPlano);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (finalDate != null && actualDate.after(finalDate)) {
            fimPlanoTextView.setTextColor(Color.RED);
        }
    }

    /*
    ALERT DIALOG GLOBALS
     */
    @Override
    public void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity());
        a_builder.setTitle(title);

        a_builder.setMessage(message);

        a_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        a_builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialogApoio = a_builder.create();
        dialogApoio.show();
    }

    /*
    CHOOSE OR NOT DIALOG
     */
    public void showAlertDialogChoose(String title, String message) {
        if (alertDialogChoose!=null && alertDialogChoose.isShowing())
            return;

        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity());
        a_builder.setTitle(title);

        a_builder.setMessage(message);

        a_builder.setPositiveButton(R.string.create_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //create new plan
                Intent i = new Intent(getActivity().getApplicationContext(),
                        VirtualGymTrainingPlanHistoryActivity.class);
                i.putExtra("numSocio",VirtualGymListExercisesActivity.this.numSocio);
                i.putExtra("myPlans",VirtualGymListExercisesActivity.this.myPlans);
                i.putExtra("id_planoTreinoOpen",VirtualGymListExercisesActivity.this.id_planoTreino);
                i.putExtra("goToAdd", true);

                startActivityForResult(i, 50000);

            }
        });
        a_builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        a_builder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogChoose = a_builder.create();
        alertDialogChoose.show();
    }

    /*
    CHOOSE OR NOT DIALOG
     */
    public void showAlertDialogChoose2(String title, String message) {
        if (alertDialogChoose2!=null && alertDialogChoose2.isShowing())
            return;

        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity());
        a_builder.setTitle(title);

        a_builder.setMessage(message);
        a_builder.setPositiveButton(R.string.notifiy_prof, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getContext(),
                        VirtualGymNotificationSendNew.class);
                i.putExtra("clientManager", prefs.getString("profANotificarNickname",""));
                i.putExtra("clientManagerNum", prefs.getString("profANotificar",""));
                i.putExtra("assunto", getString(R.string.training_plan_1));
                startActivity(i);
            }
        });

        a_builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        a_builder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogChoose2 = a_builder.create();
        alertDialogChoose2.show();

    }

    @Override
    public void registTrainingData(ListViewItem item) {
        Intent i = new Intent(getActivity().getApplicationContext(),
                VirtualGymInsertDataActivity.class);
        i.putExtra("nomeExercicio", item.title);
        if (id_planoTreinoToOpen!=null)
            i.putExtra("id_planoTreino", id_planoTreinoToOpen);
        else{
            if (idTipoPlanoTreino<0)
                i.putExtra("id_planoTreino", -idTipoPlanoTreino);
            else
                return;
        }
        // The exercise id is looked up by display name, so two exercises with the same name
        // resolve to whichever id the plan returns for that name.
        String idExercio = planoTreino.receberIdExerciciosPorNome(item.title);
        if (idExercio!=null) {
            i.putExtra("idExercicio", idExercio);
        }
        i.putExtra("numSocio", numSocio);
        // typePlan holds the simple class name set in loadListOfExercises, and matching is exact
        // and case-sensitive.
        switch (item.typePlan){
            case "Musculacao":
                i.putExtra("tipoPlanoTreino","MUSCULA\u00c7\u00c3O");
                break;
            case "TreinoFuncional":
                i.putExtra("tipoPlanoTreino","TREINO FUNCIONAL");
                break;
            case "CardioFitness":
                i.putExtra("tipoPlanoTreino","CARDIO FITNESS");
                break;
            default:
                return;
        }
        char plano = item.plano;
        String nExercicio = item.sequence;
        i.putExtra("plano", plano);
        i.putExtra("sequence", nExercicio);

        startActivityForResult(i, 1);
    }

    @Override
    public void updateFinalizados() {
        nFinalizados = 0;
        nTotal = 0;
        for(ListViewItem itemList : items) {
            if (itemList.finalizado) nFinalizados++;
            nTotal++;
        }
        exerciciosFinalizadosTextView.setText(String.format(getString(R.string.training_plan_4), nFinalizados, nTotal));
    }

    /**
     * Shows the birthday background and a greeting when today's day and month equal the first two
     * dash-separated parts of "dataDeNascimento". Every other outcome clears the background: no
     * match, a malformed value, or the default "-", which splits into an empty array so the index
     * lookup throws and the catch runs.
     */
    public void checkBirthdayDateOfUser() {
        try{
            SimpleDateFormat dt = new SimpleDateFormat("dd-MM");
            Date todaysDate = new Date();
            String todaysDateString = dt.format(todaysDate);
            String systemBirtdayDate = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("dataDeNascimento", "-");
            if (todaysDateString.contains("-") && systemBirtdayDate.contains("-")) {
                String[] todaysDateArr = todaysDateString.split("-");
                String[] systemBirtdayDateArr = systemBirtdayDate.split("-");

                linearLayoutBirthday.setBackgroundResource(0);
                // Index 1 is the month and index 0 the day, which assumes the stored value starts
                // with day, then month.
                if (Integer.parseInt(todaysDateArr[1]) == Integer.parseInt(systemBirtdayDateArr[1])) {
                    if (Integer.parseInt(todaysDateArr[0]) == Integer.parseInt(systemBirtdayDateArr[0])) {
                        // Parabens!
                        linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
                        try {
                            showAlertDialogMessage(getString(R.string.congrats), getString(R.string.congrats_message1) + "\n\nFitnessFactory" + getString(R.string.congrats_message2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    linearLayoutBirthday.setBackgroundResource(0);
                }
            } else {
                linearLayoutBirthday.setBackgroundResource(0);
            }
        }catch(Exception ex){
            linearLayoutBirthday.setBackgroundResource(0);
        }
    }

    /**
     * Builds the lazy image adapter over the current plan; it is kept in lazyAdapter and not
     * attached to any list here.
     */
    public void getAllImagesOfExercises(){
        lazyAdapter = new LazyAdapterExeImages(getActivity(), planoTreino, null, null);
    }

    /**
     * Shows the stored massa_gorda value and chooses one of five coloured icons from it, the
     * stored age and the stored sex. It reads the value that preencherDadosPlanoTreino writes,
     * where "---" marks a missing measurement.
     */
    public void calcularMG_Actual(){
        //IMC
        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String massa_gordaString = prefs.getString("massa_gorda","");
        // "---" and "null" stop early with "---" shown and the icon left untouched.
        if (		massa_gordaString.equalsIgnoreCase("---") ||
                massa_gordaString == null ||
                massa_gordaString.equalsIgnoreCase("null")
                ){
            numIMC.setText("---");
            return;
        }

        numIMC.setText(String.format(getString(R.string.training_plan_5),massa_gordaString));
        // massa_gorda must parse as a float and idade as an integer. If either does not parse,
        // the icon is left as it is. The text is set before parsing.
        float massa_gorda;
        int idade;
        try {
            massa_gorda = Float.parseFloat(massa_gordaString);

            idade = Integer.parseInt(prefs.getString("idade", ""));
        } catch (NumberFormatException e) {
            return;
        }
        boolean masculino = prefs.getString("sexo", "").equalsIgnoreCase("M");
        // The thresholds are upper bounds, tested in order blue, green, yellow, orange, with red
        // above the last one. They are picked first by sex, where "M" is tested case-insensitively
        // and everything else takes the second table, then by age band <26, <36, <46, <56 or
        // older. Example: a male aged 30 with 18.5 falls in the <36 band, passes 15 and stops at
        // 20, so green. A non-male aged 50 with 33 passes 25 and 31 and stops at 34, so yellow.
        if (masculino)
            if(idade < 26)
                if(massa_gorda <= 10)
                    //azul
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                else
                    if(massa_gorda <= 16)
                        //verde
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    else
                        if(massa_gorda <=20)
                            //amarelo
                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                        else
                            if(massa_gorda <=24)
                                //laranja
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                            else
                                //vermelho
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
            else
                if(idade < 36)
                    if(massa_gorda <= 15)
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    else
                        if(massa_gorda <= 20)
                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                        else
                            if(massa_gorda <=22)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                            else
                                if(massa_gorda <=24)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                else
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                else
                    if(idade < 46)
                        if(massa_gorda <= 18)
                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                        else
                            if(massa_gorda <= 23)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                            else
                                if(massa_gorda <=25)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                                else
                                    if(massa_gorda <=29)
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                    else
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    else
                        if(idade < 56)
                            if(massa_gorda <= 20)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                            else
                                if(massa_gorda <= 25)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                                else
                                    if(massa_gorda <=27)
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                                    else
                                        if(massa_gorda <=30)
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                        else
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                        else
                            if(massa_gorda <= 21)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                            else
                                if(massa_gorda <= 25)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                                else
                                    if(massa_gorda <=27)
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                                    else
                                        if(massa_gorda <=30)
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                        else
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
        else
            if(idade < 26)
                if(massa_gorda <= 19)
                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                else
                    if(massa_gorda <= 25)
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    else
                        if(massa_gorda <=28)
                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                        else
                            if(massa_gorda <=31)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                            else
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
            else
                if(idade < 36)
                    if(massa_gorda <= 20)
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    else
                        if(massa_gorda <= 25)
                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                        else
                            if(massa_gorda <=29)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                            else
                                if(massa_gorda <=33)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                else
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                else
                    if(idade < 46)
                        if(massa_gorda <= 23)
                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                        else
                            if(massa_gorda <= 29)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                            else
                                if(massa_gorda <=32)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                                else
                                    if(massa_gorda <=36)
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                    else
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    else
                        if(idade < 56)
                            if(massa_gorda <= 25)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                            else
                                if(massa_gorda <= 31)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                                else
                                    if(massa_gorda <=34)
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                                    else
                                        if(massa_gorda <=38)
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                        else
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                        else
                            if(massa_gorda <= 26)
                                iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                            else
                                if(massa_gorda <= 32)
                                    iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                                else
                                    if(massa_gorda <=35)
                                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                                    else
                                        if(massa_gorda <=38)
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                                        else
                                            iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
    }

    /**
     * Fetches the full plan for the client and resets the shared store first, so no exercises from
     * an earlier plan survive. On success the three parsers run in order and initPlan finishes the
     * screen. Any failure ends in initNoPlan.
     */
    public void loadTrainingPlan() {
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.wait),
                getString(R.string.training_plan_6));
        planoTreino.removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        RequestParams params = new RequestParams();

        params.put("numSocio", prefs.getString("numSocio", ""));
        // Challenges are always requested as type 4, whatever their negative value.
        if (idTipoPlanoTreino<0)
            params.put("fk_idTipoPlanoTreino", 4);
        else
            params.put("fk_idTipoPlanoTreino", idTipoPlanoTreino);

        // The id comes from the explicitly opened plan, otherwise from the challenge. Example:
        // idTipoPlanoTreino -12 sends fk_idTipoPlanoTreino 4 and id_planoTreino 12. With neither,
        // nothing is requested and the empty state is shown with the history item hidden.
        if (id_planoTreinoToOpen!=null)
            params.put("id_planoTreino",id_planoTreinoToOpen);
        else{
            if (idTipoPlanoTreino<0)
                params.put("id_planoTreino", -idTipoPlanoTreino);
            else {
                progressDialog.dismiss();
                showHistoryProfs = false;
                getActivity().invalidateOptionsMenu();
                initNoPlan();
                return;
            }
        }

        RestClient.currentToken = getContext().getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTrainingPlanInformationById", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        String response_string = null;
                        try {
                            response_string = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            response_string = "";
                        }

                        try {
                            JSONObject jArray = new JSONObject(response_string);
                            if (jArray.has("status")) {
                                // Remembered as request 2, so onTokenChange calls loadTrainingPlan
                                // again after a new token; the early return keeps the progress
                                // dialog open for the refresh.
                                if (jArray.getInt("status") < 200 || jArray.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
                                    requestToReload = 2;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jObj = new JSONObject(response_string);
                            // Any value other than 1, or a missing key, goes to the empty state.
                            if (jObj.getInt("successGetTrainingPlanInformationById") == 1) {
                                id_planoTreino = Integer.valueOf(jObj
                                        .getInt("id_planoTreino"));
                                numEsquemaInt = Integer.valueOf(jObj
                                        .getInt("numEsquema"));

                                int statusLeitura = jObj
                                        .getInt("statusLeitura");
                                // A statusLeitura of 0 means the plan message is still unread: it
                                // is marked read now, and the sub-menu is reloaded after parsing,
                                // at the end of this block.
                                if (statusLeitura == 0){
                                    CustomSubOptionsMenuApdater.setTrainingPlanMessageAsReaded(getActivity(), Integer.parseInt(prefs.getString("numSocio", "")), id_planoTreino);
                                }
                                // The plan and scheme ids are stored as strings and, unlike
                                // id_planoTreinoToOpen, are not read back anywhere in this class.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("numEsquema", String.valueOf(numEsquemaInt));
                                editor.putString("id_planoTreino", String.valueOf(id_planoTreino));
                                editor.apply();

                                // Each parser runs only if the previous one succeeded.
                                // getTrainingPlans calls initPlan itself, which dismisses the
                                // progress dialog, so the dialog is dismissed here only on failure
                                // paths.
                                boolean successStart = preencherExerciciosPlanoTreino(response_string);
                                if (successStart)
                                    successStart = preencherDadosPlanoTreino(response_string);
                                if (successStart) {
                                    boolean erro = getTrainingPlans(response_string);
                                    if (!erro){
                                        initNoPlan();
                                        progressDialog.dismiss();
                                    }
                                } else {
                                    initNoPlan();
                                    progressDialog.dismiss();
                                }

                                if (statusLeitura==0){
                                    CustomSubOptionsMenuApdater.reloadAfterReading((MainActivity)getActivity(), MenuTitles.title_Plano_Treino, prefs, true);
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
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        progressDialog.dismiss();
                        initNoPlan();
                    }
                });
    }

    /**
     * Parses "planExercises" into SubPlanoTreino subclasses and stores them in the shared plan,
     * then groups "evolutionsTypes" by training group. typePlan 3 becomes Musculacao, 2
     * CardioFitness, 1 TreinoFuncional, 4 Alongamentos and 5 AulasGrupo. Any missing key throws,
     * and the method returns false, but exercises inserted before the failure stay in the store.
     */
    public boolean preencherExerciciosPlanoTreino(String response_string) {

        // RECEBE EXERCICIOS E SEUS DADOS DE TREINO
        try {
            JSONArray jArray;
            JSONObject jData;
            // Read first, so a response without "defaultVideoLink" fails before any exercise is
            // inserted.
            defaultVideoLink = new JSONObject(response_string).getString("defaultVideoLink");
            jArray = new JSONObject(response_string).getJSONArray("planExercises");
            SubPlanoTreino treino;
            for (int i = 0; i < jArray.length(); i++) {
                jData = jArray.getJSONObject(i);
                treino = null;
                // typePlan arrives as a string holding a number; a value outside 1–5 leaves treino
                // null, so the row is skipped, though its "lastRecords" array is still required
                // below.
                switch (Integer.parseInt(jData.getString("typePlan"))) {
                    case 3:
                        String plano_musculacao = jData.getString("plano");
                        char plano_musculacaoC = plano_musculacao.charAt(0);
                        String nome = jData.getString("nome");
                        String sequencia = jData.getString("sequencia");
                        String series = jData.getString("series");
                        String carga = jData.getString("carga");
                        String repeticoes = jData.getString("repeticoes");
                        String intervalo = jData.getString("intervalo");
                        // Musculacao rows carry no time value, so the constructor receives an
                        // empty tempo.
                        String tempo = "";
                        String especificacao = jData.getString("especificacao");
                        String id = jData.getString("id");
                        String descricao = jData.getString("descricao");
                        String id_along = jData.getString("id_along");
                        String numeroMaq = jData.getString("numeroMaq");
                        String obs = jData.getString("observacoes");
                        String regCarga = jData.getString("regCarga");
                        String regCargaRM = jData.getString("regCargaRM");

                        treino = new Musculacao(plano_musculacaoC, nome, sequencia, series, carga, repeticoes, intervalo, tempo, especificacao, id, descricao, id_along, numeroMaq, obs, regCarga, regCargaRM);
                        this.planoTreino.insereExercicio(treino);
                        break;
                    case 2:
                        String plano_cardiofitness = jData.getString("plano");
                        char plano_cardiofitnessC = plano_cardiofitness.charAt(0);
                        String nome_cardiofitness = jData.getString("nome");
                        String sequencia_cardiofitness = jData.getString("sequencia");
                        String tempo_cardiofitness = jData.getString("tempo");
                        String velocidade_cardiofitness = jData.getString("velocidade");
                        String inclinacaoNivel_cardiofitness = jData.getString("inclinacaoNivel");
                        String fct = jData.getString("FCT");
                        String especificacao_cardiofitness = jData.getString("especificacao");
                        String id_cardiofitness = jData.getString("id");
                        String obs_cardiofitness = jData.getString("observacoes");
                        String regDistanciaC = jData.getString("regDistancia");
                        String regCaloriasC = jData.getString("regCalorias");
                        String regFrequenciaCardiacaC = jData.getString("regFC");

                        treino = new CardioFitness(
                                plano_cardiofitnessC,
                                nome_cardiofitness,
                                sequencia_cardiofitness,
                                tempo_cardiofitness,
                                velocidade_cardiofitness,
                                inclinacaoNivel_cardiofitness,
                                fct,
                                "",
                                especificacao_cardiofitness,
                                id_cardiofitness,
                                obs_cardiofitness,
                                regDistanciaC,
                                regCaloriasC,
                                regFrequenciaCardiacaC);
                        this.planoTreino.insereExercicio(treino);
                        break;
                    case 1:
                        String plano_funcional = jData.getString("plano");
                        char plano_funcionalC = plano_funcional.charAt(0);
                        String nome_funcional = jData.getString("nome");
                        String sequencia_funcional = jData.getString("sequencia");
                        String series_funcional = jData.getString("series");
                        String carga_funcional = jData.getString("carga");
                        String repeticoes_funcional = jData.getString("repeticoes");
                        String intervalo_funcional = jData.getString("intervalo");
                        String especificacao_funcional = jData.getString("especificacao");
                        String id_funcional = jData.getString("id");
                        String descricao_funcional = jData.getString("descricao");
                        String tempo_funcional = jData.getString("tempo");
                        String obs_funcional = jData.getString("observacoes");
                        String regCargaF = jData.getString("regCarga");
                        String regRepeticoesF = jData.getString("regRepeticoes");

                        treino = new TreinoFuncional(plano_funcionalC,
                                nome_funcional,
                                sequencia_funcional,
                                series_funcional,
                                carga_funcional,
                                repeticoes_funcional,
                                intervalo_funcional,
                                "",
                                especificacao_funcional,
                                id_funcional,
                                descricao_funcional,
                                tempo_funcional,
                                obs_funcional,
                                regCargaF,
                                regRepeticoesF);
                        this.planoTreino.insereExercicio(treino);
                        break;
                    case 4:
                        String plano_aulas = jData.getString("plano");
                        char plano_alungamentoC = plano_aulas.charAt(0);
                        String nome_aulas = jData.getString("nome");
                        String sequencia_aulas = jData.getString("sequencia");
                        String series_aulas = jData.getString("series");
                        String tempo_aulas = jData.getString("tempo");
                        String especificacao_aulas = jData.getString("especificacao");
                        String id_aulas = jData.getString("id");
                        String descricao_aulas = jData.getString("descricao");
                        String obs_aulas = jData.getString("observacoes");

                        treino = new Alongamentos(plano_alungamentoC, nome_aulas, sequencia_aulas, series_aulas,
                                tempo_aulas,
                                "", especificacao_aulas, id_aulas, descricao_aulas, obs_aulas);
                        this.planoTreino.insereExercicio(treino);
                        break;
                    case 5:
                        String nome_grupo = jData.getString("nome");
                        String sequencia_grupo = jData.getString("sequencia");
                        String diaSemana_grupo = jData.getString("dia_semana");
                        String hora_grupo = jData.getString("hora");
                        String duracao_grupo = jData.getString("duracao");
                        String gastoCalorico_grupo = jData.getString("gasto_calorico");
                        String localAtividade_grupo = jData.getString("localAtividade");
                        String nickname_grupo = jData.getString("nickname");
                        String numFuncionario_grupo = jData.getString("numFuncionario");
                        String nome_imagem_grupo = jData.getString("nome_imagem");
                        String descricao_breve_grupo = jData.getString("descricao_breve");
                        String code_grupo = jData.getString("code");
                        String lotacaoTotal_grupo = jData.getString("lotacaoTotal");
                        String especificacao_grupo = jData.getString("especificacao");
                        String id_grupo = jData.getString("id");
                        String observacoes_grupo = jData.getString("observacoes");

                        // Group classes ignore the server's "plano" and are always filed under
                        // 'Z', the letter the classes view loads.
                        treino = new AulasGrupo('Z', nome_grupo, sequencia_grupo, diaSemana_grupo, hora_grupo, duracao_grupo, gastoCalorico_grupo, localAtividade_grupo, nickname_grupo, numFuncionario_grupo,
                                nome_imagem_grupo, descricao_breve_grupo, code_grupo, lotacaoTotal_grupo, especificacao_grupo, id_grupo, observacoes_grupo);
                        this.planoTreino.insereExercicio(treino);
                        break;
                }
                // Read for every row before the null check, so a skipped type without
                // "lastRecords" still aborts the whole parse.
                JSONArray jArrayLast = jData.getJSONArray("lastRecords");


                if (treino != null) {

                    for (int h = 0; h < jArrayLast.length(); h++) {
                        JSONObject jLast = (JSONObject) jArrayLast.get(h);
                        Integer idEvolutive = jLast.getInt("id");
                        Integer fk_idRelacaoEvolucaoGruposTreino = jLast.getInt("fk_idRelacaoEvolucaoGruposTreino");
                        String registo =  jLast.getString("registo");
                        Integer idEvolucoesTreino = jLast.getInt("idEvolucoesTreino");
                        String descricao =  jLast.getString("descricao");
                        String iconName =  jLast.getString("iconName");
                        String abreviatura =  jLast.getString("abreviatura");
                        treino.addLastRecord(
                                new SubPlanoTreino.Record(idEvolutive, fk_idRelacaoEvolucaoGruposTreino, registo, idEvolucoesTreino, descricao, iconName, abreviatura)
                        );
                    }
                    // The video flag, the finished flag (true only for "1") and the plan-exercise
                    // id are set after construction on every stored type.
                    treino.setVideo(jData.getString("hasVideo"));
                    treino.setFinalizado(jData.getString("finalizado").equals("1"));
                    treino.setId_planoExercicio(Integer.parseInt(jData.getString("id_planoExercicio")));
                }


            }
            //RECEBE EVOLUCOES


            JSONArray jArrayEvolutions;
            // Example: two evolution rows with idGruposPlanoTreino 3 and one with 5 give {3: [e1,
            // e2], 5: [e3]}, each list keeping response order.
            jArrayEvolutions = new JSONObject(response_string).getJSONArray("evolutionsTypes");
            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> map = new HashMap<>();
            for (int i = 0; i < jArrayEvolutions.length(); i++) {
                jData = jArrayEvolutions.getJSONObject(i);
                Integer idGruposPlanoTreino = jData.getInt("idGruposPlanoTreino");
                Integer idRelacaoEvolucaoGruposTreino = jData.getInt("idRelacaoEvolucaoGruposTreino");
                String descricaoGrupoTreino =  jData.getString("descricaoGrupoTreino");
                String chartIndex =  jData.getString("chartIndex");
                Integer idEvolucoesTreino = jData.getInt("idEvolucoesTreino");
                String descricao =  jData.getString("descricao");
                String iconName =  jData.getString("iconName");
                String abreviatura =  jData.getString("abreviatura");
                String tipoResposta =  jData.getString("tipoResposta");
                String regex =  jData.getString("regex");
                EvolucaosPlanoTreino evolution = new EvolucaosPlanoTreino(
                        idRelacaoEvolucaoGruposTreino,
                        idGruposPlanoTreino,
                        descricaoGrupoTreino,
                        chartIndex,
                        idEvolucoesTreino,
                        descricao,
                        iconName,
                        abreviatura,
                        tipoResposta,
                        regex);
                if (map.containsKey(idGruposPlanoTreino)) {
                    map.get(idGruposPlanoTreino).add(
                            evolution
                    );
                } else {
                    map.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    map.get(idGruposPlanoTreino).add(
                            evolution
                    );
                }
            }

            // The map is handed to the shared plan only after all rows parse, so a failure here
            // leaves the previous evolution map in place.
            planoTreino.setEvolucoesPlanoTreino(map);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the plan's header data from the optional "getDataTrainingPlan" array into prefs,
     * where initPlan, calcularMG_Actual and other screens read it. Rows are written one after
     * another, so when several exist the last one wins. A missing field throws and returns false,
     * but rows written before the failure stay applied.
     */
    public boolean preencherDadosPlanoTreino(String response_string) {
        try {
            JSONArray jArray;
            JSONObject jData;
            jArray = new JSONArray();
            // Without the key the array stays empty, nothing is written, and the method still
            // returns true.
            if (new JSONObject(response_string).has("getDataTrainingPlan")) jArray = new JSONObject(response_string).getJSONArray("getDataTrainingPlan");
            for (int i = 0; i < jArray.length(); i++) {
                jData = jArray.getJSONObject(i);
                String patologias = getString(R.string.no_pathologies);


                // A "null" body-fat value is stored as "---", the sentinel calcularMG_Actual
                // checks for.
                String mg = (jData.getString("massa_gorda" ) == null || jData.getString("massa_gorda" ).equalsIgnoreCase("null")) ? "---" : jData.getString("massa_gorda" );
                // Starts from pathologies_1, appends the string for each flag equal to 1, and ends
                // with ".". Example: cifose 1 and every other flag 0 gives pathologies_1 +
                // pathologies_2 + ".". A single missing or non-numeric flag replaces the whole
                // text with no_pathologies.
                try{
                    patologias = getString(R.string.pathologies_1);
                    int cifose = Integer.parseInt(jData.getString("cifose"));
                    if (cifose == 1) {
                        patologias += getString(R.string.pathologies_2);
                    }
                    int hiperlordose = Integer.parseInt(jData.getString("hiperlordose"));
                    if (hiperlordose == 1) {
                        patologias += getString(R.string.pathologies_3);
                    }
                    int escoliose = Integer.parseInt(jData.getString("escleose"));
                    if (escoliose == 1) {
                        patologias += getString(R.string.pathologies_4);
                    }
                    int costa_plana = Integer.parseInt(jData.getString("costa_plana"));
                    if (costa_plana == 1) {
                        patologias += getString(R.string.pathologies_5);
                    }
                    int genu_recurvado = Integer.parseInt(jData.getString("genorecurvado"));
                    if (genu_recurvado == 1) {
                        patologias += getString(R.string.pathologies_6);
                    }
                    int genu_flexo = Integer.parseInt(jData.getString("genoflexo"));
                    if (genu_flexo == 1) {
                        patologias += getString(R.string.pathologies_7);
                    }
                    int genu_valgo = Integer.parseInt(jData.getString("genovalgo"));
                    if (genu_valgo == 1) {
                        patologias += getString(R.string.pathologies_8);
                    }
                    int genu_varo = Integer.parseInt(jData.getString("genovaro"));
                    if (genu_varo == 1) {
                        patologias += getString(R.string.pathologies_9);
                    }
                    int pes_plano = Integer.parseInt(jData.getString("pe_plano"));
                    if (pes_plano == 1) {
                        patologias += getString(R.string.pathologies_10);
                    }
                    int pes_cavo = Integer.parseInt(jData.getString("pe_cavo"));
                    if (pes_cavo == 1) {
                        patologias += getString(R.string.pathologies_11);
                    }
                    int pes_supinado = Integer.parseInt(jData.getString("pe_supinado"));
                    if (pes_supinado == 1) {
                        patologias += getString(R.string.pathologies_12);
                    }
                    int pes_pronado = Integer.parseInt(jData.getString("pe_pronado"));
                    if (pes_pronado == 1) {
                        patologias += getString(R.string.pathologies_13);
                    }
                    int pes_abduto = Integer.parseInt(jData.getString("pe_abduto"));
                    if (pes_abduto == 1) {
                        patologias += getString(R.string.pathologies_14);
                    }
                    int pes_convergente = Integer.parseInt(jData.getString("pe_convergente"));
                    if (pes_convergente == 1) {
                        patologias += getString(R.string.pathologies_15);
                    }

                    patologias += ".";
                }catch(Exception ex){
                    patologias = getString(R.string.no_pathologies);
                }

                SharedPreferences.Editor editor = prefs.edit();
                // "ownOlanData" is present only while the client is viewing their own plans.
                if (myPlans) {
                    editor.putString("ownOlanData", "1");
                }else{
                    editor.remove("ownOlanData");
                }
                //Guarda os dados do plano de treino
                editor.putString("programaTreino", String.format(getString(R.string.training_plan_7),jData.getString("Objectivo")));
                editor.putString("emailProf", jData.getString("email"));
                editor.putString("metodoTreino", " " + jData.getString("metodoTreino"));
                editor.putString("modoAplicacao", " " + jData.getString("modoAplicacao"));
                editor.putString("tipoTrabalhoMuscular", " " + jData.getString("tipoTrabalhoMuscular"));
                editor.putString("intensidade", " " + jData.getString("intensidade"));
                editor.putString("altura", " " + jData.getString("altura") + "cm");
                editor.putString("peso", " " + jData.getString("peso") + "Kg");
                editor.putString("massa_gorda", mg);
                editor.putString("frequenciaTreino", " " + jData.getString("frequencia") + "x p/ semana");
                editor.putString("observacoesTreino", " " + jData.getString("observacoes"));
                editor.putString("professor", " " + jData.getString("Professor"));
                // The plan type shown elsewhere is always stored as the weight-training label,
                // whatever the exercise types are.
                editor.putString("tipoPlanoTreino", "MUSCULA\u00c7\u00c3O");
                editor.putString("inicioPlano", jData.getString("inicio")); //data
                editor.putString("fimPlano", jData.getString("fim"));//data
                editor.putString("patologias", patologias);

                editor.apply();


            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the plan letters, the open plans and the default letter, then calls initPlan. It
     * returns false only on a JSON error; the caller then shows the empty state, and planos may
     * already have been changed. A missing "getNumberTrainingPlans" or "getOpenPlans" counts as
     * such an error.
     */
    public boolean getTrainingPlans(String response_string) {
        StringBuilder almdSuccPlans = new StringBuilder();
        try {
            JSONArray jArray = new JSONObject(response_string)
                    .getJSONArray("getNumberTrainingPlans");
            // Two forms are built from the same letters: "PLANO A;PLANO B;" for the picker and
            // "A;B;" for the rotation below.
            planos = new StringBuilder();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jData = jArray.getJSONObject(i);
                planos.append("PLANO " + jData.getString("plano"));
                planos.append(";");
                almdSuccPlans.append(jData.getString("plano") + ";");
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("listOfPlans", planos.toString());
            // Saving string
            editor.apply();
            // The day is compared as a dd-MM-yyyy string. The first call stores today, and later,
            // when the day changes or no "LastTrainingPlan" is stored, the stored date is updated
            // and the next letter is chosen.
            String dataOQualSComparado = (String) DateFormat
                    .format("dd-MM-yyyy", new java.util.Date().getTime());
            String ultima = prefs.getString("LastTrainingPlanDate", "");
            if (ultima.length() == 0) {
                editor.putString("LastTrainingPlanDate", dataOQualSComparado);
                editor.commit();
                ultima = dataOQualSComparado;
            }
            // Se a data mudou desde a última verificação, avança para o plano seguinte
            if (!ultima.equalsIgnoreCase(dataOQualSComparado)||!prefs.contains("LastTrainingPlan")){
                // guarda ultima data
                editor.putString("LastTrainingPlanDate",
                        dataOQualSComparado);
                // guarda o plano seguinte ao ultimo
                String plano = prefs.getString("LastTrainingPlan", "");
                // With no previous letter, "planoTreinoMenu" is set to "A" and "LastTrainingPlan"
                // is left unset.
                if (plano.length() == 0) {
                    editor.putString("planoTreinoMenu", "A");
                    editor.commit();
                } else {
                    String planosJuntos = almdSuccPlans.toString();
                    String[] array = planosJuntos.split(";");
                    // Advances cyclically through the letters. Example: with "A;B;C", a stored "C"
                    // wraps to "A" and a stored "A" becomes "B". A stored letter that is no longer
                    // in the list leaves the value unchanged.
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].equalsIgnoreCase(plano)) {
                            if (i == (array.length - 1))
                                editor.putString("LastTrainingPlan",
                                        array[0]);
                            else
                                editor.putString("LastTrainingPlan",
                                        array[i + 1]);
                        }
                    }
                }
                editor.commit();
            }



            // Rebuilt on every load, so a letter finished on another device no longer counts as
            // open.
            jArray = new JSONObject(response_string).getJSONArray("getOpenPlans");
            openPlans = new ArrayList<String>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jData = jArray.getJSONObject(i);
                openPlans.add(jData.getString("nome"));
            }

            // The server's default letter is used when present, otherwise 'A'; initPlan then moves
            // it to 'A' if it is 'Z' or has no exercises.
            if (new JSONObject(response_string).has("defaultPlan"))
                plano = new JSONObject(response_string).getString("defaultPlan").charAt(0);
            else
                plano = 'A';


            // Called inside the try, so a JSON error thrown while initPlan runs also makes this
            // method return false.
            initPlan();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the live list that isFinalize reads, not a copy; it is null until getTrainingPlans
     * has run.
     */
    @Override
    public ArrayList<String> getOpenPlans() {
        return this.openPlans;
    }

    /**
     * Rebuilds the visible list for the current letter. For 'Z' it fills the expandable weekday
     * view; for other letters it builds one row per exercise, waits a few passes for missing
     * images, then installs a new list adapter and item click handler. Observers from the previous
     * pass are removed first, so every pass starts from a clean set of rows and observers.
     */
    private void loadListOfExercises() {
        if (n !=0 ) return;
        // Counted before any retry decision, so the first pass runs with 1 after a reset; retries
        // continue while the count is at most 3.
        varStatic++;
        removeExercicioObservers();
        items = new ArrayList<>();
        // The store keeps its exercise order, which is the order the rows and the weekday groups
        // follow.
        listExercises = planoTreino.receberListaExercicios(plano);

        // Recreated on every pass so that switching back to 'Z' does not duplicate groups.
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<String, List<ListViewItemClasses>>();

        List<ListViewItemClasses> segundaFeiraList = new ArrayList<>();
        List<ListViewItemClasses> tercaFeiraList = new ArrayList<>();
        List<ListViewItemClasses> quartaFeiraList = new ArrayList<>();
        List<ListViewItemClasses> quintaFeiraList = new ArrayList<>();
        List<ListViewItemClasses> sextaFeiraList = new ArrayList<>();
        List<ListViewItemClasses> sabadoList = new ArrayList<>();
        List<ListViewItemClasses> domingoList = new ArrayList<>();


        // diaSemana 0–6 maps to Monday through Sunday in Portuguese. Headers are added in order of
        // first appearance, not weekday order, and any other number is ignored. Each group reuses
        // one list, so repeated puts under the same key only replace it with itself.
        if (plano == 'Z') {
            for (int i = 0; i < listExercises.size(); i++) {
                // Every exercise filed under 'Z' is expected to be an AulasGrupo, since the parser
                // sends only typePlan 5 there.
                AulasGrupo aula = (AulasGrupo) listExercises.get(i);
                if (Integer.parseInt(aula.getdiaSemana()) == 0) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("Segunda-Feira")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("Segunda-Feira");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    segundaFeiraList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("Segunda-Feira", segundaFeiraList);
                } else if (Integer.parseInt(aula.getdiaSemana()) == 1) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("Ter\u00e7a-Feira")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("Ter\u00e7a-Feira");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    tercaFeiraList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("Ter\u00e7a-Feira", tercaFeiraList);
                } else if (Integer.parseInt(aula.getdiaSemana()) == 2) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("Quarta-Feira")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("Quarta-Feira");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    quartaFeiraList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("Quarta-Feira", quartaFeiraList);
                } else if (Integer.parseInt(aula.getdiaSemana()) == 3) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("Quinta-Feira")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("Quinta-Feira");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    quintaFeiraList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("Quinta-Feira", quintaFeiraList);
                } else if (Integer.parseInt(aula.getdiaSemana()) == 4) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("Sexta-Feira")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("Sexta-Feira");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    sextaFeiraList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("Sexta-Feira", sextaFeiraList);
                } else if (Integer.parseInt(aula.getdiaSemana()) == 5) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("S\u00e1bado")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("S\u00e1bado");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    sabadoList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("S\u00e1bado", sabadoList);
                } else if (Integer.parseInt(aula.getdiaSemana()) == 6) {
                    boolean jaAdicionado = false;
                    for (String s : listDataHeader) {
                        if (s.equals("Domingo")) {
                            jaAdicionado = true;
                        }
                    }
                    if (jaAdicionado == false) {
                        listDataHeader.add("Domingo");
                    }
                    String diaSemana = aula.getdiaSemana();
                    String horaAula = aula.getHora();
                    String descricaoAula = aula.getNome();
                    String duracaoAula = aula.getDuracao();
                    String gastoCaloricoAula = aula.getGastoCalorico();
                    String localAtividadeAula = aula.getLocalAtividade();
                    String nicknameAula = aula.getNickname();
                    String numFuncionarioAula = aula.getNumFuncionario();
                    String nome_imagemAula = aula.getFigura();
                    String descricao_breveAula = aula.getDescricaoBreve();
                    String codeAula = aula.getCode();
                    String lotacaoTotalAula = aula.getLotacaoTotal();
                    String observacoesAula = aula.getObservacoes();

                    domingoList.add(new ListViewItemClasses(diaSemana, horaAula, descricaoAula, duracaoAula, gastoCaloricoAula, localAtividadeAula, nicknameAula,
                            numFuncionarioAula, nome_imagemAula, descricao_breveAula, codeAula, lotacaoTotalAula, observacoesAula));
                    listDataChild.put("Domingo", domingoList);
                }
            }
            // All groups are expanded at once, so the classes view opens fully unfolded.
            CustomExpandableListViewTrainingClassesAdapter customExpandableListViewTrainingClassesAdapter = new CustomExpandableListViewTrainingClassesAdapter(getActivity(), listDataHeader, listDataChild);
            expandableListExercisesListView.setAdapter(customExpandableListViewTrainingClassesAdapter);

            for (int i = 0; i < customExpandableListViewTrainingClassesAdapter.getGroupCount(); i++) {
                expandableListExercisesListView.expandGroup(i);
            }




        } else {
            // Counts rows whose exercise has no image yet, to decide below whether to rebuild
            // again.
            int wasNull = 0;
            for (int i = 0; i < listExercises.size(); i++) {
                String[][] mlabels = null;
                SubPlanoTreino exe = listExercises.get(i);
                String campoLeft = "";
                String campoRight = "";
                String maq = "";
                String observacoes = "";
                String regCarga = "";
                String regCargaRM = "";
                String regRepeticoesTF = "";
                String regFrequenciaCardiacaC = "";
                String regDistanciaC = "";
                String regCaloriasC = "";

                // Type detection compares simple class names without regard to case, so renaming
                // one of these classes would silently drop its details from the row.
                if (exe.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                    TreinoFuncional aux = (TreinoFuncional) exe;
                    // campoLeft and campoRight are the two text columns of the row; mlabels holds
                    // the same values as [label, value] pairs in the order the adapter shows them.
                    campoLeft = "S\u00e9ries: " + aux.getSeries();
                    campoLeft += "\nCarga: " + aux.getCarga();
                    campoLeft += "\nTempo: " + aux.getTempo();
                    campoRight = "Repeti\u00e7\u00f5es: " + aux.getRepeticoes();
                    campoRight += "\nIntervalo: " + aux.getIntervalo();

                    mlabels = new String[5][2];
                    mlabels[0][0] = "S\u00e9ries: ";
                    mlabels[0][1] = aux.getSeries();
                    mlabels[1][0] = "Repeti\u00e7\u00f5es: ";
                    mlabels[1][1] = aux.getRepeticoes();
                    mlabels[2][0] = "Carga: ";
                    mlabels[2][1] = aux.getCarga();
                    mlabels[3][0] = "Intervalo: ";
                    mlabels[3][1] = aux.getIntervalo();
                    mlabels[4][0] = "Tempo: ";
                    mlabels[4][1] = aux.getTempo();

                    regCarga = aux.getRegCarga();
                    regRepeticoesTF = aux.getRegRepeticoes();
                }
                if (exe.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                    CardioFitness aux = (CardioFitness) exe;
                    campoLeft += "Velocidade: " + aux.getVelocidade();
                    campoLeft += "\nInclina\u00e7\u00e3o/N\u00edvel: " + aux.getInclinacaoNivel();
                    campoRight += "Tempo: " + aux.getTempo();
                    campoRight += "\nF.C.: " + aux.getFCT();

                    mlabels = new String[4][2];
                    mlabels[0][0] = "Velocidade: ";
                    mlabels[0][1] = aux.getVelocidade();
                    mlabels[1][0] = "Tempo: ";
                    mlabels[1][1] = aux.getTempo();
                    mlabels[2][0] = "Inclina\u00e7\u00e3o/N\u00edvel: ";
                    mlabels[2][1] = aux.getInclinacaoNivel();
                    mlabels[3][0] = "F.C.: ";
                    mlabels[3][1] = aux.getFCT();

                    regDistanciaC = aux.getRegDistancia();
                    regFrequenciaCardiacaC = aux.getRegFrequenciaCardiaca();
                    regCaloriasC = aux.getRegCalorias();
                }
                if (exe.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                    Musculacao aux = ((Musculacao) exe);
                    maq = aux.getNumeroMaquina();
                    // A machine number of "0" means no machine, so that row shows no machine line.
                    if (maq.equals("0"))
                        maq = "";
                    else
                        maq = "M\u00e1quina N\u00ba: " + maq;
                    campoLeft += "S\u00e9ries: " + aux.getSeries();
                    campoLeft += "\nCarga: " + aux.getCarga();
                    campoRight += "Repeti\u00e7\u00f5es: " + aux.getRepeticoes();
                    campoRight += "\nIntervalo: " + aux.getIntervalo();

                    mlabels = new String[4][2];
                    mlabels[0][0] = "S\u00e9ries: ";
                    mlabels[0][1] = aux.getSeries();
                    mlabels[1][0] = "Repeti\u00e7\u00f5es: ";
                    mlabels[1][1] = aux.getRepeticoes();
                    mlabels[2][0] = "Carga: ";
                    mlabels[2][1] = aux.getCarga();
                    mlabels[3][0] = "Intervalo: ";
                    mlabels[3][1] = aux.getIntervalo();

                    regCarga = aux.getRegCarga();
                    regCargaRM = aux.getRegCargaRM();
                }
                // Stretching rows get only series and time text and no labels, so their mlabels
                // stays null.
                if (exe.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                    Alongamentos aux = ((Alongamentos) exe);
                    campoLeft += "S\u00e9ries: " + aux.getSeries();
                    campoRight += "Tempo: " + aux.getTempo();
                }
                // Empty notes and a bare "-" are treated as having no notes.
                if (!exe.getObservacoes().isEmpty() && !exe.getObservacoes().equalsIgnoreCase("-")) {
                    observacoes += exe.getObservacoes();
                }
                // typePlan is stored as the simple class name, which registTrainingData later
                // matches exactly.
                ListViewItem item = new ListViewItem(exe.getImageExercise(), exe.getNome(), maq, campoLeft, campoRight, observacoes,
                        exe.getSequencia(), exe.getClass().getSimpleName(), exe.getPlano(), regCarga,
                        regRepeticoesTF, regCargaRM, regDistanciaC, regCaloriasC, regFrequenciaCardiacaC, exe.getLastRecord());
                item.labels = mlabels;
                item.videoLink = exe.getVideo();
                item.finalizado = exe.getFinalizado();
                item.datafinalizado = exe.getDatafinalizado();
                item.subPlanoTreino=exe;
                items.add(item);
                //verifica e atualiza foto do exercicio se necessario
                if (exe.getImageExercise() == null) {
                    // Each pass registers one ExercicioObserver for each exercise that still has
                    // no image, after removing those of the previous pass. When the image arrives,
                    // the observers copy it into the matching rows and refresh the adapter.
                    ExercicioObserver exercicioObserver = new ExercicioObserver(exe);
                    exe.addObserver(exercicioObserver);
                    exercicioObservers.add(exercicioObserver);
                    wasNull++;
                }
            }
            // Drops any queued handler messages before possibly rebuilding again.
            mHandler.removeMessages(0);

            // When every row lacks an image, the list is rebuilt at once, and recursion stops once
            // the counter passes 3. The rebuild is synchronous, so this is at most a few immediate
            // passes, not a timed wait. An empty plan also matches here, because 0 equals 0.
            if (wasNull == items.size() && varStatic <= 3) {
                reloadListOfExercises();
                return;
            }
            // Also rebuilds when more than 7 exercises exist and all but fewer than five of them
            // are missing images. Example: 10 exercises with 6 missing gives 6 > 5, so it
            // rebuilds; with 4 missing it does not, and observers fill the images later.
            if (wasNull > (listExercises.size() - 5) && wasNull != items.size() && listExercises.size() > 7) {
                if (varStatic <= 3) {
                    reloadListOfExercises();
                    return;
                }
            }

        }
        // A new adapter is created on every completed pass, even in classes mode, where the plain
        // list is hidden.
        adapter = new CustomListViewExercisesAdapter(getActivity(), items, id_planoTreino);
        adapter.setFk_idTipoCliente(fk_idStatusClientes);
        listViewExercises.setAdapter(adapter);
        // Counters are refreshed from the new items, so they always describe the rows on screen.
        updateFinalizados();


        // Opens the detail screen for the tapped row with the row's sequence and type text and the
        // current letter. It follows the same plan id rule as registTrainingData and does nothing
        // when no id is known.
        listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A row showing its closed overlay ignores taps.
                if (((RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercisesClosed)).getVisibility() == View.VISIBLE) return;
                String resultFromExercises = ((TextView) view.findViewById(R.id.itemTextViewSequence)).getText().toString();
                String resultTypePlan = ((TextView) view.findViewById(R.id.itemTextViewTypePlan)).getText().toString();
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        VirtualGymMainActivity.class);
                intent.putExtra("numSocio",VirtualGymListExercisesActivity.this.numSocio);
                intent.putExtra("resultTypePlan", resultTypePlan);
                intent.putExtra("resultFromExercises", resultFromExercises);
                intent.putExtra("resultPlan", plano);
                if (id_planoTreinoToOpen!=null)
                    intent.putExtra("id_planoTreino",id_planoTreinoToOpen);
                else{
                    if (idTipoPlanoTreino<0)
                        intent.putExtra("id_planoTreino", -idTipoPlanoTreino);
                    else
                        return;
                }

                startActivity(intent);

            }
        });
    }

    /**
     * Detaches the old adapter before rebuilding, so the list never shows rows whose items have
     * just been replaced.
     */
    private void reloadListOfExercises() {
        mHandler.removeMessages(0);
        listViewExercises.setAdapter(null);
        loadListOfExercises();
    }

    List<String> listDataHeader;
    HashMap<String, List<ListViewItemClasses>> listDataChild;
    LazyAdapterExeImages lazyAdapter;
    /**
     * Observers attached in the current pass; kept so that the next pass or onDestroy can detach
     * them from their exercises.
     */
    private final List<ExercicioObserver> exercicioObservers = new ArrayList<>();

    /**
     * Detaches each observer from the exercise it watches, so exercises held by the shared store
     * stop calling into this fragment's old rows.
     */
    private void removeExercicioObservers() {
        for (ExercicioObserver o : exercicioObservers) {
            o.exec.deleteObserver(o);
        }
        exercicioObservers.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exercises outlive the fragment in the shared singleton, so their observers are removed
        // here.
        removeExercicioObservers();
    }


    /**
     * One row of the exercise list as built by loadListOfExercises and read by
     * CustomListViewExercisesAdapter; the public fields are filled after construction as well as
     * by the constructor.
     */
    public static class ListViewItem {

        // big
        public Bitmap image;
        public String title;
        public String maquina;
        // small
        public String camposLeft;
        public String camposRight;
        // below
        public String observacoes;
        //id
        public String sequence;
        //Type TypePlan
        public String typePlan;
        public char plano;

        //registar
        public String regCarga, regRepeticoesTF, regFrequenciaCardiacaC, regDistanciaC, regCaloriasC, regCargaRMM;

        public String videoLink;
        public Boolean finalizado;
        public Date datafinalizado;
        public ArrayList<SubPlanoTreino.Record> lastRecord;
        /**
         * Pairs of [label, value]: five rows for TreinoFuncional, four for CardioFitness and
         * Musculacao, and null for stretching.
         */
        public String[][] labels;

        /**
         * The exercise behind the row, so the adapter can reach data that is not copied into these
         * fields.
         */
        public SubPlanoTreino subPlanoTreino;
        public ListViewItem(Bitmap image,
                            String title,
                            String maquina,
                            String camposLeft,
                            String camposRight,
                            String observacoes,
                            String sequence,
                            String typePlan,
                            char plano,
                            String regCarga,
                            String regRepeticoesTF,
                            String regCargaRMM,
                            String regDistanciaC,
                            String regCaloriasC,
                            String regFrequenciaCardiacaC, ArrayList<SubPlanoTreino.Record> lastRecord
                            ) {
            this.image = image;
            this.title = title;
            this.maquina = maquina;
            this.camposLeft = camposLeft;
            this.camposRight = camposRight;
            this.observacoes = observacoes;
            this.sequence = sequence;
            this.typePlan = typePlan;
            this.plano = plano;

            this.regCarga = regCarga;
            this.regRepeticoesTF = regRepeticoesTF;
            this.regDistanciaC = regDistanciaC;
            this.regCaloriasC = regCaloriasC;
            this.regFrequenciaCardiacaC = regFrequenciaCardiacaC;
            this.regCargaRMM = regCargaRMM;
            this.lastRecord = lastRecord;

        }
    }

    /**
     * One group-class entry under a weekday header of the expandable view; videoLink is not set by
     * the constructor.
     */
    public static class ListViewItemClasses {
        String diaSemana;
        public String hora;
        public String descricaoAula;
        public String duracao;
        String gastoCalorico;
        public String localAtividade;
        public String nickname;
        public String numFuncionario;
        String nome_imagem;
        String descricao_breve;
        public String code;
        String lotacaoTotal;
        public String observacoes;
        public String videoLink;

        ListViewItemClasses(String diaSemana,
                                   String hora,
                                   String descricaoAula,
                                   String duracao,
                                   String gastoCalorico,
                                   String localAtividade,
                                   String nickname,
                                   String numFuncionario,
                                   String nome_imagem,
                                   String descricao_breve,
                                   String code,
                                   String lotacaoTotal,
                                   String observacoes) {
            this.diaSemana = diaSemana;
            this.hora = hora;
            this.descricaoAula = descricaoAula;
            this.duracao = duracao;
            this.gastoCalorico = gastoCalorico;
            this.localAtividade = localAtividade;
            this.nickname = nickname;
            this.numFuncionario = numFuncionario;
            this.descricao_breve = descricao_breve;
            this.code = code;
            this.lotacaoTotal = lotacaoTotal;
            this.nome_imagem = nome_imagem;
            this.observacoes = observacoes;
        }
    }

    /**
     * Explains that the classes area only lists the classes a professional recommends, and points
     * to the class-map menu entry for bookings.
     */
    public void startInfo(){
        showAlertDialogMessage("Aulas de grupo recomendadas", "Esta \u00e1rea serve apenas para visualizar as aulas de grupo recomendadas pelo Professor.\nPara mais informa\u00e7\u00f5es e Pr\u00e9-Reservas das aulas de grupo, selecione no menu a op\u00e7\u00e3o '"+ MenuTitles.title_Mapa_de_Aulas +"'.");
    }

    /**
     * Shows the stored plan names in a list dialog; choosing one updates the label and letter and
     * rebuilds the list in exercise mode. Example: picking "PLANO C" sets plano to 'C'. Any
     * exception while building the dialog is swallowed, and no dialog is shown.
     */
    public void escolherTipoValor(ArrayList<String> nomeSpinner) {
        try {
            // Captured as final so that the click handler can map the chosen index back to its
            // name.
            final ArrayList<String> spinerAux = nomeSpinner;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle("Escolha um plano de treino")
                    .setItems(
                            nomeSpinner
                                    .toArray(new CharSequence[nomeSpinner
                                            .size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    spinnerPlanoTreino.setText(spinerAux
                                            .get(which));
                                    plano = spinerAux.get(which)
                                            .replace("PLANO ", "").charAt(0);

                                    //Preenche os dados do exercicio com o Plano de Treino selecionado na lista
                                    expandableListExercisesListView.setVisibility(View.GONE);
                                    linearLayoutExpandableList.setVisibility(View.GONE);

                                    listViewExercises.setVisibility(View.VISIBLE);
                                    belowPanel.setVisibility(View.VISIBLE);
                                    // Reset before rebuilding, then updateFinalize runs so the
                                    // start/finish button matches the new letter.
                                    varStatic = 0;
                                    loadListOfExercises();
                                    updateFinalize();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }catch(Exception ex){
        }
    }

    /**
     * Binds every view and sets prefs, fk_idStatusClientes and the date format. It must run before
     * init and the other methods that use these fields, which is why onCreateView calls it first.
     */
    public void importarAssets(View v) {
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        fk_idStatusClientes = prefs.getInt("fk_idStatusClientes", 1);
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

        linearLayoutEmpty = (LinearLayout) v.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) v.findViewById(R.id.textViewDescricao);
        buttonCallToAction = (Button) v.findViewById(R.id.buttonCallToAction);

        simpleDateFormatDataBase = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // Hands navigation to the host, which assumes that the host is a MainActivity.
        this.imageButtonGoToData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).goToTrainingData();
            }
        });

        // Opens the colour-code screen with the number of exercises of each type in the current
        // letter, using request code 1 like the data-entry screen. It does nothing while the plan
        // is empty.
        this.imageButtonShowColorCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (planoTreino.receberTamanho()== 0) return;
                Intent intent = new Intent(getContext(),
                        VirtualGymPlanosListViewActivity.class);

                // Recovers the letter by removing the label string and all spaces and keeping the
                // first character.
                String text = getString(R.string.training_plan_list_exercicses_label);
                String aux = spinnerPlanoTreino.getText().toString();
                aux = aux.replace(text, "");
                aux = aux.replace(" ", "");
                char planoC = aux.charAt(0);

                int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", planoC);
                int numberExeCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness", planoC);
                int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", planoC);
                int numberExeAlongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos", planoC);

                intent.putExtra("numberExeTreinoFuncional",numberExeTreinoFuncional);
                intent.putExtra("numberExeCardioFitness",numberExeCardioFitness);
                intent.putExtra("numberExeMusculacao",numberExeMusculacao);
                intent.putExtra("numberExeAlongamentos",numberExeAlongamentos);
                intent.putExtra("noAction", "1");

                startActivityForResult(intent,1);
            }
        });

    }

    /**
     * Watches one exercise and, when it notifies, copies that exercise's image into every row
     * whose title matches its name, then refreshes the adapter.
     */
    public class ExercicioObserver implements Observer {

        private SubPlanoTreino exec;

        ExercicioObserver(SubPlanoTreino exec) {
            this.exec = exec;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Matching is by name, so rows of different letters, or duplicates that share a name,
            // all receive the same image.
            for(ListViewItem item : items){
                if (item.title.equals(exec.getNome())){
                    item.image = exec.getImageExercise();
                }
            }
            if (adapter!=null) adapter.notifyDataSetChanged();
        }

    }

    /**
     * Called once a token refresh completes. A value of 1 replays the remembered request and then
     * clears it; any other value logs the user out. The replayed request is asynchronous, so if it
     * fails again it sets requestToReload anew after this clear.
     */
    @Override
    public void onTokenChange(Integer i) {
        if (i==1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    finalizeTrainingPlanRequest();
                }
                if (requestToReload == 2) {
                    loadTrainingPlan();
                }
                if (requestToReload == 3) {
                    startTrainingPlanRequest();
                }
            }
            requestToReload = null;
        }else{
            ((MainActivity)getActivity()).logout();
        }
    }



}
