/*
 * Lets the user build one exercise for a training plan and hands it back to the caller as a JSON
 * result. On creation it fetches the client's exercise catalogue and stores each type's rows in
 * exercicios. The user then picks a type (setType rebuilds the value fields), an exercise from
 * that type's list and, for Musculação only, an optional stretch from the Alongamentos list.
 * adicionar reads the selections and the fields in order, builds the result and finishes. If the
 * server reports an expired token, the activity registers with AccessTokenUtilities, and
 * onTokenChange either repeats the catalogue request or logs the user out.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds one exercise to the plan being edited in VirtualGymEditTrainPlanActivity (request 30000).
 * Extra: String plano, the editor's current plan key ("<label> A"). The exercises to choose from
 * are the lists of getExercisesByClientMobile, the endpoint the editor already loads its
 * stretches from: getExercisesTreinoFuncional, getExercisesCardio, getExercisesMusculacao and
 * getExercisesAlongamentos, each [{idMaq, nome, especificacao opt, numeroMaq opt}]. Adding returns
 * 10001 with exitDialogFlag true and resposta = {"plano": <the same key>, "arrayResposta": [{type,
 * nome, values, especificacao, id, obs, and for "Musculação" also musculoAgonista (the chosen
 * stretch's name), id_along and numeroMaq}]}, values "\n"-joined in the editor's order for the type.
 */
public class VirtualGymAddExerciseActivity extends AppCompatActivity implements TokenObserver {

    /**
     * The types as the editor's parser names them, and their value fields in the order it reads.
     */
    private static final String[] TYPES = {"Treino Funcional", "Cardio", "Musculação", "Alongamentos"};
    /**
     * Parallel to TYPES: the same index picks the dialog label, the response list and the value
     * fields of a type.
     */
    private static final String[] TYPE_LABELS = {Constants.TIPO_PLANO_TREINO_FUNCIONAL, Constants.TIPO_PLANO_CARDIO,
            Constants.TIPO_PLANO_MUSCULACAO, Constants.TIPO_PLANO_ALONGAMENTOS};
    private static final String[] TYPE_LISTS = {"getExercisesTreinoFuncional", "getExercisesCardio",
            "getExercisesMusculacao", "getExercisesAlongamentos"};
    private static final int[][] TYPE_FIELDS = {
            {R.string.add_exercise_carga, R.string.add_exercise_series, R.string.add_exercise_repeticoes, R.string.add_exercise_intervalo, R.string.add_exercise_tempo},
            {R.string.add_exercise_tempo, R.string.add_exercise_velocidade, R.string.add_exercise_inclinacao_nivel, R.string.add_exercise_fct},
            {R.string.add_exercise_carga, R.string.add_exercise_series, R.string.add_exercise_repeticoes, R.string.add_exercise_intervalo},
            {R.string.add_exercise_tempo, R.string.add_exercise_series}
    };
    /**
     * Indices into the parallel type arrays, not server values.
     */
    private static final int MUSCULACAO = 2;
    private static final int ALONGAMENTOS = 3;

    /**
     * Shown as the screen title and returned unchanged in the result.
     */
    private String plano;

    /**
     * The catalogue rows of each type, by the index of TYPES.
     */
    private ArrayList<ArrayList<JSONObject>> exercicios = new ArrayList<>();

    /**
     * -1 means no type chosen yet; chooseExercise and adicionar refuse to go on until setType sets
     * it.
     */
    private int tipoEscolhido = -1;
    private JSONObject exercicioEscolhido = null;
    private JSONObject alongamentoEscolhido = null;
    /**
     * One field per entry of TYPE_FIELDS for the chosen type, in that order; setType rebuilds it
     * and adicionar reads it by position.
     */
    private ArrayList<EditText> editTextsValores = new ArrayList<>();

    private Button buttonTipo, buttonExercicio, buttonAlongamento, buttonAdicionar;
    private TextView textViewAlongamento;
    private LinearLayout linearLayoutValores;
    private EditText editTextObs;

    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * The request onTokenChange repeats after a renewal; only 1, the catalogue load, is used.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.add_exercise);

        plano = getIntent().getStringExtra("plano");

        // Must run before the listeners and visibility calls below, which use the views it looks
        // up.
        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(plano);

        // One empty list per type, so exercicios.get(t) works before the response arrives;
        // chooseExercise then shows the "no exercises" message.
        for (int i = 0; i < TYPES.length; i++) {
            exercicios.add(new ArrayList<JSONObject>());
        }

        // The stretch controls stay hidden until Musculação is chosen.
        textViewAlongamento.setVisibility(View.GONE);
        buttonAlongamento.setVisibility(View.GONE);

        buttonTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseType();
            }
        });
        buttonExercicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseExercise();
            }
        });
        buttonAlongamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseStretch();
            }
        });
        buttonAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adicionar();
            }
        });

        // The request is asynchronous; the dialogs can be opened while it runs.
        getExercises();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void importarAssets() {
        buttonTipo = (Button) findViewById(R.id.buttonAddExerciseTipo);
        buttonExercicio = (Button) findViewById(R.id.buttonAddExerciseExercicio);
        textViewAlongamento = (TextView) findViewById(R.id.textViewAddExerciseAlongamento);
        buttonAlongamento = (Button) findViewById(R.id.buttonAddExerciseAlongamento);
        linearLayoutValores = (LinearLayout) findViewById(R.id.linearLayoutAddExerciseValues);
        editTextObs = (EditText) findViewById(R.id.editTextAddExerciseObs);
        buttonAdicionar = (Button) findViewById(R.id.buttonAddExerciseAdicionar);
    }

    private void getExercises() {

        progressDialog = ProgressDialog.show(this, "", getString(R.string.load_info_progress_dialog_message));

        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        // Missing preferences send numFuncionario "0" and an empty numSocio.
        params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
        params.put("numSocio", prefs.getString("numSocio", ""));

        // The token is set on the shared client before the request so it is sent with it.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getExercisesByClientMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // If decoding fails resposta stays "", both parses below throw JSONException, and
                // the second catch shows the no-communication alert.
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // An expired token comes back as a status outside 200-299: renew it and let
                    // onTokenChange load the exercises again as request 1.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        // The progress dialog is not dismissed here; it is passed on to the
                        // renewal instead.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                VirtualGymAddExerciseActivity.this,
                                getApplicationContext(), progressDialog);
                        return; // do not proceed
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);

                    // A missing success key throws JSONException and ends in the same alert as a
                    // failed response.
                    if (jsonObject.getInt("successGetExercisesMobile") == 1) {
                        for (int t = 0; t < TYPE_LISTS.length; t++) {
                            // Each list is cleared first, so a reload after token renewal does not
                            // duplicate rows; a list absent from the response stays empty.
                            exercicios.get(t).clear();
                            if (jsonObject.has(TYPE_LISTS[t])) {
                                JSONArray array = jsonObject.getJSONArray(TYPE_LISTS[t]);
                                for (int i = 0; i < array.length(); i++) {
                                    exercicios.get(t).add(array.getJSONObject(i));
                                }
                            }
                        }
                    } else {
                        LayoutUtilities.showAlertDialogMessage(VirtualGymAddExerciseActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LayoutUtilities.showAlertDialogMessage(VirtualGymAddExerciseActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                LayoutUtilities.showAlertDialogMessage(VirtualGymAddExerciseActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * The chosen position is also the index into TYPES and the other type arrays.
     */
    private void chooseType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_exercise_choose_type)
                .setItems(TYPE_LABELS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setType(which);
                    }
                });
        builder.create().show();
    }

    /**
     * A new type clears the chosen exercise and lays out that type's value fields.
     */
    private void setType(int tipo) {
        tipoEscolhido = tipo;
        exercicioEscolhido = null;
        alongamentoEscolhido = null;
        buttonTipo.setText(TYPE_LABELS[tipo]);
        // The previous exercise came from another type's list, so the button goes back to its
        // prompt.
        buttonExercicio.setText(R.string.add_exercise_choose_exercise);

        // Only Musculação links a stretch; the button text is reset to match alongamentoEscolhido
        // being cleared above.
        int visibility = tipo == MUSCULACAO ? View.VISIBLE : View.GONE;
        textViewAlongamento.setVisibility(visibility);
        buttonAlongamento.setVisibility(visibility);
        buttonAlongamento.setText(R.string.add_exercise_no_stretch);

        // Views and the field list are rebuilt together so they stay aligned; e.g. Cardio gives
        // four fields: tempo, velocidade, inclinação/nível and FCT.
        linearLayoutValores.removeAllViews();
        editTextsValores.clear();
        for (int field : TYPE_FIELDS[tipo]) {
            TextView label = new TextView(this);
            label.setText(field);
            linearLayoutValores.addView(label);

            EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            linearLayoutValores.addView(editText);
            editTextsValores.add(editText);
        }
    }

    private void chooseExercise() {
        if (tipoEscolhido == -1) {
            Toast.makeText(this, R.string.add_exercise_no_type, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog items come from this list in the same order, so the clicked position indexes
        // it directly.
        final ArrayList<JSONObject> lista = exercicios.get(tipoEscolhido);
        if (lista.isEmpty()) {
            Toast.makeText(this, R.string.add_exercise_no_exercises, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_exercise_choose_exercise)
                .setItems(nomes(lista, false), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exercicioEscolhido = lista.get(which);
                        buttonExercicio.setText(exercicioEscolhido.optString("nome"));
                    }
                });
        builder.create().show();
    }

    /**
     * The stretch tied to a Musculação exercise, one of the catalogue's stretches or none.
     */
    private void chooseStretch() {
        // An empty stretch list still offers the "no stretch" item, which sits at position 0, so a
        // stretch is at position which - 1.
        final ArrayList<JSONObject> lista = exercicios.get(ALONGAMENTOS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_exercise_stretch)
                .setItems(nomes(lista, true), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            alongamentoEscolhido = null;
                            buttonAlongamento.setText(R.string.add_exercise_no_stretch);
                        } else {
                            alongamentoEscolhido = lista.get(which - 1);
                            buttonAlongamento.setText(alongamentoEscolhido.optString("nome"));
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * A row without a name shows as an empty item, because optString gives "".
     */
    private String[] nomes(ArrayList<JSONObject> lista, boolean withNone) {
        ArrayList<String> nomes = new ArrayList<>();
        if (withNone) {
            nomes.add(getString(R.string.add_exercise_no_stretch));
        }
        for (JSONObject obj : lista) {
            nomes.add(obj.optString("nome"));
        }
        return nomes.toArray(new String[nomes.size()]);
    }

    private void adicionar() {
        if (tipoEscolhido == -1) {
            Toast.makeText(this, R.string.add_exercise_no_type, Toast.LENGTH_SHORT).show();
            return;
        }
        // A stretch is optional, so only the type and the exercise are checked.
        if (exercicioEscolhido == null) {
            Toast.makeText(this, R.string.add_exercise_no_exercise, Toast.LENGTH_SHORT).show();
            return;
        }

        // E.g. Musculação with carga "20", séries "3", repetições left blank and intervalo "60"
        // gives "20\n3\n-\n60".
        StringBuilder values = new StringBuilder("");
        for (int i = 0; i < editTextsValores.size(); i++) {
            String value = editTextsValores.get(i).getText().toString();
            // The editor reads the values by position after split("\n"), which drops trailing
            // empty lines, so an empty value goes as the app's "-".
            if (value.trim().equals("")) {
                value = "-";
            }
            if (i > 0) {
                values.append("\n");
            }
            values.append(value);
        }

        try {
            JSONObject exercicio = new JSONObject();
            exercicio.put("type", TYPES[tipoEscolhido]);
            // A catalogue row without nome or idMaq makes getString throw; the catch only logs, so
            // the screen stays open and no result is set.
            exercicio.put("nome", exercicioEscolhido.getString("nome"));
            exercicio.put("values", values.toString());
            exercicio.put("especificacao", exercicioEscolhido.has("especificacao") ? exercicioEscolhido.getString("especificacao") : "");
            exercicio.put("id", exercicioEscolhido.getString("idMaq"));
            exercicio.put("obs", editTextObs.getText().toString());
            // Only Musculação carries these keys; without a stretch it sends an empty name and
            // id_along "0".
            if (tipoEscolhido == MUSCULACAO) {
                if (alongamentoEscolhido != null) {
                    exercicio.put("musculoAgonista", alongamentoEscolhido.getString("nome"));
                    exercicio.put("id_along", alongamentoEscolhido.getString("idMaq"));
                } else {
                    exercicio.put("musculoAgonista", "");
                    exercicio.put("id_along", "0");
                }
                // "0" is the app's "no machine".
                exercicio.put("numeroMaq", exercicioEscolhido.has("numeroMaq") ? exercicioEscolhido.getString("numeroMaq") : "0");
            }

            JSONArray arrayResposta = new JSONArray();
            arrayResposta.put(exercicio);

            JSONObject resposta = new JSONObject();
            resposta.put("plano", plano);
            resposta.put("arrayResposta", arrayResposta);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("resposta", resposta.toString());
            returnIntent.putExtra("exitDialogFlag", true);
            // The editor treats 10001 as a new exercise to merge into the plan named by plano.
            setResult(10001, returnIntent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing without setResult gives the caller RESULT_CANCELED, so nothing is added.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTokenChange(Integer state) {
        // State 1 is a renewed token; any other state ends the session.
        if (state == 1) {
            // token renewed: load the exercises again
            if (requestToReload != null && requestToReload == 1) {
                getExercises();
            }
            // Cleared in both cases so a later renewal does not repeat the request.
            requestToReload = null;
        } else {
            // token could not be renewed: log out
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            // delete save password
            sharedPreferences.edit().remove("password").apply();
            sharedPreferences.edit().remove("mTitle").apply();
            // Reset so the menu behaves as on a first visit after the next login.
            ConstantsNew.firstTimeMenu = true;
            Intent intentPage = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // the mask makes the intent go back to the first activity
            intentPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This screen finishes first, then the login screen opens on top of the cleared stack.
            finish();
            startActivity(intentPage);
        }
    }
}
