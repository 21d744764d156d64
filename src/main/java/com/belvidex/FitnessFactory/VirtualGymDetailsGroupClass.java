/*
 * Loads one group class from the client's class history and shows its details. onCreate reads the
 * history id and a date string from the launching intent and binds the views through
 * importarAssets. It then calls getAllDetailsofGroupClass, which sends a GET request carrying the
 * stored access token; the success handler fills the views from the JSON reply. A reply whose
 * "status" is outside 200–299 registers this activity as a TokenObserver and starts a token
 * refresh, after which onTokenChange either repeats the load or logs the user out. Network
 * failures offer a retry dialog, and other error dialogs close the screen once the user confirms.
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
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderImageGroupClass;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderImageProf;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewHistoryTrainingPlanAdapter;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange when a refresh
 * requested by the load finishes.
 */
public class VirtualGymDetailsGroupClass extends AppCompatActivity implements TokenObserver{

    private ProgressBar progressBar;
    private String username;
    /**
     * Comes from the launching intent and is sent as the only request parameter.
     */
    private String fk_idClientesHistoricoTreinosAtividadesGrupo;
    /**
     * Expected to hold " - " in the text. Only the part after the first " - " is shown in
     * textViewDate.
     */
    private String data;

    private String gymName;

    private String title;

    private TextView Title;

    private String numSocio;

    private ProgressDialog progressDialog;

    private String fk_idFuncionarioMensagens;
    private String fk_idFuncionarioMensagensAssunto;

    private String assunto;

    private String statusLeitura;

    private String errorTitle;

    private String errorMsg;

    private String clientManager;

    private ListView listHistory;

    private CustomListViewHistoryTrainingPlanAdapter adapter;

    private LinkedHashMap<String,ArrayList<TrainingPlanDetails>> TrainingPlanExec;

    private Button bt_sendForgotPassword;

    private Button bt_loginForgotPassword;
    private EditText editTextEmail;
    private EditText editTextAssunto;

    private TextView textViewGestorCliente;
    private TextView textViewDate;

    private ImageView imagemModalidade;

    private TextView textViewModalidade;

    private TextView textViewAssunto;
    private TextView textViewData;
    private TextView textViewLocation;
    private TextView textViewDuration;
    private TextView textViewLotacao;
    private TextView textViewOcupacao;

    static final int DATE_DIALOG_ID = 100;

    private EditText editTextMensagem;
    private LinearLayout responderLinearLayout;

    /**
     * Set to 1 just before a token refresh is requested from the response handler.
     */
    private Integer requestToReload = null;

    private TextView textViewProfessor;

    private TextView textViewDescricao;

    private TextView textViewIntensidade;
    private ImageView imageViewIntensidade;

    private TextView textViewKcal;

    /**
     * Stays null until a response asks for a token refresh. It then holds the AccessTokenUtilities
     * singleton that this activity registers with.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Views must be bound by importarAssets before getAllDetailsofGroupClass runs, because the
     * response handler writes straight into those fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_group_class);

        // Set device orientation to be only portrait
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle i = getIntent().getExtras();

        // Both extras are read with these exact keys. The date string is only used later, when the
        // reply is shown.
        fk_idClientesHistoricoTreinosAtividadesGrupo = i.getString("fk_idClientesHistoricoTreinosAtividadesGrupo");
        data = i.getString("data");

        importarAssets();

        getAllDetailsofGroupClass();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the portrait lock again on each resume, but only when the device is not flagged as a
     * tablet.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Force device orientation to be only portrait
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * Any menu item, including the up arrow enabled in onCreate, closes the screen. Returning true
     * consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Each call opens a new blocking progress dialog, and every branch of the handler dismisses it
     * or passes it to the token refresh. The retry button and onTokenChange both call this method
     * again, so each retry shows a fresh dialog.
     */
    private void getAllDetailsofGroupClass() {

        progressDialog = ProgressDialog.show(VirtualGymDetailsGroupClass.this, "", getString(R.string.load_details_progress_dialog_message));

        RequestParams params = new RequestParams();

        params.put("fk_idClientesHistoricoTreinosAtividadesGrupo",fk_idClientesHistoricoTreinosAtividadesGrupo);

        // Make RESTful webservice call using AsyncHttpClient object
        SharedPreferences sharedpreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // If no token has been stored, the literal string "accessToken" is used instead.
        String accessToken = sharedpreferences.getString("accessToken", "accessToken");

        // Writes the token into RestClient's static field before the request is issued.
        RestClient.currentToken = accessToken; // Add current token

        RestClient.get("api.php?method=getHistoricClassGroupDetailsOfClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";

                try {
                    // UTF-8 is always available in Java. If decoding did fail, response would stay
                    // empty, the JSON parse would throw, and the generic catch below would handle
                    // it.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // The "status" key is optional. A reply without it, or one that is not valid
                    // JSON, falls through to the second parse below.
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("status")) {

                        int status = jsonObject.getInt("status");
                        // For example, status 401 or 500 leads to a token refresh, while 200
                        // continues to the success flag check.
                        if (status < 200 || status > 299) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Registration must happen before generateAccessToken so that this
                            // activity receives the result in onTokenChange.
                            mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClass.this);
                            requestToReload = 1; // Value reason for request token

                            AccessTokenUtilities mAT = (AccessTokenUtilities) mAccessTokenUtilities;
                            mAT.generateAccessToken(VirtualGymDetailsGroupClass.this, getApplicationContext(), progressDialog);
                            // Returns without dismissing progressDialog, which was passed to the
                            // token refresh call.
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject faultObject = new JSONObject(response);

                    // The success flag arrives as a string and is parsed to an int, where "0"
                    // means the details could not be loaded. If the key is missing, or the value
                    // is not a number, the generic catch below shows the inactive class message.
                    int faultInt = Integer.parseInt(faultObject.getString("successGetHistoricClassGroupDetailsOfClient"));

                    if (faultInt == 0) {

                        progressDialog.dismiss();

                        showAlertDialogMessageOk(getString(R.string.group_class_details_error_dialog_title), getString(R.string.group_class_details_error_dialog_message));

                    } else {

                        JSONObject jsonobject = new JSONObject(response);
                        JSONArray jsonarray = jsonobject.getJSONArray("getHistoricClassGroupDetailsOfClient");

                        // Every element writes to the same views, so with several elements only
                        // the last one stays on screen. An empty array leaves the layout defaults
                        // and only dismisses the dialog.
                        for (int j = 0; j < jsonarray.length(); j++) {
                            JSONObject jsonobject2 = jsonarray.getJSONObject(j);

                            String nome;
                            String descricao_breve;
                            String professorResponsavel;
                            String intensidade;
                            String code;
                            String localAtividade;
                            String hora;

                            nome = jsonobject2.getString("nomeAtividade");
                            descricao_breve = jsonobject2.getString("descricao_breve");
                            professorResponsavel = jsonobject2.getString("professorResponsavel");
                            intensidade = jsonobject2.getString("intensidadeAula");
                            code = jsonobject2.getString("code");
                            localAtividade = jsonobject2.getString("localAtividade");
                            hora = jsonobject2.getString("hora");

                            // HH is a 24-hour field. The parsed Date keeps only the time of day.
                            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                            SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");

                            Date date = format.parse(hora);

                            // End time is the start time plus the class duration in minutes
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            cal.add(Calendar.MINUTE, Integer.parseInt(jsonobject2.getString("duracao")));

                            String output5 = format2.format(cal.getTime());

                            String start = format2.format(date);

                            textViewDuration.setText(start + " - " + output5 + " | " + jsonobject2.getString("duracao") + "'");

                            textViewLocation.setText(jsonobject2.getString("localAtividade"));

                            textViewLotacao.setText(getString(R.string.text_view_lotacao_label)+ jsonobject2.getString("lotacaoTotal"));

                            textViewOcupacao.setText(getString(R.string.text_view_ocupacao_label) + jsonobject2.getString("totalReservas"));

                            // For example, "Mon - 12/03" shows "12/03". A string without " - "
                            // throws ArrayIndexOutOfBoundsException, which the generic catch turns
                            // into the inactive class dialog.
                            textViewDate.setText(data.split(" - ")[1]);

                            // getIdentifier returns 0 when no bundled drawable has that name. The
                            // local image is set first, and the remote image for the same name is
                            // then requested into the same view.
                            int imageResource = getResources().getIdentifier(jsonobject2.getString("nome_imagem"), "drawable", getPackageName());

                            imagemModalidade.setImageResource(imageResource);

                            new ImageLoaderImageGroupClass(getApplicationContext()).DisplayImage("https://cdn.gymapp.example/images/gym/group_classes/mobile/" + jsonobject2.getString("nome_imagem") + ".jpg", jsonobject2.getString("nome_imagem"), imagemModalidade);

                            // The intensity code is lowercased and prefixed, so code "M" looks up
                            // the drawable "level_m".
                            int imageResourceIntensidade = getResources().getIdentifier("level_" + jsonobject2.getString("code").toLowerCase(), "drawable", getPackageName());

                            imageViewIntensidade.setImageResource(imageResourceIntensidade);

                            String photoNumber = jsonobject2.getString("numFuncionario");

                            // Parsing to int drops leading zeros from the employee number, so
                            // "0042" becomes 42 in the URL. A non-numeric value throws and ends in
                            // the generic catch.
                            String url = "https://cdn.gymapp.example/images/gym/users/employees/" + Integer.parseInt(photoNumber) + ".jpg";

                            new ImageLoaderImageProf(getApplicationContext()).DisplayImage(url, (ImageView) findViewById(R.id.fotoProf));

                            textViewModalidade.setText(nome);

                            // Only the text before the first " - " of the responsible professor is
                            // shown. A value without " - " is shown whole.
                            textViewProfessor.setText(getString(R.string.text_view_professor_label) + professorResponsavel.split(" - ")[0]);

                            textViewDescricao.setText(descricao_breve);

                            textViewIntensidade.setText(getString(R.string.text_view_intensidade_label) + intensidade);


                            // The exact string " - " means no calorie value, which selects the
                            // fallback label. A value such as "350" is shown as the label, then "
                            // 350 Kcal".
                            if(!jsonobject2.getString("gasto_calorico").equals(" - "))
                                textViewKcal.setText(getString(R.string.text_view_kcal_label) + " " + jsonobject2.getString("gasto_calorico") + " Kcal");
                            else
                                textViewKcal.setText(R.string.text_view_no_kcal_label);
                        }

                        progressDialog.dismiss();
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();

                    e.printStackTrace();

                    showAlertDialogMessageOk(getString(R.string.group_class_details_error_dialog_title), getString(R.string.inactive_class_dialog_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClass.this);
                builder.setTitle(getString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setMessage(R.string.server_comunication_error_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                getAllDetailsofGroupClass();

                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                finish();

                            }
                        });

                AlertDialog alert = builder.create();

                // Showing Alert Message
                alert.show();
            }


        });

    }

    /**
     * Looks up every view that the response handler writes to. It must run after setContentView
     * and before any reply arrives.
     */
    public void importarAssets(){

        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        textViewLotacao = (TextView) findViewById(R.id.textViewLotacao);
        textViewOcupacao = (TextView) findViewById(R.id.textViewOcupacao);

        textViewDate = (TextView) findViewById(R.id.textViewDate);

        imagemModalidade = (ImageView) findViewById(R.id.imagemModalidade);

        imageViewIntensidade = (ImageView) findViewById(R.id.imageViewIntensidade);

        textViewModalidade = (TextView) findViewById(R.id.textViewModalidade);
        textViewProfessor = (TextView) findViewById(R.id.textViewProfessor);
        textViewDescricao = (TextView) findViewById(R.id.textViewDescricao);
        textViewIntensidade = (TextView) findViewById(R.id.textViewIntensidade);
        textViewKcal = (TextView) findViewById(R.id.textViewKcal);
    }

    /**
     * Modal error dialog whose OK button closes the activity.
     */
    private void showAlertDialogMessageOk(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClass.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ok button pressed
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog info = builder.create();
        info.show();

    }

    /**
     * Same dialog, but its OK button only dismisses it and the activity stays open.
     */
    private void showAlertDialogMessage(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClass.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ok button pressed


            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog info = builder.create();
        info.show();

    }

    /**
     * With request code 1 and RESULT_OK, passes RESULT_OK back to this activity's caller with an
     * empty intent and then closes. Any other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if( requestCode == 1 ){
            if( resultCode == RESULT_OK ){

                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();

            }
        }

    }

    @Override
    public void onTokenChange(Integer token) {

        if( token == 1 ){
            getAllDetailsofGroupClass();
        }else{
            // Reset singleton training plan and log the user out

            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            SharedPreferences sharedpreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            // Each key is removed in its own editor and applied asynchronously. Other stored
            // preferences are left in place.
            sharedpreferences.edit().remove("password").apply();
            sharedpreferences.edit().remove("mTitle").apply();

            // Clear contextual varibles for menu firstime object
            ConstantsNew.firstTimeMenu = true;

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // finish only marks the activity to close, so the startActivity call below still runs.
            finish();
            startActivity(intent);
        }
    }

    /**
     * Plain holder of nine public string fields and the value type of the TrainingPlanExec map.
     * Because it is a non-static inner class, each instance needs an enclosing activity instance.
     */
    public class TrainingPlanDetails {

        public String numEsquema;
        public String nome;
        public String data;
        public String registo;
        public String idMaq;
        public String sequencia;
        public String type;
        public String groupName;
        public String idEvo;

        public TrainingPlanDetails(String numEsquema, String nome, String data, String registo, String idMaq, String sequencia,
                String type, String groupName, String idEvo){

            this.numEsquema = numEsquema;
            this.nome = nome;
            this.data = data;
            this.registo = registo;
            this.idMaq = idMaq;
            this.sequencia = sequencia;
            this.type = type;
            this.groupName = groupName;
            this.idEvo = idEvo;
        }
    }

}
