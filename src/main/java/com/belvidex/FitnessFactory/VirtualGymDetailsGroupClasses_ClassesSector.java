/*
 * Shows the details of one group class from the client's class history. onCreate binds the views
 * through importarAssets and fills them from the launching Intent's extras.
 * getAllDetailsofGroupClass fetches the same fields from the server and overwrites those views.
 * When the server's JSON status is outside 200–299, the activity registers itself with
 * AccessTokenUtilities to get a new token. The result then arrives in onTokenChange, which either
 * repeats the request or logs the user out.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderImageProf;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewHistoryTrainingPlanAdapter;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymDetailsGroupClasses_ClassesSector extends AppCompatActivity implements TokenObserver {

    private TextView textViewDuration, Title, textViewLocation,textViewLotacao,textViewOcupacao;
    /**
     * Keyed by String to lists of the inner TrainingPlanDetails holder; because that class is
     * non-static, its instances need an enclosing activity.
     */
    private LinkedHashMap<String,ArrayList<TrainingPlanDetails>> TrainingPlanExec;
    private LinearLayout responderLinearLayout;
    private TextView textViewDate, textViewKcal, textViewIntensidade, textViewDescricao, textViewProfessor, textViewModalidade,textViewAssunto;
    private TextView textViewData,textViewGestorCliente;
    private ImageView imagemModalidade,imageViewIntensidade,imagemProf;
    private CustomListViewHistoryTrainingPlanAdapter adapter;
    /**
     * Shared between the detail request and token renewal: generateAccessToken receives this same
     * dialog, and every outcome of the request dismisses it.
     */
    private ProgressDialog progressDialog;
    private Subject mAccessTokenUtilities;
    public ImageLoaderImageProf imageLoader;
    private String fk_idClientesHistoricoTreinosAtividadesGrupo, username, numSocio,data;
    private String title;
    private String gymName, clientManager;
    private ListView listHistory;
    private ProgressBar progressBar;
    private String fk_idFuncionarioMensagens,fk_idFuncionarioMensagensAssunto,statusLeitura,assunto;
    private EditText editTextEmail,editTextAssunto,editTextMensagem;
    private Button bt_loginForgotPassword,bt_sendForgotPassword;
    private String errorMsg, errorTitle;
    /**
     * Set to 1 just before a token renewal starts.
     */
    private Integer requestToReload = null;
    static final int DATE_DIALOG_ID = 100;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.details_group_class);

        Bundle bundle = this.getIntent().getExtras();
        fk_idClientesHistoricoTreinosAtividadesGrupo = bundle.getString("fk_idClientesHistoricoTreinosAtividadesGrupo");
        data = bundle.getString("data");

        importarAssets();
        imageLoader = new ImageLoaderImageProf(getApplicationContext());
        // Builds "start | minutes'" from two extras, e.g. horario "18:00" and duracao "45" give
        // "18:00 | 45'"; the server response later replaces it with a start–end range.
        textViewDuration.setText(bundle.getString("horario") + " | " + bundle.getString("duracao") + "'");
        textViewLocation.setText(bundle.getString("local"));
        textViewDate.setText(bundle.getString("data"));

        // The lowercased intensity code picks a drawable by name, e.g. code "B" looks up
        // "level_b"; getIdentifier returns 0 when no drawable has that name.
        int imageResourceIntensidade = getResources().getIdentifier("level_"+bundle.getString("code").toLowerCase(), "drawable",getPackageName());
        imageViewIntensidade.setImageResource(imageResourceIntensidade);
        textViewModalidade.setText(bundle.getString("nome"));

        // The professor extra is split on " - " and only the first segment is shown, e.g. "X - 12"
        // displays "X".
        String[] gmProfessor = bundle.getString("professor").split(" - ");
        textViewProfessor.setText(getString(R.string.text_view_professor_label) + gmProfessor[0]);
        setDescriptionText(bundle.getString("descricao_breve"));
        textViewIntensidade.setText(getString(R.string.text_view_intensidade_label) + bundle.getString("intensidadeAula"));
        // The literal " - " marks a class with no calorie figure, which gets the no-calorie label
        // instead of a number.
        if (!bundle.getString("gasto_calorico").equals(" - ")) {
            textViewKcal.setText(getString(R.string.text_view_kcal_label) + " " + bundle.getString("gasto_calorico") + " Kcal");
        } else {
            textViewKcal.setText(R.string.text_view_no_kcal_label);
        }

        // The catch also covers a missing image extra: a null array fails on byteArray.length and
        // the placeholder drawable is shown.
        try {
            byte[] byteArray = getIntent().getByteArrayExtra("imagemBitMap");
            Bitmap imageResource = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imagemModalidade.setImageBitmap(imageResource);
        } catch(Exception exception) {
            imagemModalidade.setImageResource(R.drawable.no_group_classes_images);
        }

        // numProfessor must be a decimal integer string; parsing drops leading zeros, so "007"
        // requests ".../7.jpg".
        String img_url = "https://cdn.gym-images.example/images/users/employees/" + Integer.parseInt(bundle.getString("numProfessor")) + ".jpg";
        imageLoader.DisplayImage(img_url,imagemProf);

        if(bundle != null){
            textViewLotacao.setText(getString(R.string.lotation_gym) + ":" + " " + bundle.getString("totalReservas") + "/" + bundle.getString("lotacaoTotal"));
            textViewOcupacao.setText(getString(R.string.lotation_online) + ":" + " " + bundle.getString("totalPreReservas") + "/" + bundle.getString("lotacaoTotalPreReservas"));
        }

        // Enables the up arrow, which onOptionsItemSelected treats as a request to close.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Passes the text through VirtualGymNotificationDetails.extractUrls, renders the result as
     * HTML, makes its links clickable via LinkMovementMethod, and colours them from a colour
     * resource; the onCreate extra and the server field both go through this same path.
     */
    public void setDescriptionText(String mensagem){
        textViewDescricao.setText(Html.fromHtml(VirtualGymNotificationDetails.extractUrls(mensagem)));
        textViewDescricao.setMovementMethod(LinkMovementMethod.getInstance());
        int colorMessageLinks = ContextCompat.getColor(getApplicationContext(), R.color.text_view_link_color);
        textViewDescricao.setLinkTextColor(colorMessageLinks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        finish();
        return true;
    }

    /**
     * Requests the class details for fk_idClientesHistoricoTreinosAtividadesGrupo and overwrites
     * the views filled in onCreate. A non-2xx JSON status hands over to token renewal. A zero
     * success flag shows an error dialog that closes the screen. A transport failure offers a
     * retry.
     */
    private void getAllDetailsofGroupClass() {
        // Display a progressdialog
        progressDialog = ProgressDialog.show(this, "", getString(R.string.group_classes_1));
        RequestParams params = new RequestParams();
        params.put("fk_idClientesHistoricoTreinosAtividadesGrupo", fk_idClientesHistoricoTreinosAtividadesGrupo);
        // The stored access token is copied into the static RestClient.currentToken before the
        // call, so the request uses whatever this preference holds; when the preference is unset,
        // the literal fallback "accessToken" is sent.
        SharedPreferences mPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        RestClient.currentToken = mPreferences.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricClassGroupDetailsOfClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                String response = "";

                try {
                    // On the unlikely encoding exception, response stays empty, so both JSON
                    // parses below fail and the catches take over.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    // A missing status key or unparsable body skips this check and falls through
                    // to the success-flag parse.
                    if (json.has("status")) {
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            // Registers this activity as an observer before requesting a new
                            // token, so the outcome comes back through onTokenChange. The early
                            // return keeps the rejected body from being parsed as class data.
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The success flag arrives as a string and is parsed to an int; a missing key
                    // or non-numeric text throws into the catch below.
                    int getSuccess = Integer.parseInt(new JSONObject(response).getString("successGetHistoricClassGroupDetailsOfClient"));
                    if (getSuccess == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessageOk(getString(R.string.group_class_details_error_dialog_title), getString(R.string.group_class_details_error_dialog_message));
                        return;
                    }

                    // Hold the JSON data in an Array
                    JSONArray historyPlanObject = new JSONObject(response).getJSONArray("getHistoricClassGroupDetailsOfClient"); // JSON Array

                    // Each array element writes to the same views, so with several elements only
                    // the last one stays visible; an empty array leaves the onCreate values and
                    // just dismisses the dialog.
                    for (int i = 0; i < historyPlanObject.length(); i++) {
                        JSONObject jsonObj = historyPlanObject.getJSONObject(i);

                        // The names are swapped relative to use: displayFormat parses "HH:mm:ss"
                        // and parseFormat prints "HH:mm". For hora "18:30:00" and duracao "45",
                        // time is "18:30" and newTime "19:15". Since only a time of day is parsed,
                        // an end past midnight wraps, e.g. "23:30:00" plus 45 gives "00:15".
                        SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm:ss");
                        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
                        Date date = displayFormat.parse(jsonObj.getString("hora"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        cal.add(Calendar.MINUTE, Integer.parseInt(jsonObj.getString("duracao")));
                        String newTime = parseFormat.format(cal.getTime());
                        String time = parseFormat.format(date);

                        textViewDuration.setText(time + " - " + newTime + " | " + jsonObj.getString("duracao") + "'");
                        textViewLocation.setText(jsonObj.getString("localAtividade"));
                        // data must contain " - "; the second segment is shown, e.g. "A - B" gives
                        // "B". Without the separator the index throws, the catch dismisses the
                        // dialog, and later elements are not shown.
                        textViewDate.setText(data.split(" - ")[1]);

                        // nome_imagem is treated as a drawable name packaged with the app, not a
                        // URL.
                        int imageResourceGroupClass = getResources().getIdentifier(jsonObj.getString("nome_imagem"), "drawable", getPackageName()); // Get the resource id of the resource dynamically
                        imagemModalidade.setImageResource(imageResourceGroupClass);

                        int imageResourceIntensidade = getResources().getIdentifier("level_" + jsonObj.getString("code").toLowerCase(), "drawable", getPackageName());
                        imageViewIntensidade.setImageResource(imageResourceIntensidade);
                        textViewModalidade.setText(jsonObj.getString("nomeAtividade"));
                        textViewProfessor.setText(getString(R.string.text_view_professor_label) + jsonObj.getString("professorResponsavel").split(" - ")[0]);
                        setDescriptionText(jsonObj.getString("descricao_breve"));
                        textViewIntensidade.setText(getString(R.string.text_view_intensidade_label) + jsonObj.getString("intensidadeAula"));

                        if (!jsonObj.getString("gasto_calorico").equals(" - ")) {
                            textViewKcal.setText(getString(R.string.text_view_kcal_label) + " " + jsonObj.getString("gasto_calorico") + " Kcal");
                        } else {
                            textViewKcal.setText(R.string.text_view_no_kcal_label);
                        }
                    }

                    progressDialog.dismiss();

                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            // When Http response code other than 200
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
                builder.setTitle(getString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getAllDetailsofGroupClass();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }


    /**
     * Must run after setContentView and before any view field is used, since onCreate writes to
     * these views right after calling it.
     */
    public void importarAssets() {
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
        imagemProf = (ImageView) findViewById(R.id.fotoProf);
    }

    /**
     * Its Ok button finishes the activity, so it is used where the screen has nothing to show.
     */
    private void showAlertDialogMessageOk(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, close the screen
                finish();
            }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Same dialog as showAlertDialogMessageOk, except Ok only dismisses it and the screen stays
     * open.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
            }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    /**
     * A child started with request code 1 that returns RESULT_OK makes this screen pass RESULT_OK
     * to its own caller and close, unwinding the chain; other codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                Intent i = new Intent();
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        }
    }

    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            getAllDetailsofGroupClass();
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences settings = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            settings.edit().remove("password").apply();
            settings.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;
            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(i);
        }
    }

    /**
     * Holds nine strings as public fields, assigned in the same order as the constructor
     * parameters, with no parsing or checks.
     */
    public class TrainingPlanDetails {
        public String numEsquema,nome, data, registo, idMaq,sequencia,type,groupName,idEvo;

        public TrainingPlanDetails(String numEsquema,String nome, String data, String registo, String idMaq,String sequencia,String type,String groupName, String idEvo) {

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
