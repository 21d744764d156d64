/*
 * Loads the member's latest nutrition evaluation and then the meal plan it points to, showing each
 * plan as a spinner entry and its meals and options in an expandable list. onCreateView binds the
 * views, reads the member number from shared preferences and starts loadLastNutritionEvaluation.
 * On success that call fills the header fields, stores the plan id and chains into
 * loadLastFoodPlan. loadLastFoodPlan parses the plan tree (plans → meals → options → foods,
 * recipes, supplements) into arrayPlanoRefeicaoCompleta and calls initSpinner, whose selection
 * rebuilds the list. If either response carries a status outside 200–299, the fragment registers
 * as a token observer and asks for a new token, and onTokenChange either restarts the chain or
 * logs out.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.CustomExpandableListViewFoodPlanNew;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange after the token
 * refresh started by either loader.
 */
public class VirtualGymFoodPlanNewActivity extends Fragment implements TokenObserver {

    /**
     * Rebuilt on every spinner selection; the child click listener reads the group header and the
     * option from whichever adapter is current.
     */
    private CustomExpandableListViewFoodPlanNew listAdapter;

    /**
     * Maps each meal header string ("name/start/end") to that meal's options. Two meals with the
     * same header in one plan share a key, so the later one's options replace the earlier one's.
     */
    HashMap<String, ArrayList<ListViewItemMeal>> listDataChild;
    ArrayList<String> listDataHeader;

    /**
     * Starts as the literal string "null", the same value the server sends when there are no
     * observations; both the text view and the dialog test for that string.
     */
    private String observacoes ="null";

    private Spinner spinnerWeekDayOptions;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    private ImageView imageViewIcon;
    private LinearLayout linearLayoutFoodPlan;
    private LinearLayout linearLayoutEmpty;
    private LinearLayout content;
    private ExpandableListView expListView;
    private TextView observacoesTV;
    private TextView evaluationDate;
    private TextView textViewDescricao;
    private TextView evaluationDescription;
    private TextView cargoPlanoAlimentar;
    private TextView evaluator;
    private ListView listViewShopping;
    private ProgressDialog progressDialog;

    /**
     * Filled by loadLastFoodPlan and read by initSpinner and the spinner listener, so the spinner
     * only has entries after the plan request has succeeded.
     */
    private ArrayList<PlanoCompleto> arrayPlanoRefeicaoCompleta;
    private String numSocio;
    /**
     * Set from the "id" of the evaluation rows, or "0" when the evaluation array is empty, and
     * sent to the plan request as "idPlanoAlimentar".
     */
    private String idPlanoAlimentarSuplementacao;

    /**
     * Views are bound before any request starts because the request callbacks and the spinner
     * listener write into them. numSocio is read before loadLastNutritionEvaluation because that
     * call sends it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.food_plan_data, container, false);

        //get resources from layout
        importarAssets(view);
        // Created once per view creation, so plans parsed for an earlier view do not carry over.
        arrayPlanoRefeicaoCompleta=new ArrayList<>();
        //get socio number in sharePreferences
        SharedPreferences pref = getActivity().getSharedPreferences("com.virtualgym",0);
        // Falls back to an empty string when no member number was saved; the request is still sent
        // with that value.
        this.numSocio = pref.getString("numSocio","");

        //get lastNutrition plan
        loadLastNutritionEvaluation();
        // Installs the selection listener before any data exists; it first fires after initSpinner
        // sets an adapter and selects the first plan.
        configSpinnerWeekDaysFoodPlan();
        // The button reads observacoes when it is clicked, so before the evaluation loads it shows
        // the "no observations" text.
        Button buttonobservacoes = (Button) view.findViewById(R.id.buttonObservations);
        buttonobservacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextDialogObservacoes();
            }
        });
        // Each group is a header string and each child is a ListViewItemMeal, which is the shape
        // the adapter was built from in the spinner listener.
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                String meal = (String)listAdapter.getGroup(groupPosition);
                ListViewItemMeal listaRefeicao=(ListViewItemMeal) listAdapter.getChild(groupPosition,childPosition);
                Intent intent =new Intent(getActivity(), VirtualGymFoodPlanDetailsNewActivity.class);
                // The option, with its lists of foods, recipes and supplements, is passed to the
                // details screen as a JSON string under "listaRefeicao", together with the meal
                // header under "nomeRefeicao".
                intent.putExtra("listaRefeicao",new Gson().toJson(listaRefeicao));
                intent.putExtra("nomeRefeicao",meal);
                getActivity().startActivity(intent);
                // Returns false, so the click is not reported to the list as handled.
                return false;
            }
        });

        return view;
    }
    /**
     * Wraps one meal option as a row of the expandable list; the same object is serialized to JSON
     * for the details screen.
     */
    public class ListViewItemMeal {
        public Opcoes opcoes;
        public ListViewItemMeal(Opcoes opcoes) {
            this.opcoes = opcoes;
        }
    }
    /**
     * Must run before either loader callback, since those callbacks set text and visibility on
     * these fields. Starts with the food plan layout visible and the shopping list hidden.
     */
    public void importarAssets(View view) {
        this.cargoPlanoAlimentar = (TextView) view.findViewById(R.id.cargoPlanoAlimentar);
        this.expListView = (ExpandableListView) view.findViewById(R.id.listViewFoodPlan);
        this.evaluationDate = (TextView) view.findViewById(R.id.textViewEvaluationDate);
        this.evaluationDescription = (TextView) view.findViewById(R.id.textViewEvaluationDescription);
        this.linearLayoutFoodPlan = (LinearLayout) view.findViewById(R.id.linearLayoutFoodPlan);
        this.spinnerWeekDayOptions = (Spinner) view.findViewById(R.id.spinnerWeekDayOptions);
        this.listViewShopping = (ListView) view.findViewById(R.id.shoppingListView);
        linearLayoutFoodPlan.setVisibility(LinearLayout.VISIBLE);
        listViewShopping.setVisibility(LinearLayout.GONE);
        this.evaluator = (TextView) view.findViewById(R.id.textViewEvaluator);
        this.observacoesTV = (TextView) view.findViewById(R.id.observacoesTextView);
        this.content = (LinearLayout) view.findViewById(R.id.content);
        this.linearLayoutEmpty = (LinearLayout) view.findViewById(R.id.linearLayoutEmpty);
        this.imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        this.textViewDescricao = (TextView) view.findViewById(R.id.textViewDescricao);
    }

    /**
     * First step of the load chain. It shows a blocking progress dialog and asks for the member's
     * last evaluation. There are four outcomes: a non-2xx "status" starts a token refresh; a
     * success flag of 0 shows the empty state; a flag of 1 fills the header and calls
     * loadLastFoodPlan; a transport failure offers a retry.
     */
    public void loadLastNutritionEvaluation(){
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_nutrition_evaluation_progress_dialog));
        //get needed data
        RequestParams params = new RequestParams();
        params.put("numSocio",this.numSocio);
        Log.i("TAGGGGG",this.numSocio);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym",0);
        // take the token from SP
        RestClient.currentToken = prefs.getString("accessToken","accessToken");
        RestClient.get("apiNutrition.php?method=getLastFoodPlanEvaluation", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If decoding fails, aux stays empty and the JSON parsing below throws, which the
                // catch blocks absorb.
                String aux = "";
                try {
                    aux = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject resp = new JSONObject(aux);
                    // Responses without a "status" field skip this branch and go straight to the
                    // success-flag check below.
                    if (resp.has("status")) {
                        if (resp.getInt("status") < 200 || resp.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanNewActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(aux);
                    // The flag is read as a string and parsed as an integer, so both "0" and 0 in
                    // the JSON match. Values other than 0 and 1 leave the screen and the progress
                    // dialog as they are.
                    if (Integer.parseInt(jsonResponse.getString("successGetLastFoodPlanEvaluation"))==0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Empty state: hides the plan content and shows the "no record" icon with
                        // the last-plan error message.
                        content.setVisibility(LinearLayout.GONE);
                        linearLayoutEmpty.setVisibility(LinearLayout.VISIBLE);
                        imageViewIcon.setImageResource(R.drawable.no_regist);
                        textViewDescricao
                                .setText(getString(R.string.last_nutrition_plan_error_dialog_message));

                    }
                    else if(Integer.parseInt(jsonResponse.getString("successGetLastFoodPlanEvaluation"))==1){
                        content.setVisibility(LinearLayout.VISIBLE);
                        linearLayoutEmpty.setVisibility(LinearLayout.GONE);
                        String typeOfFoodPlan = jsonResponse.getString("typeOfFoodPlan");
                        JSONArray jsonArray = new JSONObject(aux).getJSONArray("getLastFoodPlanEvaluation");
                        // Reset before the loop so that an empty evaluation array sends "0" as the
                        // plan id.
                        idPlanoAlimentarSuplementacao = "0";
                        // Every row overwrites the same fields, so the last row wins. For example,
                        // with two rows, the second row's id is the one sent to loadLastFoodPlan.
                        for(int i=0; i<jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            // Converts the server's "yyyy-MM-dd HH:mm:ss" timestamp to a day-first
                            // "dd-MM-yyyy" date and drops the time.
                            SimpleDateFormat formatInput = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat formatOutput = new SimpleDateFormat("dd-MM-yyyy");
                            Date formato =null ;
                            try {
                                formato = formatInput.parse(jsonObj.getString("dateRegisto"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String date = formatOutput.format(formato);
                            idPlanoAlimentarSuplementacao = jsonObj.getString("id");
                            evaluationDate.setText(date);
                            evaluationDescription.setText(jsonObj.getString("descricao"));
                            evaluator.setText(jsonObj.getString("nickname"));
                            // Only the exact value "Nutricionista" is shown as sent (followed by
                            // ": "); any other role is shown as "Professor: ".
                            if(jsonObj.getString("cargo").equals("Nutricionista")) {
                                cargoPlanoAlimentar.setText(jsonObj.getString("cargo") + ": ");
                            }
                            else
                                cargoPlanoAlimentar.setText("Professor"+ ": ");


                            // Kept in the field so that the observations dialog shows the same
                            // text later.
                            observacoes = jsonObj.getString("observacoes");
                            if (observacoes.equals("null")) {
                                observacoesTV.setText("Sem observações");
                            } else {
                                observacoesTV.setText(observacoes);
                            }
                        }
                        // Dismissed before chaining, because loadLastFoodPlan opens its own
                        // progress dialog and overwrites the field.
                        progressDialog.dismiss();
                        loadLastFoodPlan();
                    }

                } catch (JSONException e) {
                    // On malformed JSON the dialog is closed and the views keep whatever state
                    // they had.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // The warning cannot be cancelled, so the user must choose: "yes" repeats this
                // request, "no" only closes the dialog.
                progressDialog.dismiss();

                // Alert Dialog Warning
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle(getString(R.string.warning));
                builder1.setIcon(android.R.drawable.ic_dialog_alert);
                builder1.setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadLastNutritionEvaluation();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        });
    }

    /**
     * One selectable plan: its name comes from the server's "descricao" and becomes the spinner
     * label; its meals are kept in server order.
     */
    public class PlanoCompleto{

        public String nomePlano;
        public String idTipoOpcao;
        public ArrayList<Refeicoes>arrayRefeicoes;

        public PlanoCompleto(String nomePlano, String idTipoOpcao, ArrayList<Refeicoes> arrayRefeicoes) {
            this.nomePlano = nomePlano;
            this.idTipoOpcao = idTipoOpcao;
            this.arrayRefeicoes = arrayRefeicoes;
        }
    }
    /**
     * One meal of a plan. inicio and fim hold "HH:mm" times, or the placeholders "Inicio" and
     * "Fim" when the server sent no time.
     */
    public class Refeicoes{

        public String nomeRefeicao;
        public String inicio;
        public String fim;
        public String ordem;
        public ArrayList<Opcoes> arrayOpcoes;

        public Refeicoes(String nomeRefeicao, String ordem, ArrayList<Opcoes> arrayOpcoes) {
            this.nomeRefeicao = nomeRefeicao;
            this.ordem = ordem;
            this.arrayOpcoes = arrayOpcoes;
        }

        public void setInicio(String inicio) {
            this.inicio = inicio;
        }

        public void setFim(String fim) {
            this.fim = fim;
        }
    }
    /**
     * One alternative for a meal. It groups that option's foods, supplements and recipes, and
     * observacoes is set after construction.
     */
    public class Opcoes{

        public String nomeOpcao;
        public String observacoes;
        public ArrayList<Alimentos> arrayOpcaoAlimentos;
        public ArrayList<Suplementos> arrayOpcaoSuplementos;
        public ArrayList<Receitas> arrayOpcaoReceitas;

        public Opcoes(String nomeOpcao, ArrayList<Alimentos> arrayOpcaoAlimentos, ArrayList<Suplementos> arrayOpcaoSuplementos, ArrayList<Receitas> arrayOpcaoReceitas) {
            this.nomeOpcao = nomeOpcao;
            this.arrayOpcaoAlimentos = arrayOpcaoAlimentos;
            this.arrayOpcaoSuplementos = arrayOpcaoSuplementos;
            this.arrayOpcaoReceitas = arrayOpcaoReceitas;
        }

        public void setObservacoes(String observacoes) {
            this.observacoes = observacoes;
        }
    }
    /**
     * A recipe inside an option. calorias holds the server's "sumCalorias", and idOpcao links it
     * back to its option.
     */
    public class Receitas{

        public String nomeReceita;
        public String fk_idReceitas;
        public String calorias;
        public String idOpcao;

        public Receitas(String nomeReceita, String fk_idReceitas, String calorias, String idOpcao) {
            this.nomeReceita = nomeReceita;
            this.fk_idReceitas = fk_idReceitas;
            this.calorias = calorias;
            this.idOpcao = idOpcao;
        }
    }
    /**
     * A supplement inside an option. The constructor takes the product id first, then title and
     * category.
     */
    public class Suplementos{

        public String title;
        public String category;
        public String fk_product_id;

        public Suplementos(String fk_product_id, String title, String category) {
            this.fk_product_id = fk_product_id;
            this.title = title;
            this.category = category;
        }
    }
    /**
     * A food inside an option. idUnidades holds the server's "unidadesAbreviatura" value, and
     * idOpcao links the food back to its option.
     */
    public class Alimentos{

        public String nomeAlimento;
        public String idUnidades;
        public String quantidade;
        public String calorias;
        public String fk_idAlimento;
        public String idOpcao;

        public Alimentos(String nomeAlimento, String idUnidades, String quantidade, String calorias, String fk_idAlimento, String idOpcao) {
            this.nomeAlimento = nomeAlimento;
            this.idUnidades = idUnidades;
            this.quantidade = quantidade;
            this.calorias = calorias;
            this.fk_idAlimento = fk_idAlimento;
            this.idOpcao = idOpcao;
        }
    }

    /**
     * Second step of the chain: requests the plan for idPlanoAlimentarSuplementacao, builds the
     * PlanoCompleto tree and fills the spinner. Its failure dialog restarts from
     * loadLastNutritionEvaluation, so a retry reloads the evaluation as well.
     */
    public void loadLastFoodPlan(){
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_nutrition_evaluation_progress_dialog));

        //get needed data
        RequestParams params = new RequestParams();
        params.put("idPlanoAlimentar",this.idPlanoAlimentarSuplementacao);
        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", 0);
        // take the token from SP
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String aux = "";
                try {
                    aux = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Dismissed right after decoding, so every path below, including the token
                // refresh, runs without the progress dialog visible.
                progressDialog.dismiss();
                try {
                    JSONObject resp = new JSONObject(aux);
                    if (resp.has("status")) {
                        if (resp.getInt("status") < 200 || resp.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanNewActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(aux);
                    // Only a flag of 1 is handled; any other value leaves the spinner and list
                    // untouched.
                    if(Integer.parseInt(jsonResponse.getString("successGetMonthlyPlanMobile"))==1) {

                        JSONArray arrayPlano = new JSONObject(aux).getJSONArray("getPlanMeal");

                        // Four nested levels: plans, then meals ("refeicao"), then options
                        // ("opcoes"), then the foods, recipes and supplements of each option.
                        for(int m=0; m<arrayPlano.length(); m++){
                            JSONObject jsonPlano = arrayPlano.getJSONObject(m);
                            String nomePlanoTemp=jsonPlano.getString("descricao");
                            String idTipoOpcao =jsonPlano.getString("idTipoOpcao");
                            ArrayList<Refeicoes> arrayRefeicoes;
                            JSONArray refeicoes = jsonPlano.getJSONArray("refeicao");
                            arrayRefeicoes=new ArrayList<Refeicoes>();
                            for (int r=0; r< refeicoes.length(); r++) {
                                JSONObject jsonRefeicoes = refeicoes.getJSONObject(r);
                                String nomeRefeicao=jsonRefeicoes.getString("nomeRefeicao");

                                // The formatters trim seconds. For example, "07:30:00" becomes
                                // "07:30"; a missing time, sent as the string "null", keeps the
                                // placeholder.
                                SimpleDateFormat formatInput = new SimpleDateFormat ("HH:mm:ss");
                                SimpleDateFormat formatOutput = new SimpleDateFormat("HH:mm");
                                String hordaInicial="Inicio";
                                String hordaFinal="Fim";
                                if(jsonRefeicoes.getString("horaInicio")!=null && !jsonRefeicoes.getString("horaInicio").equals("null")) {
                                    // A malformed time throws ParseException, which aborts all
                                    // remaining parsing and skips initSpinner.
                                    Date horaInici = formatInput.parse(jsonRefeicoes.getString("horaInicio"));
                                    hordaInicial = formatOutput.format(horaInici);
                                }
                                if(jsonRefeicoes.getString("horaFim")!=null && !jsonRefeicoes.getString("horaFim").equals("null")) {
                                    Date horaFim = formatInput.parse(jsonRefeicoes.getString("horaFim"));
                                    hordaFinal = formatOutput.format(horaFim);
                                }

                                String ordem= jsonRefeicoes.getString("ordem");
                                ArrayList<Opcoes> arrayOpcoes;
                                JSONArray opcoes = jsonRefeicoes.getJSONArray("opcoes");
                                arrayOpcoes=new ArrayList<Opcoes>();
                                for (int o=0; o< opcoes.length(); o++) {
                                    JSONObject jsonOpcoes = opcoes.getJSONObject(o);
                                    ArrayList<Alimentos> arrayOpcaoAlimentos;
                                    ArrayList<Receitas> arrayOpcaoReceitas;
                                    ArrayList<Suplementos> arrayOpcaoSuplementos;

                                    String observacoes= jsonOpcoes.getString("observacoes");
                                    String nomeOpcao= jsonOpcoes.getString("nomeOpcao");
                                    // The option id is copied into every food and recipe built
                                    // below.
                                    String idOpcao= jsonOpcoes.getString("idOpcoesRefeicoes");

                                    JSONArray alimentos = jsonOpcoes.getJSONArray("alimentos");
                                    arrayOpcaoAlimentos=new ArrayList<Alimentos>();
                                    // All three lists are created for each option, so an option
                                    // with no recipes or supplements still gets empty, non-null
                                    // lists.
                                    arrayOpcaoReceitas=new ArrayList<Receitas>();
                                    arrayOpcaoSuplementos=new ArrayList<Suplementos>();
                                    for (int a=0; a< alimentos.length(); a++) {
                                        JSONObject jsonAlimentos = alimentos.getJSONObject(a);
                                        String nomeAlimento = jsonAlimentos.getString("nome");
                                        String  idUnidades= jsonAlimentos.getString("unidadesAbreviatura");
                                        String  quantidade= jsonAlimentos.getString("quantidade");
                                        String  calorias= jsonAlimentos.getString("calorias");
                                        String  fk_idAlimento= jsonAlimentos.getString("fk_idAlimentos");
                                        arrayOpcaoAlimentos.add(new Alimentos( nomeAlimento,  idUnidades,  quantidade,  calorias,  fk_idAlimento, idOpcao));
                                    }
                                    JSONArray receitas = jsonOpcoes.getJSONArray("receitas");
                                    for (int r1=0; r1< receitas.length(); r1++) {
                                        JSONObject jsonReceitas = receitas.getJSONObject(r1);
                                        String nomeReceita = jsonReceitas.getString("nome");
                                        String fk_idReceitas = jsonReceitas.getString("fk_idReceitas");
                                        String calorias = jsonReceitas.getString("sumCalorias");
                                        arrayOpcaoReceitas.add(new Receitas(nomeReceita,fk_idReceitas,calorias, idOpcao));
                                    }
                                    JSONArray suplementos = jsonOpcoes.getJSONArray("suplementos");
                                    for (int s=0; s< suplementos.length(); s++) {
                                        JSONObject jsonSuplementos = suplementos.getJSONObject(s);
                                        String fk_product_id = jsonSuplementos.getString("fk_product_id");
                                        String title = jsonSuplementos.getString("title");
                                        String category = jsonSuplementos.getString("category");
                                        arrayOpcaoSuplementos.add(new Suplementos(fk_product_id,title,category));
                                    }

                                    // Observations are not a constructor argument, so they are set
                                    // right after construction.
                                    Opcoes opcaoRefeicoes=new Opcoes(nomeOpcao,arrayOpcaoAlimentos, arrayOpcaoSuplementos, arrayOpcaoReceitas);
                                    opcaoRefeicoes.setObservacoes(observacoes);
                                    arrayOpcoes.add(opcaoRefeicoes);
                                }
                                Refeicoes refeicoesPlano= new Refeicoes(nomeRefeicao,ordem,arrayOpcoes);
                                refeicoesPlano.setInicio(hordaInicial);
                                refeicoesPlano.setFim(hordaFinal);
                                arrayRefeicoes.add(refeicoesPlano);
                            }
                            PlanoCompleto plano= new PlanoCompleto(nomePlanoTemp, idTipoOpcao, arrayRefeicoes);
                            // Appended in server order; this order becomes the spinner order.
                            arrayPlanoRefeicaoCompleta.add(plano);
                        }
                        // Called only once every plan has parsed, so the spinner never shows a
                        // partly built plan list.
                        initSpinner();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                progressDialog.dismiss();

                // Alert Dialog Warning
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle(getString(R.string.warning));
                builder1.setIcon(android.R.drawable.ic_dialog_alert);
                builder1.setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retries from the evaluation step, which calls this method again
                                // if it succeeds.
                                loadLastNutritionEvaluation();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        });
    }

    /**
     * Spinner labels are the plan names in list order. An empty plan list gives an empty spinner,
     * and no selection event follows.
     */
    public void initSpinner(){

        List<String> planoSpinner=new ArrayList<>();

        for (PlanoCompleto plano: arrayPlanoRefeicaoCompleta){
            planoSpinner.add(plano.nomePlano);
        }
        String[] planoSpinnerString = planoSpinner.toArray(new String[planoSpinner.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),  android.R.layout.simple_spinner_item, planoSpinnerString );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWeekDayOptions.setAdapter(adapter);
        spinnerWeekDayOptions.setSelection(0);
    }

    // Spinner click listener
    public void configSpinnerWeekDaysFoodPlan() {
        // On every selection, rebuilds the meal list for the chosen plan, expands every group and
        // resizes the spinner's label to suit the screen density.
        spinnerWeekDayOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Plans are matched by the label text, not by position, so plans with the same
                // name have their meals merged into one list.
                TextView textView = (TextView) spinnerWeekDayOptions.getSelectedView();
                // Fresh collections on each selection drop the previously shown plan's meals.
                listDataChild = new HashMap<>();
                listDataHeader = new ArrayList<>();
                String meal="";
                String spinnerValue=textView.getText().toString();
                for (PlanoCompleto listaRefeicao: arrayPlanoRefeicaoCompleta){
                    if(listaRefeicao.nomePlano.equals(spinnerValue)){
                        for(Refeicoes refeicoes: listaRefeicao.arrayRefeicoes){
                            // The header doubles as the map key, for example "Lunch/12:00/13:00",
                            // or "Lunch/Inicio/Fim" when no times were sent.
                            meal=refeicoes.nomeRefeicao+"/"+refeicoes.inicio+"/"+refeicoes.fim;
                            listDataHeader.add(meal);
                            ArrayList<ListViewItemMeal> option = new ArrayList<ListViewItemMeal>();
                            for(Opcoes opcoes: refeicoes.arrayOpcoes){
                                option.add(new ListViewItemMeal(opcoes));
                                // The same list is stored again on each pass. A meal with no
                                // options still gets a header but no map entry.
                                listDataChild.put(meal, option);
                            }
                        }
                    }
                }

                // A new adapter is built for each selection rather than updating the old one.
                listAdapter = new CustomExpandableListViewFoodPlanNew(getActivity(), listDataHeader, listDataChild);

                // setting list adapter
                expListView.setAdapter(listAdapter);

                // Every meal group is expanded so that all options are visible without tapping.
                for (int i = 0; i < listAdapter.getGroupCount(); i++)
                    expListView.expandGroup(i);

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Sets the label size by screen density: 16 for high, 14 for medium, 10 for low,
                // and 16 for any other density. The spinner's shown label is its first child.
                switch (metrics.densityDpi) {
                    case DisplayMetrics.DENSITY_HIGH:
                        ((TextView) parent.getChildAt(0)).setTextSize(16);
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        ((TextView) parent.getChildAt(0)).setTextSize(14);
                        break;
                    case DisplayMetrics.DENSITY_LOW:
                        ((TextView) parent.getChildAt(0)).setTextSize(10);
                        break;
                    default:
                        ((TextView) parent.getChildAt(0)).setTextSize(16);
                        break;
                }
                ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows the stored observations in a scrollable dialog with white text, or the "no
     * observations" string when the stored value is the literal "null".
     */
    public void showTextDialogObservacoes(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle(getString(R.string.observations));
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);
        TextView text = (TextView) dialog.findViewById(R.id.text);
        if(observacoes.equals("null")) {
            text.setText(getString(R.string.no_observations));
        }
        else
            text.setText(observacoes);
        text.setTextColor(Color.parseColor("#ffffff"));
        text.setMovementMethod(new ScrollingMovementMethod());
        dialog.show();

    }
    /**
     * Builds a warning dialog with the given title and message; its "Ok" button only closes the
     * dialog.
     */
    public void showAlertDialogMessage(String title, String msgText){
        // Alert Dialog Warning
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(msgText);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertBuilder.create().show();
    }

    @Override
    public void onTokenChange(Integer setResult) {
        if(setResult == 1) {
            loadLastNutritionEvaluation();
        }
        else {
            ((MainActivity)getActivity()).logout();
        }
    }
}
