/*
 * Shows training-plan details read from the "com.virtualgym" SharedPreferences and lets the member
 * pick weekly training days in a three-column checkbox grid, loading and saving those days through
 * RestClient. importarAssets binds the views, builds the shared days list and starts the load;
 * onCreateView then fills the text fields and calls atribuirMassaGordaIdeal, which picks an
 * ideal-range label and a coloured icon from sex and age bands. In days, index 0 is a select-all
 * entry and indices 1 to 7 map to the JSON keys seg through dom. When a response carries a status
 * outside 200–299, the fragment registers with AccessTokenUtilities and stores requestToReload.
 * onTokenChange then repeats the load (1) or the save (2), or logs out.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange after it tries to
 * refresh the access token for a rejected request.
 */
public class VirtualGymTrainingDataActivity extends Fragment implements TokenObserver {

    /**
     * These labels are bound in importarAssets and filled in onCreateView from preference values,
     * or set to the not-available string when no plan is stored.
     */
    private TextView programaTreino;
    private TextView metodoTreino;
    private TextView modoAplicacao;
    private TextView tipoTrabalhoMuscular;
    private TextView intensidade;
    private TextView MG_atual;
    private TextView MG_ideal;
    private TextView frequenciaTreino;
    private TextView observacoesTreino;
    private TextView professor;

    /**
     * Its bitmap is replaced by atribuirMassaGordaIdeal with one of five coloured icons; it is
     * left unchanged when the stored value is "---" or "null".
     */
    private ImageView iconMG;
    /**
     * These four rows are hidden when the "ownOlanData" preference key exists, so only the reduced
     * field set is shown.
     */
    private LinearLayout linearLayoutMetodoTreino, linearLayoutModo, linearLayoutTrabalho, linearLayoutIntens;

    /**
     * Shared by the load and the save: each call replaces it with a new dialog, and the callbacks
     * dismiss it or pass it to generateAccessToken.
     */
    ProgressDialog progressDialog;

    private GridView gridViewDaysOfTraining;
    private Button buttonSaveTrainDays;
    /**
     * The same list instance is handed to CustomGridAdapter, so edits made here or in the
     * adapter's click handler are both visible after notifyDataSetChanged. Entry 0 is the
     * select-all item.
     */
    private ArrayList<Day> days;
    private CustomGridAdapter customGridAdapter;

    /**
     * Null when no retry is pending; 1 means repeat getAllTrainningDays and 2 means repeat
     * saveTrainDays once the token has been refreshed.
     */
    private Integer requestToReload = null;
    private int hline = 0;

    /**
     * This field stores instance of the AccessTokenUtilities.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Must run before anything else touches the view fields, because it assigns them. It also
     * builds a fresh, all-unselected days list and ends by starting the network load, so the grid
     * is filled in asynchronously.
     */
    public void importarAssets(View view) {
        programaTreino = (TextView) view.findViewById(R.id.programaTreinoTextView);
        metodoTreino = (TextView) view.findViewById(R.id.metodoTreinoTextView);
        modoAplicacao = (TextView) view.findViewById(R.id.modoAplicacaoTextView);
        tipoTrabalhoMuscular = (TextView) view.findViewById(R.id.tipoTrabalhoMuscularTextView);
        intensidade = (TextView) view.findViewById(R.id.intensidadeTextView);
        MG_atual = (TextView) view.findViewById(R.id.MG_atualTextView);
        MG_ideal = (TextView) view.findViewById(R.id.MG_idealTextView);
        iconMG = (ImageView) view.findViewById(R.id.iconMG_ImageView);
        frequenciaTreino = (TextView) view.findViewById(R.id.frequenciaTextView);
        observacoesTreino = (TextView) view.findViewById(R.id.observacoesTextView);
        professor = (TextView) view.findViewById(R.id.professorTextView);

        linearLayoutMetodoTreino = (LinearLayout) view.findViewById(R.id.linearLayoutMetodoTreino);
        linearLayoutModo = (LinearLayout) view.findViewById(R.id.linearLayoutModo);
        linearLayoutTrabalho = (LinearLayout) view.findViewById(R.id.linearLayoutTrabalho);
        linearLayoutIntens = (LinearLayout) view.findViewById(R.id.linearLayoutIntens);

        buttonSaveTrainDays  = (Button) view.findViewById(R.id.buttonSaveTrainDays);

        // A click sends whatever the days list holds at that moment, including local edits not yet
        // confirmed by the server.
        buttonSaveTrainDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrainDays();
            }
        });

        //Adicionar icon e padding ao button.
        Drawable iconRefresh = getContext().getResources().getDrawable(R.drawable.update_list);
        // setCompoundDrawables draws a drawable only with the bounds it already has, so the icon
        // is sized here to a 20dp square before it is attached.
        iconRefresh.setBounds(0, 0, dp2px(20), dp2px(20));
        buttonSaveTrainDays.setCompoundDrawables(iconRefresh, null, null, null);
        buttonSaveTrainDays.setCompoundDrawablePadding(dp2px(3));

        gridViewDaysOfTraining = (GridView) view.findViewById(R.id.gridViewDaysOfTraining);

        //Inicializar a frequencia de treino a 0 dias por semana.
        setFrequenciaTreino(0);

        // The row count computed below assumes this column count, so both must change together.
        gridViewDaysOfTraining.setNumColumns(3);

        // One Day per ConstantsNew.WEEK_DAYS entry, all unselected. Positions must match the index
        // mapping used by the load, the save and the adapter (0 select-all, 1–7 seg..dom).
        days = new ArrayList<Day>();

        for(String day : ConstantsNew.WEEK_DAYS)
        {
            days.add(new Day(day, false));
        }

        // Ceiling division of entries by three columns. For example, 8 entries give m = 2 with
        // remainder 2, so hlines = 3.
        int m = days.size()/3;
        int hlines = days.size()%3>0?m+1:m;

        customGridAdapter = new CustomGridAdapter(getContext(), days);
        gridViewDaysOfTraining.setAdapter(customGridAdapter);

        //Definir tamanho da grid;
        LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) gridViewDaysOfTraining.getLayoutParams();
        // measure(0, 0) measures with unspecified size specs. The code treats the resulting height
        // as the height of one row.
        gridViewDaysOfTraining.measure(0, 0);
        // The grid height is fixed to rows × measured row height plus 10 raw pixels. For example,
        // 3 rows of 40px give 130px. The grid is sized to show every row at once.
        par.height = hlines * gridViewDaysOfTraining.getMeasuredHeight() + (10);
        gridViewDaysOfTraining.setLayoutParams(par);

        // Started only after the adapter is attached, because the success callback writes into
        // days and calls customGridAdapter.notifyDataSetChanged.
        getAllTrainningDays();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 20dp at density
     * 2.0 gives 40.5, which truncates to 40, and 3dp at density 1.5 gives 5.0, which becomes 5.
     */
    protected int dp2px(int dp)
    {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Requests the member's stored training days by numSocio. On success it copies the seg..dom
     * flags into days, updates the weekly count and redraws the grid. A non-2xx status in the body
     * starts a token refresh, after which onTokenChange calls this method again.
     */
    public void getAllTrainningDays()
    {
        //Abrir progress dialog.
        progressDialog = ProgressDialog.show(getActivity(), "Aguarde!", "Estamos a carregar informações...");

        // The save button stays disabled unless the response reports success 1, so the default
        // all-false days cannot be posted before the server state has been applied.
        buttonSaveTrainDays.setEnabled(false);

        RequestParams params = new RequestParams();
        // A missing numSocio is sent as an empty string.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        params.put("numSocio", sharedPreferences.getString("numSocio", ""));
        // The token is re-read from preferences on each call so that a retry after a refresh sends
        // the newly stored token.
        RestClient.currentToken = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getAllTrainningDaysOfClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Dismissed before parsing, so every path below starts with the dialog closed.
                progressDialog.dismiss();
                String str = "";
                try {
                    // If decoding fails, str stays empty and the JSONObject constructor below
                    // throws. That path ends in the generic failure alert.
                    str = new String(response, "UTF-8");
                }catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject json = new JSONObject(str);

                    // This inner try only guards the status check. A status that is present but
                    // not an int is printed and parsing continues normally.
                    try {
                        if (json.has("status")) {
                            // The body's own status decides whether the token must be refreshed.
                            // For example, 401 starts a refresh and 200 continues; a body without
                            // "status" always continues.
                            if (json.getInt("status") < 200 || json.getInt("status") > 299) {

                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymTrainingDataActivity.this);

                                // Records which request to repeat; onTokenChange reads the value
                                // and resets it.
                                requestToReload = 1;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                                // Returning here leaves days unchanged and the save button
                                // disabled until the repeated load succeeds.
                                return;
                            }
                        }
                    }
                    catch (JSONException je) {je.printStackTrace();}

                    // A missing success or message key throws JSONException, which goes to the
                    // catch below and shows the generic load-failure alert.
                    Integer success = json.getInt("successGetAllTrainningDaysOfClient");
                    String message = json.getString("message");

                    if(success == 1)
                    {
                        // Despite its name, this is an object with one string-valued field per
                        // weekday.
                        JSONObject jsonArray = json.getJSONObject("getAllTrainningDaysOfClient");


                        // Only the exact text "1" selects a day; "0", any other value, or a
                        // numeric 1 read back as "1" by getString are handled by this comparison.
                        // Indices 1–7 follow the seg..dom order used by saveTrainDays.
                        days.get(1).selected = jsonArray.getString("seg").equals("1");
                        days.get(2).selected = jsonArray.getString("ter").equals("1");
                        days.get(3).selected = jsonArray.getString("qua").equals("1");
                        days.get(4).selected = jsonArray.getString("qui").equals("1");
                        days.get(5).selected = jsonArray.getString("sex").equals("1");
                        days.get(6).selected = jsonArray.getString("sab").equals("1");
                        days.get(7).selected = jsonArray.getString("dom").equals("1");

                        //Contar os dias selecionados ignorando o index 0.
                        int q = 0;
                        int count = 0;
                        // Counts selected entries after index 0, so the select-all entry is never
                        // counted. For example, with seg, qua and sex set the count is 3.
                        for(Day day : days)
                        {
                            if(q != 0)
                            {
                                if(day.selected)
                                {
                                    count++;
                                }
                            }
                            q++;
                        }

                        // The label is set before the select-all check, so the select-all entry
                        // never changes the displayed count.
                        setFrequenciaTreino(count);

                        // Only a full week ticks the select-all entry. Otherwise it keeps its
                        // current value, which is false on a freshly built list.
                        if(count == 7)
                        {
                            days.get(0).selected = true;
                        }

                        // Redraws every cell from days, so the checkboxes reflect the server
                        // values.
                        customGridAdapter.notifyDataSetChanged();
                        buttonSaveTrainDays.setEnabled(true);
                    }
                    else
                    {
                        // The server's message is shown, and the save button stays disabled.
                        showAlertDialogMessage("", message);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    VirtualGymTrainingDataActivity.this.showAlertDialogMessage("", "Lamentamos, mas não foi possivel obter os dias de treino.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {

                // Reached on transport errors or non-2xx HTTP codes. The save button stays
                // disabled because only a successful load enables it.
                VirtualGymTrainingDataActivity.this.showAlertDialogMessage("", "Lamentamos, mas não foi possivel obter os dias de treino.");
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts the seven weekday flags as 1 or 0, plus numSocio, as a JSON body. Index 0 is not sent.
     * The reply's title and message are shown, and a non-2xx status in the body triggers the same
     * token refresh and retry as the load.
     */
    public void saveTrainDays()
    {
        progressDialog = ProgressDialog.show(getActivity(), "Aguarde!", "A atualizar os dias de treino...");

        JSONObject data = new JSONObject();

        try {
            // Indices 1–7 map to seg..dom, the same mapping the load uses when reading.
            data.put("seg", (days.get(1).selected ? 1 : 0));
            data.put("ter", (days.get(2).selected ? 1 : 0));
            data.put("qua", (days.get(3).selected ? 1 : 0));
            data.put("qui", (days.get(4).selected ? 1 : 0));
            data.put("sex", (days.get(5).selected ? 1 : 0));
            data.put("sab", (days.get(6).selected ? 1 : 0));
            data.put("dom", (days.get(7).selected ? 1 : 0));

            SharedPreferences sharedPreferences = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            data.put("numSocio", sharedPreferences.getString("numSocio", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is sent as the request entity with UTF-8 encoding.
        StringEntity entity = new StringEntity(data.toString(), "UTF-8");

        // Re-read so that a retry after a token refresh uses the new token.
        RestClient.currentToken = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The body is posted to the update method under Constants.BASE_URL, and the response
        // handling mirrors getAllTrainningDays.
        RestClient.postJson(getContext(), Constants.BASE_URL, "api.php?method=updateTrainningDaysOfClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                progressDialog.dismiss();
                String str = "";
                try {
                    str = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                // The status check has its own try, so a non-JSON body skips the token logic and
                // then fails again in the block below, which shows the failure alert.
                try
                {
                    JSONObject json = new JSONObject(str);

                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymTrainingDataActivity.this);

                            // Marks the save as the request to repeat once onTokenChange reports a
                            // refreshed token.
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                            return;
                        }
                    }
                }
                catch (JSONException e1) {e1.printStackTrace();}

                // The body is parsed a second time because the earlier JSONObject is scoped to the
                // previous try block.
                try {
                    JSONObject json = new JSONObject(str);

                    // The parsed value is not kept. The call only makes a missing or non-numeric
                    // field throw, which routes to the failure alert, so a value of "0" still
                    // shows the server's title and message.
                    Integer.parseInt(json.getString("successUpdateTrainningDaysOfClient"));
                    String title = json.getString("title");
                    String message = json.getString("message");

                    VirtualGymTrainingDataActivity.this.showAlertDialogMessage(title, message);

                } catch (Exception e) {
                    e.printStackTrace();
                    VirtualGymTrainingDataActivity.this.showAlertDialogMessage("", "Lamentamos mas não foi possível atualizar os seus dias de treino!");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {

                VirtualGymTrainingDataActivity.this.showAlertDialogMessage("", "Lamentamos mas não foi possível atualizar os seus dias de treino!");
                progressDialog.dismiss();

            }
        });
    }

    /**
     * Appends the per-week label to the count. For example, 3 becomes "3" followed by the text of
     * R.string.label_per_week.
     */
    public void setFrequenciaTreino(int f)
    {
        String frequencia = String.valueOf(f);
        frequenciaTreino.setText(String.format("%s%s", frequencia, getContext().getString(R.string.label_per_week)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.training_data, container, false);

        // Must precede the preference reads below, since it assigns every view field. It also
        // starts the training-days request, which may later overwrite the frequency label.
        importarAssets(view);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        //Preencher campos com dados obtidos do sharedPreferences.
        if(sharedPreferences.contains("numEsquema") && sharedPreferences.contains("id_planoTreino"))
        {
            // Only the presence of this key is checked, not its value. It selects the reduced view
            // that hides the method, mode, work, intensity and teacher rows.
            if (sharedPreferences.contains("ownOlanData"))
            {
                programaTreino.setText(sharedPreferences.getString("programaTreino", ""));
                linearLayoutMetodoTreino.setVisibility(View.GONE);
                linearLayoutModo.setVisibility(View.GONE);
                linearLayoutTrabalho.setVisibility(View.GONE);
                linearLayoutIntens.setVisibility(View.GONE);
                // The suffix differs between the two branches (" %" here, " %   " in the full
                // view). atribuirMassaGordaIdeal may replace either with "---".
                MG_atual.setText(sharedPreferences.getString("massa_gorda", "") + " %");
                observacoesTreino.setText(sharedPreferences.getString("observacoesTreino", ""));
                view.findViewById(R.id.linearLayoutProf).setVisibility(View.GONE);
            }
            else
            {
                programaTreino.setText(sharedPreferences.getString("programaTreino", ""));
                metodoTreino.setText(sharedPreferences.getString("metodoTreino", ""));
                modoAplicacao.setText(sharedPreferences.getString("modoAplicacao", ""));
                tipoTrabalhoMuscular.setText(sharedPreferences.getString("tipoTrabalhoMuscular", ""));
                intensidade.setText(sharedPreferences.getString("intensidade", ""));
                MG_atual.setText(sharedPreferences.getString("massa_gorda", "") + " %   ");
                observacoesTreino.setText(sharedPreferences.getString("observacoesTreino", ""));
                professor.setText(sharedPreferences.getString("professor", ""));
            }

            // "idade" must be stored as an integer string. Its empty default makes
            // Integer.parseInt throw NumberFormatException, which this method does not catch.
            atribuirMassaGordaIdeal(sharedPreferences.getString("massa_gorda", ""), Integer.parseInt(sharedPreferences.getString("idade", "")), sharedPreferences.getString("sexo", ""));
        }
        else
        {
            // The alert is shown even though the training-days request has already started. If
            // that request succeeds, the frequency label set below is replaced with the real
            // count.
            showAlertDialogMessage("Sem dados do treino.", "Lamentamos mas, de momento, não possui dados do treino.");

            programaTreino.setText(R.string.not_available_label);
            metodoTreino.setText(R.string.not_available_label);
            modoAplicacao.setText(R.string.not_available_label);
            tipoTrabalhoMuscular.setText(R.string.not_available_label);
            intensidade.setText(R.string.not_available_label);
            MG_atual.setText(R.string.not_available_label);
            frequenciaTreino.setText(R.string.not_available_label);
            observacoesTreino.setText(R.string.not_available_label);
            professor.setText(R.string.not_available_label);
        }
        
        return view;
    }

    /**
     * Requires the hosting activity to be MainActivity; the casts throw ClassCastException
     * otherwise.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Icon style.
        Drawable upArrow = ((MainActivity)getActivity()).getDelegate().getDrawerToggleDelegate().getThemeUpIndicator();

        // setting the custom 'Up indicator' through the action bar
        ((MainActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    /**
     * The OK listener does nothing itself, and pressing an AlertDialog button also dismisses the
     * dialog. Callers pass "" as the title when they have none.
     */
    public void showAlertDialogMessage(String title, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Picks the ideal-range text and an icon from five coloured drawables, using sex, an age band
     * (<26, <36, <46, <56, else) and inclusive ≤ cutoffs on the parsed value. For example, "M",
     * age 30 and "21.5" fall in the <36 band, pass 15 and 20, stop at ≤22, and give yellow with
     * "19 - 20%".
     */
    public void atribuirMassaGordaIdeal(String mg, int idade, String sexo)
    {
        // For "---" or "null" (any case), only the current label is replaced; MG_ideal and the
        // icon keep their previous content.
        if(mg.equalsIgnoreCase("---") || mg == null || mg.equalsIgnoreCase("null"))
        {
            MG_atual.setText("---");
        }
        else
        {
            // Any other text that is not a number, including an empty string, makes parseFloat
            // throw NumberFormatException.
            float massaGorda = Float.parseFloat(mg);

            // Only "M" in either case takes the first set of bands; every other value, including
            // empty text, uses the second set.
            if (sexo.equalsIgnoreCase("M"))
            {
                if(idade < 26)
                {
                    MG_ideal.setText("14 - 16%");

                    // The cutoffs are inclusive, so exactly 10 is blue and exactly 16 is green.
                    // Values above 24 fall through to red.
                    if(massaGorda <= 10)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 16)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 20)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 24)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else if(idade < 36)
                {
                    MG_ideal.setText("19 - 20%");

                    if(massaGorda <= 15)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 20)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 22)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 24)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else if(idade < 46)
                {
                    MG_ideal.setText("22 - 23%");

                    if(massaGorda <= 18)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 23)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 25)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 29)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else if(idade < 56)
                {
                    MG_ideal.setText("24 - 25%");

                    if(massaGorda <= 20)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 25)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 27)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 30)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else
                {
                    // Shows the same ideal text as the <56 band, but the blue cutoff rises from 20
                    // to 21.
                    MG_ideal.setText("24 - 25%");

                    if(massaGorda <= 21)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 25)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 27)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 30)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
            }
            else
            {
                // For example, sexo "F", age 20 and value "26" give "23 - 25%"; 26 passes 19 and
                // 25, stops at ≤28, and gives yellow.
                if(idade < 26)
                {
                    MG_ideal.setText("23 - 25%");

                    if(massaGorda <= 19)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 25)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 28)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 31)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else if(idade < 36)
                {
                    MG_ideal.setText("24 - 25%");

                    if(massaGorda <= 20)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 25)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 29)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 33)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else if(idade < 46)
                {
                    // For example, age 40 and value 30 exceed 29 and stop at ≤32, giving yellow
                    // with "27 - 29%".
                    MG_ideal.setText("27 - 29%");

                    if(massaGorda <= 23)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 29)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 32)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 36)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else if(idade < 56)
                {
                    MG_ideal.setText("29 - 31%");

                    if(massaGorda <= 25)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 31)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 34)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 38)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
                else
                {
                    MG_ideal.setText("30 - 32%");

                    if(massaGorda <= 26)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    }
                    else if(massaGorda <= 32)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    }
                    else if(massaGorda <= 35)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    }
                    else if(massaGorda <= 38)
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    }
                    else
                    {
                        iconMG.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
            }
        }
    }

    public void showTextDialogNotes()
    {
        // A plain Dialog built from the text_dialog layout, which must contain views with ids
        // image and text.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle("Observações");

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);

        // Define as alterações
        text.setText(observacoesTreino.getText().toString().replace("\\n","\n"));
        // Text is forced to white, so the dialog layout is expected to provide a dark background
        // for it to be readable.
        text.setTextColor(Color.parseColor("#ffffff"));
        // ScrollingMovementMethod lets long notes scroll inside the TextView instead of being cut
        // off.
        text.setMovementMethod(new ScrollingMovementMethod());

        // Mostra a caixa de Dialog na tela
        dialog.show();
    }

    /**
     * Method 1 means a new token is available, so the request recorded in requestToReload is
     * started again. Any other value logs out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer method) {
        //Tratar de acordo com o método. -> Após geração do token.
        if(method == 1) {
            //Se o request token foi atualizado, verificar qual método foi chamado através da variável requestToReload.
            if(requestToReload != null)
            {
                // The two checks are independent ifs, but requestToReload holds a single value, so
                // at most one request is repeated.
                if(requestToReload == 1)
                {
                    getAllTrainningDays();
                }
                if(requestToReload == 2)
                {
                    saveTrainDays();
                }
            }
            //Fazer Reset da variável.
            requestToReload = null;
        }
        else
        {
            //Token de atualização expirou. Fazer logout.
            ((MainActivity)getActivity()).logout();
        }
    }

    /**
     * This class provides a custom boolean item and corresponding name.
     */
    private class Day
    {
        String nome;
        /**
         * A Boolean object, but every read in this class unboxes it in conditions or setChecked,
         * so it must never be null.
         */
        Boolean selected;

        /**
         * Used only by importarAssets, which always passes false.
         */
        private Day(String nome, Boolean selected) {
            this.nome = nome;
            this.selected = selected;
        }
    }

    /**
     * This class holds the view elements for a single grid item.
     */
    private class ViewHolder
    {
        TextView textView;
        CheckBox checkbox;
    }

    /**
     * This adapter creates a view of grid items with a text label (day name) and a
     * corresponding checkbox (selected value) for each day.
     */
    private class CustomGridAdapter extends BaseAdapter
    {
        /**
         * This field stores the application context.
         */
        private Context context;

        /**
         * This field stores a LayoutInflater object. A layout inflater is an Android class/object
         * that translates any layout resource into View objects.
         */
        private LayoutInflater layoutinflater;

        /**
         * This field stores a List of Day objects; each item has a boolean value and
         * a corresponding string name.
         */
        private List<Day> listItem;

        /**
         * Keeps the given list reference, so the adapter and the fragment share the same Day
         * objects.
         */
        private CustomGridAdapter(Context context, List<Day> listItem)
        {
            this.context = context;
            // Inflater taken from the context given at construction, which importarAssets passes
            // as getContext().
            layoutinflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.listItem = listItem;
        }

        @Override
        public int getCount()
        {
            return listItem.size();
        }

        @Override
        public Day getItem(int position)
        {
            return listItem.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions double as ids, because the list is never reordered.
            return position;
        }

        /**
         * This method creates and returns a view that corresponds to a single grid item. The
         * layout includes a text label (the day name) and a checkbox (the selected value).
         *
         * @param position The position of the item within the list
         * @param convertView The old view to reuse, if possible
         * @param parent The parent that this view will be attached to
         * @return A View that corresponds to the data at the specified position
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // item and listViewHolder are captured by the click listener below, which is created
            // anew on each call so a recycled cell always toggles the Day it currently shows.
            final Day item = listItem.get(position);
            final ViewHolder listViewHolder;

            if (convertView == null)
            {
                // Create a new view with layout including a text view and a checkbox view
                listViewHolder = new ViewHolder();
                convertView = layoutinflater.inflate(R.layout.grid_item_checkbox, parent, false);
                listViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
                listViewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                // The holder is stored in the view's tag, so recycled views skip the findViewById
                // lookups.
                convertView.setTag(listViewHolder);
            }
            else
            {
                listViewHolder = (ViewHolder) convertView.getTag();
            }

            // For the current item, set the name text and check box value
            listViewHolder.textView.setText(item.nome);
            // The checkbox always mirrors the model. Clicks change the model first and then update
            // the box.
            listViewHolder.checkbox.setChecked(item.selected);

            //Esconder a check box do item na posição 9.
            if(position == 9)
            {
                // Hides the checkbox of the cell at position 9, leaving only its label visible.
                listViewHolder.checkbox.setVisibility(View.GONE);
            }

            View.OnClickListener onClickListener =  new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles the model value and then updates this cell's checkbox immediately,
                    // without waiting for a full redraw.
                    item.selected = !item.selected;
                    listViewHolder.checkbox.setChecked(item.selected);

                    // Position 0 is the select-all entry; toggling it sets every day to the same
                    // state.
                    if(position == 0)
                    {
                        selectAll(item.selected);
                    }
                    else
                    {
                        // Selecting a day while select-all is unticked re-checks the whole week.
                        // For example, ticking the last missing day makes checkIfAllSelected
                        // return true, so entry 0 becomes ticked.
                        if(item.selected && !listItem.get(0).selected)
                        {
                            listItem.get(0).selected = checkIfAllSelected();
                            notifyDataSetChanged();
                        }
                        else if(!item.selected && listItem.get(0).selected)
                        {
                            listItem.get(0).selected = false;
                            notifyDataSetChanged();
                        }
                        // Recounted after each single-day toggle. The select-all path sets the
                        // label directly to 7 or 0 instead.
                        countSelectedDays();
                    }
                }
            };

            // Check the box when the text label is selected (and clicked on)
            listViewHolder.textView.setOnClickListener(onClickListener);

            // Check the box when the view is selected (and clicked on)
            convertView.setOnClickListener(onClickListener);

            return convertView;
        }

        /**
         * Touches only indices 1–7, so the list must hold at least 8 entries. Entry 0 was already
         * toggled by the caller.
         */
        private void selectAll(boolean selected)
        {
            for(int i = 1; i <= 7; i++)
            {
                listItem.get(i).selected = selected;
            }

            if(selected)
            {
                setFrequenciaTreino(7);
            }
            else
            {
                setFrequenciaTreino(0);
            }

            notifyDataSetChanged();
        }

        /**
         * Returns true only when all of entries 1–7 are selected. For example, with qui unselected
         * the result is false.
         */
        private Boolean checkIfAllSelected()
        {
            Boolean selectAll = true;

            int i = 1;

            while (i <= 7)
            {
                if(listItem.get(i).selected)
                {
                }
                else if(i != 0)
                {
                    selectAll = false;
                }

                i = i+1;
            }

            return selectAll;
        }

        /**
         * Counts every selected entry after index 0, the same rule the load callback uses, and
         * writes the total to the frequency label.
         */
        private void countSelectedDays()
        {
            int q = 0;
            int count = 0;
            for(Day day : listItem)
            {
                if(q != 0)
                {
                    if(day.selected)
                    {
                        count++;
                    }
                }
                q++;
            }

            setFrequenciaTreino(count);
        }
    }

}
