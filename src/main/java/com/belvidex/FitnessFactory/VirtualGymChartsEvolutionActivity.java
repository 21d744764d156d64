package com.belvidex.FitnessFactory;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;

import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.EvolucaosPlanoTreino;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows evolution charts for one exercise. Charts are never loaded directly; each request
 * refreshes the access token, and onTokenChange loads urlFinal.
 */
public class VirtualGymChartsEvolutionActivity extends AppCompatActivity implements TokenObserver {

    private WebView webView;
    private int interval;
    private Button bt_lastWeek, bt_lastMonth, bt_last2Month;

    private String nomeExercicio, idExercicio, numSocio, tipoPlanoTreino, urlFinal;

    private Spinner spinnerChartOptions;

    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;

    //Evolutions Types for this User
    private ArrayList<EvolucaosPlanoTreino> allEvolutionsTypes;
    private ArrayList<String> allEvolutionsDesc;

    private int currentIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set View to chart_evolutions.xml
        setContentView(R.layout.chart_evolutions);

        //Caso nem tenha treinos
        if (ListaPlanoTreino.getSingletonInstance().receberTamanho() == 0) {
            // finish() only schedules the close, so the rest of onCreate still runs.
            VirtualGymChartsEvolutionActivity.this.finish();
        }

        //Receber os dados passados pelo intent
        Bundle extras = getIntent().getExtras();
        this.nomeExercicio = extras.getString("nomeExercicio");
        this.idExercicio = extras.getString("idExe");
        this.numSocio = extras.getString("numSocio");
        this.tipoPlanoTreino = extras.getString("tipoPlanoTreino");

        this.webView = (WebView) this.findViewById(R.id.chartview);
        bt_lastWeek = (Button) this.findViewById(R.id.bt_lastWeek);
        this.bt_lastMonth = (Button) this.findViewById(R.id.bt_lastMonth);
        this.bt_last2Month = (Button) this.findViewById(R.id.bt_last2Month);

        //noinspection ConstantConditions
        this.spinnerChartOptions = (Spinner) this.findViewById(R.id.spinnerChartOptions);

        //Default interval: last week
        this.interval = 7;

        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chart_top_menu, menu);

        allEvolutionsTypes = new ArrayList<>();

        //Ir buscar todas as evoluções deste tipo de plano de treino
        if (this.tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
            // The index into the evolutions list depends on plan type: 1 for "TREINO FUNCIONAL", 3
            // for "MUSCULAÇÃO", and 2 for any other type.
            allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(1);
        } else if (this.tipoPlanoTreino.equals("MUSCULAÇÃO")) {
            allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(3);
        } else {
            allEvolutionsTypes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(2);
        }

        //Fazer o load da primeira e dar um titulo
        //Titulo
        currentIndex = 0;
        // With an empty list, no title or chart is set here, and the interval buttons keep their
        // layout visibility.
        if (allEvolutionsTypes.size() >= 1) {
            EvolucaosPlanoTreino evolution = allEvolutionsTypes.get(currentIndex);
            //noinspection ConstantConditions
            getSupportActionBar().setTitle(evolution.descricaoEvolucao);

            //Aparecer os butões
            this.bt_lastWeek.setVisibility(View.VISIBLE);
            this.bt_lastMonth.setVisibility(View.VISIBLE);
            this.bt_last2Month.setVisibility(View.VISIBLE);

            //Load do Chart
            //ChartsIndex
            getChartsData(evolution.chartIndex, "new", evolution.idRelacaoEvolucaoGruposTreino, evolution.descricaoEvolucao, evolution.abreviatura);
        }

        // Each menu item id equals its position in allEvolutionsTypes, so onOptionsItemSelected
        // can use the id directly as an index.
        int id = 0;
        for (EvolucaosPlanoTreino evoluction : allEvolutionsTypes) {
            // add menu items
            menu.add(0, id, 0, evoluction.descricaoEvolucao);
            id++;

        }
        return true;
    }

    /**
     * Operação de um item do menu
     * param item item do menu selecionado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Obtenção do identificador do item de menu selecionado.
        int id = item.getItemId();

        if (id == android.R.id.home) { // When the home button is pressed
            VirtualGymChartsEvolutionActivity.this.finish();
        } else {
            currentIndex = id;
            // Here the id is at or past the list size, and currentIndex now points outside the
            // list. The buttons are hidden because showLastWeek and its siblings index the list
            // with currentIndex.
            if ((allEvolutionsTypes.size() - 1) < id) {
                // Any item beyond the evolutions shows the general chart
                this.bt_lastWeek.setVisibility(View.GONE);
                this.bt_lastMonth.setVisibility(View.GONE);
                this.bt_last2Month.setVisibility(View.GONE);
                getChartsData(Constants.URL_GERAL_CHARTS, "geral", 0, "", "");
            } else {
                EvolucaosPlanoTreino evolution = allEvolutionsTypes.get(currentIndex);
                //noinspection ConstantConditions
                getSupportActionBar().setTitle(evolution.descricaoEvolucao);

                //Aparecer os butões
                this.bt_lastWeek.setVisibility(View.VISIBLE);
                this.bt_lastMonth.setVisibility(View.VISIBLE);
                this.bt_last2Month.setVisibility(View.VISIBLE);

                getChartsData(evolution.chartIndex, "new", evolution.idRelacaoEvolucaoGruposTreino, evolution.descricaoEvolucao, evolution.abreviatura);
            }


        }

        return true;
    }

    /**
     * Carrega para o WebView o gráfico solicitado.
     *
     * @param index     Indice do grafico a ser apresentado
     * @param attribute indica se é uma seleccao geral ou um exercicio em especifico.
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    public void getChartsData(String index, final String attribute, final int id, final String desc, final String unidade) {

        String chartURL;

        // For "geral", index is already a full URL. Otherwise it is a path appended to BASE_URL.
        if (!attribute.equals("geral")) {
            chartURL = Constants.BASE_URL + index;
        } else {
            chartURL = index;
        }

        // Chart canvas sizes are 1005x425 on large screens and 540x235 otherwise.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            chartURL += "?width=0&height=0&widthC=1005&heightC=425";
        } else {
            chartURL += "?width=0&height=0&widthC=540&heightC=235";
        }

        if (!attribute.equals("geral")) {
            // For example, interval 30 and id 5 give
            // "...&interval=30&attribute=new&id=5&desc=...&unidade=...". The desc and unidade
            // values are URL-encoded.
            chartURL += "&numSocio=" + this.numSocio + "&idExe=" + this.idExercicio + "&interval=" + this.interval + "&attribute=" + attribute + "&id=" + id + "&desc=" + Uri.encode(desc) + "&unidade=" + Uri.encode(unidade);
        } else {

            SharedPreferences sharedPref = this.getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            // If no plan id is stored, the parameter is sent empty.
            String id_planoTreino = sharedPref.getString(MenuTitles.title_Plano_Treino + "_IdPlanoTreino", "");

            chartURL += "&numSocio=" + this.numSocio + "&id_planoTreino=" + id_planoTreino;
        }

        // The URL is kept in a field because the actual load happens later, in onTokenChange.
        this.urlFinal = chartURL;

        //WebView settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        //Access Token Refresh; the chart is loaded in onTokenChange
        AccessTokenUtilities.maxRequest = 0;
        // Registering makes onTokenChange on this activity receive the result of
        // generateAccessToken.
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), this.progressDialog);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                //Deactivate the dialog box
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Popup com lista das opções para mudar o gráfico
     *
     * @param view view
     */
    public void openChartsOptionsListView(View view) {
        spinnerChartOptions.performClick();
    }

    /**
     * Carrega para a webView o gráfico da ultima semana
     *
     * @param view
     */
    public void showLastWeek(View view) {
        // The selected button turns red and the other two turn black. The three buttons send
        // interval 7, 30 and 60.
        bt_lastMonth.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastWeek.setBackgroundColor(Color.rgb(215, 40, 47));
        this.interval = 7;
        // This is only reachable while the buttons are visible, which means currentIndex points to
        // a listed evolution.
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    /**
     * Carrega para a webView o gráfico do ultimo mês
     *
     * @param view
     */
    public void showLastMonth(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastMonth.setBackgroundColor(Color.rgb(215, 40, 47));
        this.interval = 30;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    /**
     * Carrega para a webView o gráfico dos ultimos 2 meses.
     *
     * @param view
     */
    public void showLast2Month(View view) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastMonth.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(215, 40, 47));
        this.interval = 60;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    @Override
    public void onTokenChange(Integer state) {

        // State 1 means a token is available. Any other state clears the session and returns to
        // login.
        if (state == 1) {
            SharedPreferences sharedPref = this.getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // If no token is stored, the header carries the literal text "accessToken".
            headers.put("Authorization", "Bearer " + sharedPref.getString("accessToken", "accessToken"));


            // The load is posted to the view's queue so that loadUrl runs on the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(urlFinal, headers);
                }
            });

        } else {
            //Remove the stored password and log out
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences login_settings = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            // These are two separate edits, and each one is applied asynchronously.
            login_settings.edit().remove("password").apply();
            login_settings.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            //Logout
            Intent registerScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // If the login screen is already in the task, CLEAR_TOP removes the activities above
            // it.
            registerScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(registerScreen);
        }

    }
}
