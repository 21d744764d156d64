package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.CustomListViewShoppingProductsAdapter;
import com.belvidex.FitnessFactory.library.MenuTitles;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class allow that the user see your food plan and week day food plan (The week day food plan is shown in a WebView
 * that loads a chart page).
 */
public class VirtualGymFoodPlanOldActivity extends Fragment implements TokenObserver {
    private TabHost mTabHost;
    private Spinner spinnerWeekDayOptions;

    private WebView webViewFoodPlan;
    private TextView cargoPlanoAlimentar;
    private TextView evaluationDate;
    private TextView evaluator;

    private ProgressDialog progressDialog, progressDialog2;
    private LinearLayout linearLayoutFoodPlan;
    private ListView listViewShopping;
    private TextView observacoesTV;
    private String observacoes;

    //Esta variavel vai conter a opcao selecionada no spinner em forma do valor do index
    private String dia_semana;
    private String numSocio;

    private String idPlanoAlimentarSuplementacao;

    private Subject mAccessTokenUtilities; //Token dispatcher used to generate a new access token

    /**
     * 1 means reload the last evaluation and 2 means load the food plan page. Null means no
     * request is waiting. onTokenChange resets it to null after a successful token.
     */
    private Integer requestToReload = null;  // Which http request must be restarted after a new access token is generated

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.food_plan_data_old, container, false);

        // importarAssets must run first because configSpinnerWeekDaysFoodPlan uses the spinner
        // reference set there.
        importarAssets(rootView);
        configSpinnerWeekDaysFoodPlan();

        // The same preferences file also holds the access token read before each request.
        SharedPreferences sharedPreferencesCredentials = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = sharedPreferencesCredentials.getString("numSocio", "");

        // The member number must be read before this request, since it is the only parameter sent.
        // If it is missing, an empty string is sent.
        loadLastNutritionEvaluation();

        //Neste ecrã temos um botão de Observações que quando clicado mostra o texto com as observações
        Button buttonDuvidas = (Button) rootView.findViewById(R.id.buttonObservations);
        buttonDuvidas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTextDialogObservacoes();
            }
        });

        return rootView;
    }




    /**
     * This metod will import the layout XML references to 'mapping' the GUI
     */
    public void importarAssets(View rootView)
    {
        cargoPlanoAlimentar = (TextView) rootView.findViewById(R.id.cargoPlanoAlimentar);
        evaluationDate = (TextView) rootView.findViewById(R.id.textViewEvaluationDate);
        linearLayoutFoodPlan = (LinearLayout) rootView.findViewById(R.id.linearLayoutFoodPlan);
        spinnerWeekDayOptions = (Spinner) rootView.findViewById(R.id.spinnerWeekDayOptions);
        webViewFoodPlan = (WebView) rootView.findViewById(R.id.webViewFoodPlan);
        listViewShopping = (ListView) rootView.findViewById(R.id.shoppingListView);
        // The starting visibility matches the first tab added, the food plan, which TabHost shows
        // initially.
        linearLayoutFoodPlan.setVisibility(LinearLayout.VISIBLE);
        listViewShopping.setVisibility(ListView.GONE);
        evaluator = (TextView) rootView.findViewById(R.id.textViewEvaluator);//nutritionistName
        observacoesTV = (TextView) rootView.findViewById(R.id.observacoesTextView);

        // The tab host with the food plan and shopping list tabs
        //-------------
        mTabHost = (TabHost) rootView.findViewById(R.id.tabHostFoodPlan);
        // setup() is required before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        mTabHost.setup();
        TabHost.TabSpec spec = mTabHost.newTabSpec("tabFoodPlan");
        // tab plano alimentar
        spec.setContent(R.id.tab2);
        spec.setIndicator(MenuTitles.title_Plano_Alimentar, getResources().getDrawable(R.drawable.food_plan_icon));
        mTabHost.addTab(spec);
        // tab lista de compras
        spec = mTabHost.newTabSpec("tabShoppingList");
        spec.setContent(R.id.tab1);

        spec.setIndicator(getString(R.string.shopping_list_tab_label), getResources().getDrawable(R.drawable.shopping_list_icon));
        mTabHost.addTab(spec);
        // Switch the visible content when the tab changes
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // These ids must match the ones given to newTabSpec above, or a tab change leaves
                // both views as they were.
                if(tabId.equals("tabShoppingList"))
                {
                    linearLayoutFoodPlan.setVisibility(LinearLayout.GONE);
                    listViewShopping.setVisibility(ListView.VISIBLE);
                }else if(tabId.equals("tabFoodPlan")){
                    linearLayoutFoodPlan.setVisibility(LinearLayout.VISIBLE);
                    listViewShopping.setVisibility(ListView.GONE);
                }
            }
        });
    }

    /**
     * This metod will generate a TextDialog that will be used to show the 'observacoes do Nutritionista' (Observations about the nutrition evaluation that the nutricionist puts in)
     */
    public void showTextDialogObservacoes(){
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.text_dialog);
        String title = getString(R.string.observations);
        dialog.setTitle(title);

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(observacoes);
        text.setTextColor(Color.parseColor("#ffffff"));

        //Esta instruçao specifica que o metodo de scroll a utilizado sera o scroll
        text.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();
    }

    /**
     * This method will make a http request to the API to get the basic info about the last food plan evaluation of the user,
     * this info is: The evaluator name and role, the date, the title and the observations
     */
    public void loadLastNutritionEvaluation(){
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_nutrition_evaluation_progress_dialog));

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        SharedPreferences sharedPreferencesTokenRefresh = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The token is read from preferences before every request because a renewal may have
        // stored a new one since the last call. If none is stored, the literal "accessToken" is
        // used.
        RestClient.currentToken = sharedPreferencesTokenRefresh.getString("accessToken", "accessToken");
        RestClient.get("apiNutrition.php?method=getLastFoodPlanEvaluation", params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String result = "";
                try {
                    // If decoding fails, result stays "". Both JSONObject constructions below then
                    // throw JSONException, which is caught.
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //If you get this code is because the token started to show problems
                try {
                    JSONObject jsonObjectCodigoHTTP = new JSONObject(result);
                    // The server can answer with HTTP success but put a non-2xx "status" in the
                    // body. That is treated as a token problem: register as observer, mark request
                    // 1 for reload, renew the token and stop parsing.
                    if (jsonObjectCodigoHTTP.has("status") && (jsonObjectCodigoHTTP.getInt("status") < 200 || jsonObjectCodigoHTTP.getInt("status") > 299) )
                    {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanOldActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("getLastFoodPlanEvaluation");

                    // This defaults to "0" so an empty array still gives an id for the shopping
                    // list request and the chart URL. With several entries the last one wins, for
                    // this id and for every text view filled below.
                    idPlanoAlimentarSuplementacao = "0";
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObjectEvent = jsonArray.getJSONObject(i);

                        //----- Format evaluationDate
                        SimpleDateFormat sdfEntrada = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdfSaida = new SimpleDateFormat("dd-MM-yyyy");
                        Date date = null;
                        try { date = sdfEntrada.parse(jsonObjectEvent.getString("data_registo"));
                        } catch (ParseException e) { e.printStackTrace(); }
                        String dataAvalicao = sdfSaida.format(date);
                        //-----

                        idPlanoAlimentarSuplementacao = jsonObjectEvent.getString("id");
                        evaluationDate.setText( "Avaliação: " + " " +dataAvalicao + "\n"+jsonObjectEvent.getString("titulo"));

                        //Let's put now the name of the nutritionist or professor and the role of the evaluator
                        evaluator.setText( jsonObjectEvent.getString("nickname"));
                        // Only the exact text "Nutricionista" shows the role from the server. Any
                        // other description shows the professor label instead.
                        if(jsonObjectEvent.getString("descricao").equals("Nutricionista")){
                            cargoPlanoAlimentar.setText( jsonObjectEvent.getString("descricao")+": ");
                        }else{  //The food plan was made for the professor
                            cargoPlanoAlimentar.setText( getString(R.string.label_professor));
                        }

                        observacoes = jsonObjectEvent.getString("observacoes");

                        observacoesTV.setText(observacoes);
                    }

                    progressDialog.dismiss();

                    //we wil load the shopping list for the food plan that is shown in this moment
                    loadShoppingListOfFoodPlan(idPlanoAlimentarSuplementacao);

                    //Let's put now the Spinner to select the food plan for each week day
                    initSpinner();
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                progressDialog.dismiss();
                //------Show the warning message
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.warning));
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder
                        .setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int id)
                            {
                                // Yes restarts the whole evaluation request, which shows its own
                                // progress dialog again.
                                loadLastNutritionEvaluation();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }





    /**
     * This method will make a http request to the API to get the shopping list of the given food plan
     * and show it in the shopping list tab
     */
    public void loadShoppingListOfFoodPlan(String idPlanoAlimentarSuplementacaoParameter){
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_shopping_list_plan_progress_dialog));

        RequestParams params = new RequestParams();
        params.put("fk_idPlanoAlimentarSuplementacao", idPlanoAlimentarSuplementacaoParameter);

        SharedPreferences sharedPreferencesTokenRefresh = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedPreferencesTokenRefresh.getString("accessToken", "accessToken");
        RestClient.get("apiNutrition.php?method=getFoodShoppingListOfPlan", params ,new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String result = "";
                try {
                    result = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //If you get this code is because the token started to show problems
                try {
                    JSONObject jsonObjectCodigoHTTP = new JSONObject(result);
                    if (jsonObjectCodigoHTTP.has("status") && (jsonObjectCodigoHTTP.getInt("status") < 200 || jsonObjectCodigoHTTP.getInt("status") > 299) )
                    {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanOldActivity.this);
                        // This also marks request 1, so after token renewal the whole evaluation
                        // is reloaded. That reload requests this shopping list again through
                        // loadLastNutritionEvaluation.
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("getFoodShoppingListOfPlan");

                    List<ListViewItem> items = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObjectEvent = jsonArray.getJSONObject(i);
                        // The constructor takes name, quantity, local in that order, matching
                        // produto, quantidade, local here, not the field declaration order.
                        items.add(new ListViewItem(jsonObjectEvent.getString("produto"), jsonObjectEvent.getString("quantidade"), jsonObjectEvent.getString("local")));
                    }

                    progressDialog.dismiss();
                    progressDialog.dismiss();
                    while (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }

                    addAdapterToListView (items);
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                progressDialog.dismiss();
                //------Show the warning message
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.warning));
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder
                        .setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int id)
                            {
                                // A failure here retries the whole evaluation load, not only the
                                // shopping list. The evaluation handler then requests the shopping
                                // list again.
                                loadLastNutritionEvaluation();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    public void addAdapterToListView (List<ListViewItem> items) {
        CustomListViewShoppingProductsAdapter adapter = new CustomListViewShoppingProductsAdapter(getActivity(),items);
        listViewShopping.setAdapter(adapter);
    }

    public class ListViewItem {
        public String quantity;
        public String name;
        public String local;

        /**
         * The argument order is name, quantity, local, which differs from the order the fields are
         * declared.
         */
        public ListViewItem(String name, String quantity, String local) {
            this.quantity = quantity;
            this.name = name;
            this.local = local;
        }
    }




    /**
     * This method will load the spinner with the week days (The last option will allow that the user see all the week days food plan)
     */
    public void initSpinner(){
        //--------------Add the Spinner optins programmatically
        final List<String> list = new ArrayList<String>();

        list.add(getString(R.string.MondayExt));
        list.add(getString(R.string.TuesdayExt));
        list.add(getString(R.string.WednesdayExt));
        list.add(getString(R.string.ThursdayExt));
        list.add(getString(R.string.FridayExt));
        list.add(getString(R.string.SaturdayExt));
        list.add(getString(R.string.SundayExt));
        list.add(getString(R.string.AllDays)); //"Week plan"

        String[] items = new String[list.size()];
        items = list.toArray(items);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWeekDayOptions.setAdapter(dataAdapter);

        //----------------Select the current week day as default
        Calendar calendar = Calendar.getInstance();
        // Calendar counts SUNDAY = 1 through SATURDAY = 7, while the spinner lists Monday first at
        // index 0. So Monday (2) maps to 0 and Sunday (1) maps to 6. Index 7, the whole week, is
        // never chosen by default.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if(Calendar.MONDAY == day){
            spinnerWeekDayOptions.setSelection(0);
        }else if(Calendar.TUESDAY == day){
            spinnerWeekDayOptions.setSelection(1);
        }else if(Calendar.WEDNESDAY == day){
            spinnerWeekDayOptions.setSelection(2);
        }else if(Calendar.THURSDAY == day){
            spinnerWeekDayOptions.setSelection(3);
        }else if(Calendar.FRIDAY == day){
            spinnerWeekDayOptions.setSelection(4);
        }else if(Calendar.SATURDAY == day){
            spinnerWeekDayOptions.setSelection(5);
        }else if(Calendar.SUNDAY == day){
            spinnerWeekDayOptions.setSelection(6);
        }
    }


    /**
     * This metod will manage the selection of a week day item of the spinner. If no evaluation was loaded yet the food plan is not loaded
     */
    public void configSpinnerWeekDaysFoodPlan(){
        //------------------Load the selection of the Spinner---------------
        spinnerWeekDayOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //---Changing the color of spinner text and font size
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                }catch (Exception e){ return; }

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int densityDpi = metrics.densityDpi;
                // Densities other than low, medium and high (for example xhdpi) fall through to
                // 16.
                if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
                    ((TextView) parent.getChildAt(0)).setTextSize(16);
                } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                    ((TextView) parent.getChildAt(0)).setTextSize(14);
                } else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
                    ((TextView) parent.getChildAt(0)).setTextSize(10);
                } else {
                    ((TextView) parent.getChildAt(0)).setTextSize(16);
                }
                ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);

                //No evaluation loaded yet
                if(evaluator.getText().length() == 0){
                    return;
                }else { //Do the rest of the instructions
                    try {
                        //Value 7 is associated with the option "Week plan" in the dropdown of the spinner of the diet
                        loadFoodPlan(String.valueOf(position));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }







    public void loadFoodPlan(String dia_semana)
    {
        // This uses a separate dialog from progressDialog because the page load ends in
        // onPageFinished, independent of the http requests. The token renewal below is given
        // progressDialog, not this one.
        progressDialog2 = ProgressDialog.show(getActivity(), "", getString(R.string.food_plan_1));

        //(Activate the javascript)
        webViewFoodPlan.getSettings().setJavaScriptEnabled(true);
        //Transparent background
        this.webViewFoodPlan.setBackgroundColor(Color.argb(0, 255, 255, 255));

        //This will reset the access token request counter before a new request
        AccessTokenUtilities.maxRequest = 0;
        //This call the dispatcher of access token and register this fragments as a observer for the dispatcher
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);

        // When the dispatcher has the access token it calls onTokenChange, which loads the food plan page
        requestToReload = 2;
        this.dia_semana = dia_semana;
        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

        // The client is installed after generateAccessToken, but the page load in onTokenChange
        // goes through webViewFoodPlan.post. That queues it behind this method, so onPageFinished
        // is in place before loadUrl runs and dismisses progressDialog2.
        webViewFoodPlan.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog2.dismiss();
            }
        });
    }














    @Override
    public void onTokenChange(Integer tokenState) {
        // 1 is the only state treated as a usable token. Any other value logs the user out, which
        // requires the hosting activity to be a MainActivity.
        if(tokenState == 1)
        {
            if(requestToReload!= null)
            {
                // This method is called by the token Dispatcher when the token is generated, downloaded and stored in the SharedeProferences
                if(requestToReload == 1)
                {
                    loadLastNutritionEvaluation();
                }

                // This method is called by the token Dispatcher when the token is generated, downloaded and stored in the SharedeProferences
                if(requestToReload == 2)
                {
                    // Get the token
                    SharedPreferences sharedPreferencesTokenSubscription = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                    // If no token is stored, the literal default "accessToken" is sent as the
                    // bearer value.
                    String authorization = "Bearer "+ sharedPreferencesTokenSubscription.getString("accessToken","accessToken");

                    // Prepare headers for the http request
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization",authorization);

                    // post queues the load on the WebView's UI thread, so the token callback may
                    // arrive from any point in the dispatcher.
                    webViewFoodPlan.post(new Runnable() {
                        @Override
                        public void run() {
                            // "7" matches the index of the AllDays entry added last in
                            // initSpinner. Adding or reordering spinner entries must keep this in
                            // step.
                            if(dia_semana.equalsIgnoreCase("7")) {
                                //Whole week plan
                                webViewFoodPlan.loadUrl(Constants.URL_NUTRITION_WEEK_FOOD_PLAN_CHARTS+"?fk_idPlanoAlimentarSuplementacao="+idPlanoAlimentarSuplementacao, headers);
                            }else{
                                webViewFoodPlan.loadUrl(Constants.URL_NUTRITION_WEEK_FOOD_PLAN_BY_DAY_CHARTS+"?fk_idPlanoAlimentarSuplementacao="+idPlanoAlimentarSuplementacao+"&dia_semana="+dia_semana, headers);
                            }
                        }
                    });
                }
            }
            // This is cleared so a later token notification from the shared dispatcher does not
            // repeat the same request.
            requestToReload = null;
        }else{ //The token could not be generated, the user must login again
            ((MainActivity)getActivity()).logout();
        }
    }
}
