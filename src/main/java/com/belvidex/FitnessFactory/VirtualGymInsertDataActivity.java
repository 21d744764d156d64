/*
 * Lets a member record, edit and delete measurement values ("evolutions") for one exercise of a
 * training plan, shows the history for the chosen measurement type, runs a countdown timer through
 * CountdownTimerService, and shares results. onCreate reads the exercise identity from the intent
 * extras and picks the list of measurement types from the ListaPlanoTreino singleton by plan type.
 * It then calls configLayout and escolherPrimeiroTipoValor, which loads the history for the first
 * type. Each of the five server calls copies the stored access token into RestClient.currentToken.
 * When a response carries a status outside 200–299, the call stores a code in requestToReload and
 * asks AccessTokenUtilities for a new token, and onTokenChange then replays that call or sends the
 * user back to login. Timer state is shared with the service through its static fields and through
 * "time_info" local broadcasts handled by TimerStatusReceiver.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.CardioFitness;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CountdownTimerService;
import com.belvidex.FitnessFactory.library.CustomListViewHistoricByParameter;
import com.belvidex.FitnessFactory.library.EvolucaosPlanoTreino;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.Musculacao;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.SubPlanoTreino;
import com.belvidex.FitnessFactory.library.SubPlanoTreino.Record;
import com.belvidex.FitnessFactory.library.TreinoFuncional;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that touches close the drawer and hide the keyboard, and
 * TokenObserver so that the outcome of a token refresh arrives through onTokenChange.
 */
public class VirtualGymInsertDataActivity extends AppCompatActivity implements OnTouchListener, TokenObserver {

    /**
     * A Button used as a picker: clicking it opens a list dialog of spinnerEscolhasDesc. Its text
     * is the current type's description, and that text is compared with fixed labels in
     * inserirEvolucoesTreinoServidor, publicarFacebook and getInsertedUserData.
     */
    private Button spinnerTipoValor;
    private EditText editTextValor;

    private LinearLayout linearLayoutTimer;
    /**
     * spinnerEscolhasDesc, spinnerEscolhasId and evolucaosPlanoTreinos are filled together in
     * onCreate, so index i refers to the same measurement type in all three, and currentIndex is
     * used to index them.
     */
    ArrayList<String> spinnerEscolhasDesc;
    ArrayList<Integer> spinnerEscolhasId;
    ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos;

    /**
     * History rows from the latest successful history response; rebuilt on every
     * loadHistoryByParameter reply.
     */
    private List<ListViewItem> items;
    private ListView listViewHistoricByParameter;
    private CustomListViewHistoricByParameter adapter;
    private RelativeLayout linearLayoutInsertData;
    private SlidingDrawer slidingDrawerAnimation;
    private Button buttonOb;
    private ImageView imagemExercicio, imageViewPlay;
    private TextView nomeExercicio;
    private String idExercicio;

    private Musculacao exercicioM;
    private TreinoFuncional exercicioTF;
    private CardioFitness exercicioC;

    /**
     * Reassigned from the same singleton in onCreate before any use.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private String tipoPlanoTreino;
    private String numSocio;
    private Integer id_planoTreino;

    /**
     * Sent as a one-character string in the "plano" field of addEvolutions and passed to
     * receberExerciciosPelaSequencia when configLayout looks up the exercise.
     */
    private char plano; // Diferenciar o plano treino principal do secundário.
    private Button buttonDuration, buttonRest;
    private TextView textViewTimer;

    private CallbackManager callbackManager;
    private TextView textViewFacebookButton;
    private Button facebookButton;
    ShareDialog shareDialog;
    private ProgressDialog progressDialog;

    //Flags para reiniciar o request do token
    private Integer requestToReload = null;
    private String tipoTreinoToReload = null;
    private String tipoToReload = null;
    /**
     * Arguments of an update or delete that was cut short by a token refresh, kept so
     * onTokenChange can repeat the call; both are set back to null after the replay.
     */
    private String idRegistoToReload = null;
    private String valueToReload = null;
    /**
     * A single receiver instance, registered at the end of onCreate and unregistered in onDestroy.
     */
    private TimerStatusReceiver receiver;


    /* Classe que implementa observer */
    private Subject mAccessTokenUtilities;

    /**
     * Setup order matters: views are bound first, then the type lists are filled, then the
     * exercise is configured, and the first type is selected last because it reads those lists and
     * starts a network request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (receiver == null) {
            receiver = new TimerStatusReceiver();
        }

        // Phones are locked to portrait; tablets keep free rotation. onResume applies the same
        // rule again.
        if (!ConstantsNew.tablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.insert_data);

        planoTreino = ListaPlanoTreino.getSingletonInstance();
        // An empty plan singleton leaves nothing to show, so the activity is asked to finish.
        if (planoTreino.receberTamanho() == 0) {
            finish();
        }

        // Must run before the next lines, which write to nomeExercicio.
        importarAssets();

        // Expected extras: nomeExercicio, idExercicio, tipoPlanoTreino, numSocio, id_planoTreino,
        // plano and sequence.
        Bundle ex = getIntent().getExtras();
        nomeExercicio.setText(ex.getString("nomeExercicio"));
        idExercicio = ex.getString("idExercicio");
        tipoPlanoTreino = ex.getString("tipoPlanoTreino");
        numSocio = ex.getString("numSocio");
        id_planoTreino = ex.getInt("id_planoTreino");
        spinnerEscolhasId = new ArrayList<Integer>();
        spinnerEscolhasDesc = new ArrayList<String>();

        // The plan type selects the group index: functional training uses 1, cardio uses 2,
        // weights uses 3. The same numbers come back as idGruposPlanoTreino ("type") in
        // insertRegisteredData and updatRegisteredData, where they choose exercicioTF, exercicioC
        // or exercicioM.
        if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
            evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(1);
        } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {
            evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(3);
        } else if (tipoPlanoTreino.equals("CARDIO FITNESS")) {
            evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(2);
        }

        // Without at least one measurement type there would be no entry at index 0 for
        // escolherPrimeiroTipoValor to read, so the screen finishes and returns before any further
        // setup.
        if (evolucaosPlanoTreinos != null && !evolucaosPlanoTreinos.isEmpty()) {

            for (EvolucaosPlanoTreino evolucaosPlanoTreino : evolucaosPlanoTreinos) {
                spinnerEscolhasId.add(evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino);
                spinnerEscolhasDesc.add(evolucaosPlanoTreino.descricaoEvolucao);
            }
        } else {
            finish();
            return;
        }
        // When the app_id resource equals "000", the SDK is not initialized and shareDialog stays
        // null; importarAssets hides the share button in the same case.
        if (!getString(R.string.app_id).equals("000")) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        // Created in every case because onActivityResult forwards to it unconditionally.
        callbackManager = CallbackManager.Factory.create();

        if (!getString(R.string.app_id).equals("000")) {
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, callback);
        }
        // plano must be read before configLayout, which passes it to the exercise lookup.
        plano = ex.getChar("plano");
        // The image computed inside configLayout stays local to it; the exercise image view is
        // cleared just below.
        configLayout(ex.getString("sequence"), null);
        escolherPrimeiroTipoValor();
        imagemExercicio.setImageBitmap(null);

        // Opens the type picker; a choice there goes through changeValueType and reloads the
        // history.
        spinnerTipoValor.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                escolherTipoValor();
            }
        });

        // Tapping the background closes the drawer and hides the soft keyboard.
        linearLayoutInsertData.setOnClickListener(new LinearLayout.OnClickListener() {
            public void onClick(View v) {
                slidingDrawerAnimation.close();
                hideSoftKeyboard(VirtualGymInsertDataActivity.this);
            }

        });

        // Opens the notification composer, passing the stored client manager ("" when none is
        // stored) and the exercise name as the subject.
        buttonOb.setOnClickListener(new LinearLayout.OnClickListener() {

            public void onClick(View arg0) {
                SharedPreferences settings = getSharedPreferences("com.virtualgym", 0);
                Intent intent = new Intent(VirtualGymInsertDataActivity.this, VirtualGymNotificationSendNew.class);
                intent.putExtra("clientManager", settings.getString("gestorClienteMenu", ""));
                intent.putExtra("assunto", nomeExercicio.getText().toString());
                startActivity(intent);
            }
        });

        // Returns false so the drawer still handles the touch itself.
        slidingDrawerAnimation.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (slidingDrawerAnimation.isOpened()) {
                    ((SlidingDrawer) v).animateOpen();
                }
                return false;
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Receives the countdown updates broadcast with action "time_info".
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("time_info"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Forwards results to the share callback manager so that callback learns the outcome of
        // the share dialog.
        callbackManager.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Binds every view field. It must be called after setContentView, and before any field is
     * used.
     */
    public void importarAssets() {

        nomeExercicio = (TextView) findViewById(R.id.TextViewNomeExercicio);
        imagemExercicio = (ImageView) findViewById(R.id.imageViewexErcicio);

        spinnerTipoValor = (Button) findViewById(R.id.spinnerTipoValor);
        editTextValor = (EditText) findViewById(R.id.editTextValor);

        linearLayoutTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
        buttonRest = (Button) findViewById(R.id.buttonRest);
        buttonDuration = (Button) findViewById(R.id.buttonDuration);
        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);

        listViewHistoricByParameter = (ListView) findViewById(R.id.listViewHistoricByParameter);
        buttonOb = (Button) findViewById(R.id.buttonOb);
        linearLayoutInsertData = (RelativeLayout) findViewById(R.id.linearLayoutInsertData);
        slidingDrawerAnimation = (SlidingDrawer) findViewById(R.id.slidingDrawerAnimation);
        facebookButton = (Button) findViewById(R.id.facebookButton);
        textViewFacebookButton = (TextView) findViewById(R.id.textViewFacebookButton);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Hides the share button and its caption with the same "000" test that skips the SDK setup
        // in onCreate.
        if (getString(R.string.app_id).equals("000")) {
            facebookButton.setVisibility(Button.GONE);
            textViewFacebookButton.setVisibility(TextView.GONE);
        }
    }

    /**
     * Touches that no child view consumed close the drawer and hide the keyboard before the
     * default handling runs.
     */
    public boolean onTouchEvent(MotionEvent event) {
        slidingDrawerAnimation.close();
        hideSoftKeyboard(this);
        return super.onTouchEvent(event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up first closes an open drawer; the activity finishes only when the drawer is already
        // closed.
        if (item.getItemId() == android.R.id.home) {

            if (slidingDrawerAnimation.isOpened()) {
                slidingDrawerAnimation.close();
                hideSoftKeyboard(this);

            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back behaves like Up: an open drawer is closed first, otherwise the default back behaviour
     * runs.
     */
    public void onBackPressed() {
        if (slidingDrawerAnimation.isOpened()) {
            slidingDrawerAnimation.close();
            hideSoftKeyboard(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true, so the touch is consumed after closing the drawer.
     */
    public boolean onTouch(View arg0, MotionEvent arg1) {
        slidingDrawerAnimation.close();
        hideSoftKeyboard(this);
        return true;
    }

    /**
     * Index of the selected measurement type in the three parallel lists. Every request method
     * reads it when it runs to pick the type, the relation id and the regex.
     */
    Integer currentIndex = 0;

    /**
     * The dialog lists the descriptions in list order, so the tapped position `which` is the new
     * currentIndex; for example, tapping the third entry sets it to 2.
     */
    public void escolherTipoValor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_a_type_label)
                .setItems(
                        spinnerEscolhasDesc.toArray(new CharSequence[spinnerEscolhasDesc.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                currentIndex = which;
                                changeValueType();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Selects index 0 when the screen opens, which applies that type's settings and loads its
     * history.
     */
    public void escolherPrimeiroTipoValor() {

        currentIndex = 0;
        changeValueType();

    }

    /**
     * regex is the current type's validation pattern, used to colour the input while typing and to
     * check the value before insert or update.
     */
    String regex = "", resposta = "";

    /**
     * Applies the type at currentIndex: button text, regex, hint (the abbreviation) and keyboard
     * type. It then attaches a text watcher and reloads the history for the new type.
     */
    public void changeValueType() {

        spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));
        regex = evolucaosPlanoTreinos.get(currentIndex).regex;
        editTextValor.setHint(evolucaosPlanoTreinos.get(currentIndex).abreviatura);

        // FLOAT, FLOAT_IOS and DOUBLE get a decimal number keyboard, INT gets an integer keyboard,
        // and any other tipoResposta gets a text keyboard.
        if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT") || evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT_IOS")
                || evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("DOUBLE")) {

            editTextValor.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
        } else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")) {
            editTextValor.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editTextValor.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        editTextValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // String.matches needs the whole text to match. With a pattern such as "\\d+",
                // "12" turns black and "12a" turns red. The watcher reads the field regex at each
                // edit, so it follows the type selected later.
                if (s.toString().matches(regex)) {
                    editTextValor.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blackColorLetters));
                } else {
                    editTextValor.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_dark));
                }
            }
        });

        loadHistoryByParameter();

    }

    /**
     * Asks the API for the member's history of the current measurement type on this exercise,
     * keyed by member number, type group, evolution relation id and machine id. The reply replaces
     * items and the list adapter.
     */
    public void loadHistoryByParameter() {
        try {
            // If the dialog cannot be shown, the exception is ignored and the request is still
            // sent.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.insert_data_1));
        } catch (Exception e) {

        }
        // specify a parameter
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);
        params.put("type", evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);
        params.put("fk_idRelacaoEvolucaoGruposTreino", spinnerEscolhasId.get(currentIndex));
        params.put("fk_idMaq", idExercicio);
        params.put("newVersion", 1);

        // The token is read from preferences on every call; the literal "accessToken" is used when
        // none is stored.
        RestClient.currentToken = getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterNew", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                items = new ArrayList<ListViewItem>();
                String responseString = null;
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }

                // A JSON "status" outside 200–299, for example 401, means the token was refused.
                // The activity registers as observer, sets code 1 and requests a new token,
                // handing over the progress dialog, then returns without parsing the body. A body
                // without "status", or one that is not JSON, falls through.
                try {
                    JSONObject tokenJsonResponse = new JSONObject(responseString);
                    if (tokenJsonResponse.has("status")) {
                        if (tokenJsonResponse.getInt("status") < 200 || tokenJsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,
                                    VirtualGymInsertDataActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                items = new ArrayList<ListViewItem>();

                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    String idRegist, valor, data, unidade;


                    // The flag arrives as a string and is parsed to int. 0 hides the list and
                    // shows the no-communication toast; 1 builds the rows.
                    if (Integer.parseInt(jsonResponse.getString("successGetHistoricOfEvolutionsByParameter")) == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(jsonResponse.getString("successGetHistoricOfEvolutionsByParameter")) == 1) {

                        listViewHistoricByParameter.setVisibility(View.VISIBLE);
                        // Each history entry must have id, valor, data and unidade; a missing key
                        // throws JSONException, which the catch below handles by hiding the list.
                        JSONArray listaHistorico = new JSONObject(responseString).getJSONArray("getHistoricOfEvolutionsByParameter");
                        for (int i = 0; i < listaHistorico.length(); i++) {
                            JSONObject jsonObject = listaHistorico.getJSONObject(i);

                            idRegist = jsonObject.getString("id");
                            valor = jsonObject.getString("valor");
                            data = jsonObject.getString("data");
                            unidade = jsonObject.getString("unidade");

                            ListViewItem item = new ListViewItem(idRegist, valor, data, unidade);

                            // fk_numFuncionario is optional. The text "null" becomes 0, and any
                            // other value is parsed, so "17" becomes 17.
                            if (jsonObject.has("fk_numFuncionario")) {
                                item.numFuncionario = jsonObject.getString("fk_numFuncionario").equals("null") ? 0 : Integer.parseInt(jsonObject.getString("fk_numFuncionario"));
                            }
                            items.add(item);
                        }

                        // A new adapter is built on each load so the list shows exactly the rows
                        // just parsed.
                        adapter = new CustomListViewHistoricByParameter(VirtualGymInsertDataActivity.this, items);
                        listViewHistoricByParameter.setAdapter(adapter);

                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                    }

                } catch (JSONException e) {
                    // An unparseable reply dismisses the dialog, hides the list and shows
                    // insert_data_2.
                    progressDialog.dismiss();
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.insert_data_2, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // A transport failure gives the same visible result as a server flag of 0.
                progressDialog.dismiss();
                listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Opens the drawer that holds the share and record actions.
     */
    public void openSlidingDrawer() {
        slidingDrawerAnimation.open();
    }

    /**
     * Opens the evolution charts for this exercise. The exercise id is passed under the key
     * "idExe", unlike the "idExercicio" key this screen receives.
     */
    public void openChartsEvolution(View v) {
        Intent intent = new Intent(getApplicationContext(), VirtualGymChartsEvolutionActivity.class);
        intent.putExtra("nomeExercicio", nomeExercicio.getText().toString());
        intent.putExtra("idExe", idExercicio);
        intent.putExtra("numSocio", numSocio);
        intent.putExtra("tipoPlanoTreino", tipoPlanoTreino);
        startActivity(intent);
    }

    /**
     * Checks the input before sending it. Empty text shows insert_data_3. When the selected type's
     * label equals insert_data_7 and the number is above 220, insert_data_4 is shown and nothing
     * is sent: 230 is refused and 180 passes. Otherwise a progress dialog opens and
     * insertRegisteredData runs.
     */
    public void inserirEvolucoesTreinoServidor(View v) {
        slidingDrawerAnimation.close();

        if (editTextValor.length() == 0) {

            Toast.makeText(this, R.string.insert_data_3, Toast.LENGTH_SHORT).show();
            return;
        } else if (editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals(getString(R.string.insert_data_7)) && Float.parseFloat(editTextValor.getText().toString()) > 220) {
            Toast.makeText(this, R.string.insert_data_4, Toast.LENGTH_SHORT).show();
            return;
        } else if (editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals(getString(R.string.insert_data_7)) && Float.parseFloat(editTextValor.getText().toString()) > 1000) {
            Toast.makeText(this, R.string.insert_data_5, Toast.LENGTH_SHORT).show();
        }

        // This dialog is dismissed by insertRegisteredData when the regex check fails, or by its
        // response handlers.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.insert_data_6));

        try {
            insertRegisteredData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an alert with a single "Ok" button whose handler does nothing, so the button only
     * closes the dialog.
     */
    public void showAlertDialogMessage(String title, String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(
                VirtualGymInsertDataActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * Checks the text against the type's regex, then posts a JSON body to addEvolutions. On
     * success it updates the cached last record of the exercise, reports any goals the server says
     * were reached, clears the input and reloads the history.
     */
    private void insertRegisteredData() throws JSONException {


        if (!editTextValor.getText().toString().matches(regex)) {
            StringBuilder temp = new StringBuilder(getString(R.string.insert_data_8));
            temp.append("\n");
            // Only FLOAT and INT add a format hint to the message; FLOAT_IOS, DOUBLE and text
            // types show the base text only.
            if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")) {
                temp.append(getString(R.string.insert_data_9));
            } else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")) {
                temp.append(getString(R.string.insert_data_10));
            }
            showAlertDialogMessage(getString(R.string.insert_data_11), temp.toString());
            progressDialog.dismiss();
            return;
        }

        // Body fields: plan id, plano, type group, exercise id, member number, evolution relation
        // id and the raw text as "registo".
        JSONObject jsonObject = new JSONObject();

        hideKeyboard(this);
        SharedPreferences preferences = getSharedPreferences("com.virtualgym", 0);

        jsonObject.put("id_planoTreino", id_planoTreino);
        // Concatenating the char with "" turns it into a one-character string.
        jsonObject.put("plano", plano + "");

        // Captured as finals because the response callback runs later, after currentIndex may have
        // changed.
        final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
        jsonObject.put("type", type);
        jsonObject.put("idExercicio", idExercicio);
        jsonObject.put("numSocio", numSocio);
        jsonObject.put("fk_idRelacaoEvolucaoGruposTreino", fk_idRelacaoEvolucaoGruposTreino);
        jsonObject.put("registo", editTextValor.getText().toString());

        // Sent as a UTF-8 JSON entity to Constants.BASE_URL, while the other calls use
        // RestClient.get.
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, "api.php?method=addEvolutions", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }
                // Token check as in loadHistoryByParameter, with code 2. The replay calls
                // insertRegisteredData again, which rereads editTextValor, so the typed value must
                // still be in the field at that point.
                try {
                    JSONObject tokenJsonResponse = new JSONObject(responseString);
                    if (tokenJsonResponse.has("status")) {
                        if (tokenJsonResponse.getInt("status") < 200 || tokenJsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,
                                    VirtualGymInsertDataActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                progressDialog.dismiss();

                try {
                    JSONObject jsonResponse = new JSONObject(responseString);

                    if (jsonResponse.getString("success") != null) {
                        // On success 1 the toast gets a timestamp through showMessage, and the
                        // cached last record of the exercise is brought up to date.
                        if (Integer.parseInt(jsonResponse.getString("success")) == 1) {

                            showMessage(getString(R.string.insert_data_12));

                            SubPlanoTreino sp = null;

                            // Type group 3 maps to the weights exercise, 1 to functional and 2 to
                            // cardio. Only the field that configLayout filled can be non-null
                            // here.
                            if (type == 3) {
                                sp = exercicioM;
                            } else if (type == 1) {
                                sp = exercicioTF;
                            } else if (type == 2) {
                                sp = exercicioC;
                            }

                            // If a cached Record has the same relation id, its value is
                            // overwritten and control becomes true. Otherwise a new Record is
                            // appended, with the description, icon and abbreviation of the
                            // matching type; when more than one type matches, the last one wins,
                            // and when none matches they stay "".
                            if (sp != null) {
                                Boolean control = false;
                                if (sp.getLastRecord() != null) {
                                    for (Record r : sp.getLastRecord()) {
                                        if (fk_idRelacaoEvolucaoGruposTreino == r.idRelacaoEvolucaoGruposTreino) {
                                            r.registo = editTextValor.getText().toString();
                                            control = true;
                                        }
                                    }
                                }

                                if (!control) {

                                    String descricaoEvolucao = "";
                                    String iconName = "";
                                    String abreviatura = "";
                                    for (EvolucaosPlanoTreino e : evolucaosPlanoTreinos) {
                                        if (fk_idRelacaoEvolucaoGruposTreino == e.idRelacaoEvolucaoGruposTreino) {
                                            descricaoEvolucao = e.descricaoEvolucao;
                                            iconName = e.iconName;
                                            abreviatura = e.abreviatura;
                                        }
                                    }
                                    // sp.getIdExercicio() must hold an integer string;
                                    // Integer.parseInt throws on anything else.
                                    sp.addLastRecord(new Record(Integer.parseInt(sp.getIdExercicio()), fk_idRelacaoEvolucaoGruposTreino, editTextValor.getText().toString(),
                                            type, descricaoEvolucao, iconName, abreviatura));
                                }
                            }

                            Intent data = new Intent();
                            // Tells the calling exercise list that cached evolutions changed.
                            setResult(VirtualGymListExercisesActivity.EVOLUTIONS_EDITED, data);


                            // A missing goalsReached key makes getJSONArray throw. Control then
                            // jumps to the catch, which skips clearing the input and reloading the
                            // history.
                            JSONArray tempResponse = new JSONObject(responseString).getJSONArray("goalsReached");

                            // Keyed by goal name, so a repeated name keeps only its last diffDays,
                            // and HashMap iteration order is not the server's order.
                            HashMap<String, String> goalsReached = new HashMap<String, String>();
                            if (tempResponse != null) {

                                for (int i = 0; i < tempResponse.length(); i++) {
                                    JSONObject goal = tempResponse.getJSONObject(i);

                                    String nameGoal = goal.getString("nomeMeta");

                                    String diffDays = goal.getString("diffDays");

                                    // An empty or "null" diffDays counts as 0 and later selects
                                    // the no-days wording.
                                    if (diffDays.length() == 0 || diffDays.equals("null")) {
                                        diffDays = "0";
                                    }

                                    goalsReached.put(nameGoal, diffDays);
                                }

                            }


                            // The header is singular (insert_data_13) for one goal and plural
                            // (insert_data_14) otherwise; "- " prefixes each goal only when there
                            // are several. For a goal with diffDays 0 the name gets insert_data_15
                            // appended; a goal with diffDays "3" has its name and "3" formatted
                            // into insert_data_16.
                            if (goalsReached.size() != 0) {

                                String message = "";

                                if (goalsReached.size() == 1) {
                                    message += getString(R.string.insert_data_13);

                                } else {
                                    message += getString(R.string.insert_data_14);
                                }


                                for (Map.Entry<String, String> goalItem : goalsReached.entrySet()) {

                                    String name = goalItem.getKey();
                                    String diffDays = goalItem.getValue();


                                    if (Integer.parseInt(diffDays) == 0) {
                                        if (goalsReached.size() > 1)
                                            message += "- ";
                                        message += name + getString(R.string.insert_data_15);
                                    } else {
                                        if (goalsReached.size() > 1)
                                            message += "- ";
                                        message += String.format(getString(R.string.insert_data_16), name, diffDays);
                                    }


                                }

                                showAlertDialogMessage(getString(R.string.insert_data_17), message);

                            }
                        } else {
                            // A success value other than 1 reports insert_data_18.
                            Toast.makeText(VirtualGymInsertDataActivity.this, R.string.insert_data_18, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs after any reply that parsed and carried "success", including the
                    // failure branch: the field is cleared and the history is reloaded, which
                    // opens its own progress dialog.
                    editTextValor.setText("");
                    loadHistoryByParameter();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // Transport failure leaves the typed value in place.
                Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });

    }


    /**
     * Validates value against the current type's regex, then sends idRegist, value and type group
     * to updateEvolutions as query parameters. On a mismatch it shows an alert and dismisses
     * whatever dialog progressDialog currently holds.
     */
    public void updatRegisteredData(final String idRegisto, final String value) {
        // specify parameters
        RequestParams params = new RequestParams();

        if (!value.matches(regex)) {
            StringBuilder temp = new StringBuilder(getString(R.string.insert_data_19));
            temp.append("\n");
            // Hint choice as in insertRegisteredData: only FLOAT and INT add a line.
            if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")) {
                temp.append(getString(R.string.insert_data_20));
            } else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")) {
                temp.append(getString(R.string.insert_data_21));
            }
            showAlertDialogMessage(getString(R.string.insert_data_11), temp.toString());
            progressDialog.dismiss();
            return;
        }

        params.put("idRegist", idRegisto);
        params.put("value", value);
        
        final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
        
        params.put("type", type);

        hideKeyboard(this);

        RestClient.currentToken = getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=updateEvolutions", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }

                // Token check with code 3; the id and value are kept so onTokenChange can repeat
                // the exact update.
                try {
                    JSONObject tokenJsonResponse = new JSONObject(responseString);
                    if (tokenJsonResponse.has("status")) {
                        if (tokenJsonResponse.getInt("status") < 200 || tokenJsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload = 3;
                            idRegistoToReload = idRegisto;
                            valueToReload = value;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,
                                    VirtualGymInsertDataActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // 0 hides the list and shows no-communication; 1 confirms with insert_data_22,
                    // may update the cached last record, and reloads the history.
                    if (Integer.parseInt(jsonObject.getString("successUpdateEvolutions")) == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(jsonObject.getString("successUpdateEvolutions")) == 1) {

                        Toast.makeText(getBaseContext(), R.string.insert_data_22, Toast.LENGTH_LONG).show();


                        // The cached exercise is chosen by type group with the same mapping as in
                        // insertRegisteredData.
                        SubPlanoTreino sp = null;

                        if (type == 3) {
                            sp = exercicioM;
                        } else if (type == 1) {
                            sp = exercicioTF;
                        } else if (type == 2) {
                            sp = exercicioC;
                        }

                        if (sp != null) {
                            if (sp.getLastRecord() != null) {
                                for (Record r : sp.getLastRecord()) {
                                    if (fk_idRelacaoEvolucaoGruposTreino == r.idRelacaoEvolucaoGruposTreino && items.get(0).idRegisto == idRegisto) {
                                        r.registo = value;
                                    }
                                }
                            }
                        }

                        loadHistoryByParameter();

                    }

                    // Reached after either branch so the dialog closes in every parsed outcome.
                    progressDialog.dismiss();

                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks the flag, hides the list and shows
                    // insert_data_23.
                    progressDialog.dismiss();
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.insert_data_23, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Sends idRegist and type group to deleteEvolutions. No progress dialog is opened here, but
     * the reply handlers dismiss the one held in progressDialog.
     */
    public void deleteRegisteredData(final String idRegisto) {
        // specify parameters
        RequestParams params = new RequestParams();

        params.put("idRegist", idRegisto);
        final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
        params.put("type", type);

        hideKeyboard(this);

        RestClient.currentToken = getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=deleteEvolutions", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = null;
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }

                // Token check with code 5; only the row id needs keeping for the replay.
                try {
                    JSONObject tokenJsonResponse = new JSONObject(responseString);
                    if (tokenJsonResponse.has("status")) {
                        if (tokenJsonResponse.getInt("status") < 200 || tokenJsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload = 5;
                            idRegistoToReload = idRegisto;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,
                                    VirtualGymInsertDataActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // The server's own "message" text is shown for both 0 and 1; only 1 reloads
                    // the history.
                    if (Integer.parseInt(jsonObject.getString("successDeleteEvolutions")) == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(jsonObject.getString("successDeleteEvolutions")) == 1) {

                        Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();


                        loadHistoryByParameter();

                    }

                    progressDialog.dismiss();

                } catch (JSONException e) {
                    // Parse failures are reported with the same insert_data_23 text the update
                    // uses.
                    progressDialog.dismiss();
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.insert_data_23, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Appends the current date as "dd - MM - yyyy" and the time as "HH:mm:ss", separated by a
     * newline and tab with a fixed "Hora:" label, then shows a long toast.
     */
    public void showMessage(String message) {

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd - MM - yyyy");

        SimpleDateFormat dateFormatTimer = new SimpleDateFormat("HH:mm:ss");

        Toast.makeText(this, message + dateFormat.format(cal.getTime()) + "\n\tHora: "+ dateFormatTimer.format(cal.getTime()) + ".", Toast.LENGTH_LONG).show();
    }

    /**
     * Closes the drawer, then fetches the member's gym data; publishing happens in that request's
     * reply.
     */
    public void inserirEvolucoesTreinoFacebook(View v) {
        slidingDrawerAnimation.close();
        getAllGymsAndFacebookOfClient();

    }

    /**
     * Fetches the member's gyms and their share links, then calls publicarFacebook. The link is
     * empty when the flag is 0; otherwise it is the link of the last gym in the array, because
     * each loop pass overwrites it.
     */
    public void getAllGymsAndFacebookOfClient() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.insert_data_27));
        // specify parameters
        RequestParams params = new RequestParams();

        params.put("numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllGymsAndFacebookOfClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = null;
                String descricaoGinasio = "";
                String facebookLinkGinasio = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseString = "";
                }

                try {
                    JSONObject tokenJsonResponse = new JSONObject(responseString);
                    if (tokenJsonResponse.has("status")) {
                        if (tokenJsonResponse.getInt("status") < 200 || tokenJsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            // Token check with code 4; the replay repeats the whole fetch,
                            // including a new progress dialog.
                            requestToReload = 4;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,
                                    VirtualGymInsertDataActivity.this.getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // Flag 0 still publishes, just without a gym link.
                    if (Integer.parseInt(jsonObject.getString("successGetAllGymsAndFacebookOfClient")) == 0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        publicarFacebook("");
                    } else if (Integer.parseInt(jsonObject.getString("successGetAllGymsAndFacebookOfClient")) == 1) {

                        JSONArray listaGinasios = new JSONObject(responseString).getJSONArray("getAllGymsAndFacebookOfClient");
                        for (int i = 0; i < listaGinasios.length(); i++) {
                            JSONObject ginasio = listaGinasios.getJSONObject(i);
                            descricaoGinasio = ginasio.getString("descricao");
                            facebookLinkGinasio = ginasio.getString("facebookGinasio");
                        }

                        publicarFacebook(facebookLinkGinasio);

                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    // On a parse error the share still happens with whatever link was read before
                    // the error, or "" if none was.
                    progressDialog.dismiss();
                    publicarFacebook(facebookLinkGinasio);
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                // Transport failure shows insert_data_24 and nothing is shared.
                progressDialog.dismiss();
                Toast.makeText(VirtualGymInsertDataActivity.this, R.string.insert_data_24, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Uses the focused view's window token; with nothing focused getCurrentFocus returns null, and
     * the exception that follows is swallowed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {

        }
    }

    /**
     * Uses the content root instead of the focused view, so it works when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds an Open Graph share of the exercise and shows it in web mode. The description joins
     * the stored "valor" preference with a unit chosen by plan type and picker label; for cardio
     * with "Calorias" and valor "350" it reads "Calorias 350 Kcal ". Labels not listed leave the
     * description empty.
     */
    public void publicarFacebook(String facebookLinkGinasio) {

        SharedPreferences settings = getSharedPreferences("com.virtualgym", 0);
        String description = "";

        if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {

            if (spinnerTipoValor.getText().toString().equals("Repetições")) {

                description += "Repetições " + settings.getString("valor", "") + " Reps ";

            } else if (spinnerTipoValor.getText().toString().equals("Carga(RM)")) {

                description += "Carga " + settings.getString("valor", "") + " Kg ";
            }
        } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {

            if (spinnerTipoValor.getText().toString().equals("Carga")) {

                description += "Carga " + settings.getString("valor", "") + " Kg ";

            } else if (spinnerTipoValor.getText().toString().equals("Carga(RM)")) {

                description += "Carga(RM) " + settings.getString("valor", "") + " Kg ";
            }

        } else if (tipoPlanoTreino.equals("CARDIO FITNESS")) {

            if (spinnerTipoValor.getText().toString().equals("Distância")) {

                description += "Distância " + settings.getString("valor", "") + "Km ";

            } else if (spinnerTipoValor.getText().toString().equals("Calorias")) {

                description += "Calorias " + settings.getString("valor", "") + " Kcal ";
            } else if (spinnerTipoValor.getText().toString().equals("F.C. Máx")) {

                description += "F.C Máx " + settings.getString("valor", "") + " bpm ";
            }
        }

        // The image path is a fixed base, a folder picked by plan type (functional, weights, and
        // otherwise cardio), then idExercicio plus ".png".
        String path = "https://cdn.example/media/exercises/";
        path += tipoPlanoTreino.equalsIgnoreCase("TREINO FUNCIONAL") ? "treinoFuncional/" : (tipoPlanoTreino.equalsIgnoreCase("MUSCULAÇÃO") ? "musculacao/" : "cardioFitness/");
        path += idExercicio + ".png";

        // The two branches differ only in og:url: an empty link omits it, and a gym link is added
        // as the object's URL.
        if (facebookLinkGinasio.equals("")) {
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", "games.victory")
                    .putString("og:title", nomeExercicio.getText().toString())
                    .putString("og:description", description)
                    .putString("og:media", path)
                    .build();

            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                    .setActionType("games.celebrate")
                    .putObject("victory", object)
                    .build();

            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                    .setPreviewPropertyName("victory")
                    .setAction(action)
                    .build();

            shareDialog.show(content, ShareDialog.Mode.WEB);
        } else {
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", "games.victory")
                    .putString("og:title", nomeExercicio.getText().toString())
                    .putString("og:url", facebookLinkGinasio)
                    .putString("og:description", description)
                    .putString("og:media", path)
                    .build();

            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                    .setActionType("games.celebrate")
                    .putObject("victory", object)
                    .build();

            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                    .setPreviewPropertyName("victory")
                    .setAction(action)
                    .build();

            shareDialog.show(content, ShareDialog.Mode.WEB);
        }


    }

    /**
     * Registered with shareDialog in onCreate; each outcome is only logged.
     */
    private FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.i("", "Successfully posted");
        }

        @Override
        public void onCancel() {
            Log.i("", "Sharing cancelled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.i("", error.getMessage());
        }
    };

    /**
     * Runs makeTweet off the main thread. The Handler was created on the main thread, so the
     * posted block that dismisses the dialog and shows the result runs there, choosing its message
     * from error.
     */
    public void inserirEvolucoesTreinoTwitter(View v) {
        slidingDrawerAnimation.close();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.insert_data_25));

        final Handler h = new Handler();

        new Thread(new Runnable() {
            public void run() {

                makeTweet();

                h.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        if (error == 0) {
                            showMessage(getString(R.string.insert_data_26));
                        } else
                            Toast.makeText(VirtualGymInsertDataActivity.this, R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Read after makeTweet returns; 0 selects the success message, any other value the
     * no-communication toast.
     */
    private int error = 0;

    /**
     * Assembles the share fields into a local Bundle: exercise name, a fixed caption, the data
     * text from getInsertedUserData, a fixed link and the exercise image path, built the same way
     * as in publicarFacebook.
     */
    private void makeTweet() {
        String tipo = tipoPlanoTreino.equalsIgnoreCase("TREINO FUNCIONAL") ? "treinoFuncional/" : (tipoPlanoTreino.equalsIgnoreCase("MUSCULAÇÃO") ? "musculacao/" : "cardioFitness/");
        String caminhoImagem = "https://cdn.example/media/exercises/" + tipo + idExercicio + ".png";

        Bundle params = new Bundle();
        params.putString("descricao", nomeExercicio.getText().toString());
        params.putString("caption", "Registos:");
        params.putString("description", getInsertedUserData());
        params.putString("link", "https://developers.facebook.com/android");
        params.putString("picture", caminhoImagem);
    }

    /**
     * Same label-to-unit mapping as publicarFacebook, built from the stored "valor" preference;
     * returns "" for labels not listed.
     */
    private String getInsertedUserData() {
        String userData = "";

        SharedPreferences settings = getSharedPreferences("com.virtualgym", 0);

        if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {

            if (spinnerTipoValor.getText().toString().equals("Repetições")) {

                userData += "Repetições " + settings.getString("valor", "") + " Reps ";

            } else if (spinnerTipoValor.getText().toString().equals("Carga(RM)")) {

                userData += "Carga " + settings.getString("valor", "") + " Kg ";
            }
        } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {

            if (spinnerTipoValor.getText().toString().equals("Carga")) {

                userData += "Carga " + settings.getString("valor", "") + " Kg ";

            } else if (spinnerTipoValor.getText().toString().equals("Carga(RM)")) {

                userData += "Carga(RM) " + settings.getString("valor", "") + " Kg ";
            }

        } else if (tipoPlanoTreino.equals("CARDIO FITNESS")) {

            if (spinnerTipoValor.getText().toString().equals("Distância")) {

                userData += "Distância " + settings.getString("valor", "") + "Km ";

            } else if (spinnerTipoValor.getText().toString().equals("Calorias")) {

                userData += "Calorias " + settings.getString("valor", "") + " Kcal ";
            } else if (spinnerTipoValor.getText().toString().equals("F.C. Máx")) {

                userData += "F.C Máx " + settings.getString("valor", "") + " bpm ";
            }
        }

        return userData;
    }


    /**
     * Sends mail with the message/rfc822 type so the chooser offers mail apps. The recipient is
     * the stored email, the subject names the exercise, and the body is the stored "valor". A
     * missing mail app produces a toast instead of a crash.
     */
    public void inserirEvolucoesTreinoEmail(View v) {
        slidingDrawerAnimation.close();

        SharedPreferences settings = getSharedPreferences("com.virtualgym", 0);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{settings.getString("email", "")});
        i.putExtra(Intent.EXTRA_SUBJECT, "Informações sobre o exercicio: " + nomeExercicio.getText().toString());
        i.putExtra(Intent.EXTRA_TEXT, settings.getString("valor", ""));
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
        }

    }

    /*
     * Método implementado da interface TokenObserver
     * Atualiza o token e no caso de não conseguir um token, redireciona para a tela de login
     */
    @Override
    public void onTokenChange(Integer status) {
        // Status 1 means a new token is ready. The saved code picks the call to repeat: 1 history,
        // 2 insert, 3 update (only when id and value were kept), 4 gym fetch, 5 delete. Any other
        // status clears the plan singleton and the stored password and title, sets firstTimeMenu,
        // and restarts at login with CLEAR_TOP.
        if (status == 1) {

            if (requestToReload != null) {

                if (requestToReload == 1) {
                    loadHistoryByParameter();
                } else if (requestToReload == 2) {
                    try {
                        insertRegisteredData();
                    } catch (JSONException ex1) {
                        ex1.printStackTrace();
                    }
                } else if (requestToReload == 3) {

                    if (idRegistoToReload != null && valueToReload != null) {

                        updatRegisteredData(idRegistoToReload, valueToReload);

                        idRegistoToReload = null;
                        valueToReload = null;
                    }
                } else if (requestToReload == 4) {

                    getAllGymsAndFacebookOfClient();
                } else if (requestToReload == 5) {


                    if (idRegistoToReload != null) {
                        deleteRegisteredData(idRegistoToReload);
                        idRegistoToReload = null;
                    }

                }
            }
            // Cleared after every successful refresh so a later token event does not repeat the
            // same call.
            requestToReload = null;
        } else {


            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences settings = getSharedPreferences("com.virtualgym", 0);
            settings.edit().remove("password").apply();
            settings.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);

        }


    }

    /**
     * Hides the timer and resets the button labels. It then fetches the exercise for this sequence
     * and plano from the singleton and turns its time and interval texts into ints, with
     * non-numeric text giving 0. Functional with both values shows both buttons and selects
     * duration; with only a time, duration only; with only an interval, rest only. Weights shows
     * rest when it has an interval; cardio gets no timer. For time "45" and interval "30", both
     * buttons show and the display reads 45.
     */
    public void configLayout(String sequence, Bitmap image) {

        linearLayoutTimer.setVisibility(LinearLayout.INVISIBLE);
        buttonRest.setText(R.string.rest_label);
        buttonDuration.setText(R.string.time_label);

        try {

            if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
                exercicioTF = (TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", plano, sequence);
                image = exercicioTF.getImageExercise();

                try {
                    tempo = Integer.parseInt(exercicioTF.getTempo());
                } catch (Exception e) {
                    tempo = 0;
                }

                try {
                    intervalo = Integer.parseInt(exercicioTF.getIntervalo());
                } catch (Exception e) {
                    intervalo = 0;
                }

                if (tempo != 0 && intervalo != 0) {
                    linearLayoutTimer.setVisibility(LinearLayout.VISIBLE);
                    buttonRest.setVisibility(Button.VISIBLE);
                    buttonDuration.setVisibility(Button.VISIBLE);
                    selectChangeTimer(1, true);
                } else if (tempo != 0) {

                    linearLayoutTimer.setVisibility(LinearLayout.VISIBLE);
                    buttonRest.setVisibility(Button.INVISIBLE);
                    buttonDuration.setVisibility(Button.VISIBLE);
                    selectChangeTimer(1, true);
                } else if (intervalo != 0) {
                    linearLayoutTimer.setVisibility(LinearLayout.VISIBLE);
                    buttonRest.setVisibility(Button.VISIBLE);
                    buttonDuration.setVisibility(Button.INVISIBLE);
                    selectChangeTimer(2, true);
                }

            } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {
                exercicioM = (Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao", plano, sequence);

                image = exercicioM.getImageExercise();
                try {
                    intervalo = Integer.parseInt(exercicioM.getIntervalo());
                } catch (Exception e) {
                    intervalo = 0;
                }

                if (intervalo != 0) {
                    linearLayoutTimer.setVisibility(LinearLayout.VISIBLE);
                    buttonRest.setVisibility(Button.VISIBLE);
                    buttonDuration.setVisibility(Button.INVISIBLE);
                    selectChangeTimer(2, true);
                }

            } else {

                exercicioC = (CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness", plano, sequence);
                image = exercicioC.getImageExercise();
            }
        } catch (Exception e) {

            // Any failure, such as a wrong cast or a missing exercise, returns before
            // configButtons, so the timer controls get no listeners.
            return;
        }

        // Listeners are attached only after the timer values are known.
        configButtons();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!ConstantsNew.tablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Timer lengths for this exercise; one of them is copied to initTime and then to
     * CountdownTimerService.seconds.
     */
    int tempo = 0, intervalo = 0;
    /**
     * When true, the next start resets the service's seconds to initTime and the next stop shows
     * initTime again; when false, the remaining count is kept.
     */
    boolean isStopped = true;

    /**
     * Duration and rest both mark the timer stopped and switch modes. Play starts the service when
     * paused or cancelled; otherwise it stops it with isStopped false, so a later start resumes
     * instead of resetting.
     */
    public void configButtons() {
        buttonDuration.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                isStopped = true;
                selectChangeTimer(1, false);
            }
        });

        buttonRest.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                isStopped = true;
                selectChangeTimer(2, false);
            }
        });

        imageViewPlay.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (isPaused || isCanceled) {
                    startService();
                } else {
                    isStopped = false;
                    stopService();
                }
            }
        });
    }

    /**
     * Label of the selected mode, handed to the service in startService.
     */
    String label = "";

    /**
     * permission false, used for user clicks, stops a running service first; true, used during
     * configLayout, skips that. Both flags are set so the next play press starts fresh. Mode 1
     * highlights duration and loads tempo; mode 2 highlights rest and loads intervalo, and the
     * chosen value becomes initTime.
     */
    public void selectChangeTimer(int tipo, Boolean permission) {

        if (!permission) {
            stopService();
        }
        isCanceled = true;
        isPaused = true;

        imageViewPlay.setBackgroundResource(R.drawable.play);

        if (timer != null) {
            timer.cancel();
        }

        if (tipo == 1) {
            buttonDuration.setBackgroundResource(R.color.gymColor);
            buttonRest.setBackgroundResource(R.color.blackColor);
            textViewTimer.setText(String.valueOf(tempo));
            initTime = tempo;
            label = getString(R.string.time_label);
        } else if (tipo == 2) {
            buttonDuration.setBackgroundResource(R.color.blackColor);
            buttonRest.setBackgroundResource(R.color.gymColor);
            textViewTimer.setText(String.valueOf(intervalo));
            initTime = intervalo;
            label = getString(R.string.rest_label);
        }
    }

    private int initTime = 0;
    private boolean isPaused = true;
    private boolean isCanceled = true;
    CountDownTimer timer;

    /**
     * Stops any running instance before starting, so only one countdown runs, with canceledOnStart
     * set before that stop. seconds is reset only when isStopped, so a paused countdown resumes.
     * The name, label, plan type and exercise id are written to static fields before the start so
     * the service can read them.
     */
    public void startService() {
        CountdownTimerService.canceledOnStart = true;
        stopService(new Intent(this, CountdownTimerService.class));

        imageViewPlay.setBackgroundResource(R.drawable.pause);
        isPaused = false;
        isCanceled = false;

        if (isStopped) {
            CountdownTimerService.seconds = initTime;
        }

        CountdownTimerService.nomeExercicio = nomeExercicio.getText().toString();
        CountdownTimerService.label = label;
        CountdownTimerService.tipoPlanoTreino = tipoPlanoTreino;
        CountdownTimerService.idExercicio = idExercicio;

        startService(new Intent(this, CountdownTimerService.class));

    }

    /**
     * Marks paused and cancelled so the next play press starts the service. The display returns to
     * initTime only when stopped, so a pause keeps the last value shown.
     */
    public void stopService() {


        imageViewPlay.setBackgroundResource(R.drawable.play);
        isPaused = true;
        isCanceled = true;

        if (isStopped) {
            textViewTimer.setText("" + initTime);
        }

        stopService(new Intent(this, CountdownTimerService.class));

    }

    public boolean isFinalize() {
        return false;
    }


    /**
     * "STOPPED" resets the controls through stopService. Any other VALUE is the remaining count
     * and is shown only when the service's plan type and exercise id equal this screen's, so
     * another exercise's timer does not overwrite this display.
     */
    private class TimerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("time_info") && intent.hasExtra("VALUE")) {

                if (intent.getStringExtra("VALUE").equals("STOPPED")) {
                    stopService();
                } else {

                    if (CountdownTimerService.tipoPlanoTreino.equals(tipoPlanoTreino) && CountdownTimerService.idExercicio.equals(idExercicio)) {
                        isStopped = true;
                        imageViewPlay.setBackgroundResource(R.drawable.pause);
                        isPaused = false;
                        isCanceled = false;
                        textViewTimer.setText(intent.getStringExtra("VALUE"));
                    }

                }

            }
        }
    }


    /**
     * One history row as parsed from getHistoricOfEvolutionsByParameter; numFuncionario stays 0
     * unless the reply carries a numeric fk_numFuncionario.
     */
    public class ListViewItem {

        public String idRegisto;
        public String valorRegisto;
        public String dataRegisto;
        public String unidadeRegisto;
        public int numFuncionario;

        public ListViewItem(String idRegisto_, String valorRegisto_, String dataRegisto_, String unidadeRegisto_) {
            this.idRegisto = idRegisto_;
            this.valorRegisto = valorRegisto_;
            this.dataRegisto = dataRegisto_;
            this.unidadeRegisto = unidadeRegisto_;
            numFuncionario = 0;
        }
    }


}
