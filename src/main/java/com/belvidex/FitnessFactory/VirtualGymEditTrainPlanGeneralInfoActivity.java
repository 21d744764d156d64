/*
 * Lets the user edit the general data of a training plan and hands the edited values back to the
 * calling screen. onCreate reads the original values from the extras, shows them with null as
 * empty text, wires the buttons and starts getDataBaseData, which fills the four option lists that
 * chooseOption offers. Date buttons open a picker seeded from their own text. guardar compares
 * every field with the original it started from. If the server rejects the access token while
 * options are loading, the token is renewed through AccessTokenUtilities and onTokenChange either
 * reloads the options or logs the user out.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The general data of a plan being edited in VirtualGymEditTrainPlanActivity (request 10000).
 * Extras: Integer numSocio and numEsquema, Strings inicio and fim (yyyy-MM-dd), intensidade,
 * metodoTreino, tipoTrabalhoMuscular, modoAplicacao, objetivo, observacoes, and int addDays (a new
 * start date moves the end date to start + addDays). The four option lists are the descriptions
 * of getDatabaseDataByClient, the editor's own source. Saving a change returns 10001 with the
 * same eight Strings and exitDialogFlag true; saving nothing, or going back, returns no result.
 */
public class VirtualGymEditTrainPlanGeneralInfoActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Pattern used both to parse the date buttons' text and to format picked dates, so any date
     * written to a button can be read back by chooseDate.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The values exactly as received, possibly null; guardar compares the on-screen text with them
     * and they never change after onCreate.
     */
    private String inicio, fim, intensidade, metodoTreino, tipoTrabalhoMuscular, modoAplicacao, objetivo, observacoes;
    private Bundle extras;
    /**
     * Days added to a newly picked start date to produce the end date. It is read with getInt, so
     * it is 0 when the extra is absent and the end date then equals the start date.
     */
    private int addDays;

    private Button buttonInicio, buttonFim, buttonMetodoTreino, buttonTipoTrabalhoMuscular,
            buttonModoAplicacao, buttonObjetivo, buttonGuardar;
    private EditText editTextIntensidade, editTextObservacoes;

    /**
     * These four lists are empty until the server answers, and fillOptions clears each one before
     * refilling it, so a reload after token renewal replaces entries instead of appending them.
     */
    private ArrayList<String> metodosTreino = new ArrayList<>();
    private ArrayList<String> tiposMusculares = new ArrayList<>();
    private ArrayList<String> modosAplicacao = new ArrayList<>();
    private ArrayList<String> objetivos = new ArrayList<>();

    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * Marks the request that onTokenChange must repeat after a renewal; 1 is the only value set,
     * meaning the option load, and null means there is nothing to repeat.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep free rotation. onResume applies the same
        // rule again.
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.edit_train_plan_general_info);

        extras = getIntent().getExtras();
        inicio = extras.getString("inicio");
        fim = extras.getString("fim");
        intensidade = extras.getString("intensidade");
        metodoTreino = extras.getString("metodoTreino");
        tipoTrabalhoMuscular = extras.getString("tipoTrabalhoMuscular");
        modoAplicacao = extras.getString("modoAplicacao");
        objetivo = extras.getString("objetivo");
        observacoes = extras.getString("observacoes");
        addDays = extras.getInt("addDays");

        // Must run before the setText calls and listeners below, because they use the view fields
        // it assigns.
        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // numEsquema is null for a new plan that copies nothing.
        Object numEsquema = extras.get("numEsquema");
        if (numEsquema != null) {
            // numEsquema is passed as the object read from the extras, so whatever value it holds
            // is formatted into the title string.
            getSupportActionBar().setTitle(String.format(getString(R.string.edit_train_plan_4), numEsquema));
        }

        // textOf turns a missing extra into empty text, which is the same value guardar later
        // compares against, so an untouched empty field counts as unchanged.
        buttonInicio.setText(textOf(inicio));
        buttonFim.setText(textOf(fim));
        editTextIntensidade.setText(textOf(intensidade));
        buttonMetodoTreino.setText(textOf(metodoTreino));
        buttonTipoTrabalhoMuscular.setText(textOf(tipoTrabalhoMuscular));
        buttonModoAplicacao.setText(textOf(modoAplicacao));
        buttonObjetivo.setText(textOf(objetivo));
        editTextObservacoes.setText(textOf(observacoes));

        buttonInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDate(buttonInicio, true);
            }
        });
        buttonFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDate(buttonFim, false);
            }
        });
        buttonMetodoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOption(buttonMetodoTreino, metodosTreino, getString(R.string.general_info_metodo_treino));
            }
        });
        buttonTipoTrabalhoMuscular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOption(buttonTipoTrabalhoMuscular, tiposMusculares, getString(R.string.general_info_tipo_trabalho_muscular));
            }
        });
        buttonModoAplicacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOption(buttonModoAplicacao, modosAplicacao, getString(R.string.general_info_modo_aplicacao));
            }
        });
        buttonObjetivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOption(buttonObjetivo, objetivos, getString(R.string.general_info_objetivo));
            }
        });
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });

        // Started last, after every listener is set; until it answers, the option buttons show
        // their initial text and do nothing when pressed.
        getDataBaseData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void importarAssets() {
        buttonInicio = (Button) findViewById(R.id.buttonGeneralInfoInicio);
        buttonFim = (Button) findViewById(R.id.buttonGeneralInfoFim);
        editTextIntensidade = (EditText) findViewById(R.id.editTextGeneralInfoIntensidade);
        buttonMetodoTreino = (Button) findViewById(R.id.buttonGeneralInfoMetodoTreino);
        buttonTipoTrabalhoMuscular = (Button) findViewById(R.id.buttonGeneralInfoTipoTrabalhoMuscular);
        buttonModoAplicacao = (Button) findViewById(R.id.buttonGeneralInfoModoAplicacao);
        buttonObjetivo = (Button) findViewById(R.id.buttonGeneralInfoObjetivo);
        editTextObservacoes = (EditText) findViewById(R.id.editTextGeneralInfoObservacoes);
        buttonGuardar = (Button) findViewById(R.id.buttonGeneralInfoGuardar);
    }

    /**
     * Maps null to "" so that display and change detection treat a missing value and an empty one
     * the same way.
     */
    private static String textOf(String value) {
        return value == null ? "" : value;
    }

    /**
     * The option descriptions of getDatabaseDataByClient, in the server's order.
     */
    private void getDataBaseData() {

        // The dialog is dismissed on success or failure, or handed to generateAccessToken when the
        // token must be renewed.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.load_info_progress_dialog_message));

        RequestParams params = new RequestParams();

        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The token is read from preferences again on every call, so a retry after renewal sends
        // the newly stored token.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("api.php?method=getDatabaseDataByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // If decoding fails, resposta stays empty; the JSON parses below then throw, and
                // the second one ends in the no-communication alert.
                String resposta = "";
                try {
                    resposta = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    // An expired token comes back as a status outside 200-299: renew it and let
                    // onTokenChange load the options again as request 1.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanGeneralInfoActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(
                                VirtualGymEditTrainPlanGeneralInfoActivity.this,
                                getApplicationContext(), progressDialog);
                        return; // do not proceed
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dismissal comes after the token check because the renewal branch returns
                // early and passes this dialog on instead.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Lists are filled in this order. If, say, MuscularType is missing, TrainingMethod
                // is already filled, the later lists stay as they were, and the alert is shown.
                try {
                    JSONObject jsonObject = new JSONObject(resposta);
                    fillOptions(jsonObject.getJSONArray("TrainingMethod"), metodosTreino);
                    fillOptions(jsonObject.getJSONArray("MuscularType"), tiposMusculares);
                    fillOptions(jsonObject.getJSONArray("ApplicationMethod"), modosAplicacao);
                    fillOptions(jsonObject.getJSONArray("Objectives"), objetivos);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LayoutUtilities.showAlertDialogMessage(VirtualGymEditTrainPlanGeneralInfoActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                LayoutUtilities.showAlertDialogMessage(VirtualGymEditTrainPlanGeneralInfoActivity.this, getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Takes the descricao string of every object in the array, in array order. Any entry without
     * it throws, leaving the list holding only the entries read before it.
     */
    private static void fillOptions(JSONArray array, ArrayList<String> list) throws JSONException {
        list.clear();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i).getString("descricao"));
        }
    }

    /**
     * The items are copied from the list when the dialog opens. A pick only changes the button
     * text, which guardar reads later; no field is updated here.
     */
    private void chooseOption(final Button button, final ArrayList<String> options, String title) {
        // Nothing to choose until the options have loaded.
        if (options.isEmpty()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        button.setText(options.get(which));
                    }
                });
        builder.create().show();
    }

    /**
     * A new start date also moves the end date to start + addDays, the editor's default length.
     */
    private void chooseDate(final Button button, final boolean isInicio) {
        // The calendar starts at the current moment and moves to the button's date only when the
        // text parses.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        final Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(button.getText().toString()));
        } catch (ParseException e) {
            // an empty or unreadable date starts the picker on today
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // clear() zeroes the time fields, so only the picked date is formatted. The month
                // from the picker is zero-based, as Calendar.set expects.
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(year, month, dayOfMonth);
                button.setText(sdf.format(chosen.getTime()));
                if (isInicio) {
                    // Calendar.add rolls over month and year ends. For example, with addDays 30,
                    // picking the 15th of a 30-day month gives the 15th of the following month as
                    // the end date.
                    chosen.add(Calendar.DATE, addDays);
                    buttonFim.setText(sdf.format(chosen.getTime()));
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * The result depends only on the text the views hold now, compared field by field with the
     * originals read in onCreate.
     */
    private void guardar() {
        String novoInicio = buttonInicio.getText().toString();
        String novoFim = buttonFim.getText().toString();
        String novaIntensidade = editTextIntensidade.getText().toString();
        String novoMetodoTreino = buttonMetodoTreino.getText().toString();
        String novoTipoTrabalhoMuscular = buttonTipoTrabalhoMuscular.getText().toString();
        String novoModoAplicacao = buttonModoAplicacao.getText().toString();
        String novoObjetivo = buttonObjetivo.getText().toString();
        String novasObservacoes = editTextObservacoes.getText().toString();

        // A single differing field is enough. For example, an intensidade extra of null with the
        // field left empty compares "" to "" and is not a change.
        boolean changed = !novoInicio.equals(textOf(inicio))
                || !novoFim.equals(textOf(fim))
                || !novaIntensidade.equals(textOf(intensidade))
                || !novoMetodoTreino.equals(textOf(metodoTreino))
                || !novoTipoTrabalhoMuscular.equals(textOf(tipoTrabalhoMuscular))
                || !novoModoAplicacao.equals(textOf(modoAplicacao))
                || !novoObjetivo.equals(textOf(objetivo))
                || !novasObservacoes.equals(textOf(observacoes));

        // Nothing changed: no result, so the editor keeps its own pending-changes flag.
        if (!changed) {
            // The result is set with no data, so the caller gets a cancel, the same as when the
            // user goes back.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // All eight values are returned, not only the changed ones, so the caller can overwrite
        // its copy as a whole.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("inicio", novoInicio);
        returnIntent.putExtra("fim", novoFim);
        returnIntent.putExtra("intensidade", novaIntensidade);
        returnIntent.putExtra("metodoTreino", novoMetodoTreino);
        returnIntent.putExtra("tipoTrabalhoMuscular", novoTipoTrabalhoMuscular);
        returnIntent.putExtra("modoAplicacao", novoModoAplicacao);
        returnIntent.putExtra("objetivo", novoObjetivo);
        returnIntent.putExtra("observacoes", novasObservacoes);
        returnIntent.putExtra("exitDialogFlag", true);
        // Custom result code 10001 signals saved edits; it is followed straight away by finish(),
        // so the caller receives it.
        setResult(10001, returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes without setting a result, so the caller sees a cancel and no edits are
            // returned.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTokenChange(Integer state) {
        // State 1 means the renewal succeeded; any other state logs out. requestToReload is
        // cleared in both the reload and no-reload paths, so a later notification does not repeat
        // the load.
        if (state == 1) {
            // token renewed: load the options again
            if (requestToReload != null && requestToReload == 1) {
                getDataBaseData();
            }
            requestToReload = null;
        } else {
            // token could not be renewed: log out
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            // delete save password
            sharedPreferences.edit().remove("password").apply();
            sharedPreferences.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            Intent intentPage = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // the mask makes the intent go back to the first activity
            intentPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intentPage);
        }
    }
}
