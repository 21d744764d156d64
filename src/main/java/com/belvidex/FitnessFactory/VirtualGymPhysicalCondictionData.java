/*
 * Shows a member's physical evaluation results in a two-tab Android fragment. The first tab lets
 * the member pick an evaluation group and a start and end evaluation, and renders a server chart
 * for them in a WebView. The second tab walks through the member's goals, with an evolution chart
 * and the latest and target values. Data comes from three REST calls through RestClient, keyed by
 * numSocio from shared preferences, and each call's success handler starts the next step. Any
 * response whose status lies outside 200–299, and every chart load, goes through
 * AccessTokenUtilities: the fragment registers as observer, stores a code in requestToReload and
 * lets onTokenChange replay the request or load the chart with a Bearer header.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can call onTokenChange after a token request.
 * All network results land in anonymous handlers that write straight into the fields below, so
 * those fields are the state shared between the two tabs, the dialogs and the token callback.
 */
public class VirtualGymPhysicalCondictionData extends Fragment implements TokenObserver {


    /**
     * The tags serve both as tab specs and as the ids compared in the tab-change listener;
     * configTabs later replaces the visible titles with string resources.
     */
    private static String TAB_1_TAG = "GRUPOS";
    private static String TAB_2_TAG = "PARAMETROS";

    /**
     * Text sizes for the latest and goal values. changeLastRegister picks one by string length on
     * devices below Android O: lengths one to four map to these four steps in order.
     */
    private static final Integer REGIST_TEXT_SIZE_1 = 50;
    private static final Integer REGIST_TEXT_SIZE_2 = 45;
    private static final Integer REGIST_TEXT_SIZE_3 = 40;
    private static final Integer REGIST_TEXT_SIZE_4 = 30;
    private static final Integer TAB_TEXT_SIZE = 14;

    /**
     * Stays null until the first successful goals response; the tab listener treats null as
     * meaning the goals have not been fetched yet.
     */
    public ArrayList<EvaluationGoal> evaluationGoals = null;

    /**
     * Index into evaluationGoals of the goal on screen. It is null until goals first load, and a
     * later reload keeps it, so the same goal stays selected and can be passed to the history
     * screen.
     */
    private Integer currentEvolutionChartArrayIndex;
    /**
     * Code of the request to replay when onTokenChange reports access: 1 dates and groups, 2 last
     * evaluation, 3 goals, 4 group chart, 5 goal chart. It is a single field, so a later
     * assignment replaces a pending one, and it is cleared after each token event.
     */
    private Integer requestToReload = null;
    /**
     * Set once the dates response has been handled, so onCreateOptionsMenu can tell an empty date
     * list after loading from a list that has not loaded yet.
     */
    private Boolean flagDatesDone = false;
    private Menu menu;

    /**
     * Becomes true when the member has no evaluation dates; the dates handler then switches to the
     * second tab.
     */
    boolean semAvF = false;

    private Button bt_dataInicio;
    private Button bt_dataFim;

    private Date dataInicio;
    private Date dataFim;
    private String dataInicioString;
    private String dataFimString;
    /**
     * Raw server timestamps in yyyy-MM-dd HH:mm:ss. The date dialogs show datasFormated but
     * resolve the chosen index against this list and phyEvalId, so the three are read as parallel
     * lists.
     */
    private ArrayList<String> datas;
    /**
     * Display copies of datas in dd-MM-yyyy HH:mm:ss, used only as dialog items.
     */
    private ArrayList<String> datasFormated;
    private Spinner chartsOptions;
    private LinearLayout linearLayoutArrows;
    private ImageButton imageButtonPrev;
    private ImageButton imageButtonNext;
    private Button bt_PhyChartsOptions;
    /**
     * Position in typesID, typesDesc and typesIndex of the group whose chart is shown; the prev
     * and next arrows move it with wrap-around.
     */
    private Integer currentChartArrayIndex;
    private Integer currentChartTypeID;
    /**
     * Server chartIndex of the current group. It becomes the page name, as in Constants.BASE_URL +
     * chartIndex + "Mobile.php".
     */
    private String currentChartTypeIndex;
    /**
     * Full group chart URL built in getChartsData and kept for the code 4 branch of onTokenChange,
     * which loads it once a token is available.
     */
    private String urlFinal;
    private WebView webView;
    private ArrayList<Integer> typesID;
    private ArrayList<String> typesDesc;
    private ArrayList<String> typesIndex;
    /**
     * Evaluation ids of the chosen start and end dates, sent as idAvaliacaoFisica1 and
     * idAvaliacaoFisica2 in the chart URL.
     */
    private Integer id1;
    private Integer id2;
    /**
     * Member number read from shared preferences; it is sent with every request and in both chart
     * URLs.
     */
    private String numSocio;
    /**
     * Held as a Subject for registering the observer, and cast to AccessTokenUtilities wherever a
     * token must be generated.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Holds the current goal's chart URL; onTokenChange appends the goal date range to it before
     * loading.
     */
    private String currentEvolutionChartIndex;

    private WebView webView2;
    private Button bt_dataInicio2;
    private Button bt_dataFim2;
    private ImageButton imageButtonPrev2;
    private ImageButton imageButtonNext2;
    private RadioGroup radioButtonReference;
    private RadioButton radioButtonProf;
    private RadioButton radioButtonMeu;
    /**
     * False shows valorAtualCliente and valorMeta, true shows valorCriadoPorCliente and
     * valorMetaDoCliente; the reference radio group toggles it.
     */
    private boolean showMine = false;
    /**
     * Goal date range for the evolution chart. The string copies are in yyyy-MM-dd form because
     * they go into the URL unchanged, and they are null when the goal has no dates.
     */
    private Date dataInicio2;
    private Date dataFim2;
    private String dataInicioString2;
    private String dataFimString2;
    /**
     * Evaluation ids read by the same index as datas; id1 and id2 are taken from here.
     */
    private ArrayList<Integer> phyEvalId;

    private TextView textViewLastRegist;
    private TextView textViewLastRegistUni;
    private TextView textViewGoal;
    private TextView textViewGoalUni;
    private TextView textViewGoalName;
    private TextView textViewSelectedRadio;

    /**
     * Shared by all loads. Each ProgressDialog.show reassigns it, so a later dismiss acts on
     * whichever dialog was shown last, and the same reference is handed to generateAccessToken.
     */
    private ProgressDialog progressDialog;
    private TextView evaluationDate;
    private TextView otherActivities;
    private TextView notes;
    private TabWidget tabs;

    private ProgressBar progressBarLoadWebView;
    private ProgressBar progressBarLoadWebView2;
    /**
     * Raw data_registo of the last entry read by loadEvaluationData, before it is reformatted for
     * display.
     */
    private String ultima_data_registo;


    /**
     * Keeps the menu so the dates handler can hide the options item if the response arrives after
     * the menu exists. This check covers the other order, and hides the item only when loading has
     * finished with no dates.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.physical_condition_menu, menu);
        this.menu = menu;
        if (datas.size() == 0 && menu != null && flagDatesDone) {
            menu.findItem(R.id.options).setVisible(false);
        }
    }

    /**
     * The options item opens a list of two labels, and the history item opens the evaluation
     * insert and history activity for a result. Other items go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.options) {

            // The labels come from string resources and are compared again in the click handler,
            // so the action is matched by text: notes open type 1 and activities open type 0.
            final ArrayList<String> ops = new ArrayList<String>() {{
                add(String.valueOf(getText(R.string.last_notes_label)));
                add(String.valueOf(getText(R.string.last_acti_label)));
            }};

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.av_1)
                    .setItems(ops.toArray(new CharSequence[ops.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (ops.get(which).equals(String.valueOf(getText(R.string.last_notes_label)))) {
                                showTextDialogNotes(1);
                            } else if (ops.get(which).equals(String.valueOf(getText(R.string.last_acti_label)))) {
                                showTextDialogNotes(0);
                            }

                            dialog.dismiss();
                        }
                    });

            builder.create().show();
            return true;
        }

        // Passes the current goal's variable id only after goals have loaded; before that the
        // activity starts with no extra. This branch does not return, so it also reaches the
        // superclass call.
        if (id == R.id.goToHistoric) {
            Intent i = new Intent(getContext(), VirtualGymInsertPhysicalEvaluationData.class);
            if (currentEvolutionChartArrayIndex != null) {
                i.putExtra("idVariaveisAvaliacaoFisica", evaluationGoals.get(currentEvolutionChartArrayIndex).idVariaveisAvaliacaoFisica);
            }
            startActivityForResult(i, ConstantsNew.OPEN_AVF_HISTORY);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A reload result from the history screen refetches the goals. If any goals come back, that
     * also re-renders the goal chart.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ConstantsNew.OPEN_AVF_HISTORY && resultCode == ConstantsNew.OPEN_AVF_HISTORY_RELOAD) {
            getClientPhysicalEvaluationGoalsMobile();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Views and tabs are bound before the first request starts, because its success handler writes
     * to those views. datas and numSocio must also exist first, since the handler appends to datas
     * and the request sends numSocio.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.physical_condiction_data, container, false);

        setHasOptionsMenu(true);
        importarAssets(v);
        configTabs(v);

        datas = new ArrayList<String>();
        SharedPreferences userDetails = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // An absent member number is sent as an empty string.
        numSocio = userDetails.getString("numSocio", "");

        // Starts the chain: dates and groups, then the last evaluation, then the group chart.
        getAllEvaluationDatesAndChartTypes();

        return v;
    }

    /**
     * Looks up every view used later, and wires the notes and activities buttons to the same
     * dialog the options menu opens. Must run before any network handler touches these fields.
     */
    public void importarAssets(View v) {
        evaluationDate = (TextView) v.findViewById(R.id.textViewEvaluationDate);
        otherActivities = (TextView) v.findViewById(R.id.textViewOtherActivities);

        Button otherActivitiesbutton = (Button) v.findViewById(R.id.buttonOtherActivities);
        otherActivitiesbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTextDialogNotes(0);
            }
        });

        notes = (TextView) v.findViewById(R.id.textViewNotes);

        textViewGoalName = (TextView) v.findViewById(R.id.textViewGoalName);
        textViewLastRegist = (TextView) v.findViewById(R.id.textViewLastRegist);
        textViewLastRegistUni = (TextView) v.findViewById(R.id.textViewLastRegistUni);

        textViewGoal = (TextView) v.findViewById(R.id.textViewGoal);
        textViewGoalUni = (TextView) v.findViewById(R.id.textViewGoalUni);

        Button notesbutton = (Button) v.findViewById(R.id.buttonNotes);
        notesbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTextDialogNotes(1);
            }
        });


        webView = (WebView) v.findViewById(R.id.webViewCharts);
        webView2 = (WebView) v.findViewById(R.id.webViewCharts2);
        bt_dataFim = (Button) v.findViewById(R.id.bt_dataFim);
        bt_dataInicio = (Button) v.findViewById(R.id.bt_dataInicio);

        bt_dataFim2 = (Button) v.findViewById(R.id.bt_dataFim2);
        bt_dataInicio2 = (Button) v.findViewById(R.id.bt_dataInicio2);

        bt_PhyChartsOptions = (Button) v.findViewById(R.id.bt_PhyChartsOptions);
        imageButtonPrev = (ImageButton) v.findViewById(R.id.imageButtonPrev);
        imageButtonPrev2 = (ImageButton) v.findViewById(R.id.imageButtonPrev2);
        imageButtonNext = (ImageButton) v.findViewById(R.id.imageButtonNext);
        imageButtonNext2 = (ImageButton) v.findViewById(R.id.imageButtonNext2);
        linearLayoutArrows = (LinearLayout) v.findViewById(R.id.linearLayoutArrows);

        radioButtonReference = (RadioGroup) v.findViewById(R.id.radioButtonReference);
        radioButtonProf = (RadioButton) v.findViewById(R.id.radioButtonProf);
        radioButtonMeu = (RadioButton) v.findViewById(R.id.radioButtonMeu);
        textViewSelectedRadio = (TextView) v.findViewById(R.id.textViewSelectedRadio);

        tabs = (TabWidget) v.findViewById(android.R.id.tabs);

        progressBarLoadWebView = (ProgressBar) v.findViewById(R.id.progressBarLoadWebView);
        progressBarLoadWebView2 = (ProgressBar) v.findViewById(R.id.progressBarLoadWebView2);
    }

    /**
     * Fetches evaluation dates and chart groups for the member. On success it fills the date
     * lists, picks a default date range, keeps the groups that have a chartIndex, wires the
     * buttons and calls loadEvaluationData. The side lists are recreated on each call, while datas
     * itself is created in onCreateView.
     */
    public void getAllEvaluationDatesAndChartTypes() {
        datasFormated = new ArrayList<String>();
        phyEvalId = new ArrayList<Integer>();
        typesID = new ArrayList<Integer>();
        typesDesc = new ArrayList<String>();
        typesIndex = new ArrayList<String>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        SharedPreferences userDetails = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The stored access token, or the literal default string when none is stored, is put on
        // the static RestClient.currentToken field before the request goes out.
        RestClient.currentToken = userDetails.getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsTypesAndDatesOfClientMobile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String response;
                JSONObject object;

                try {
                    // Undecodable bytes become an empty string, which then fails both JSON parses
                    // below and ends in the no-communication dialog.
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    response = "";
                    e.printStackTrace();
                }

                try {
                    // The existing comments cover the refusal branch. It records code 1, so
                    // onTokenChange calls getAllEvaluationDatesAndChartTypes again once a token
                    // arrives.
                    object = new JSONObject(response);
                    //check for loged out flow
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        //call token access requests or logout
                        // observe changes on access token
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                        //define request to reload
                        requestToReload = 1;
                        //generate a new token
                        //call generateAccesToken method
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                        // Returning here leaves the lists empty until the replayed call is
                        // answered.
                        return;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON skips the status check and is parsed again below,
                    // where it fails into the error dialog.
                    e.printStackTrace();
                }

                try {

                    object = new JSONObject(response);
                    // Any value other than 1 shows the av_7 error. A missing key throws
                    // JSONException instead, which leads to the generic no-communication message.
                    Integer success = Integer.valueOf(object.getInt("successGetPhysicalEvaluationsTypesAndDatesMobile"));

                    if (success == 1) {

                        // Both arrays start empty, so a missing key leaves the loops below with
                        // nothing to iterate.
                        JSONArray array = new JSONArray();
                        JSONArray array2 = new JSONArray();


                        if (object.has("getPhysicalEvaluationsDatesOfClient")) {
                            array = object.getJSONArray("getPhysicalEvaluationsDatesOfClient");
                        }

                        for (int k = 0; k < array.length(); k++) {

                            JSONObject newObj = array.getJSONObject(k);
                            // datas keeps the server string unchanged; the date dialogs parse it
                            // again when a date is chosen.
                            datas.add(newObj.getString("dataRegisto"));

                            //Formatting the dates
                            SimpleDateFormat original = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Reformatting changes only the field order: yyyy-MM-dd HH:mm:ss
                            // becomes dd-MM-yyyy HH:mm:ss for the dialog items.
                            SimpleDateFormat newOne = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                            Date date = null;

                            try {
                                date = original.parse(newObj.getString("dataRegisto"));
                                String dateTime = newOne.format(date);

                                datasFormated.add(dateTime);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            phyEvalId.add(newObj.getInt("idAvaliacaoFisica"));
                        }

                        // Default range: with two or more dates, index 1 becomes the start and
                        // index 0 the end; a single date is both; no dates disables the buttons.
                        SimpleDateFormat originalDates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat newDates = new SimpleDateFormat("dd-MM-yyyy");
                        try {
                            // Example: entries A, B, C in server order give start B, with id1 from
                            // phyEvalId[1], and end A, with id2 from phyEvalId[0]. C can then be
                            // reached only through the dialogs.
                            if (datas.size() >= 2) {

                                dataInicio = originalDates.parse(datas.get(1));
                                dataInicioString = datas.get(1);
                                bt_dataInicio.setText(getString(R.string.av_2) + newDates.format(dataInicio));
                                id1 = phyEvalId.get(1);

                                dataFim = originalDates.parse(datas.get(0));
                                dataFimString = datas.get(0);
                                bt_dataFim.setText(getString(R.string.av_3) + newDates.format(dataFim));
                                id2 = phyEvalId.get(0);


                            } else if (datas.size() == 1) {

                                dataInicio = originalDates.parse(datas.get(0));
                                dataInicioString = datas.get(0);
                                bt_dataInicio.setText(getString(R.string.av_2) + newDates.format(dataInicio).toString());

                                dataFim = originalDates.parse(datas.get(0));
                                dataFimString = datas.get(0);
                                bt_dataFim.setText(getString(R.string.av_3) + newDates.format(dataFim).toString());
                                id2 = phyEvalId.get(0);
                                id1 = phyEvalId.get(0);


                                // With a single date the start and end coincide, so the date
                                // picker row is hidden.
                                getActivity().findViewById(R.id.linearLayoutDatas).setVisibility(View.GONE);


                            } else if (datas.size() == 0) {

                                // Empty strings send loadEvaluationDataWebContent down the blank
                                // page path, and the Date fields get the current time rather than
                                // staying null.
                                dataInicio = new Date();
                                dataInicioString = "";

                                dataFim = new Date();
                                dataFimString = "";

                                bt_dataInicio.setText(R.string.av_4);
                                bt_dataInicio.setEnabled(false);

                                bt_dataFim.setText(R.string.av_5);
                                bt_dataFim.setEnabled(false);

                                // Hides the options item here because the menu may already exist;
                                // onCreateOptionsMenu handles the case where the menu is created
                                // later.
                                menu.findItem(R.id.options).setVisible(false);


                                getActivity().findViewById(R.id.linearLayoutDatas).setVisibility(View.GONE);
                                getActivity().findViewById(R.id.linearLayoutTypes).setVisibility(View.GONE);


                                evaluationDate.setText(R.string.av_6);
                                linearLayoutArrows.setVisibility(View.GONE);

                                semAvF = true;

                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (object.has("getPhysicalEvaluationsTypes")) {
                            array2 = object.getJSONArray("getPhysicalEvaluationsTypes");
                        }

                        //Types
                        for (int j = 0; j < array2.length(); j++) {

                            JSONObject newObj2 = array2.getJSONObject(j);

                            // Groups with an empty chartIndex are left out of all three lists
                            // together, which keeps typesID, typesDesc and typesIndex aligned by
                            // index.
                            if (!newObj2.getString("chartIndex").equals("")) {
                                typesID.add(newObj2.getInt("idGrupoAvaliacaoFisica"));
                                typesDesc.add(newObj2.getString("descricao"));
                                typesIndex.add(newObj2.getString("chartIndex"));
                            }
                        }

                        // The first kept group becomes current. The arrows are wired only when at
                        // least one group exists.
                        if (!typesID.isEmpty()) {
                            currentChartArrayIndex = 0;
                            currentChartTypeID = typesID.get(0);
                            currentChartTypeIndex = typesIndex.get(0);
                            bt_PhyChartsOptions.setText(typesDesc.get(0));
                            configPhyChartsButton();
                        }

                        // The date buttons get listeners even when disabled. loadEvaluationData
                        // then starts the second request and opens the progress dialog that later
                        // steps dismiss.
                        configInitialDateButton();
                        configFinalDateButton();
                        loadEvaluationData();
                        flagDatesDone = true;

                        // With no evaluations, the dialog just opened by loadEvaluationData is
                        // dismissed and the second tab is clicked. Through the tab listener, that
                        // loads the goals if they have not been loaded yet.
                        if (semAvF) {
                            progressDialog.dismiss();
                            tabs.getChildAt(1).performClick();
                        }


                    } else {
                        showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.av_7));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            // A network failure closes any dialog and reports no communication; nothing is
            // retried.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }


        });
    }


    /**
     * Clears the chart and shows the spinner, then picks the chart page for the current group. It
     * uses the blank page when either date string is empty. Example: chartIndex "abc" gives
     * Constants.BASE_URL + "abcMobile.php".
     */
    public void loadEvaluationDataWebContent() {

        webView.clearView();
        progressBarLoadWebView.setVisibility(View.VISIBLE);

        if (!dataInicioString.equals("") && !dataFimString.equals("")) {
            getChartsData(Constants.BASE_URL + currentChartTypeIndex + "Mobile.php");
        } else {
            getChartsData("SemDatas");
        }
    }


    /**
     * Fetches the latest evaluation to fill the date, notes and recommended-activities texts, then
     * renders the group chart. The progress dialog opened here stays up until getChartsData or an
     * error dismisses it.
     */
    public void loadEvaluationData() {

        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.av_8));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        SharedPreferences userDetails = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = userDetails.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getLastPhysicConditionEvaluation", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String response;
                JSONObject object;

                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    response = "";
                    e.printStackTrace();
                }

                try {
                    // Same refusal handling as the dates request, but with code 2, so
                    // onTokenChange repeats loadEvaluationData.
                    object = new JSONObject(response);
                    //check for loged out flow
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        //call token access requests or logout
                        // observe changes on access token
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                        //define request to reload
                        requestToReload = 2;
                        //generate a new token
                        //call generateAccesToken method
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray array = jsonObject.getJSONArray("getLastPhysicConditionEvaluation");

                    String data2 = "";

                    // Every entry writes the same views, so with several entries the last one is
                    // what shows. An empty array leaves the texts as they were.
                    for (int k = 0; k < array.length(); k++) {

                        JSONObject newObj = array.getJSONObject(k);

                        // data_registo arrives as yyyy-MM-dd HH:mm:ss and is shown as dd-MM-yyyy,
                        // which drops the time.
                        SimpleDateFormat originalDates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat newDates = new SimpleDateFormat("dd-MM-yyyy");
                        Date date = null;
                        try {
                            date = originalDates.parse(newObj.getString("data_registo"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        data2 = newDates.format(date);

                        ultima_data_registo = newObj.getString("data_registo");
                        evaluationDate.setText(getString(R.string.av_9) + data2);
                        otherActivities.setText(newObj.getString("outras_atividades_recomendadas"));
                        notes.setText(newObj.getString("notas"));

                    }

                    // Runs even when the array was empty, so the group chart loads whether or not
                    // a last evaluation was returned.
                    loadEvaluationDataWebContent();

                } catch (JSONException e) {
                    // A missing array only closes the dialog: no message is shown and the chart is
                    // not loaded.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                progressDialog.dismiss();
                showAlertDialogMessageError(getString(R.string.no_comunication), getString(R.string.no_comunication_message));


            }


        });
    }

    /**
     * The arrows step through the groups with wrap-around and reload the chart. Example with three
     * groups: prev from index 0 goes to 2 and next from 2 goes to 0; with one group both stay at
     * 0.
     */
    public void configPhyChartsButton() {
        imageButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer maxPos = typesIndex.size() - 1;
                Integer nextEntry = currentChartArrayIndex - 1;

                if (nextEntry >= 0) {
                    currentChartArrayIndex = nextEntry;
                } else {
                    currentChartArrayIndex = maxPos;
                }

                // All three current-group fields are updated together before the reload, since
                // getChartsData reads currentChartTypeID and loadEvaluationDataWebContent reads
                // currentChartTypeIndex.
                bt_PhyChartsOptions.setText(typesDesc.get(currentChartArrayIndex));
                currentChartTypeID = typesID.get(currentChartArrayIndex);
                currentChartTypeIndex = typesIndex.get(currentChartArrayIndex);

                loadEvaluationDataWebContent();

            }
        });
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer maxPos = typesIndex.size() - 1;
                Integer nextEntry = currentChartArrayIndex + 1;

                if (nextEntry <= maxPos) {
                    currentChartArrayIndex = nextEntry;
                } else {
                    currentChartArrayIndex = 0;
                }

                bt_PhyChartsOptions.setText(typesDesc.get(currentChartArrayIndex));
                currentChartTypeID = typesID.get(currentChartArrayIndex);
                currentChartTypeIndex = typesIndex.get(currentChartArrayIndex);

                loadEvaluationDataWebContent();
            }
        });

    }

    /**
     * Lists the formatted dates and reads the chosen index back from datas and phyEvalId. An end
     * date earlier than the current start is refused with an error. Otherwise id2 changes and the
     * chart reloads.
     */
    public void configFinalDateButton() {

        bt_dataFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.av_10)
                        .setItems(datasFormated.toArray(new CharSequence[datasFormated.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SimpleDateFormat original2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat new2 = new SimpleDateFormat("dd-MM-yyyy");

                                try {
                                    // Date.before is strict, so picking the same date as the start
                                    // is accepted.
                                    Date data = original2.parse(datas.get(which));
                                    if (data.before(dataInicio)) {
                                        showAlertDialogMessageError(getString(R.string.av_11), getString(R.string.av_12));
                                    } else {
                                        dataFim = original2.parse(datas.get(which));
                                        dataFimString = datas.get(which);
                                        bt_dataFim.setText(getString(R.string.av_16) + new2.format(dataFim).toString());
                                        id2 = phyEvalId.get(which);
                                        loadEvaluationDataWebContent();

                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                builder.create().show();

            }
        });
    }

    /**
     * Mirror of the end-date picker: a start later than the current end is refused, equal dates
     * pass, and on acceptance id1 and the chart are updated.
     */
    public void configInitialDateButton() {

        bt_dataInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.av_13)
                        .setItems(datasFormated.toArray(new CharSequence[datasFormated.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SimpleDateFormat original = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat new2 = new SimpleDateFormat("dd-MM-yyyy");

                                try {
                                    Date data = original.parse(datas.get(which));
                                    // Date.after is strict, so a start equal to the end is
                                    // allowed.
                                    if (data.after(dataFim)) {
                                        showAlertDialogMessageError(getString(R.string.av_14), getString(R.string.av_15));
                                    } else {
                                        dataInicio = data;
                                        dataInicioString = datas.get(which);
                                        bt_dataInicio.setText(getString(R.string.av_17) + new2.format(dataInicio));
                                        id1 = phyEvalId.get(which);
                                        loadEvaluationDataWebContent();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                builder.create().show();

            }
        });

    }


    /**
     * Either shows an empty page for the SemDatas marker, or builds the chart URL and defers
     * loading it until a token is available. In the second case the URL is stored in urlFinal,
     * code 4 is recorded and a token request is started, and onTokenChange then loads it with the
     * Authorization header.
     */
    public void getChartsData(String urlFinal2) {

        // SemDatas is the marker loadEvaluationDataWebContent passes when no date range exists.
        if (urlFinal2.equals("SemDatas")) {
            // Alpha 0 makes the WebView background transparent, so the layout behind the blank
            // page shows through.
            webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            progressDialog.dismiss();
            webView.loadData("<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "\t<meta charset=\"UTF-8\">\n" +
                    "\t<title></title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "\n" +
                    "\t<p align=\"center\" style=\"color: #ffffff\"><br/><br/><br/></p>\n" +
                    "\n" +
                    "</body>\n" +
                    "</html>", null, "UTF-8");

        } else {

            // The mask keeps only the size bits of screenLayout. Large and extra-large screens ask
            // for the 900 by 305 chart size, smaller ones for 265 by 265.
            int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                urlFinal2 += "?width=0&height=0&widthC=900&heightC=305";
            } else {
                urlFinal2 += "?width=0&height=0&widthC=265&heightC=265";
            }

            // Example: numSocio 12, id1 3, id2 7 and group 5 append
            // &numSocio=12&idAvaliacaoFisica1=3&idAvaliacaoFisica2=7&fk_idGrupoAvaliacaoFisica=5
            // after the size query.
            urlFinal2 += "&numSocio=" + numSocio + "&idAvaliacaoFisica1=" + id1 + "&idAvaliacaoFisica2=" + id2 + "&fk_idGrupoAvaliacaoFisica=" + currentChartTypeID;

            this.urlFinal = urlFinal2;


            webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            // The dialog is closed before the page loads; the client set below closes it again
            // when a page finishes.
            progressDialog.dismiss();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);

            // observe changes on access token
            AccessTokenUtilities.maxRequest = 0;
            // Unlike the data requests, the chart load always goes through this token request. The
            // actual loadUrl happens in the code 4 branch of onTokenChange.
            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
            mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
            //define request to reload
            requestToReload = 4;
            //generate a new token
            //call generateAccesToken method
            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

            // Each call installs a new client, replacing any earlier one on webView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                }
            });

        }


    }

    /**
     * Type 0 shows the recommended activities and any other value shows the notes, both copied
     * from the text views that loadEvaluationData fills. Literal backslash-n sequences become real
     * line breaks, and the movement method lets long text scroll inside the dialog.
     */
    public void showTextDialogNotes(int type) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.text_dialog);

        if (type == 0) {
            dialog.setTitle(R.string.av_18);
        } else {
            dialog.setTitle(R.string.av_19);
        }

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        if (type == 0) {
            text.setText(otherActivities.getText().toString().replace("\\n", "\n"));
        } else {
            text.setText(notes.getText().toString().replace("\\n", "\n"));
        }
        text.setTextColor(Color.parseColor("#ffffff"));
        text.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();
    }

    /**
     * The Ok listener is empty because the dialog closes itself on click, so the alert only
     * informs.
     */
    private void showAlertDialogMessageError(String string, String string2) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setTitle(string);
        builder2.setMessage(string2);
        builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder2.create().show();
    }

    /**
     * Creates the two tabs. The first selection of the second tab triggers the goals request;
     * later selections do not refetch, because evaluationGoals is then non-null. Backgrounds and
     * titles are set on the tab children after addTab, since getChildAt finds them only then.
     */
    public void configTabs(View v) {

        TabHost tabHost = (TabHost) v.findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec(TAB_1_TAG);
        spec.setContent(R.id.tab1);
        spec.setIndicator(TAB_1_TAG);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(TAB_2_TAG);
        spec.setContent(R.id.tab2);
        spec.setIndicator(TAB_2_TAG);
        tabHost.addTab(spec);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (TAB_2_TAG.equals(tabId) && evaluationGoals == null) {
                    getClientPhysicalEvaluationGoalsMobile();
                }


            }
        });

        //change bg
        TabWidget widget = (TabWidget) v.findViewById(android.R.id.tabs);
        widget.getChildAt(0).setBackgroundResource(R.drawable.selector_tab_host_2);
        widget.getChildAt(1).setBackgroundResource(R.drawable.selector_tab_host_2);

        //change text attributes
        TextView title00 = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        // Overwrites the indicator text that came from the tag with a string resource.
        title00.setText(R.string.av_20);
        title00.setTextSize(TAB_TEXT_SIZE);
        title00.setCompoundDrawablePadding(20);


        TextView title01 = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        title01.setText(R.string.av_21);
        title01.setTextSize(TAB_TEXT_SIZE);
        title01.setCompoundDrawablePadding(20);

    }

    /**
     * Fetches the member's goals and builds an EvaluationGoal per entry, with its dates and chart
     * URL. When any exist, it sets the date range, wires the goal controls and loads the goal
     * chart. Called from the tab listener, from onActivityResult after a reload, and from
     * onTokenChange for code 3.
     */
    public void getClientPhysicalEvaluationGoalsMobile() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.av_22));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        SharedPreferences userDetails = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = userDetails.getString("accessToken", "accessToken");

        RestClient.get("apiGoals.php?method=getClientPhysicalEvaluationGoalsMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String response;
                JSONObject object;

                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    response = "";
                    e.printStackTrace();
                }

                try {
                    // Same refusal handling as the other requests, with code 3 so the goals
                    // request is repeated once a token arrives.
                    object = new JSONObject(response);
                    //check for loged out flow
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        //call token access requests or logout
                        // observe changes on access token
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                        //define request to reload
                        requestToReload = 3;
                        //generate a new token
                        //call generateAccesToken method
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    Integer success = jsonObject.getInt("successGetClientPhysicalEvaluationGoalsMobile");
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String todayDateTime = sdf.format(date);


                    if (success == 1) {

                        // A new list replaces the old one on each successful response, so a reload
                        // drops goals the server no longer returns.
                        evaluationGoals = new ArrayList<EvaluationGoal>();

                        JSONArray array = jsonObject.getJSONArray("getClientGoalsMobile");

                        for (int k = 0; k < array.length(); k++) {

                            JSONObject newObj = array.getJSONObject(k);

                            EvaluationGoal newEvaluation = new EvaluationGoal(newObj.getInt("idMetas"),
                                    newObj.getInt("idVariaveisAvaliacaoFisica"),
                                    newObj.getString("nomeMeta"),
                                    newObj.getString("valorMeta"),
                                    newObj.getString("valorMetaDoCliente"),
                                    newObj.getString("abreviatura"),
                                    newObj.getString("abreviaturaMeta"),
                                    newObj.getString("valorAtualCliente"),
                                    newObj.getString("valorCriadoPorCliente")
                            );

                            // The dates keep the server order; setInitialDates takes the first and
                            // last items as the default range.
                            JSONArray array2 = newObj.getJSONArray("datas");

                            for (int z = 0; z < array2.length(); z++) {
                                JSONObject newObj2 = array2.getJSONObject(z);
                                newEvaluation.addData(newObj2.getString("dataRegisto"));
                            }

                            // Here the chart URL carries only the goal and the member;
                            // onTokenChange adds dataInicio and dataLimite when it loads it.
                            newEvaluation.url =
                                    ConstantsNew.BASE_URL_HTTP + "charts/lineChart/indexGoalRealValueMobileNew.php?fk_idMetas=" + newEvaluation.idMetas +
                                            "&fk_numSocio=" + numSocio;

                            evaluationGoals.add(newEvaluation);

                        }


                        // An existing index is kept across reloads. setInitialDates fills the
                        // range that the code 5 branch later puts into the URL, and
                        // configEvolutionButtons sets up webView2 before loadEvolutionCharts
                        // triggers its load.
                        if (!evaluationGoals.isEmpty()) {
                            if (currentEvolutionChartArrayIndex == null) {
                                currentEvolutionChartArrayIndex = 0;
                            }

                            setInitialDates();
                            configEvolutionButtons();
                            loadEvolutionCharts();
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                    } else {
                        // A success flag other than 1 leaves the previous goals and chart as they
                        // were.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }


            }

            // A failure only closes the dialog, with no message. evaluationGoals keeps its
            // previous value, and if that was still null, switching back to the second tab asks
            // again.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

            }


        });
    }

    /**
     * Resets the goal range to the first and last dates of the current goal and shows or hides the
     * range buttons. Example: three dates give item 0 as start and item 2 as end; a single date
     * gives the same value for both.
     */
    public void setInitialDates() {
        ArrayList<String> aux = evaluationGoals.get(currentEvolutionChartArrayIndex).datas;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        dataInicioString2 = null;
        dataFimString2 = null;

        // An empty list makes aux.get(0) throw, and the general catch absorbs it, leaving both
        // strings null so the buttons are hidden below.
        try {
            dataInicioString2 = aux.get(0);
            dataInicio2 = sdf.parse(dataInicioString2);
            dataFimString2 = aux.get(aux.size() - 1);
            dataFim2 = sdf.parse(dataFimString2);

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }


        // The buttons are hidden only when both strings are null. A string that was read but
        // failed to parse still leaves the buttons visible.
        if (dataInicioString2 == null && dataFimString2 == null) {
            bt_dataInicio2.setVisibility(View.GONE);
            bt_dataFim2.setVisibility(View.GONE);
        } else {
            bt_dataInicio2.setVisibility(View.VISIBLE);
            bt_dataFim2.setVisibility(View.VISIBLE);

            bt_dataInicio2.setText(getString(R.string.av_2) + dataInicioString2);
            bt_dataFim2.setText(getString(R.string.av_3) + dataFimString2);
        }
    }

    /**
     * Sets up webView2, the goal arrows, the reference radio group and the range pickers. It runs
     * after each successful goals load, so every listener is set again each time, replacing the
     * previous one.
     */
    public void configEvolutionButtons() {

        webView2.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView2.getSettings().setJavaScriptEnabled(true);
        webView2.getSettings().setLoadWithOverviewMode(true);
        webView2.getSettings().setUseWideViewPort(true);
        webView2.getSettings().setBuiltInZoomControls(true);
        webView2.getSettings().setDisplayZoomControls(false);
        webView2.setBackgroundColor(Color.argb(0, 255, 255, 255));

        // Para não abrir o browser
        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in the same view and returning true keeps each link navigation
                // inside webView2.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

        });
        webView2.setWebChromeClient(new WebChromeClient());

        imageButtonPrev2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Wraps like the group arrows. The chart request starts before setInitialDates, so
                // the range in the chart URL is whatever dataInicioString2 and dataFimString2 hold
                // when onTokenChange runs its code 5 branch.
                Integer maxPos = evaluationGoals.size() - 1;
                Integer nextEntry = currentEvolutionChartArrayIndex - 1;

                if (nextEntry >= 0) {
                    currentEvolutionChartArrayIndex = nextEntry;
                } else {
                    currentEvolutionChartArrayIndex = maxPos;
                }

                loadEvolutionCharts();
                setInitialDates();

            }
        });

        imageButtonNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer maxPos = evaluationGoals.size() - 1;
                Integer nextEntry = currentEvolutionChartArrayIndex + 1;

                if (nextEntry <= maxPos) {
                    currentEvolutionChartArrayIndex = nextEntry;
                } else {
                    currentEvolutionChartArrayIndex = 0;
                }

                loadEvolutionCharts();
                setInitialDates();

            }
        });

        // Set Profe icon
        Drawable imgProf = ContextCompat.getDrawable(getContext(), R.drawable.client_manager);
        // Icon side is dp2px(40) minus twice avf_drawable_padding, with getDimension giving
        // pixels. Example: density 2.0 and a padding of 8 px give 80 - 16 = 64 px square.
        int drawablePofBounds = (int) (dp2px(40) - ( getResources().getDimension(R.dimen.avf_drawable_padding) * 2));
        imgProf.setBounds(0, 0, drawablePofBounds, drawablePofBounds);// Set image size
        radioButtonProf.setCompoundDrawables(imgProf, null, null, null); //set drawable to TextView
        // Set Me Icon
        Drawable imgMe = ContextCompat.getDrawable(getContext(), R.drawable.icon_notification_manager);
        imgMe.setBounds(0, 0, drawablePofBounds, drawablePofBounds);// Set image size
        radioButtonMeu.setCompoundDrawables(imgMe, null, null, null); //set drawable to TextView

        // Starts on the professional reference, matching the initial false value of showMine.
        textViewSelectedRadio.setText(R.string.av_23);

        // Switching the reference only refreshes the displayed values; the chart itself is not
        // reloaded.
        radioButtonReference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {


                if (checkedId == R.id.radioButtonProf) {
                    showMine = false;
                    changeLastRegister();
                    textViewSelectedRadio.setText(R.string.av_23);
                } else if (checkedId == R.id.radioButtonMeu) {
                    showMine = true;
                    changeLastRegister();
                    textViewSelectedRadio.setText(R.string.av_24);
                }
            }
        });


        bt_dataFim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offers the current goal's raw yyyy-MM-dd dates. This local list hides the
                // fragment's datas field inside the listener.
                final ArrayList<String> datas = evaluationGoals.get(currentEvolutionChartArrayIndex).datas;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.av_25)
                        .setItems(datas.toArray(new CharSequence[datas.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SimpleDateFormat original2 = new SimpleDateFormat("yyyy-MM-dd");

                                try {
                                    Date data = original2.parse(datas.get(which));
                                    // An end before the current start is refused; equal dates pass
                                    // because before is strict.
                                    if (data.before(dataInicio2)) {
                                        showAlertDialogMessageError(getString(R.string.atention), getString(R.string.av_12));
                                    } else {
                                        dataFim2 = original2.parse(datas.get(which));
                                        // Formatting the parsed date again gives the yyyy-MM-dd
                                        // string that goes into the chart URL.
                                        dataFimString2 = original2.format(dataFim2);
                                        bt_dataFim2.setText(getString(R.string.av_3) + dataFimString2);
                                        loadEvolutionCharts();

                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                builder.create().show();

            }
        });

        bt_dataInicio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final ArrayList<String> datas = evaluationGoals.get(currentEvolutionChartArrayIndex).datas;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.av_13)
                        .setItems(datas.toArray(new CharSequence[datas.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SimpleDateFormat original = new SimpleDateFormat("yyyy-MM-dd");

                                try {
                                    Date data = original.parse(datas.get(which));
                                    // A start later than dataFim2 is refused; equal dates pass.
                                    if (data.after(dataFim2)) {
                                        showAlertDialogMessageError(getString(R.string.atention), getString(R.string.av_15));
                                    } else {
                                        dataInicio2 = data;
                                        dataInicioString2 = original.format(dataInicio2);
                                        bt_dataInicio2.setText(getString(R.string.av_2) + dataInicioString2);
                                        loadEvolutionCharts();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                builder.create().show();

            }
        });


    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 before truncating so the result
     * rounds to the nearest pixel. Example: 40 dp at density 1.5 gives 60.5, so 60.
     */
    protected int dp2px(int dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }


    /**
     * Shows the current goal's name and units, refreshes the value texts and requests a token
     * under code 5. The goal chart URL is loaded by onTokenChange, not here.
     */
    public void loadEvolutionCharts() {

        webView2.clearView();
        progressBarLoadWebView2.setVisibility(View.VISIBLE);

        this.textViewGoalName.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).nomeMeta);
        this.textViewLastRegistUni.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).abreviatura);
        this.textViewGoalUni.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).abreviaturaMeta);

        currentEvolutionChartIndex = evaluationGoals.get(currentEvolutionChartArrayIndex).url;
        changeLastRegister();
        // observe changes on access token
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
        //define request to reload
        requestToReload = 5;
        //generate a new token
        //call generateAccesToken method
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);


    }

    /**
     * Takes the value and the matching goal value of the selected goal according to showMine.
     * Below Android O it also scales each text size to the length of its string.
     */
    public void changeLastRegister() {

        String value = "";
        String goalValue = "";
        if (showMine == true) {
            value = evaluationGoals.get(currentEvolutionChartArrayIndex).valorCriadoPorCliente;
            goalValue = evaluationGoals.get(currentEvolutionChartArrayIndex).valorMetaDoCliente;
        } else {
            value = evaluationGoals.get(currentEvolutionChartArrayIndex).valorAtualCliente;
            goalValue = evaluationGoals.get(currentEvolutionChartArrayIndex).valorMeta;

        }

        // Length steps are 1→50, 2→45, 3→40 and 4→30, and longer strings lose 5 per extra
        // character down to a floor of 15. Examples: length 6 gives 30 - 5*2 = 20; length 8 gives
        // 10, raised to 15. An empty string lands in the else branch and gets 30 - 5*(-4) = 50.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int size = value.length();
            if (size == 1) {
                textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_1);
            } else if (size == 2) {
                textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_2);
            } else if (size == 3) {
                textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_3);
            } else if (size == 4) {
                textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_4);
            } else {
                Integer newSize = (REGIST_TEXT_SIZE_4) - 5 * (size - 4);
                if (newSize < 15) {
                    newSize = 15;
                }
                textViewLastRegist.setTextSize(newSize);

            }
        }
        textViewLastRegist.setText(value);

        // Same sizing rule, applied to the goal value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int size = goalValue.length();
            if (size == 1) {
                textViewGoal.setTextSize(REGIST_TEXT_SIZE_1);
            } else if (size == 2) {
                textViewGoal.setTextSize(REGIST_TEXT_SIZE_2);
            } else if (size == 3) {
                textViewGoal.setTextSize(REGIST_TEXT_SIZE_3);
            } else if (size == 4) {
                textViewGoal.setTextSize(REGIST_TEXT_SIZE_4);
            } else {
                Integer newSize = (REGIST_TEXT_SIZE_4) - 5 * (size - 4);
                if (newSize < 15) {
                    newSize = 15;
                }
                textViewGoal.setTextSize(newSize);

            }
        }
        this.textViewGoal.setText(goalValue);

    }

    /**
     * Event 1 means a token is available: the pending code in requestToReload is replayed and then
     * cleared. Any other event logs out through the hosting activity cast to MainActivity.
     */
    @Override
    public void onTokenChange(Integer event) {

        // has acces
        if (event == 1) {

            // if  exists a request to reload execute the reload action
            if (requestToReload != null) {

                // The checks are separate ifs, but only one code is stored at a time, so at most
                // one branch runs per event.
                if (requestToReload == 1) {
                    getAllEvaluationDatesAndChartTypes();
                }

                if (requestToReload == 2) {
                    loadEvaluationData();
                }

                if (requestToReload == 3) {
                    getClientPhysicalEvaluationGoalsMobile();
                }

                if (requestToReload == 4) {

                    // Code 4 builds headers with the stored token as Bearer authorization and
                    // loads urlFinal in webView. The spinner is hidden as soon as the load is
                    // issued, not when the page finishes.
                    SharedPreferences userDetails = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + userDetails.getString("accessToken", "accessToken"));

                    Log.d("AVF_URL", urlFinal);

                    // Posting puts the load on the view's message queue, so it runs on the main
                    // thread whichever thread delivered the token event.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setBuiltInZoomControls(true);

                            try {
                                webSettings.setDisplayZoomControls(false);
                            } catch (Exception e) {
                            }

                            webView.loadUrl(urlFinal, headers);
                            progressBarLoadWebView.setVisibility(View.GONE);

                        }

                    });

                }

                if (requestToReload == 5) {
                    SharedPreferences userDetails = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + userDetails.getString("accessToken", "accessToken"));

                    // Example: a goal URL ending in fk_numSocio=12 gets &dataInicio= and
                    // &dataLimite= with the yyyy-MM-dd range appended. When the goal has no dates,
                    // both appear as the text null.
                    String myUrlFull = currentEvolutionChartIndex +
                            "&dataInicio=" + dataInicioString2 +
                            "&dataLimite=" + dataFimString2;


                    webView2.loadUrl(myUrlFull, headers);
                    progressBarLoadWebView2.setVisibility(View.GONE);
                    Log.d("AVF_URL", myUrlFull);
                }

            }

            // never request to reload again
            requestToReload = null;

        } else {
            //Logout
            ((MainActivity) getActivity()).logout();
        }
    }

    /**
     * Holds one goal from the goals response: ids, name, goal and current values for both
     * references, unit abbreviations, its registered dates and the chart URL. It is a non-static
     * inner class, so each instance keeps a reference to the fragment.
     */
    public class EvaluationGoal {

        public Integer idMetas, idVariaveisAvaliacaoFisica;
        public String nomeMeta, valorMeta, valorMetaDoCliente, abreviatura, abreviaturaMeta, valorAtualCliente, valorCriadoPorCliente;
        public String url;
        /**
         * Dates in the order addData received them, which is the server order; the first and last
         * form the default range.
         */
        public ArrayList<String> datas;

        /**
         * url is not a constructor argument; it stays null until the goals handler assigns it
         * after construction.
         */
        public EvaluationGoal(Integer idMetas, Integer idVariaveisAvaliacaoFisica, String nomeMeta, String valorMeta, String valorMetaDoCliente, String abreviatura, String abreviaturaMeta, String valorAtualCliente, String valorCriadoPorCliente) {
            this.idMetas = idMetas;
            this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
            this.nomeMeta = nomeMeta;
            this.valorMeta = valorMeta;
            this.valorMetaDoCliente = valorMetaDoCliente;
            this.abreviatura = abreviatura;
            this.abreviaturaMeta = abreviaturaMeta;
            this.valorAtualCliente = valorAtualCliente;
            this.valorCriadoPorCliente = valorCriadoPorCliente;
            this.datas = new ArrayList<String>();
        }

        /**
         * Appends without checks, so duplicates and any string format are kept as given; the range
         * pickers parse each entry as yyyy-MM-dd.
         */
        public void addData(String dataRegisto) {
            this.datas.add(dataRegisto);
        }

    }



}
