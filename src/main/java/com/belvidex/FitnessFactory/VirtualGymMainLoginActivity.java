/*
 * Signs a returning member in automatically and then opens the navigation drawer's MainActivity,
 * carrying over any notification data the screen was launched with. onCreate copies notification
 * extras from the launching intent into fields and gets a push token from Firebase. When Firebase
 * has no token yet, it may fetch an HMS token on a background thread first, and both paths end in
 * automaticLogin. automaticLogin posts the stored credentials only when a name, a password and the
 * automatic-login flag are all present. loginUser's success callback spreads the server reply over
 * fields, static settings and the "com.virtualgym" preferences, then shows an update prompt or
 * calls startApp. A connectivity receiver, registered in onResume and removed in onPause, disables
 * the login button while the device is offline.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields fill in two phases: onCreate sets the notification fields from intent extras, and the
 * loginUser success callback sets the profile and plan fields from the server reply. startApp
 * reads both groups, so it is only meaningful after a successful login reply.
 */
public class VirtualGymMainLoginActivity extends AppCompatActivity {

    /**
     * Made visible while an automatic login is running; both the success and the failure callbacks
     * hide it again and restore the two buttons.
     */
    private ProgressBar progressBarLogin;
    /**
     * Set in onCreate when the current task's base activity is MainActivity; startApp then passes
     * the "baseActivity" extra so MainActivity can tell it already existed.
     */
    private boolean mainActivityExists;
    /**
     * Copied from the "messageToRead" extra and forwarded unchanged by startApp; it stays null
     * when that extra is absent.
     */
    String messageToRead;
    String messageToReadAppointments;
    /**
     * Only ever reset to null in onCreate, when the "messageToReadType0" extra is "1" or "2";
     * startApp does not forward it.
     */
    public String messageToReadType0;
    private String messageToReadTitle;
    private Button buttonRegist;
    private Button buttonLogin;

    /**
     * These fields are set by onCreate's else-if chain over the extras, and only the first
     * matching key in that chain applies. So per launch, at most one group among these and the
     * message fields is set, and startApp forwards only the non-null ones.
     */
    String idConteudosMedia;
    String idResgatePremiosSocio;
    String fk_idTipoLevantamento;
    String fk_idFuncionariosAtividadesGrupo;
    String data_atividade;
    String Message;
    String fk_idQuestionarios;

    String messageDialogNotificacao;
    /**
     * Both are cleared when an automatic login starts and set when the reply cannot be parsed as
     * expected; startApp shows them as a dialog if they are still non-null.
     */
    private String errorMsg;
    private String errorTitle;

    /**
     * Matches the connectivity-change broadcast; used with mConnectionDetector when the receiver
     * is registered in onResume.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * A single instance is kept so that onPause unregisters exactly the object that onResume
     * registered.
     */
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

    /**
     * Inner, non-static class, so onReceive can reach the activity's buttons and dialog helper
     * directly.
     */
    protected class ConnectionDetector extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY defaults to false here, so a broadcast without that extra
            // counts as connected and re-enables the button.
            Boolean connected = !intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!connected) {
                Log.i("Test", "No connection");
                // disable the app
                showAlertDialogMessage("Erro", "Lamentamos mas o seu smartphone não possui ligação à internet.");
                // Only the login button is disabled; the register button stays usable while
                // offline.
                buttonLogin.setEnabled(false);
            } else {
                // enable the app
                buttonLogin.setEnabled(true);
            }
        }
    }

    /**
     * Plan summary fields, taken from the elements of the loginUserClient array that have these
     * keys. startApp always passes them as extras, even when they are null.
     */
    private String nomePlano;
    private String dataFinalizacaoPlano;
    private String dataFinalPlano;
    private String tipoPlanoTreino;
    private String esquema;

    /**
     * Counts kept as text exactly as received; the success callback parses them and stores "99+"
     * for any value above 99.
     */
    private String numeroDeNotificacoes;
    private String numeroDeQuetionarios;
    private String countUnReaded;

    /**
     * Created empty in onCreate; each successful login appends the idModulos of active modules and
     * saves the list as JSON under "arrayModulos".
     */
    private ArrayList<String> arrayModulos;
    private String typeOfNutritionPlan;


    /**
     * Caps the system font scale at 1.0 so large-text settings do not enlarge the layout. With a
     * scale of 1.3 and a density of 2.0, the scale becomes 1.0 and scaledDensity becomes 2.0;
     * scales of 1.0 or less leave everything unchanged.
     */
    public void adjustFontScale(Configuration configuration) {
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Refreshes the metrics from the default display before scaledDensity is recomputed
            // from the capped scale.
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            // Pushes the capped configuration into the base context's resources, so text measured
            // from these resources afterwards uses scaledDensity equal to density.
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Profile fields copied from the last element of the loginUserClient array; the success
     * callback then writes most of them into preferences.
     */
    private String planoTreino;
    private String numSocio;
    private String notificacaoDiaTreino;
    private String email;
    private String gcmServico;
    private String codigo;
    private String nome;
    private String cidade;
    private String numeroTelemovel;
    private String dataDeNascimento;
    private String dataNascimentoCompleta;
    private String codigoPostalZip1;
    private String codigoPostalZip2;
    private String morada;
    private String sexo;
    private String idade;
    private String gestorCliente;
    private String id_planoTreino;
    private String numEsquema;
    /**
     * Shared by the HMS token thread and NotificacaoDiaTreino; each path shows its own dialog in
     * it and later dismisses that dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned in onCreate; automaticLogin and NotificacaoDiaTreino read it, so neither may run
     * before onCreate has set it.
     */
    SharedPreferences prefs;

    /**
     * Firebase token, or null when Firebase has not produced one yet; loginUser prefers it over
     * the HMS token.
     */
    String regid;
    /**
     * Static, so a token from an earlier instance is still there when the activity is recreated;
     * it is written from the background token thread.
     */
    public static String regidHMS;
    /**
     * Same key as the literal "registration_id" that the login callback compares against the
     * server's gcm_reg_id.
     */
    private final String PROPERTY_REG_ID = "registration_id";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * Order matters here: menu titles and orientation are set first, then extras are read, and
     * only then does the token lookup start the automatic login, which needs prefs and the buttons
     * already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_login);
        // Fills the static week-day tables and menu titles before anything else on this screen or
        // later screens reads MenuTitles.
        getMenuTitles(getApplicationContext());

        adjustFontScale(getResources().getConfiguration());

        // Masking screenLayout keeps only the size class. Small and normal screens sort below
        // LARGE and are locked to portrait as non-tablets; large and xlarge screens leave
        // ConstantsNew.tablet as it was.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ConstantsNew.tablet = false;
        }

        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Reads the system setting that finishes each activity as soon as the user leaves it, and
        // warns when it is on (value 1), since moving between screens here depends on activities
        // staying alive.
        Integer idi = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        if (idi.intValue() == 1) {
            String title = getString(R.string.warning);
            String message = String.format(getString(R.string.login_labels_15));
            showAlertDialogMessage(title, message);
        }
        arrayModulos = new ArrayList<String>();

        buttonLogin = findViewById(R.id.buttonLogin);
        buttonRegist = findViewById(R.id.buttonRegist);
        // 0 is View.VISIBLE, so both buttons start visible until an automatic login hides them.
        buttonRegist.setVisibility(0);
        buttonLogin.setVisibility(0);
        progressBarLogin = (ProgressBar) findViewById(R.id.progressBarLogin);

        // verific if main activity exists
        if (checkIfExistMainActivityOnStack()) {
            mainActivityExists = true;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Handled outside the chain below, so a logout message is shown whichever notification
            // extra comes with it.
            if (extras.containsKey("logoutMessage")) {
                String logoutMessage = extras.getString("logoutMessage");

                if (logoutMessage != null && !logoutMessage.equals("")) {
                    showAlertDialogMessage("", extras.getString("logoutMessage"));
                }
            }

            if (extras.containsKey("messageToRead")) {
                messageToRead = extras.getString("messageToRead");
            } else if (extras.containsKey("idResgatePremiosSocio")) {
                idResgatePremiosSocio = extras.getString("idResgatePremiosSocio");
                // The pickup type only matters together with a prize redemption id, so it is read
                // only in this branch.
                if (extras.containsKey("fk_idTipoLevantamento")) {
                    fk_idTipoLevantamento = extras.getString("fk_idTipoLevantamento");
                }

            } else if (extras.containsKey("idConteudosMedia")) {
                idConteudosMedia = extras.getString("idConteudosMedia");
            } else if (extras.containsKey("fk_idFuncionariosAtividadesGrupo")
                    && extras.containsKey("data_atividade")
                    && extras.containsKey("Message")) {
                fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
                data_atividade = extras.getString("data_atividade");
                Message = extras.getString("Message");
            } else if (extras.containsKey("fk_idQuestionarios")) {
                fk_idQuestionarios = extras.getString("fk_idQuestionarios");
            } else if (extras.containsKey("messageDialogNotificacao")) {
                messageDialogNotificacao = extras.getString("messageDialogNotificacao");
            } else if (extras.containsKey("messageToReadAppointments")) {
                messageToReadAppointments = extras.getString("messageToReadAppointments");
                // Stores the task date under a key built from the appointment id; for an id of
                // "42" the key is "messageToReadAppointments_42".
                prefs.edit().putString("messageToReadAppointments_" + messageToReadAppointments, extras.getString("data_tarefa")).apply();
            } else if (extras.containsKey("messageToReadType0")) {

                // remove all notifications
                NotificationManager nManager = (NotificationManager) getBaseContext().getSystemService(NOTIFICATION_SERVICE);
                nManager.cancelAll();

                // The extra is compared as a string. "2" asks straight away whether to block
                // training-day notifications, "1" shows the instructor's message first, and any
                // other value only cancels the notifications.
                if (extras.get("messageToReadType0").equals("2")) {

                    // Removing the extra keeps a later read of getIntent() from handling the same
                    // notification again.
                    getIntent().removeExtra("messageToReadType0");
                    messageToReadType0 = null;

                    createDialogBlockNotifications(getString(R.string.login_labels_3), getString(R.string.login_labels_4));
                } else if (extras.get("messageToReadType0").equals("1")) {

                    getIntent().removeExtra("messageToReadType0");
                    messageToReadType0 = null;

                    String message = extras.getString("messageNot");
                    String professorName = extras.getString("profNot");

                    // The title inserts the instructor's name into a format string. Ok does
                    // nothing, while the block button opens the same confirmation as type "2".
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(String.format(getString(R.string.login_labels_5), professorName))
                            .setMessage(message)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("TAG", "Não fazer nada");
                                }

                            })
                            .setNegativeButton(R.string.block,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            createDialogBlockNotifications(getString(R.string.login_labels_3), getString(R.string.login_labels_4));
                                        }
                                    }).show();
                }
            } else {
                // Fallback for a generic notification: a dialog is shown only when Title, From and
                // Mensagem are all present, otherwise nothing is displayed.
                messageToReadTitle = null;
                String title = extras.getString("Title");
                String Professor = extras.getString("From");
                String Mensagem = extras.getString("Mensagem");
                if (title != null && Professor != null && Mensagem != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Notificação do " + Professor)
                            .setMessage(title + "\n" + Mensagem).setPositiveButton(
                                    "OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }

        // Firebase must be initialised before the instance id is asked for its token.
        FirebaseApp.initializeApp(this);
        regid = FirebaseInstanceId.getInstance().getToken();
        Log.d("regid", "regid -> " + regid);

        // A Firebase token means the login can go ahead at once. Without one, the HMS path runs,
        // and it too ends in automaticLogin whether or not it gets a token.
        if (regid != null) {
            automaticLogin();
        } else {
            obtainHMSToken(this);
        }

        // Manual login opens a separate screen and does not finish this one.
        buttonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        VirtualGymLoginActivity.class);
                startActivity(intent);
            }

        });

        buttonRegist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), VirtualGymRegistActivity.class);
                startActivity(intent);
            }

        });

        // Only requests a collection; the runtime may ignore it.
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        // Reapplies the portrait lock on phones, because returning from another screen could
        // otherwise allow rotation.
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SharedPreferences prefsU = getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE);
        try {
            // Paired with the unregister in onPause; any exception from registering is ignored,
            // and the login button then keeps its current state.
            registerReceiver(mConnectionDetector, mIntentFilter);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the package's enabled flag, so a package that is installed but disabled also gives
     * false; a missing package gives false through NameNotFoundException.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packagename, 0);
            return applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * When that package is absent or disabled, asks HMS for a token on a new thread before logging
     * in. Otherwise it logs in at once, with regid still null and no device id.
     */
    private void obtainHMSToken(VirtualGymMainLoginActivity virtualGymMainLoginActivity) {
        // Create a thread.
        if (!isPackageInstalled("com.android.vending", getPackageManager())) {
            // HmsInstanceId.getToken blocks while it contacts the service, so it runs on its own
            // thread and every UI step is posted back to the main thread.
            new Thread() {
                @Override
                public void run() {
                    // Show a progress dialog while the token is requested.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog = ProgressDialog.show(VirtualGymMainLoginActivity.this,
                                    "", getString(R.string.wait));
                        }
                    });

                    try {
                        // Obtain the app id from the AGConnect configuration.
                        String appId;
                        // The app id comes from the AGConnect configuration under "client/app_id"
                        // and is needed for the token request.
                        appId = AGConnectServicesConfig.fromContext(VirtualGymMainLoginActivity.this).getString("client/app_id");

                        // Use the obtained app id to request a token.
                        regidHMS = HmsInstanceId.getInstance(VirtualGymMainLoginActivity.this).getToken(appId, "HCM");

                    } catch (Exception e) {
                    }

                    Log.d("TESTE2", "regidHMS -> " + regidHMS);
                    // Hide the progress dialog.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });

                    // Try the automatic login.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            automaticLogin();
                        }
                    });
                }
            }.start();
        } else {
            automaticLogin();
        }
    }

    /**
     * Does nothing unless a name, a stored password and the automatic-login flag are all present;
     * in that case the screen stays idle with both buttons.
     */
    public void automaticLogin() {
        PreferencesHelper helper = new PreferencesHelper(this);

        if (prefs.getString("nome", "").length() != 0
                && helper.getBoolAutomaticLogin()
                && prefs.getString("password", "").length() > 0) {

            // Prevents a manual login from starting while the automatic request is in flight; both
            // callbacks enable the button again.
            buttonLogin.setEnabled(false);

            // Cleared so startApp does not show an error left over from an earlier attempt.
            errorMsg = null;
            errorTitle = null;
            try {

                // Wrapped in a try, so a failure to switch the views does not stop the login
                // request below.
                progressBarLogin.setVisibility(View.VISIBLE);
                buttonRegist.setVisibility(View.INVISIBLE);
                buttonLogin.setVisibility(View.INVISIBLE);
            } catch (Exception e) {

            }

            // loginUser
            try {
                loginUser();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so other screens can rebuild the tables. The week-day ids start at -1: for a list A,
     * B, C, the map gets A→-1, B→0 and C→1.
     */
    public static void getMenuTitles(Context con) {
        String[] list = con.getResources().getStringArray(R.array.days_list);
        int j = -1;
        // Fresh collections replace the previous ones, so repeated calls do not duplicate the
        // days.
        ConstantsNew.WEEK_DAYS = new ArrayList<>();
        ConstantsNew.WEEK_DAYS_ID = new HashMap<>();
        for (String aList : list) {
            ConstantsNew.WEEK_DAYS.add(aList);
            ConstantsNew.WEEK_DAYS_ID.put(aList, j);
            j++;
        }

        MenuTitles.title_gamification = con.getString(R.string.title_gamification);
        MenuTitles.title_Plano_Treino = con.getString(R.string.title_Plano_Treino);
        MenuTitles.title_marcacoes = con.getString(R.string.title_marcacoes);
        MenuTitles.title_Metas = con.getString(R.string.title_Metas);
        MenuTitles.title_Notifications = con.getString(R.string.title_Notifications);
        MenuTitles.title_Avaliacao_Fisica = con.getString(R.string.title_Avaliacao_Fisica);
        MenuTitles.title_Mapa_de_Aulas = con.getString(R.string.title_Mapa_de_Aulas);
        MenuTitles.title_Mapa_de_Aulas_fav = con.getString(R.string.title_Mapa_de_Aulas_fav);
        MenuTitles.title_Lista_Suplementacao = con.getString(R.string.title_Lista_Suplementacao);
        MenuTitles.title_Plano_Alimentar = con.getString(R.string.title_Plano_Alimentar);
        MenuTitles.title_Lista_Compras = con.getString(R.string.title_Lista_Compras);
        MenuTitles.title_info_pt = con.getString(R.string.title_info_pt);
        MenuTitles.title_disp_pt = con.getString(R.string.title_disp_pt);
        MenuTitles.title_inquiries = con.getString(R.string.title_inquiries);
        MenuTitles.title_Definições = con.getString(R.string.title_Definições);
        MenuTitles.title_Sair = con.getString(R.string.title_Sair);

        // These three titles are fixed Portuguese text instead of string resources, so they do not
        // follow the device language.
        MenuTitles.title_Content = "Conteúdos";
        MenuTitles.title_Content_Fav = "Conteúdos Favoritos";
        MenuTitles.title_ShareApp = "Partilhar Aplicação";
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Any exception, such as the receiver not being registered, is ignored.
            unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {
        }

    }

    /**
     * Both start at 0, so the update prompt appears only when the reply has a numeric versaoMinima
     * above the installed versionCode. For example, versaoMinima "57" with versionCode 56 shows
     * the prompt and does not open the app.
     */
    private int minVersion = 0;
    private int version = 0;

    /**
     * Builds the login body from stored credentials and the push token, posts it, and does all the
     * parsing and storing in the success callback; the activity's progress bar and buttons must
     * already exist.
     */
    public void loginUser() throws JSONException {
        AccessTokenUtilities.maxRequest = 0;
        // This local prefs hides the field, but both point to the same "com.virtualgym" file.
        final SharedPreferences prefs = getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        // Json Body
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("username", prefs.getString("username", ""));
        jsonBody.put("password", prefs.getString("password", ""));
        jsonBody.put("typeOS", 6);

        // The Firebase token wins. An HMS token is sent with an extra token-type field, and when
        // both are null the put of a null value makes org.json drop the deviceID key.
        if (regid != null) {
            jsonBody.put("deviceID", regid);
        } else {
            if (regidHMS != null) {
                jsonBody.put("deviceID", regidHMS);
                jsonBody.put("fk_idTiposTokenNotificacao", 2);
            } else {
                jsonBody.put("deviceID", regid);
            }
        }
        jsonBody.put("newVersion", 2);

        // The body is sent as UTF-8 JSON text.
        StringEntity entity = new StringEntity(jsonBody.toString(),
                "UTF-8");

        RestClient.currentToken = "";
        // The handler is created on the main thread, so AsyncHttpResponseHandler delivers these
        // callbacks there and they can touch views directly.
        RestClient.postJson(VirtualGymMainLoginActivity.this,
                Constants.BASE_URL, "apiUsers.php?method=loginUserClient",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // If decoding fails, response stays empty, and parsing it below throws a
                        // JSONException that leads to the generic failure dialog.
                        String response = "";
                        try {
                            response = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The progress UI is restored before parsing, so both the failure dialogs
                        // and the normal path leave the buttons usable.
                        progressBarLogin.setVisibility(View.GONE);
                        buttonRegist.setVisibility(View.VISIBLE);
                        buttonLogin.setVisibility(View.VISIBLE);
                        buttonLogin.setEnabled(true);

                        // Shared preferences to save the login data.
                        SharedPreferences sharedPreferences = getSharedPreferences(
                                "com.virtualgym", Context.MODE_PRIVATE);
                        // Collects profile values for one commit at the end; an early return skips
                        // that commit.
                        SharedPreferences.Editor editor = sharedPreferences
                                .edit();

                        boolean success = true;
                        JSONObject jsonResponse;
                        String lastPlanName;
                        String lastPlanEndDate;
                        try {
                            // check if the user is successfully login.
                            jsonResponse = new JSONObject(response);
                            // The flag is read as text and parsed; "0" shows the login failure
                            // dialog and returns before anything is stored.
                            success = Integer.parseInt(jsonResponse
                                    .getString("successLoginUserClient")) != 0;

                            if (!success) {
                                String title = getString(R.string.login_labels_13);
                                String message = getString(R.string.login_labels_14);
                                showAlertDialogMessage(title, message);
                                return;
                            }

                            if (jsonResponse.has("emojiIndisponivel")) {
                                LayoutUtilities.emojiIndisponivel = jsonResponse.getInt("emojiIndisponivel");
                            }

                            // getting version code
                            if (jsonResponse.has("versaoMinima")) {
                                try {
                                    minVersion = Integer.parseInt(jsonResponse.getString("versaoMinima"));
                                    try {
                                        PackageInfo pInfo = getApplicationContext()
                                                .getPackageManager()
                                                .getPackageInfo(getPackageName(), 0);
                                        version = pInfo.versionCode;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }

                                } catch (NumberFormatException e) {
                                }
                            }

                            // getting menus available
                            JSONArray jsonArrayMenuTitles = new JSONArray();
                            // A missing key leaves the array empty, so no menu entries are marked
                            // to show.
                            if (jsonResponse.has("getMobileMenuTitles")) {
                                jsonArrayMenuTitles = jsonResponse.getJSONArray("getMobileMenuTitles");
                            }

                            // menuToShow is rebuilt on every login. Each entry also updates its
                            // title, link and icon by its Android tag before its active and NPS
                            // flags are checked.
                            MenuTitles.menuToShow.clear();
                            for (int i = 0; i < jsonArrayMenuTitles.length(); i++) {
                                JSONObject jsonObjMenuTitle = jsonArrayMenuTitles.getJSONObject(i);

                                String tareTagAndroid = jsonObjMenuTitle.getString("tagAndroid");
                                String tareDescription = jsonObjMenuTitle.getString("descricao");
                                String tareWebView = jsonObjMenuTitle.getString("webViewLink");
                                String tareIcon = jsonObjMenuTitle.getString("iconName");
                                MenuTitles.updateTitle(tareTagAndroid, tareDescription, tareWebView, tareIcon);
                                // Entries are added by description text; "active" and
                                // "showNPSInquiry" must be 1, and any other value skips the entry.
                                if (jsonObjMenuTitle.getInt("active") == 1) {
                                    MenuTitles.menuToShow.add(jsonObjMenuTitle.getString("descricao"));
                                }

                                if (jsonObjMenuTitle.getInt("showNPSInquiry") == 1) {
                                    MenuTitles.menuThatShowNps.add(jsonObjMenuTitle.getString("descricao"));
                                }
                            }

                            // Without a questionariosNPS object, both ids are removed so an
                            // earlier survey is not offered again.
                            if (jsonResponse.has("questionariosNPS")) {
                                JSONObject jsonObj = jsonResponse.getJSONObject("questionariosNPS");
                                prefs.edit().putInt("idQuestionariosNPS", jsonObj.getInt("idQuestionarios")).apply();
                                prefs.edit().putInt("idTipoQuestionarioNPS", jsonObj.getInt("idTipoQuestionario")).apply();

                            } else {
                                prefs.edit().remove("idQuestionariosNPS").apply();
                                prefs.edit().remove("idTipoQuestionarioNPS").apply();
                            }

                            // Stored as 0 when the server sends no value, so the flag never keeps
                            // a value from an earlier login.
                            if (jsonResponse.has("openNPSOnLogin")) {
                                prefs.edit().putInt("openNPSOnLogin", jsonResponse.getInt("openNPSOnLogin")).apply();

                            } else {
                                prefs.edit().putInt("openNPSOnLogin", 0).apply();
                            }

                            // Queued on the editor, so the token is saved only by the commit at
                            // the end, or by an earlier apply on the same editor.
                            editor.putString("accessToken",
                                    jsonResponse.getString("token"));
                            Log.d("RESTCLIENT", "accessToken received");
                            JSONObject jsonObj = new JSONObject(response);
                            // getSupplementationType must be present; if it is missing,
                            // getJSONObject throws and the generic failure dialog is shown.
                            JSONObject jsonSupObj = jsonObj.getJSONObject("getSupplementationType");
                            String supplementationType = jsonSupObj.getString("fk_idModoComissionamentoSuplementacao");
                            // Only the value "3" turns on newSupplementation; any other value
                            // turns it off.
                            if (supplementationType.equals("3")) {
                                ConstantsNew.newSupplementation = true;
                            } else {
                                ConstantsNew.newSupplementation = false;
                            }
                            ConstantsNew.identificadorProzizNovo = new JSONObject(response).getJSONObject("getSupplementationType").getString("identificadorProzisNovo");
                            ConstantsNew.serchPattern = new JSONObject(response).getJSONObject("getSupplementationType").getString("searchPattern");

                            //region Getting the modules of the gym
                            JSONArray jsonArrayModules = new JSONObject(response).getJSONArray("getModulesOfGym");

                            for (int i = 0; i < jsonArrayModules.length(); i++) {

                                JSONObject object = jsonArrayModules.getJSONObject(i);

                                // "active" is compared as the text "1", so a numeric 1 in the
                                // reply is also accepted because getString turns it into text.
                                if (object.getString("active").equals("1")) {
                                    arrayModulos.add(object.getString("idModulos"));
                                }
                            }

                            Gson gson = new Gson();
                            // Gson writes the id list as a JSON array of strings, for example
                            // ["2","5"], which is what gets saved.
                            String modulosJSONArray = gson.toJson(arrayModulos);
                            prefs.edit().putString("arrayModulos", modulosJSONArray).apply();
                            //endregion

                            JSONArray jsonArray = new JSONObject(response)
                                    .getJSONArray("loginUserClient");
                            lastPlanName = "";
                            lastPlanEndDate = "";

                            // Each element overwrites the same fields, so when the array has
                            // several entries, the values from the last one are the ones kept and
                            // saved.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                                if (jsonArrayObject.has("nomePlano")) {
                                    nomePlano = jsonArrayObject.getString("nomePlano");
                                }
                                if (jsonArrayObject.has("dataFinalizacaoPlano")) {
                                    dataFinalizacaoPlano = jsonArrayObject.getString("dataFinalizacaoPlano");
                                }
                                if (jsonArrayObject.has("tipoPlanoTreino")) {
                                    tipoPlanoTreino = jsonArrayObject.getString("tipoPlanoTreino");
                                }
                                if (jsonArrayObject.has("esquema")) {
                                    esquema = jsonArrayObject.getString("esquema");
                                }

                                // getString throws for a missing key, so each key read without a
                                // has() check must be in every element, or the whole login ends in
                                // the failure dialog.
                                notificacaoDiaTreino = jsonArrayObject.getString("notificacaoDiaTreino");

                                numSocio = jsonArrayObject.getString("numSocio");

                                nome = jsonArrayObject.getString("nome");
                                email = jsonArrayObject.getString("email");
                                codigo = jsonArrayObject.getString("codigo");
                                codigoPostalZip1 = jsonArrayObject.getString("codigoPostalZip1");
                                codigoPostalZip2 = jsonArrayObject.getString("codigoPostalZip2");
                                morada = jsonArrayObject.getString("morada");
                                cidade = jsonArrayObject.getString("cidade");
                                numeroTelemovel = jsonArrayObject.getString("numeroTelemovel");
                                dataNascimentoCompleta = jsonArrayObject.getString("dataDeNascimentoCompleta");
                                sexo = jsonArrayObject.getString("sexo");
                                idade = jsonArrayObject.getString("idade");
                                dataDeNascimento = jsonArrayObject.getString("dataDeNascimento");
                                // The server sends these keys with the SQL aggregate text as part
                                // of the name.
                                id_planoTreino = jsonArrayObject.getString("MAX(id_planoTreino)");
                                numEsquema = jsonArrayObject.getString("MAX(numEsquema)");
                                numeroDeNotificacoes = jsonArrayObject.getString("numberUnreadNotifications");
                                numeroDeQuetionarios = jsonArrayObject.getString("numUnreadedInquiries");
                                countUnReaded = jsonArrayObject.getString("countUnReaded");

                                gcmServico = jsonArrayObject.getString("gcm_reg_id");

                                // These keep the last element's plan name and end date; after the
                                // loop they decide whether the LastTrainingPlan keys are written.
                                lastPlanName = jsonArrayObject.getString("nomePlano");
                                lastPlanEndDate = jsonArrayObject.getString("dataFinalizacaoPlano");

                                gestorCliente = jsonArrayObject.getString("gestorCliente");
                                editor.putString("numGestorCliente", jsonArrayObject.getString("numGestorCliente"));

                                typeOfNutritionPlan = jsonArrayObject.getString("typeOfNutritionPlan");
                                editor.putString("shareLink", jsonArrayObject.getString("linkPartilha"));
                                editor.putString("shareLinkMsg", jsonArrayObject.getString("linkPartilhaMensagem"));


                                editor.putInt("fk_idStatusClientes", jsonArrayObject.getInt("fk_idStatusClientes"));

                                // the text "null" means there is no training plan
                                if (id_planoTreino.equalsIgnoreCase("null")) {
                                    id_planoTreino = null;
                                    numEsquema = null;
                                }

                                // forget the stored registration id if it differs
                                // from the one the server has
                                if (!sharedPreferences.getString("registration_id", "").equals(jsonArrayObject.getString("gcm_reg_id"))) {
                                    editor.remove("registration_id").apply();
                                }

                                // The gym id is stored only when the key is missing, so a gym
                                // chosen earlier is kept.
                                if (!sharedPreferences.contains("lastOpenReservesGym")) {
                                    sharedPreferences.edit().putInt("lastOpenReservesGym", jsonArrayObject.getInt("fk_idGinasio")).apply();
                                }

                                sharedPreferences.edit().putInt("isPT", jsonArrayObject.getInt("isPT")).apply();
                            }
                        } catch (JSONException e1) {
                            // Any missing or malformed field ends here: the failure dialog is
                            // shown and the method returns before the final commit.
                            e1.printStackTrace();
                            errorTitle = getString(R.string.login_labels_13);
                            errorMsg = getString(R.string.login_labels_14);

                            showAlertDialogMessage(errorTitle, errorMsg);
                            return;
                        }

                        Log.i("", sharedPreferences.getString("numSocio", ""));
                        Log.i("", numSocio);

                        // A different member number, including the empty default on a first login,
                        // removes the registration id and the cached training plan before the new
                        // member's values are saved.
                        if (!sharedPreferences.getString("numSocio", "").equalsIgnoreCase(numSocio)) {

                            // another member: clear the stored registration id and training plan
                            sharedPreferences.edit()
                                    .remove("registration_id").commit();
                            sharedPreferences.edit()
                                    .remove("LastTrainingPlan").commit();
                            sharedPreferences.edit()
                                    .remove("LastTrainingPlanDate").commit();
                        }

                        // The member number is written after the comparison above, so the next
                        // login compares against this member.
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


                        // getting the training plan info
                        if (numEsquema != null && id_planoTreino != null) {
                            editor.putString("id_planoTreino", id_planoTreino);
                            editor.putString("numEsquema", numEsquema);
                        } else {
                            editor.remove("numEsquema").commit();
                            editor.remove("id_planoTreino").commit();
                            editor.remove("LastTrainingPlanDate").commit();
                            editor.remove("LastTrainingPlan").commit();
                            editor.remove("LastTrainingPlanDateMenu").commit();
                            editor.remove("LastTrainingPlanMenu").commit();
                        }
                        editor.putString("gestorClienteMenu", gestorCliente);


                        // Counts above 99 are stored as "99+", and any other count is stored as
                        // received; for example "150" becomes "99+" and "99" stays "99".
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

                        // A plan is recorded only when the name is non-empty and not the text
                        // "null".
                        if (lastPlanName.length() > 0
                                && lastPlanName != null && !lastPlanName.equals("null")) {
                            try {
                                // Turns the end date from day/month/year with slashes into
                                // day-month-year with dashes. If parsing fails, the error is
                                // logged and the four plan keys are not updated.
                                Date date = new SimpleDateFormat("dd/MM/yyyy")
                                        .parse(lastPlanEndDate);
                                String esquema = new SimpleDateFormat("dd-MM-yyyy")
                                        .format(date);

                                editor.putString("LastTrainingPlanDate",
                                        esquema);
                                editor.putString("LastTrainingPlan",
                                        lastPlanName);
                                editor.putString("LastTrainingPlanDateMenu",
                                        esquema);
                                editor.putString("LastTrainingPlanMenu",
                                        lastPlanName);
                            } catch (Exception e) {
                                Log.i("Exception : ", e.getMessage());
                            }
                        }

                        // A single commit writes all profile, count and plan values queued on the
                        // editor.
                        editor.commit();

                        // The update prompt replaces startApp, so an out-of-date app stays on this
                        // screen.
                        if (version < minVersion) {
                            new UpdateUtilities(VirtualGymMainLoginActivity.this).showUpdateMessage();
                        } else {
                            startApp();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        progressBarLogin.setVisibility(View.GONE);
                        buttonRegist.setVisibility(View.VISIBLE);
                        buttonLogin.setVisibility(View.VISIBLE);
                        buttonLogin.setEnabled(true);
                        String this_title = getString(R.string.no_comunication);
                        String this_message = getString(R.string.no_comunication_message);
                        showAlertDialogMessage(this_title, this_message);
                        return;
                    }

                });
    }

    /**
     * Forwards only the notification extras that onCreate set, marks an existing MainActivity,
     * passes the plan summary, and replaces this screen.
     */
    public void startApp() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // setFlags below replaces these with a set that also includes CLEAR_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (messageToRead != null) {
            intent.putExtra("messageToRead", messageToRead);
        }

        if (messageToReadAppointments != null) {
            intent.putExtra("messageToReadAppointments", messageToReadAppointments);
        }

        if (idResgatePremiosSocio != null) {
            intent.putExtra("idResgatePremiosSocio", idResgatePremiosSocio);
            if (fk_idTipoLevantamento != null)
                intent.putExtra("fk_idTipoLevantamento", fk_idTipoLevantamento);
        }

        if (idConteudosMedia != null) {
            intent.putExtra("idConteudosMedia", idConteudosMedia);
        }

        // All three are forwarded together only when all are set, the same condition onCreate used
        // to read them.
        if (fk_idFuncionariosAtividadesGrupo != null
                && data_atividade != null
                && Message != null) {
            intent.putExtra("fk_idFuncionariosAtividadesGrupo",
                    fk_idFuncionariosAtividadesGrupo);
            intent.putExtra("data_atividade", data_atividade);
            intent.putExtra("Message", Message);
        }

        if (fk_idQuestionarios != null) {
            intent.putExtra("fk_idQuestionarios", fk_idQuestionarios);
        }

        if (messageDialogNotificacao != null) {
            intent.putExtra("messageDialogNotificacao", messageDialogNotificacao);
        }

        if (mainActivityExists) {
            intent.putExtra("baseActivity", "mainActivityExist");
        }

        // Always added, even when null, because the plan keys may be missing from the reply.
        intent.putExtra("nomePlano", nomePlano);
        intent.putExtra("dataFinalizacaoPlano", dataFinalizacaoPlano);
        intent.putExtra("tipoPlanoTreino", tipoPlanoTreino);
        intent.putExtra("esquema", esquema);

        // NEW_TASK with CLEAR_TASK empties the existing task before MainActivity starts, so
        // pressing back cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish also removes this login screen when the task is not cleared.
        finish();

        if (errorMsg != null) {
            showAlertDialogMessage(errorTitle, errorMsg);
        }
    }

    /**
     * Shared dialog helper: the Ok button only closes the dialog. Exceptions from show, such as
     * when the activity's window is already gone, are ignored so callbacks arriving late do not
     * break the flow.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder.setMessage(message);

        // set positive button that only closes the dialog
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Yes sends the request that turns off training-day notifications; No only closes the dialog.
     */
    public void createDialogBlockNotifications(String title, String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    NotificacaoDiaTreino();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Shows a wait dialog in progressDialog and posts the member number with notificacaoDiaTreino
     * set to 0; the reply decides which toast is shown.
     */
    private void NotificacaoDiaTreino() throws JSONException {
        progressDialog = ProgressDialog.show(VirtualGymMainLoginActivity.this, "",
                getString(R.string.login_labels_9));

        // Json Body
        JSONObject jsonBody = new JSONObject();
        // Uses the member number from this session's login and falls back to the stored one; when
        // both are null, org.json leaves the key out.
        jsonBody.put("numSocio", numSocio != null ? numSocio : prefs.getString("numSocio", null));
        jsonBody.put("notificacaoDiaTreino", 0);

        // Entity
        StringEntity entity = new StringEntity(jsonBody.toString(), "UTF-8");
        Log.d("asd", Constants.BASE_URL
                + "apiPushNotifications.php?method=addClientGCM");

        RestClient.currentToken = "";
        RestClient.postJson(VirtualGymMainLoginActivity.this,
                Constants.BASE_URL, "apiUsers.php?method=notificationsOfTrainingDay",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        String response = "";
                        try {
                            response = new String(responseBody, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The null check covers a dialog that was never created before the reply
                        // arrived.
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        JSONObject jsonResponse;

                        try {
                            jsonResponse = new JSONObject(response);
                            String success = jsonResponse
                                    .getString("successNotificationsOfTrainingDay");

                            // 1 stores "0" as the new preference and confirms with a toast; 0
                            // shows a different toast; any other number shows nothing.
                            if (Integer.parseInt(success) == 1) {

                                SharedPreferences prefs = getSharedPreferences(
                                        "com.virtualgym", Context.MODE_PRIVATE);
                                prefs.edit().putString("notificacaoDiaTreino", String.valueOf(0)).commit();

                                Toast.makeText(getBaseContext(),
                                        R.string.login_labels_10,
                                        Toast.LENGTH_LONG).show();
                            } else if (Integer.parseInt(success) == 0) {
                                Toast.makeText(getBaseContext(),
                                        R.string.login_labels_11,
                                        Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        // Network failure dismisses the wait dialog and shows the failure toast;
                        // the stored preference is not changed.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Toast.makeText(getBaseContext(),
                                R.string.login_labels_12,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Returns true only when the base activity of the top running task is MainActivity. Any
     * Throwable, such as a missing service or a null component, returns false.
     */
    public Boolean checkIfExistMainActivityOnStack() {
        ActivityManager am = null;
        try {
            am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = null;

            // important the number:
            // "1" return actual task
            taskInfo = am.getRunningTasks(1);

            // getRunningTasks(1) returns at most the top task, and newer Android versions list
            // only this app's own tasks.
            for (ActivityManager.RunningTaskInfo aTask : taskInfo) {
                Log.i("login activity =", "===============================");
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.getClassName());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.flattenToShortString());
                Log.i("login activity =", "aTask.topActivity: "
                        + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                // the main activity is at the base of the current task
                if (aTask.baseActivity.flattenToShortString().contains("navigationdrawer.MainActivity")) {
                    return true;
                }
            }

        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
            return false;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only requests a collection; the runtime may ignore it.
        System.gc();
        Runtime.getRuntime().gc();
    }
}
