/*
 * Shows the foods of one meal element of a food plan: intent extras choose between a plan meal, a
 * meal option or plain notes, the header views are filled, and the element's foods are fetched
 * from the nutrition API and listed. Each successful fetch sums protein, fat and carbohydrate over
 * all rows, stores those totals on every row, and hands them to getChartsData, which builds a
 * chart URL for the WebView. Token renewal goes through the observer pattern. Before calling
 * generateAccessToken, the activity records in requestToReload which request to replay (1 plan
 * meal, 2 meal option, 3 chart) and with which ids. onTokenChange then replays that request on
 * status 1 or sends the user to login on any other status.
 */
package com.belvidex.FitnessFactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewFoodPlanDetailsAdapter;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class VirtualGymFoodPlanDetailsActivity extends AppCompatActivity implements TokenObserver {

    /**
     * List view that receives a new CustomListViewFoodPlanDetailsAdapter after every successful
     * response.
     */
    private ListView ll;
    /**
     * Replaced with a new list at the start of each response's parsing, then handed to the adapter
     * that is built from it.
     */
    private List<ListViewItem> items;
    private CustomListViewFoodPlanDetailsAdapter adapter;
    /**
     * One shared reference that each loading step reassigns; response handlers and the WebView
     * client dismiss whichever dialog is stored here at that moment.
     */
    private ProgressDialog progressDialog;
    private WebView  wv;
    /**
     * Set to the AccessTokenUtilities singleton just before registering as observer and asking for
     * a token.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Built by getChartsData and read later by onTokenChange when request 3 is replayed, so it
     * must be set before the token request is made.
     */
    private String urlFinal;
    /**
     * Pending replay code: 1 means preencherAlimentos, 2 means preencherAlimentosNew, 3 means
     * loading the chart URL; null means nothing is pending, and it is reset to null after any
     * status-1 token callback.
     */
    private Integer requestToReload = null;
    private Integer idReceitaToReload = null;
    private Integer idAlimentoToReload = null;
    /**
     * Holds idRefeicaoPlanoAlimentar for code 1 and idOpcoesRefeicoes for code 2; the same field
     * carries both.
     */
    private Integer idRefeicaoToReload = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; onResume applies the lock again.
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.food_plan_details);

        Bundle extras = getIntent().getExtras();

        // Zero ids and an empty observacoes mean "absent", and the dispatch at the end of onCreate
        // relies on that.
        String nomeRefeicao = null;
        String nomeOpcao = null;
        String observacoes = "";
        int fk_idAlimento = 0;
        int idRefeicaoPlanoAlimentar = 0;
        int fk_idReceita = 0;
        int idOpcoesRefeicoes = 0;


        // Only the first matching branch runs. With fk_idAlimentos plus both
        // idRefeicaoPlanoAlimentar and idOpcoesRefeicoes, the plan-meal branch wins, and
        // observacoes is read only when no id pair matches. Ids arrive as strings and
        // Integer.parseInt throws NumberFormatException on non-numeric text.
        if (extras != null) {

            if(extras.containsKey("fk_idAlimentos") && extras.containsKey("idRefeicaoPlanoAlimentar")) {
                fk_idAlimento = Integer.parseInt(extras.getString("fk_idAlimentos"));
                idRefeicaoPlanoAlimentar = Integer.parseInt(extras.getString("idRefeicaoPlanoAlimentar"));
            }

            else if(extras.containsKey("fk_idReceitas") && extras.containsKey("idRefeicaoPlanoAlimentar")) {
                fk_idReceita = Integer.parseInt(extras.getString("fk_idReceitas"));
                idRefeicaoPlanoAlimentar = Integer.parseInt(extras.getString("idRefeicaoPlanoAlimentar"));
            }

            else if(extras.containsKey("fk_idAlimentos") && extras.containsKey("idOpcoesRefeicoes")) {
                fk_idAlimento = Integer.parseInt(extras.getString("fk_idAlimentos"));
                idOpcoesRefeicoes = Integer.parseInt(extras.getString("idOpcoesRefeicoes"));
            }

            else if(extras.containsKey("fk_idReceitas") && extras.containsKey("idOpcoesRefeicoes")) {
                fk_idReceita = Integer.parseInt(extras.getString("fk_idReceitas"));
                idOpcoesRefeicoes = Integer.parseInt(extras.getString("idOpcoesRefeicoes"));
            }

            else if(extras.containsKey("observacoes")) {
                observacoes = extras.getString("observacoes");
            }


            // nomeRefeicao is expected as "name/start/end"; indexes 1 and 2 are read, so fewer
            // than three slash-separated parts throw ArrayIndexOutOfBoundsException.
            if (extras.containsKey("nomeRefeicao")) {
                nomeRefeicao = extras.getString("nomeRefeicao");


                TextView nomeRefeicaoTextView = (TextView) findViewById(R.id.textViewNomeRefeicao);
                nomeRefeicaoTextView.setText(nomeRefeicao.split("/")[0]);


                //Textview Time
                nomeRefeicao = extras.getString("nomeRefeicao");
                TextView nomeHoraTextView = (TextView) findViewById(R.id.textViewHoraRefeicao);

                // "Inicio" and "Fim" stand for a missing start or end time. "A/Inicio/Fim" hides
                // the time view, and "A/12:30/13:30" shows "  12:30 - 13:30". In "A/12:30/Fim"
                // both placeholders are replaced with "", giving "  12:30".
                if(nomeRefeicao.split("/")[1].equals("Inicio") && nomeRefeicao.split("/")[2].equals("Fim")) {
                    nomeHoraTextView.setVisibility(View.GONE);
                }
                else if(nomeRefeicao.split("/")[1].equals("Inicio") || nomeRefeicao.split("/")[2].equals("Fim")) {
                    nomeHoraTextView.setText("  " + nomeRefeicao.split("/")[1].replace("Inicio","") + nomeRefeicao.split("/")[2].replace("Fim",""));
                }
                else {
                    nomeHoraTextView.setText("  " + nomeRefeicao.split("/")[1] + " - " + nomeRefeicao.split("/")[2]);
                }

                // The clock icon is sized to 90% of the line height, for example 40 px giving 36
                // px square; setCompoundDrawables uses these bounds as they are.
                Drawable img = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_watch2);
                img.setBounds(0, 0, (int) Math.round(nomeHoraTextView.getLineHeight()*0.9), (int) Math.round(nomeHoraTextView.getLineHeight()*0.9));
                nomeHoraTextView.setCompoundDrawables(img, null, null, null);
            }

            if (extras.containsKey("nomeOpcao")) {
                nomeOpcao = extras.getString("nomeOpcao");

                TextView nomeOpcaoTextView = (TextView) findViewById(R.id.textViewNomeOpcao);
                nomeOpcaoTextView.setText(nomeOpcao);
            }

        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        // The Up arrow is handled in onOptionsItemSelected, which finishes this activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        ll =(ListView) findViewById(R.id.listFListView);

        // Zoom is turned off here; getChartsData later turns on JavaScript and the built-in zoom
        // controls before the chart is loaded.
        wv = (WebView)findViewById(R.id.chartview);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        wv.getSettings().setDisplayZoomControls(false);

        // A plan meal id takes precedence over an option id, and notes are shown only when both
        // are zero; with no usable extras the list stays empty and nothing is requested.
        if(idRefeicaoPlanoAlimentar != 0) {
            preencherAlimentos(fk_idReceita, fk_idAlimento, idRefeicaoPlanoAlimentar);
        }
        else if(idOpcoesRefeicoes != 0) {
            preencherAlimentosNew(fk_idReceita, fk_idAlimento, idOpcoesRefeicoes);
        }
        else if(observacoes.length() > 0) {
            preencherObservacoes(observacoes);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        if(!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, returning to whatever screen started it, instead of building
        // a parent intent.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Requests the foods of one plan-meal element, then parses them into rows, totals the macros
     * and starts the chart. On an out-of-range status in the body, it saves its arguments for
     * replay through onTokenChange.
     */
    public void preencherAlimentos(final int idReceita, final int idAlimentos, final int idRefeicaoPlanoAlimentar) {
        // ProgressDialog.show is static, so this works even when the field is null; the new dialog
        // is stored so that the callbacks can dismiss it.
        this.progressDialog = progressDialog.show(VirtualGymFoodPlanDetailsActivity.this, "", getString(R.string.load_meal_details_progress_dialog));

        RequestParams paramsRest = new RequestParams();

        // Ids of zero or below are left out of the query, so the server receives only the ids that
        // were actually passed in.
        if(idAlimentos > 0) {
            paramsRest.put("fk_idAlimento", String.valueOf(idAlimentos));
        }

        if(idRefeicaoPlanoAlimentar > 0)
        {
            paramsRest.put("idRefeicaoPlanoAlimentar", String.valueOf(idRefeicaoPlanoAlimentar));
        }

        if(idReceita > 0)
        {
            paramsRest.put("fk_idReceitas", String.valueOf(idReceita));
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        // Copied into RestClient.currentToken before the request is sent; a missing preference
        // yields the literal "accessToken".
        String token_login = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.currentToken = token_login;


        // The call is asynchronous: onCreate returns at once, and the list and chart are filled
        // later in onSuccess.
        RestClient.get("apiNutrition.php?method=getinformationsOfMealElement", paramsRest, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";

                try {
                    // If UTF-8 were unsupported, response stays "" and the JSON parsing below
                    // fails into its catch blocks.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A "status" field outside 200–299 in the body triggers a token renewal. Code
                    // 1 and the ids are stored, and the dialog is left open and passed to
                    // generateAccessToken. The method returns without building the list.
                    if (jsonObj.has("status")){
                        if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanDetailsActivity.this);
                            requestToReload = 1;
                            idReceitaToReload = idReceita;
                            idAlimentoToReload = idAlimentos;
                            idRefeicaoToReload = idRefeicaoPlanoAlimentar;
                            ((AccessTokenUtilities) VirtualGymFoodPlanDetailsActivity.this.mAccessTokenUtilities).generateAccessToken(VirtualGymFoodPlanDetailsActivity.this, VirtualGymFoodPlanDetailsActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Closed before the rows are built, because getChartsData opens its own dialog for
                // the chart.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }


                items = new ArrayList<>();

                try {
                    // The flag is read as a string and parsed; any value other than 1 leaves the
                    // adapter unchanged and starts no chart.
                    int success = Integer.parseInt(new JSONObject(response).getString("successGetInformationsOfMealElement"));
                    if(success == 1)
                    {
                        JSONArray infosFromDB = new JSONObject(response).getJSONArray("getInformationsOfMealElement");
                        // These are declared outside the loop and cleared for each element, so an
                        // element without them gets empty values.
                        String quantidade = "";
                        String abreviaturaReceita = "";
                        float sumProteinas = 0;
                        float sumLipidos = 0;
                        float sumHC = 0;
                        for(int index=0; index< infosFromDB.length(); index++ ){
                            quantidade = "";
                            abreviaturaReceita = "";
                            JSONObject arrayElem = infosFromDB.getJSONObject(index);
                            String nomeAlimento = arrayElem.getString("nome");
                            String macroLipidos = arrayElem.getString("macroLipidos");
                            String macroHC = arrayElem.getString("macroHC");
                            String macroProteinas = arrayElem.getString("macroProteinas");
                            String abreviatura = arrayElem.getString("abreviatura");
                            String calorias = arrayElem.getString("calorias");
                            // Without a quantity the calories value is kept as it is
                            try{
                                quantidade = arrayElem.getString("quantidade");
                                try{
                                    abreviaturaReceita = arrayElem.getString("abreviaturaReceita");
                                    calorias = abreviaturaReceita;
                                }
                                catch (Exception e)
                                {
                                    calorias = quantidade;
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            // Float.valueOf throws NumberFormatException on a non-numeric macro,
                            // which the handler below catches together with JSONException.
                            float proteinas = Float.valueOf(macroProteinas);
                            float lipidos = Float.valueOf(macroLipidos);
                            float hc = Float.valueOf(macroHC);
                            // Running totals over all rows; proteins of 10.5, 4 and 20 give
                            // sumProteinas 34.5.
                            sumProteinas += proteinas;
                            sumLipidos += lipidos;
                            sumHC += hc;

                            // The sums are passed as 0 because the totals are known only after the
                            // loop; the following loop fills them in.
                            ListViewItem item = new ListViewItem(nomeAlimento, macroLipidos, macroHC, macroProteinas, abreviatura, calorias, 0, 0, 0, quantidade, abreviaturaReceita);
                            items.add(item);
                        }

                        // Every row ends up holding the same element-wide totals next to its own
                        // per-food values.
                        for(ListViewItem element : items)
                        {
                            element.setSumMacroProteinas(sumProteinas);
                            element.setSumMacroLipidos(sumLipidos);
                            element.setSumMacroHC(sumHC);
                        }

                        // A new adapter per response replaces the previous one, so the list always
                        // shows only the latest response.
                        adapter = new CustomListViewFoodPlanDetailsAdapter(VirtualGymFoodPlanDetailsActivity.this, items);
                        ll.setAdapter(adapter);



                        //Generate charts
                        String URL1 = Constants.URL_GERAL_CHARTS_MACRO_NUTRIENTES;
                        (VirtualGymFoodPlanDetailsActivity.this).getChartsData(URL1, sumProteinas, sumLipidos, sumHC);

                    }
                }
                catch (JSONException | NumberFormatException e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        });


    }

    /**
     * Same flow as preencherAlimentos, but for a meal option: a different endpoint,
     * idOpcoesRefeicoes as the query id, and replay code 2. Here quantidade and abreviaturaReceita
     * are read as required fields, and calorias is always kept as the server sent it.
     */
    public void preencherAlimentosNew(final int idReceita, final int idAlimentos, final int idOpcoesRefeicoes) {
        this.progressDialog = progressDialog.show(VirtualGymFoodPlanDetailsActivity.this, "", getString(R.string.load_meal_details_progress_dialog));

        RequestParams paramsRest = new RequestParams();

        if(idAlimentos > 0) {
            paramsRest.put("fk_idAlimento", String.valueOf(idAlimentos));
        }

        if(idOpcoesRefeicoes > 0)
        {
            paramsRest.put("idOpcoesRefeicoes", String.valueOf(idOpcoesRefeicoes));
        }

        if(idReceita > 0)
        {
            paramsRest.put("fk_idReceitas", String.valueOf(idReceita));
        }

        final SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        String token_login = sharedPreferences.getString("accessToken", "accessToken");

        RestClient.currentToken = token_login;


        RestClient.get("apiNutrition.php?method=getFoodMealInformationsElementNew", paramsRest, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.has("status")){
                        if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanDetailsActivity.this);
                            // Code 2 makes onTokenChange call preencherAlimentosNew;
                            // idRefeicaoToReload carries the option id here.
                            requestToReload = 2;
                            idReceitaToReload = idReceita;
                            idAlimentoToReload = idAlimentos;
                            idRefeicaoToReload = idOpcoesRefeicoes;
                            ((AccessTokenUtilities) VirtualGymFoodPlanDetailsActivity.this.mAccessTokenUtilities).generateAccessToken(VirtualGymFoodPlanDetailsActivity.this, VirtualGymFoodPlanDetailsActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }


                // Reset before parsing, so a failed parse leaves an empty or partial list in the
                // field.
                items = new ArrayList<>();

                try {
                    int success = Integer.parseInt(new JSONObject(response).getString("successGetFoodMealInformationsElementNew"));
                    if(success == 1)
                    {
                        JSONArray infosFromDB = new JSONObject(response).getJSONArray("getFoodMealInformationsElementNew");
                        float sumProteinas = 0;
                        float sumLipidos = 0;
                        float sumHC = 0;
                        for(int index=0; index< infosFromDB.length(); index++ ){
                            JSONObject arrayElem = infosFromDB.getJSONObject(index);
                            String nomeAlimento = arrayElem.getString("nome");
                            String macroLipidos = arrayElem.getString("macroLipidos");
                            String macroHC = arrayElem.getString("macroHC");
                            String macroProteinas = arrayElem.getString("macroProteinas");
                            String abreviatura = arrayElem.getString("abreviatura");
                            String calorias = arrayElem.getString("calorias");

                            // getString throws JSONException when a key is missing, so an element
                            // lacking either field ends the loop and skips the adapter and chart.
                            String quantidade = arrayElem.getString("quantidade");
                            String abreviaturaReceita = arrayElem.getString("abreviaturaReceita");

                            float proteinas = Float.valueOf(macroProteinas);
                            float lipidos = Float.valueOf(macroLipidos);
                            float hc = Float.valueOf(macroHC);
                            sumProteinas += proteinas;
                            sumLipidos += lipidos;
                            sumHC += hc;

                            ListViewItem item = new ListViewItem(nomeAlimento, macroLipidos, macroHC, macroProteinas, abreviatura, calorias, 0, 0, 0, quantidade, abreviaturaReceita);
                            items.add(item);
                        }

                        // Each row gets the totals of all rows, as in preencherAlimentos.
                        for(ListViewItem element : items)
                        {
                            element.setSumMacroProteinas(sumProteinas);
                            element.setSumMacroLipidos(sumLipidos);
                            element.setSumMacroHC(sumHC);
                        }

                        adapter = new CustomListViewFoodPlanDetailsAdapter(VirtualGymFoodPlanDetailsActivity.this, items);
                        ll.setAdapter(adapter);



                        //Generate charts
                        String URL1 = Constants.URL_GERAL_CHARTS_MACRO_NUTRIENTES;
                        (VirtualGymFoodPlanDetailsActivity.this).getChartsData(URL1, sumProteinas, sumLipidos, sumHC);

                    }
                }
                catch (JSONException e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        });


    }

    /**
     * Notes mode: fills the notes text, hides linearLayout1 and shows the notes scroll view
     * instead; no network request is made.
     */
    public void preencherObservacoes(String observacoes) {
        TextView observacoesTextView = (TextView) findViewById(R.id.textViewObservacoes);
        observacoesTextView.setText(observacoes);

        findViewById(R.id.linearLayout1).setVisibility(View.GONE);
        findViewById(R.id.scrollViewObservacoes).setVisibility(View.VISIBLE);
    }


    /**
     * Row model for the adapter. Per-food macros stay as the received strings for display, while
     * the sums are floats shared by all rows of one response.
     */
    public class ListViewItem {

        public String nomeAlimento;
        public String macroLipidos;
        public String macroHC;
        public String macroProteinas;
        public float sumMacroProteinas;
        public float sumMacroLipidos;
        public float sumMacroHC;
        public String abreviatura;
        public String calorias;
        public String quantidade;
        public String abreviaturaReceita;

        public ListViewItem(String nomeAlimento, String macroLipidos, String macroHC, String macroProteinas, String abreviatura, String calorias, float sumMacroProteinas, float sumMacroLipidos, float sumMacroHC, String quantidade, String abreviaturaReceita){
            this.nomeAlimento = nomeAlimento;
            this.macroLipidos = macroLipidos;
            this.macroHC = macroHC;
            this.macroProteinas = macroProteinas;
            this.abreviatura = abreviatura;
            this.calorias = calorias;
            this.sumMacroProteinas = sumMacroProteinas;
            this.sumMacroLipidos = sumMacroLipidos;
            this.sumMacroHC = sumMacroHC;
            this.quantidade = quantidade;
            this.abreviaturaReceita = abreviaturaReceita;

        }

        /**
         * Leaves every string null and every sum 0.
         */
        public ListViewItem(){
        }

        public float getSumMacroProteinas(){
            return sumMacroProteinas;
        }

        public float getSumMacroLipidos(){
            return sumMacroLipidos;
        }

        public float getSumMacroHC(){
            return sumMacroHC;
        }

        public void setSumMacroProteinas(float sumMacroProteinas){
            this.sumMacroProteinas = sumMacroProteinas;
        }

        public void setSumMacroLipidos(float sumMacroLipidos){
            this.sumMacroLipidos = sumMacroLipidos;
        }

        public void setSumMacroHC(float sumMacroHC){
            this.sumMacroHC = sumMacroHC;
        }
    }


    /**
     * Builds the chart URL but does not load it directly. It registers for token changes, sets
     * code 3 and asks for a token; onTokenChange then loads urlFinal with a bearer header once the
     * token is renewed.
     */
    public void getChartsData(String URL, final float sumProteinas, final float sumLipidos, final float sumHC)
    {
        // Replaces the stored dialog reference; onPageFinished dismisses whatever dialog is stored
        // when the page finishes loading.
        progressDialog = progressDialog.show(VirtualGymFoodPlanDetailsActivity.this, "", getString(R.string.load_graphics_progress_dialog_message));

        // Floats print through Float.toString, so totals 34.5, 4 and 60.25 give
        // "?values=34.5,4.0,60.25".
        urlFinal = URL + "?values=" + sumProteinas + "," + sumLipidos + "," + sumHC;
        System.out.println(urlFinal);
        Log.i("TAG", urlFinal);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);


        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanDetailsActivity.this);
        // Set before generateAccessToken so that the callback knows to load the chart; urlFinal is
        // already in place above.
        requestToReload = 3;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFoodPlanDetailsActivity.this, VirtualGymFoodPlanDetailsActivity.this.getApplicationContext(), progressDialog);

        wv.setWebViewClient(new WebViewClient() {
            // Dismisses the dialog stored in the field when the chart page finishes loading.
            public void onPageFinished(WebView view, String url) {

                VirtualGymFoodPlanDetailsActivity.this.progressDialog.dismiss();

            }
        });
    }

    @Override
    public void onTokenChange(Integer status) {
        if(status == 1)
        {
            if(requestToReload != null) {
                if (requestToReload == 1) {
                    // The ids are always stored together with codes 1 and 2, and these checks skip
                    // the replay if any is still null.
                    if (idReceitaToReload != null && idAlimentoToReload != null && idRefeicaoToReload != null) {
                        preencherAlimentos(idReceitaToReload, idAlimentoToReload, idRefeicaoToReload);
                    }
                } else if (requestToReload == 2) {
                    if (idReceitaToReload != null && idAlimentoToReload != null && idRefeicaoToReload != null) {
                        preencherAlimentosNew(idReceitaToReload, idAlimentoToReload, idRefeicaoToReload);
                    }
                } else if (requestToReload == 3) {
                    final SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

                    // The token is read from preferences at replay time, so the renewed value is
                    // the one sent.
                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + sharedPreferences.getString("accessToken", "accessToken"));
                    // View.post runs loadUrl on the UI thread, whichever thread delivered the
                    // token callback.
                    wv.post(new Runnable() {
                        public void run() {
                            wv.loadUrl(urlFinal, headers);
                        }

                    });
                }
            }
            // Cleared so that a later status-1 callback does not replay the same request again.
            requestToReload = null;
        }
        else
        {
            // Logout path: clears the cached training-plan singleton and removes the saved
            // password and mTitle, then flags the menu as first-time.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            sharedPreferences.edit().remove("password").apply();
            sharedPreferences.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;

            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP drops activities above an existing login screen, and this activity
            // finishes before login starts.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(i);
        }
    }

}
