/*
 * Fetches a member's latest food-plan evaluation and then the shopping list for that plan, both
 * from the REST API. onCreateView binds the views, reads the member number and starts
 * loadLastNutritionEvaluation. On success that call fills the header, stores the plan id and
 * chains into loadShoppingList, which fills the ListView. When either response carries a non-2xx
 * "status", this fragment registers with the AccessTokenUtilities singleton and renewal starts;
 * onTokenChange then restarts the chain or logs out. Both requests share progressDialog, and empty
 * or failed data swaps the content layout for the empty-state layout.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.CustomListViewShoppingListNewAdapter;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymShoppingList extends Fragment implements TokenObserver {


    private ListView listViewShopping;
    private TextView cargoPlanoAlimentar, evaluationDate, evaluationDescription, evaluator;
    /**
     * Rebuilt from scratch on each successful shopping-list response.
     */
    private List<ListViewItem> items;
    /**
     * numSocio is read once in onCreateView. idPlanoAlimentarSuplementacao is set by the
     * evaluation step and sent by loadShoppingList, so the evaluation step has to complete first.
     */
    private String numSocio, idPlanoAlimentarSuplementacao;
    /**
     * One field serves both requests; each show replaces the reference, so every dismiss targets
     * the dialog shown most recently.
     */
    private ProgressDialog progressDialog;
    private CustomListViewShoppingListNewAdapter adapter;
    /**
     * content and linearLayoutEmpty are toggled together so that only one of them is visible.
     */
    private LinearLayout content, linearLayoutEmpty;
    private ImageView imageViewIcon;
    private TextView textViewDescricao;
    /**
     * Obtained only when a response asks for token renewal.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 each time a token renewal is started.
     */
    private Integer requestToReload = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shopping_list, container, false);

        importarAssets(rootView);

        // Same preferences file from which the access token is read before each request; numSocio
        // defaults to "" and is then sent as an empty parameter.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE);

        //Assign variables
        numSocio = prefs.getString("numSocio","");

        // Begins the chain; the shopping list is requested only after this call returns evaluation
        // data.
        loadLastNutritionEvaluation();
        return rootView;
    }

    /**
     * Must run before any load, because the response callbacks write into these views.
     */
    public void importarAssets(View rootView) {
        cargoPlanoAlimentar = (TextView) rootView.findViewById(R.id.cargoPlanoAlimentar);
        evaluationDate = (TextView) rootView.findViewById(R.id.textViewEvaluationDate);
        evaluationDescription = (TextView) rootView.findViewById(R.id.textViewEvaluationDescription);
        listViewShopping = (ListView) rootView.findViewById(R.id.shoppingListView);
        evaluator = (TextView) rootView.findViewById(R.id.textViewEvaluator);
        content = (LinearLayout)rootView.findViewById(R.id.content);
        linearLayoutEmpty = (LinearLayout)rootView.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView)rootView.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView)rootView.findViewById(R.id.textViewDescricao);

    }

    public void loadLastNutritionEvaluation() {

        // Modal progress dialog. It is dismissed in each outcome except token renewal, where it is
        // handed to generateAccessToken instead.
        progressDialog = ProgressDialog.show(getActivity(), "", "A carregar dados da avaliação nutricional...");
        // Resets to the content layout, so a retry after an earlier empty state shows content
        // again.
        content.setVisibility(View.VISIBLE);
        linearLayoutEmpty.setVisibility(View.GONE);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // The token goes into the static RestClient.currentToken right before each request. If
        // none is stored, the literal default "accessToken" is used.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiNutrition.php?method=getLastFoodPlanEvaluation", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response;
                try {
                    // If decoding fails the response becomes "", so both JSON parses below throw
                    // and fall to their catch blocks.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    response = "";
                }
                try {

                    // This first parse only looks for a "status" field: {"status":401} starts
                    // renewal, while a missing status or 200 falls through. A parse error here is
                    // logged and processing continues.
                    JSONObject jsonObjectRefreshToken = new JSONObject(response);

                    // A non-2xx status in the body means the access token must be renewed
                    if(jsonObjectRefreshToken.has("status") &&  (jsonObjectRefreshToken.getInt("status") < 200 || jsonObjectRefreshToken.getInt("status") > 299)){
                        // Registering makes the singleton call onTokenChange with the renewal
                        // result.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymShoppingList.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        // Normal handling is skipped; the reload comes later from onTokenChange.
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // The flag arrives as a string and is parsed to an int. "0" shows the empty
                    // state, "1" fills the header, and no other value is handled.
                    if (Integer.parseInt(jsonObj.getString("successGetLastFoodPlanEvaluation")) == 0) {

                        if(progressDialog != null) progressDialog.dismiss();
                        content.setVisibility(View.GONE);
                        linearLayoutEmpty.setVisibility(View.VISIBLE);
                        imageViewIcon.setImageResource(R.drawable.no_regist);
                        textViewDescricao.setText("Ainda não possui plano alimentar.\nPor favor fale com o seu treinador");

                    }

                    else if (Integer.parseInt(jsonObj.getString("successGetLastFoodPlanEvaluation")) == 1) {

                        JSONObject jsonObjFoodPlan = new JSONObject(response);
                        JSONArray array = jsonObjFoodPlan.getJSONArray("getLastFoodPlanEvaluation");
                        // Stays "0" when the array is empty, in which case loadShoppingList sends
                        // idPlanoAlimentar=0.
                        idPlanoAlimentarSuplementacao = "0";
                        // Each entry overwrites the header views and the id, so with several
                        // entries the last one wins.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject resp = array.getJSONObject(i);
                            // Turns a "yyyy-MM-dd HH:mm:ss" timestamp into "dd-MM-yyyy", dropping
                            // the time part.
                            SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat toFormat = new SimpleDateFormat("dd-MM-yyyy");
                            Date date1 = null;
                            try {
                                date1 = fromFormat.parse(resp.getString("dateRegisto"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            String dataRegisto = toFormat.format(date1);
                            idPlanoAlimentarSuplementacao = resp.getString("id");
                            evaluationDate.setText(dataRegisto);
                            evaluationDescription.setText(resp.getString("descricao"));
                            evaluator.setText(resp.getString("nickname"));
                            // Only the exact value "Nutricionista" is shown as received plus ": ";
                            // every other role shows the fixed "Professor: " label.
                            if (resp.getString("cargo").equals("Nutricionista")) {
                                cargoPlanoAlimentar.setText(resp.getString("cargo") + ": ");
                            } else {
                                cargoPlanoAlimentar.setText("Professor: ");
                            }
                        }
                        // Dismissed here because loadShoppingList overwrites progressDialog with
                        // its own dialog.
                        progressDialog.dismiss();
                        loadShoppingList();
                    }
                } catch (JSONException e) {
                    // A parse error closes the dialog but leaves the content layout visible and
                    // unfilled.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Response failed :(
                progressDialog.dismiss();
                // The progress dialog is closed first; if the fragment is detached by then, no
                // alert is built because there is no activity.
                if (getActivity() == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Aviso");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // The alert cannot be cancelled. "Sim" reruns the whole load and "Não" just closes
                // the alert.
                builder.setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadLastNutritionEvaluation();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        });
    }

    /**
     * An alert with a title, a message and an OK button that only closes it; it needs an attached
     * activity.
     */
    public void showAlertDialogMessage(String title, String msg) {

        AlertDialog.Builder Dialog = new AlertDialog.Builder(getActivity());
        Dialog.setTitle(title);
        Dialog.setMessage(msg);
        Dialog.setPositiveButton("Ok",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        Dialog.setIcon(android.R.drawable.ic_dialog_alert);
        Dialog.create().show();
    }
    /**
     * Sends the plan id stored by the evaluation step, which must therefore have run first.
     */
    public void loadShoppingList() {

        progressDialog = ProgressDialog.show(getActivity(), "", "A carregar a sua Lista de Compras...");

        RequestParams params = new RequestParams();
        params.put("idPlanoAlimentar", idPlanoAlimentarSuplementacao);

        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiNutrition.php?method=getShoppingListOfClientMealPlanMobile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response;
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    response = "";
                }

                try {

                    JSONObject jsonObjectRefreshToken = new JSONObject(response);

                    // A non-2xx status in the body means the access token must be renewed
                    if(jsonObjectRefreshToken.has("status") &&  (jsonObjectRefreshToken.getInt("status") < 200 || jsonObjectRefreshToken.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymShoppingList.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // Only "1" counts as success; any other value shows the empty state.
                    if (Integer.parseInt(jsonObj.getString("successGetShoppingListOfClientMealPlanMobile")) == 1) {

                        // A new list and a new adapter on each load replace whatever was shown
                        // before.
                        items = new ArrayList<ListViewItem>();

                        JSONObject jsonObjFoodPlan = new JSONObject(response);

                        JSONArray array = jsonObjFoodPlan.getJSONArray("getShoppingListOfClientMealPlanMobile");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject resp = array.getJSONObject(i);
                            // Each row keeps nome, local, quantidade and abreviatura exactly as
                            // the response's strings.
                            String nomeAlimento = resp.getString("nome");
                            String local = resp.getString("local");
                            String quantidade = resp.getString("quantidade");
                            String abreviatura = resp.getString("abreviatura");
                            items.add(new ListViewItem(nomeAlimento, local, quantidade, abreviatura));
                        }
                        // The adapter is attached even when the list is empty; the empty-state
                        // layout then hides it.
                        adapter = new CustomListViewShoppingListNewAdapter(getActivity(), items);
                        listViewShopping.setAdapter(adapter);

                        // A successful response with zero rows gets the same empty state as a
                        // failed one.
                        if(array.length()==0){
                            content.setVisibility(View.GONE);
                            linearLayoutEmpty.setVisibility(View.VISIBLE);
                            imageViewIcon.setImageResource(R.drawable.no_regist);
                            textViewDescricao.setText("Lamentamos, mas não exitem alimentos na sua lista de compras.");
                        }
                        progressDialog.dismiss();
                    } else {
                        content.setVisibility(View.GONE);
                        linearLayoutEmpty.setVisibility(View.VISIBLE);
                        imageViewIcon.setImageResource(R.drawable.no_regist);
                        textViewDescricao.setText("Lamentamos, mas não exitem alimentos na sua lista de compras.");
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    // Unlike the evaluation step, a parse error here also switches to the empty
                    // state.
                    progressDialog.dismiss();
                    e.printStackTrace();
                    content.setVisibility(View.GONE);
                    linearLayoutEmpty.setVisibility(View.VISIBLE);
                    imageViewIcon.setImageResource(R.drawable.no_regist);
                    textViewDescricao.setText("Lamentamos, mas não exitem alimentos na sua lista de compras.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Response failed :(
                progressDialog.dismiss();
                if (getActivity() == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Aviso");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retrying restarts from the evaluation request, so the plan id is
                                // fetched again before the list.
                                loadLastNutritionEvaluation();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * A plain row holder with public fields and no behavior, built once per array entry.
     */
    public class ListViewItem {

        public String nomeAlimento;
        public String local;
        public String quantidade;
        public String abreviatura;

        public ListViewItem(String nomeAlimento, String local, String quantidade, String abreviatura) {
            this.nomeAlimento = nomeAlimento;
            this.local = local;
            this.quantidade = quantidade;
            this.abreviatura = abreviatura;
        }

    }

    @Override
    public void onTokenChange(Integer tokenStatus) {
        if(tokenStatus == 1){
            loadLastNutritionEvaluation();
        }else{
            ((MainActivity)getActivity()).logout();
        }
    }
}
