/*
 * Signs a gym client in. The screen sends the username, the password and the device's push token
 * to the login endpoint. On success it copies the user profile, menu titles, enabled modules and
 * plan data into the "com.virtualgym" shared preferences, then opens MainActivity. onCreate also
 * asks the server whether password recovery is available and reads notification extras from the
 * launching intent. When a user is already stored and automatic login is on, onCreate refills the
 * fields and logs in at once. A connectivity receiver, registered in onResume and removed in
 * onPause, turns the login button off while the device is offline.
 */
package com.belvidex.FitnessFactory;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.PreferencesHelper;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.UpdateUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login form, the notification routing and the hand-off to MainActivity all live in this one
 * activity. Most state sits in fields that the asynchronous response handlers fill before startApp
 * reads them.
 */
public class VirtualGymLoginActivity extends AppCompatActivity {

    /**
     * The two credential fields are the only input loginUser reads. The username and password in
     * them are also written back to preferences after each successful login.
     */
    private EditText editTextUsername;
    private EditText editTextPassword;
    EditText editTextEmail;
    EditText editTextName;
    EditText editTextTelephone;
    /**
     * Disabled while a login request is pending and re-enabled in both response callbacks. The
     * connectivity receiver can also switch it off or on at any time.
     */
    private Button buttonLogin;
    private Button bt_forgotpassword;
    private ProgressBar progressBar;
    /**
     * Firebase push token read once in onCreate. It can be null, in which case loginUser falls
     * back to VirtualGymMainLoginActivity.regidHMS.
     */
    String regid;
    /**
     * Profile values taken from the loginUserClient array of the login response. Most are saved
     * under keys of the same name in the "com.virtualgym" preferences.
     */
    private String nome, email, codigo, sexo, idade, dataDeNascimento;
    private String morada, cidade, dataNascimentoCompleta, numeroTelemovel;
    private String notificacaoDiaTreino;
    private String codigoPostalZip1, codigoPostalZip2;
    /**
     * id_planoTreino and numEsquema become null when the server sends the text "null". The three
     * unread counters arrive as numeric strings and are capped at "99+". errorMsg and errorTitle
     * are cleared before every login attempt.
     */
    private String id_planoTreino, numEsquema, numeroDeQuetionarios, countUnReaded, errorMsg, errorTitle;
    private String numeroDeNotificacoes, gcmServico, numSocio, gestorCliente, typeOfNutritionPlan;
    String Message;
    /**
     * These four plan values are overwritten only when a response entry carries the matching key.
     * Otherwise they keep their earlier value. startApp passes all four to MainActivity as extras,
     * even when they are null.
     */
    private String nomePlano, dataFinalizacaoPlano, tipoPlanoTreino, esquema;
    /**
     * Holds the idModulos of every module whose active flag is "1". It is cleared at the start of
     * each parse, so only the latest response counts.
     */
    private ArrayList<String> arrayModulos;


    /**
     * Preference key of the stored push registration id. Login removes it when the server's
     * gcm_reg_id differs or when a different member logs in.
     */
    private final String PROPERTY_REG_ID = "registration_id";
    /**
     * Both numbers stay 0 unless the response has a numeric "versaoMinima". In that case
     * minVersion takes that number and version takes the installed versionCode. For example,
     * versaoMinima "40" with versionCode 37 gives 37 < 40, so the update prompt appears instead of
     * MainActivity.
     */
    private int version = 0;
    private int minVersion = 0;

    /**
     * True when the most recent task's base component contains "navigationdrawer.MainActivity".
     * The generic-notification branch of onCreate forces it to false. startApp turns it into the
     * "baseActivity" extra.
     */
    private boolean mainActivityExists;

    /**
     * Ids that notification extras carry into this screen. onCreate fills at most one group of
     * them, and startApp forwards every non-null one to MainActivity.
     */
    String messageToRead, idResgatePremiosSocio, idConteudosMedia;
    String fk_idFuncionariosAtividadesGrupo, fk_idQuestionarios, data_atividade, fk_idTipoLevantamento;
    String messageToReadAppointments;
    /**
     * Both layouts are hidden during automatic login. showAlertDialogMessage makes them visible
     * again so the user can retype the credentials.
     */
    LinearLayout linearHide;
    RelativeLayout relativeHide;

    /** Internet Detector **/
    protected final IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Reacts to system connectivity broadcasts. onResume registers it and onPause unregisters it,
     * so it only acts while the screen is in front.
     */
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();
    /**
     * Modal dialog shown by NotificacaoDiaTreino. Both request callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    String SENDER_ID = "<FCM_SENDER_ID>";
    public String messageToReadType0;
    private String messageToReadTitle;

    /**
     * Setup runs in a fixed order: layout, push token, task-stack check, view lookup, a server
     * query about password recovery, intent extras, then a possible automatic login. The views
     * must be found before the asynchronous handler and the extras branches touch them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /**
         *  Inicialização da Activity
         *
         **/
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait, while tablets may rotate. onResume repeats this so the
        // lock holds after the activity returns to the front.
        if (!ConstantsNew.tablet) {
            /** Indicar orientação em que a app vai "correr" **/
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Every findViewById call below depends on this layout being set first.
        setContentView(R.layout.login);


        /** Obter as designações dos menus */
        VirtualGymMainLoginActivity.getMenuTitles(getApplicationContext());

        // Firebase must be initialised before the token is requested. getToken can still return
        // null when no token has been issued yet.
        FirebaseApp.initializeApp(this);
        regid = FirebaseInstanceId.getInstance().getToken();
        Log.d("regid", "regid -> "+regid);

        // Every value in this class is stored in this one preferences file. That includes
        // credentials, profile, counters and plan data.
        SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        if (checkIfExistMainActivityOnStack()) {
            mainActivityExists = true;
        }

        // Created here so the login response handler can clear it and refill it on each attempt.
        arrayModulos = new ArrayList<String>();

        /**
         *  Obtenção dos objectos da View
         **/
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        // Puts an icon at the left edge of the field, with a size of 20 dp converted to pixels for
        // the current screen density.
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        buttonLogin = (Button) findViewById(R.id.bt_connect);
        bt_forgotpassword = (Button) findViewById(R.id.bt_forgotpassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        relativeHide = (RelativeLayout) findViewById(R.id.relativeLoginHide);
        linearHide = (LinearLayout) findViewById(R.id.linearLoginHide);

        // Used here only to read the automatic-login setting.
        PreferencesHelper helper = new PreferencesHelper(this);


        /**
         *  Colocar o valor true para que a App exiba o ícone de Back no canto superior esquerdo
         **/
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Shows the Up arrow. onOptionsItemSelected handles it by finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Empties RestClient.currentToken before this request. Every request in this class does
        // the same.
        RequestParams paramsSendEmail = new RequestParams();
        RestClient.currentToken = "";

        // The forgot-password listener depends on the answer. successGetSendEmailToClients 1 opens
        // the recovery screen. A value of 0, any other value, a missing key, malformed JSON or a
        // failed request all show the same unavailable message.
        RestClient.get("api.php?method=getSendEmailToClients",paramsSendEmail, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = "";
                try {
                    // UTF-8 is always supported on Java, so str only stays empty if decoding is
                    // skipped. An empty str makes the JSONObject constructor throw, which leads to
                    // the fallback listener.
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(str);
                    // getInt throws JSONException when the key is absent or not a number. That
                    // case also lands in the fallback listener.
                    Integer successGetSendEmailToClients = jsonObj.getInt("successGetSendEmailToClients");

                    if (successGetSendEmailToClients == 1) {
                        bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeToForgotPasswordActivity();
                            }
                        });

                    } else if(successGetSendEmailToClients == 0) {
                        bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlertDialogMessage2(getString(R.string.login_labels_1) , getString(R.string.login_labels_2));
                            }
                        });
                    } else { // Tratar a excepção do servidor está em baixo
                        bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlertDialogMessage2(getString(R.string.login_labels_1), getString(R.string.login_labels_2));
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAlertDialogMessage2(getString(R.string.login_labels_1), getString(R.string.login_labels_2));
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAlertDialogMessage2( getString(R.string.login_labels_1), getString(R.string.login_labels_2));
                    }
                });
            }
        });



        // Extras are read only here. onNewIntent merely stores a new intent and never re-runs this
        // parsing.
        Bundle extras = getIntent().getExtras();
        /** As notificações do tipo messageToReadType0 não efectuam o login automático **/
        boolean skipAutoLogin = false;

        // Only the first matching key in this chain is used. For example, an intent carrying both
        // messageToRead and fk_idQuestionarios keeps only messageToRead.
        if (extras!=null)
        {
            if (extras.containsKey("messageToRead")) {
                messageToRead = extras.getString("messageToRead");
            } else if (extras.containsKey("idResgatePremiosSocio")) {
                idResgatePremiosSocio = extras.getString("idResgatePremiosSocio");
                if (extras.containsKey("fk_idTipoLevantamento")) {
                    fk_idTipoLevantamento = extras.getString("fk_idTipoLevantamento");
                }
            } else if (extras.containsKey("idConteudosMedia")) {
                idConteudosMedia = extras.getString("idConteudosMedia");
            } else if (extras.containsKey("fk_idFuncionariosAtividadesGrupo") && extras.containsKey("data_atividade") && extras.containsKey("Message")) {
                fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
                data_atividade = extras.getString("data_atividade");
                Message = extras.getString("Message");
            } else if (extras.containsKey("fk_idQuestionarios")) {
                fk_idQuestionarios = extras.getString("fk_idQuestionarios");
            } else if (extras.containsKey("messageToReadAppointments")) {
                messageToReadAppointments = extras.getString("messageToReadAppointments");

                // Saves the task date under a key built from the appointment id. For example, id
                // "17" is stored as "messageToReadAppointments_17".
                sharedPreferences.edit().putString("messageToReadAppointments_" + messageToReadAppointments, extras.getString("data_tarefa")).apply();
            } else if(extras.containsKey("messageToReadType0")) {
                // These notifications show a dialog instead of logging in, so the automatic login
                // further down is suppressed.
                skipAutoLogin = true;
                getBaseContext();
                // Clears every notification this app has posted before showing the dialog.
                NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                // Value "2" asks directly whether to block training-day notifications. Value "1"
                // shows the sender's message with an option to block. Any other value only clears
                // notifications and skips auto-login.
                if(extras.get("messageToReadType0").equals("2")) {
                    // Removing the extra keeps the stored intent from carrying this notification
                    // any further.
                    getIntent().removeExtra("messageToReadType0");
                    messageToReadType0 = null;
                    createDialogBlockNotifications(getString(R.string.login_labels_3), getString(R.string.login_labels_4));
                } else if(extras.get("messageToReadType0").equals("1")) {
                    getIntent().removeExtra("messageToReadType0");
                    messageToReadType0 = null;

                    String messageToReadBody = extras.getString("messageNot");
                    String nomeProf = extras.getString("profNot");

                    // The title is filled with the professional's name from "profNot", and the
                    // body comes from "messageNot".
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(VirtualGymLoginActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(String.format(getString(R.string.login_labels_5), nomeProf)).setMessage(messageToReadBody).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /** Não Fazer nada **/
                            Log.i("TAG", "Não fazer nada");
                        }
                    }).setNegativeButton(R.string.block, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            createDialogBlockNotifications(getString(R.string.login_labels_3), getString(R.string.login_labels_4));
                        }
                    }).show();
                }
            } else {
                // Any other extras end up here. When a user name is stored, the credential fields
                // are refilled; the same refill runs again after this chain.
                if (sharedPreferences.getString("nome", "").length() != 0) {
                  editTextUsername.setText(sharedPreferences.getString("username", ""));

                    if (helper.getBoolAutomaticLogin()) {
                        if (sharedPreferences.getString("password", "").length()>0) {
                            editTextPassword.setText(sharedPreferences.getString("password", ""));
                        }
                    }
                }

                // This branch treats the app as not already open, whatever the task check found
                // earlier.
                mainActivityExists = false;

                String TitleNot = extras.getString("Title");
                String OrigNot = extras.getString("From");
                String MessageNot = extras.getString("Mensagem");

                // The alert appears only when Title, From and Mensagem are all present. The return
                // then skips automatic login and the garbage-collection hints at the end of
                // onCreate.
                if (TitleNot != null && OrigNot != null && MessageNot != null) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(VirtualGymLoginActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(String.format(getString(R.string.login_labels_6), OrigNot)).setMessage(TitleNot + "\n\n" + MessageNot).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }
            }
        }

        // Automatic login needs four things: a stored nome, the automatic-login setting on, a
        // non-empty stored password, and no type-0 notification in the launch intent.
        if (sharedPreferences.getString("nome", "").length() != 0) {
            editTextUsername.setText(sharedPreferences.getString("username", ""));

            if (helper.getBoolAutomaticLogin()) {
                if (sharedPreferences.getString("password", "").length() > 0) {
                    editTextPassword.setText(sharedPreferences.getString("password", ""));

                    if (skipAutoLogin == false) {
                        // Disabling the button blocks a second request while this one is pending.
                        // Clearing the error fields resets what startApp checks.
                        buttonLogin.setEnabled(false);
                        errorMsg = null;
                        errorTitle = null;

                        try {
                            // The form is hidden while the stored credentials are sent. Any
                            // exception from the views is ignored here.
                            relativeHide.setVisibility(View.GONE);
                            linearHide.setVisibility(View.GONE);
                        } catch (Exception ex) {

                        }

                        try {
                            // loginUser only throws while building the request body. Response
                            // failures are handled inside its callbacks.
                            loginUser();
                        } catch (JSONException e) {
                          e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Asks the runtime to collect garbage. These are only hints; the runtime decides whether
        // to act on them.
        System.gc();
        Runtime.getRuntime().gc();
    }


    /**
     * Requests at most one running task and checks whether its base component's short name
     * contains "navigationdrawer.MainActivity". Any Throwable, such as a missing permission or a
     * null component, is logged and the method returns false.
     */
    public Boolean checkIfExistMainActivityOnStack() {
        try {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);


            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo aTask : taskInfo) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =", "aTask.baseActivity: " + aTask.baseActivity.getClassName());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: " + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");
                if (aTask.baseActivity.flattenToShortString().contains("navigationdrawer.MainActivity")) {
                    return true;
                }

            }
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Ends by requesting garbage collection, as onCreate does.
        super.onDestroy();

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Esconder Teclado
     */
    private void hideKeyboard() {
        // The keyboard is hidden only while the input method is taking text. When no view has
        // focus, getCurrentFocus returns null, and the resulting exception is caught and printed.
        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (input.isAcceptingText()) {
                input.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The public void signature with a single View is the form Android requires for a layout
     * onClick handler. Both fields must be non-empty before loginUser is called.
     */
    public void connectToServer_DataBase(View view) throws UnsupportedEncodingException, JSONException {
        hideKeyboard();


        // length counts raw characters, so a field holding only spaces passes this check.
        if (editTextUsername.length() == 0) {
            Toast.makeText(this, R.string.login_labels_7, Toast.LENGTH_SHORT).show();
            return;
        }

        if (editTextPassword.length() == 0) {
            Toast.makeText(this, R.string.login_labels_8, Toast.LENGTH_SHORT).show();
            return;
        }


        // The progress bar and the button are restored in both response callbacks of loginUser.
        buttonLogin.setEnabled(false);
        errorMsg = null;
        errorTitle = null;
        progressBar.setVisibility(View.VISIBLE);

        loginUser();
    }

    /**
     * Opened only from the forgot-password listener that onCreate sets when the server reports
     * recovery as available.
     */
    public void changeToForgotPasswordActivity() {
        Intent intent = new Intent(getApplicationContext(), VirtualGymForgotPasswordActivity.class);
        startActivity(intent);
    }


    /**
     * Turns off training-day notifications on the server for numSocio. It is called from the "Sim"
     * button of createDialogBlockNotifications.
     */
    private void NotificacaoDiaTreino() throws JSONException {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.login_labels_9));

        JSONObject jsonObject = new JSONObject();

        /** Enviar dados para o servidor em JSON para que possam ser tratados no servidor **/
        jsonObject.put("numSocio", numSocio);
        // The value 0 is the same setting that is saved locally after success.
        jsonObject.put("notificacaoDiaTreino", 0);

        StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = "";

        /** Desactivar as notificações do dia de treino **/
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=notificationsOfTrainingDay", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String str = "";
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }




                // The dialog is dismissed before parsing, so it closes even when the response is
                // malformed.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try {
                    JSONObject jsonObj = new JSONObject(str);
                    // success is read as text and then parsed. A value of 1 saves "0" under
                    // notificacaoDiaTreino and confirms; 0 reports failure; any other number shows
                    // nothing.
                    String success = jsonObj.getString("successNotificationsOfTrainingDay");


                    if (Integer.parseInt(success) == 1) {
                        SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("notificacaoDiaTreino", String.valueOf(0)).commit();
                        Toast.makeText(getBaseContext(), R.string.login_labels_10, Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(success) == 0) {
                        Toast.makeText(getBaseContext(), R.string.login_labels_11, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a network failure the dialog still closes, and a long toast reports the
                // problem.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Toast.makeText(getBaseContext(), R.string.login_labels_12, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Efectuar login;
     */
    public void loginUser() throws JSONException {
        // Builds the login body, posts it, and in the success callback parses the whole response
        // into preferences, static settings and fields. It then either prompts for an update or
        // calls startApp. AccessTokenUtilities.maxRequest is reset to 0 each time.
        AccessTokenUtilities.maxRequest = 0;

        JSONObject jsonObject = new JSONObject();

        /** Enviar dados para o servidor em JSON para que possam ser tratados no servidor **/
        jsonObject.put("username", editTextUsername.getText().toString());
        jsonObject.put("password", editTextPassword.getText().toString());
        // typeOS and newVersion are fixed numbers sent with every login.
        jsonObject.put("typeOS", 6);

        // Chooses the device token: the Firebase token when present, otherwise regidHMS with
        // fk_idTiposTokenNotificacao set to 2. When both are null, regid is put as null, and
        // JSONObject.put removes a key given null, so no deviceID is sent.
        if (regid != null) {
            jsonObject.put("deviceID", regid);
        } else {
            if (VirtualGymMainLoginActivity.regidHMS != null) {
                jsonObject.put("deviceID", VirtualGymMainLoginActivity.regidHMS);
                jsonObject.put("fk_idTiposTokenNotificacao", 2); //Tipo de registo Huawei
            } else {
                jsonObject.put("deviceID", regid);
            }
        }

        jsonObject.put("newVersion", 2);

        // The body is encoded as UTF-8 so non-ASCII usernames and passwords reach the server
        // intact.
        StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = "";

        /** Validar dados do utilizador e efectuar login **/
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=loginUserClient", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = "";
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The form is restored before parsing, so every outcome that follows, error
                // dialogs included, leaves the button usable.
                progressBar.setVisibility(View.GONE);
                buttonLogin.setEnabled(true);

                SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                // Most values are staged in this editor and written by the commit near the end.
                // Any apply or commit on this same editor before then also writes everything
                // staged so far.
                SharedPreferences.Editor editor = sharedPreferences.edit();

                String lastNomePlano = "";
                String lastDataFinalizacao = "";

                /** Tentar efectuar o login e obter o token de acesso à API **/
                try {
                    JSONObject jsonObj = new JSONObject(str);
                    // "0" means the credentials were rejected, and the method returns before any
                    // preference is written. Any other number continues. A non-numeric value
                    // throws NumberFormatException, which the JSONException catch does not handle.
                    String success = jsonObj.getString("successLoginUserClient");

                    /** Não foi possível efectuar o login, por motivos de validação de dados. **/
                    if (Integer.parseInt(success) == 0) {
                        showAlertDialogMessage(getString(R.string.login_labels_13), getString(R.string.login_labels_14));
                        return;
                    } else {
                        // Stored in a static field of LayoutUtilities so other screens can read
                        // it.
                        if (jsonObj.has("emojiIndisponivel")) {
                            LayoutUtilities.emojiIndisponivel =  jsonObj.getInt("emojiIndisponivel");
                        }

                        /** A tag versaoMinima indica a versão mínima da app **/
                        if (jsonObj.has("versaoMinima")) {
                            try {
                                minVersion = Integer.parseInt(jsonObj.getString("versaoMinima"));

                                try {
                                    PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                                    version = packageInfo.versionCode;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                            } catch (NumberFormatException nfe) {
                            }
                        }

                        // Starts as an empty array so the loop below does nothing when the key is
                        // absent.
                        JSONArray menuTitlesArray = new JSONArray();

                        if (jsonObj.has("getMobileMenuTitles")) {
                            menuTitlesArray = jsonObj.getJSONArray("getMobileMenuTitles");
                        }

                        // menuToShow is rebuilt from scratch with the descricao of each entry
                        // whose active is 1. Entries with showNPSInquiry 1 are appended to
                        // menuThatShowNps.
                        MenuTitles.menuToShow.clear();


                        /** Efectuar o Split JSON **/
                        for (int i = 0; i < menuTitlesArray.length(); i++) {
                            JSONObject menuTitle = menuTitlesArray.getJSONObject(i);

                            // Every entry must carry tagAndroid, descricao, webViewLink, iconName,
                            // active and showNPSInquiry. A missing one throws JSONException and
                            // the login ends in the error dialog.
                            MenuTitles.updateTitle(menuTitle.getString("tagAndroid"), menuTitle.getString("descricao") , menuTitle.getString("webViewLink"), menuTitle.getString("iconName"));

                            if (menuTitle.getInt("active") == 1) {
                                MenuTitles.menuToShow.add(menuTitle.getString("descricao"));
                            }

                            if (menuTitle.getInt("showNPSInquiry") == 1) {
                                MenuTitles.menuThatShowNps.add(menuTitle.getString("descricao"));
                            }
                        }




                        // Both NPS ids are either saved from the response or removed, so ids from
                        // an earlier login never remain.
                        if (jsonObj.has("questionariosNPS")) {
                            JSONObject objGetQuestionario = jsonObj.getJSONObject("questionariosNPS");

                            sharedPreferences.edit().putInt("idQuestionariosNPS", objGetQuestionario.getInt("idQuestionarios")).apply();
                            sharedPreferences.edit().putInt("idTipoQuestionarioNPS", objGetQuestionario.getInt("idTipoQuestionario")).apply();
                        } else {
                            sharedPreferences.edit().remove("idQuestionariosNPS").apply();
                            sharedPreferences.edit().remove("idTipoQuestionarioNPS").apply();
                        }

                        // Defaults to 0 when the key is absent, which replaces any earlier value.
                        if(jsonObj.has("openNPSOnLogin")) {
                            sharedPreferences.edit().putInt("openNPSOnLogin", jsonObj.getInt("openNPSOnLogin")).apply();
                        } else {
                            sharedPreferences.edit().putInt("openNPSOnLogin", 0).apply();
                        }

                        // The access token is only staged here. It is written by the first apply
                        // or commit made on this editor.
                        editor.putString("accessToken", jsonObj.getString("token"));

                        // getSupplementationType is required; without it JSONException ends the
                        // login. The mode string "3" switches ConstantsNew.newSupplementation on,
                        // and every other value switches it off.
                        JSONObject jsonSupp = new JSONObject(str);
                        JSONObject suppType = jsonSupp.getJSONObject("getSupplementationType");
                        String nameSuppType = suppType.getString("fk_idModoComissionamentoSuplementacao");

                        /** Descobrir se é o novo modo de suplementação **/
                        if (nameSuppType.equals("3")) {
                            ConstantsNew.newSupplementation = true;
                        } else {
                            ConstantsNew.newSupplementation = false;
                        }

                        // Copies two more strings from the same object into ConstantsNew statics
                        // for later screens.
                        JSONObject jsonProzisIdentificador = new JSONObject(str);
                        JSONObject prozis = jsonProzisIdentificador.getJSONObject("getSupplementationType");
                        String identificadorProzis = prozis.getString("identificadorProzisNovo");
                        String searchPattern = prozis.getString("searchPattern");

                        ConstantsNew.identificadorProzizNovo = identificadorProzis;
                        ConstantsNew.serchPattern = searchPattern;

                        JSONObject jsonModulos = new JSONObject(str);
                        // getModulesOfGym is required. Only ids whose active is exactly "1" are
                        // kept. They are saved as a Gson JSON array, for example ["2","5"], and
                        // committed synchronously.
                        JSONArray modulos = jsonModulos.getJSONArray("getModulesOfGym");

                        arrayModulos.clear();
                        for (int i = 0; i < modulos.length(); i++) {
                            JSONObject modulo = modulos.getJSONObject(i);

                            if (modulo.getString("active").equals("1")) {
                                arrayModulos.add(modulo.getString("idModulos"));
                            }
                        }
                        String json = new Gson().toJson(arrayModulos);

                        sharedPreferences.edit().putString("arrayModulos", json).commit();

                        /** Efectuar o Split JSON **/
                        JSONObject jsonLoginUserClient = new JSONObject(str);
                        // When the array has several entries, each one overwrites the fields, so
                        // the last entry wins. When the array is empty, numSocio keeps its
                        // previous value.
                        JSONArray jsonArray = jsonLoginUserClient.getJSONArray("loginUserClient");


                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject userLoginDetails = jsonArray.getJSONObject(i);

                            if (userLoginDetails.has("nomePlano")) {
                                nomePlano = userLoginDetails.getString("nomePlano");
                            }
                            if (userLoginDetails.has("dataFinalizacaoPlano")) {
                                dataFinalizacaoPlano = userLoginDetails.getString("dataFinalizacaoPlano");
                            }
                            if (userLoginDetails.has("tipoPlanoTreino")) {
                                tipoPlanoTreino = userLoginDetails.getString("tipoPlanoTreino");
                            }
                            if (userLoginDetails.has("esquema")) {
                                esquema = userLoginDetails.getString("esquema");
                            }

                            /** Obter informações do utilizador **/
                            notificacaoDiaTreino = userLoginDetails.getString("notificacaoDiaTreino");
                            numSocio = userLoginDetails.getString("numSocio");
                            nome = userLoginDetails.getString("nome");
                            email = userLoginDetails.getString("email");
                            codigo = userLoginDetails.getString("codigo");
                            codigoPostalZip1 = userLoginDetails.getString("codigoPostalZip1");
                            codigoPostalZip2 = userLoginDetails.getString("codigoPostalZip2");
                            morada = userLoginDetails.getString("morada");
                            cidade = userLoginDetails.getString("cidade");
                            numeroTelemovel = userLoginDetails.getString("numeroTelemovel");
                            dataNascimentoCompleta = userLoginDetails.getString("dataDeNascimentoCompleta");
                            sexo = userLoginDetails.getString("sexo");
                            idade = userLoginDetails.getString("idade");
                            dataDeNascimento = userLoginDetails.getString("dataDeNascimento");
                            // Both keys are read under their exact names, parentheses included.
                            id_planoTreino = userLoginDetails.getString("MAX(id_planoTreino)");
                            numEsquema = userLoginDetails.getString("MAX(numEsquema)");
                            numeroDeNotificacoes = userLoginDetails.getString("numberUnreadNotifications");
                            numeroDeQuetionarios = userLoginDetails.getString("numUnreadedInquiries");
                            countUnReaded = userLoginDetails.getString("countUnReaded");
                            gcmServico = userLoginDetails.getString("gcm_reg_id");
                            lastNomePlano = userLoginDetails.getString("nomePlano");
                            lastDataFinalizacao = userLoginDetails.getString("dataFinalizacaoPlano");

                            gestorCliente = userLoginDetails.getString("gestorCliente");

                            editor.putString("numGestorCliente", userLoginDetails.getString("numGestorCliente"));

                            typeOfNutritionPlan = userLoginDetails.getString("typeOfNutritionPlan");
                            editor.putString("shareLink", userLoginDetails.getString("linkPartilha"));
                            editor.putString("shareLinkMsg", userLoginDetails.getString("linkPartilhaMensagem"));

                            editor.putInt("fk_idStatusClientes", userLoginDetails.getInt("fk_idStatusClientes"));

                            // The stored registration id is dropped when it no longer matches the
                            // server's. Because apply is called on the shared editor, it also
                            // writes every value staged so far, including the access token.
                            if (!sharedPreferences.getString(PROPERTY_REG_ID, "").equals(userLoginDetails.getString("gcm_reg_id"))) {
                                editor.remove(PROPERTY_REG_ID).apply();
                            }

                            // Written only when the key is absent, so a gym id saved earlier is
                            // kept.
                            if (!sharedPreferences.contains("lastOpenReservesGym")) {
                                sharedPreferences.edit().putInt("lastOpenReservesGym", userLoginDetails.getInt("fk_idGinasio")).apply();
                            }

                            // The text "null", in any letter case, marks a missing plan. Both
                            // fields are cleared so the plan keys are removed below.
                            if (id_planoTreino.equalsIgnoreCase("null")) {
                                id_planoTreino = null;
                                numEsquema = null;
                            }

                            sharedPreferences.edit().putInt("isPT", userLoginDetails.getInt("isPT")).apply();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    errorTitle = getString(R.string.login_labels_13);
                    errorMsg = getString(R.string.login_labels_14);

                    showAlertDialogMessage(errorTitle, errorMsg);

                    return;
                }


                Log.i("", sharedPreferences.getString("numSocio", ""));
                Log.i("", numSocio);
                /** Caso o username seja diferente limpa os dados do login anterior **/
                if (!sharedPreferences.getString("numSocio", "").equalsIgnoreCase(numSocio)) {
                    sharedPreferences.edit().remove(PROPERTY_REG_ID).commit();
                    sharedPreferences.edit().remove("LastTrainingPlan").commit();
                    sharedPreferences.edit().remove("LastTrainingPlanDate").commit();
                }

                // The credentials are saved so onCreate can refill the fields and log in
                // automatically next time.
                editor.putString("username", editTextUsername.getText().toString());
                editor.putString("password", editTextPassword.getText().toString());
                editor.putString("numSocio", numSocio);
                editor.putString("email", email);
                editor.putString("nome", nome);
                editor.putString("codigo", codigo);
                editor.putString("sexo", sexo);
                editor.putString("notificacaoDiaTreino", notificacaoDiaTreino);
                editor.putString("idade", idade);
                editor.putString("dataDeNascimento", dataDeNascimento);
                editor.putString("codigoPostalZip1", codigoPostalZip1);
                editor.putString("codigoPostalZip2", codigoPostalZip2);
                editor.putString("morada", morada);
                editor.putString("cidade", cidade);
                editor.putString("numeroTelemovel", numeroTelemovel);
                editor.putString("dataNascimentoCompleta", dataNascimentoCompleta);
                editor.putString("typeOfNutritionPlan", typeOfNutritionPlan);

                // Without a plan, all plan keys are removed. Each commit on the shared editor also
                // writes everything staged before it.
                if (numEsquema == null || id_planoTreino == null) {
                    editor.remove("numEsquema").commit();
                    editor.remove("id_planoTreino").commit();

                    editor.remove("LastTrainingPlanDate").commit();
                    editor.remove("LastTrainingPlan").commit();

                    editor.remove("LastTrainingPlanDateMenu").commit();
                    editor.remove("LastTrainingPlanMenu").commit();
                } else {
                    editor.putString("id_planoTreino", id_planoTreino);
                    editor.putString("numEsquema", numEsquema);
                }

                editor.putString("gestorClienteMenu", gestorCliente);


                // Each counter is parsed as a number and capped for display. For example, 134
                // becomes "99+" while 7 stays "7". A non-numeric counter throws
                // NumberFormatException.
                if (Integer.parseInt(numeroDeNotificacoes) > 99) {
                    editor.putString("numNotificacoes", "99+");
                } else {
                    editor.putString("numNotificacoes", numeroDeNotificacoes);
                }

                if (Integer.parseInt(numeroDeQuetionarios) > 99) {
                    editor.putString("numInquiries", "99+");
                } else {
                    editor.putString("numInquiries", numeroDeQuetionarios);
                }

                if (Integer.parseInt(countUnReaded) > 99) {
                    editor.putString("numUnreadedPlans", "99+");
                } else {
                    editor.putString("numUnreadedPlans", countUnReaded);
                }

                // The last plan is saved only when its name is present and is not the text "null".
                // The end date is reparsed from slash-separated day/month/year into the same
                // fields separated by hyphens.
                if (lastNomePlano.length() > 0 && lastNomePlano != null && !lastNomePlano.equals("null")) {
                    try {

                        Date date2 = new SimpleDateFormat("dd/MM/yyyy").parse(lastDataFinalizacao);

                        String lastPlan = new SimpleDateFormat("dd-MM-yyyy").format(date2);

                        editor.putString("LastTrainingPlanDate", lastPlan);
                        editor.putString("LastTrainingPlan", lastNomePlano);

                        editor.putString("LastTrainingPlanDateMenu", lastPlan);
                        editor.putString("LastTrainingPlanMenu", lastNomePlano);


                    } catch (Exception e) {
                        Log.i("Exception : ", e.getMessage());
                    }
                }
                // Writes every remaining staged value, including the profile, the counters and the
                // credentials.
                editor.commit();


                // An installed versionCode below the server minimum blocks entry and shows the
                // update prompt. Otherwise MainActivity is opened.
                if (version < minVersion) {
                    UpdateUtilities updateTool = new UpdateUtilities(VirtualGymLoginActivity.this);
                    updateTool.showUpdateMessage();
                } else {

                    startApp();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a network failure nothing is saved. The form is restored and a communication
                // error is shown.
                progressBar.setVisibility(View.GONE);
                buttonLogin.setEnabled(true);

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Opens MainActivity with the notification ids and plan values gathered by onCreate and
     * loginUser, then finishes this screen.
     */
    public void startApp() {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        /** Caso seja aberto a partir de uma notificação. Guarda o número do plano para ser apresentado **/
        if (messageToRead != null) {
            intent.putExtra("messageToRead", messageToRead);
        }
        // Only non-null ids are added, so MainActivity can use each extra's presence to decide
        // which notification to show.
        if (messageToReadAppointments != null) {
            intent.putExtra("messageToReadAppointments", messageToReadAppointments);
        }
        if (idResgatePremiosSocio != null) {
            intent.putExtra("idResgatePremiosSocio", idResgatePremiosSocio);

            if (fk_idTipoLevantamento != null) {
                intent.putExtra("fk_idTipoLevantamento", fk_idTipoLevantamento);
            }
        }
        if (idConteudosMedia != null) {
            intent.putExtra("idConteudosMedia", idConteudosMedia);
        }
        // The group-activity extras are forwarded only as a complete set of three, matching how
        // onCreate reads them.
        if (fk_idFuncionariosAtividadesGrupo != null && data_atividade != null && Message != null) {
            intent.putExtra("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
            intent.putExtra("data_atividade", data_atividade);
            intent.putExtra("Message", Message);
        }
        if (fk_idQuestionarios != null) {
            intent.putExtra("fk_idQuestionarios", fk_idQuestionarios);
        }

        /** Caso a app já esteja aberta **/
        if (mainActivityExists) {
            intent.putExtra("baseActivity", "mainActivityExist");
        }

        // setFlags replaces the whole flag set. The final flags are NEW_TASK, CLEAR_TOP and
        // CLEAR_TASK, so MainActivity starts in a fresh task with earlier activities removed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        intent.putExtra("nomePlano", nomePlano);
        intent.putExtra("dataFinalizacaoPlano", dataFinalizacaoPlano);
        intent.putExtra("tipoPlanoTreino", tipoPlanoTreino);
        intent.putExtra("esquema", esquema);

        startActivity(intent);

        // Finishing keeps this login screen out of the back stack.
        finish();

        if (errorMsg != null) {
            showAlertDialogMessage(errorTitle, errorMsg);
        }
    }

    /**
     * Up finishes this screen. Because there is no return or break, the call still reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false for null or empty input. Otherwise the whole text must match the platform's
     * Patterns.EMAIL_ADDRESS.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Apresentar mensagem de erro caso exista erro de validação
     */
    private void showAlertDialogMessage(String title, String msg) {

        // Shows the layouts that automatic login hid, so the user can retype the credentials after
        // an error.
        relativeHide.setVisibility(View.VISIBLE);
        linearHide.setVisibility(View.VISIBLE);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alert = builder.create();
        // Any exception thrown while showing the dialog is ignored.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the portrait lock each time the screen returns.
        if (!ConstantsNew.tablet) {
            /** Indicar orientação em que a app vai "correr" **/
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        /** Detectar modificações no Estado da Conectividade **/
        try {
            // Registration failures are ignored. On Android, CONNECTIVITY_ACTION is a sticky
            // broadcast, so the receiver gets the current state as soon as it is registered.
            this.registerReceiver(mConnectionDetector, mIntentFilter);
        } catch (Exception e) {
        }
    }


    /**
     * "Sim" sends the request that turns training-day notifications off. "Não" only writes a log
     * line. Both notification branches of onCreate lead here.
     */
    public void createDialogBlockNotifications(String title, String msg) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(VirtualGymLoginActivity.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(msg).setPositiveButton("Sim", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                /** Remover Notificações **/
                try {
                    NotificacaoDiaTreino();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).setNegativeButton("Não", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                /** Não Fazer nada **/
                Log.i("TAG", "Não fazer nada");
            }
        }).show();
    }

    /**
     * Only replaces the stored intent. The extras are not parsed again, because that happens only
     * in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        /** Desactivar a Detecção da Conectividade **/
        try {
            // Errors are ignored, for example when onPause runs without a matching registration.
            this.unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the given web address in whatever app handles VIEW intents.
     */
    public void logoVirtualGymPressed(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/"));
        startActivity(intent);
    }

    public void logoFacebookPressed(View view) {
        try {
            if (isAppFacebookInstalled()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getFacebookPageURL(this)));
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                startActivity(intent);
            }
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
            startActivity(intent);
        }
    }

    public String getFacebookPageURL(Context context) {
        return  "fb://page/";
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, so any
     * exception means not installed.
     */
    public boolean isAppFacebookInstalled() {
        final String appName = "com.facebook.katana";

        try {
            getApplicationContext().getPackageManager().getApplicationInfo(appName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When the app is present, setPackage sends the intent to it directly. Otherwise the same
     * address is opened by any handler, and the same happens if launching throws.
     */
    public void logoInstagramPressed(View view) {
        try {
            if (isAppInstagramInstalled()) {
                Uri uri = Uri.parse(getInstagramURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.instagram.android");

                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getInstagramURL()));
                startActivity(intent);
            }
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getInstagramURL()));
            startActivity(intent);
        }
    }

    public String getInstagramURL() {
        String url = "";
        try {
            url = url.replace("https://www.instagram.com/", "https://www.instagram.com/_u/");
        } catch (Exception e) {
        }
        return url;
    }


    /**
     * Uses the same installed-package test as isAppFacebookInstalled, with the Instagram package
     * name.
     */
    public boolean isAppInstagramInstalled() {
        final String appName = "com.instagram.android";

        try {
            getApplicationContext().getPackageManager().getApplicationInfo(appName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Used for the password-recovery messages. Unlike showAlertDialogMessage, it leaves the hidden
     * layouts as they are and does not catch exceptions from show.
     */
    private void showAlertDialogMessage2(String title, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * ConnectionDetector
     * Classe que verifica se existe acesso à internet.
     **/
    protected class ConnectionDetector extends BroadcastReceiver {

        /**
         * As an inner class it reaches the activity's buttonLogin and showAlertDialogMessage. It
         * only acts between onResume and onPause.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // EXTRA_NO_CONNECTIVITY true shows the offline alert and disables login. A false or
            // missing extra re-enables the button.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                showAlertDialogMessage("Erro", "Lamentamos mas o seu smartphone não possui ligação à internet.");
                buttonLogin.setEnabled(false);
            } else {
                buttonLogin.setEnabled(true);
            }
        }
    }
}
