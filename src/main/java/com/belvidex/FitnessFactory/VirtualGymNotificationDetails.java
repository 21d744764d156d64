/*
 * Shows one message thread of the logged-in member, fetched from the REST API, as a RecyclerView
 * list with expandable messages and a swipe-to-delete button. onCreate reads the thread's
 * identifiers from the intent extras, binds the views, and calls makeRequest, which picks one of
 * two loaders depending on whether the subject id is the text "null". Each loader fills
 * notificacoes and hands it to setAdapter. If a response carries a status outside 200-299, the
 * request kind is stored in requestToReload and a new token is requested; onTokenChange later
 * replays that request or logs out. Menu choices and replies report back to the starting activity
 * through result codes.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.LayoutRes.SwipeController;
import com.belvidex.LayoutRes.SwipeControllerButtonHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities, once this activity is registered after a
 * rejected request, can call onTokenChange with the outcome of the token renewal.
 */
public class VirtualGymNotificationDetails extends AppCompatActivity implements TokenObserver {

    /**
     * Values from the intent extras and preferences. Throughout this class, absent server values
     * arrive as the four-letter text "null" and are tested with equals("null"), not compared
     * against Java null.
     */
    private String numFuncionario, statusLeitura, assunto, fk_idFuncionarioMensagensAssunto,socioParaFunc,
            fk_idFuncionarioMensagens, clientManager,clientManagerNum, nickname, username, gymName,
            numSocio, errorTitle, errorMsg;
    private LinearLayout responderLinearLayout;

    private TextView textViewGestorCliente, textViewAssunto, textviewFinalizarTreino;
    private CustomRecyclerViewAdapter adapter;
    private RecyclerView listViewNotifications;
    /**
     * Messages of the thread currently shown. Each load replaces this list before its request is
     * sent, and setAdapter hands the filled list to the adapter. The swipe button indexes into it
     * by position, and deleteConversationRequest checks its size.
     */
    private ArrayList<NotificationDetails> notificacoes;
    LinearLayoutManager linearLayoutManager;
    private ProgressDialog progressDialog;
    /**
     * Set from the "filtroArchives" extra. Bundle.getBoolean gives false when the extra is
     * missing. It only selects the archive or unarchive icon in onCreateOptionsMenu.
     */
    private Boolean filtroArchives;

    SharedPreferences prefs;

    /**
     * Set only when a response asks for a new token. requestToReload records which call to repeat:
     * 1 for getAllDetailsOfNotification, 2 for getAllDetailsOfNotificationBySubject, 3 for
     * deleteConversationRequest. null means nothing is pending.
     */
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    /**
     * Kept so that setAdapter can detach the previous swipe helper before attaching a new one.
     * Otherwise every reload would leave one more helper on the list.
     */
    private ItemTouchHelper itemTouchhelper;
    /**
     * The message whose deletion waits for a renewed token. onTokenChange replays a type-3 request
     * only when this is set.
     */
    NotificationDetails itemToReload;

    //progress bar
    private ProgressBar progressBar;
    private EditText editTextEmail, editTextAssunto, editTextMensagem;
    private Button bt_loginForgotPassword, bt_sendForgotPassword;

    static final int DATE_DIALOG_ID = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait. onResume applies the same lock again.
        if(!ConstantsNew.tablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.notification_details);

        // The caller must supply these extras. nickname and fk_idFuncionarioMensagensAssunto are
        // dereferenced in this method and in makeRequest, so if either is missing, equals is
        // called on null and throws.
        Bundle extras = this.getIntent().getExtras();

        assunto = extras.getString("assunto");
        fk_idFuncionarioMensagens = extras.getString("fk_idFuncionarioMensagens");
        fk_idFuncionarioMensagensAssunto = extras.getString("fk_idFuncionarioMensagensAssunto");
        clientManagerNum = extras.getString("clientManagerNum");
        numFuncionario =extras.getString("numFuncionario");
        nickname = extras.getString("nickname");
        socioParaFunc = extras.getString("socioParaFunc");
        statusLeitura = extras.getString("statusLeitura");
        filtroArchives = extras.getBoolean("filtroArchives");

        // This preferences file is shared with the request methods and onTokenChange. It holds the
        // member number, the access token and the unread counter. numSocio falls back to an empty
        // string.
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio", "");

        // The views must be bound before makeRequest, because makeRequest writes the subject title
        // into textViewAssunto and the loaders later fill listViewNotifications.
        importarAssets();
        makeRequest();

        // The reply bar becomes visible only when the thread has both a nickname and a subject id.
        // Otherwise its visibility stays as the layout defines it.
        if(!nickname.equals("null") && !fk_idFuncionarioMensagensAssunto.equals("null")){
            responderLinearLayout.setVisibility(View.VISIBLE);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This text view acts as the reply button and opens the compose screen through
        // sendResponseActivity.
        textviewFinalizarTreino.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                sendResponseActivity(v);
            }
        });
    }

    /**
     * Chooses the loader from the subject id. With "null", the title becomes the no-subject string
     * and the thread is fetched by fk_idFuncionarioMensagens alone. Otherwise, the subject is
     * decoded from non-lossy ASCII for the title, and the thread is fetched by subject id and
     * member number. It runs at creation and again after a deletion that leaves other messages in
     * the thread.
     */
    public void makeRequest() {
        if (fk_idFuncionarioMensagensAssunto.equals("null")){
            textViewAssunto.setText(R.string.no_subject);
            getAllDetailsOfNotification();
        } else{
            textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
            getAllDetailsOfNotificationBySubject();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reapplies the portrait lock on phones each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!ConstantsNew.tablet)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notifications_details_menu, menu);

        // archived conversations show the unarchive icon, the others the archive icon
        if(filtroArchives){
            menu.findItem(R.id.itemArchive).setIcon(R.drawable.unarchive);
        }
        else {
            menu.findItem(R.id.itemArchive).setIcon(R.drawable.archive);

        }
        return true;
    }

    /**
     * Each menu action ends this screen and reports to the caller through a result code. Home
     * finishes without setting a result. Confirmed delete sets 1003. Confirmed archive sets 1004
     * with the notifications title. Mark-unread sets 1005 at once, with no confirmation. None of
     * these branches sends a request from this class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer i = item.getItemId();
        if (i == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }
        else if (i == R.id.itemDelete){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.eliminate_consersation_confirmation_dialog_title);
            builder.setIcon(android.R.drawable.ic_delete);
            builder.setMessage(R.string.eliminate_consersation_confirmation_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // No request is sent here. The only effect is result code 1003
                                    // with an empty intent, delivered to the activity that started
                                    // this one.
                                    Intent returnIntent = new Intent();
                                    setResult(1003, returnIntent);
                                    finish();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        }
        else if (i == R.id.itemArchive){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.archive_consersation_confirmation_dialog_title);
            builder.setIcon(android.R.drawable.ic_delete);
            builder.setMessage(R.string.archive_consersation_confirmation_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent returnIntent = new Intent();
                                    // Archive adds the notifications menu title as an extra, which
                                    // the delete branch does not.
                                    returnIntent.putExtra("result_selected_item_Notifications",getString(R.string.title_Notifications));
                                    setResult(1004, returnIntent);
                                    finish();
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return true;
        }
        else if (i == R.id.itemMarkUnReaded){
            // Unlike delete and archive, mark-unread needs no confirmation. This branch does not
            // return true itself, so the method's return value comes from the superclass.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result_selected_item_Notifications",getString(R.string.title_Notifications));
            setResult(1005, returnIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads a thread that has no subject, keyed only by fk_idFuncionarioMensagens. A progress
     * dialog stays up until the response is handled. The list is replaced before the request, so
     * messages arrive into an empty list. Besides building the list, this loader also recounts
     * unread messages into the shared preferences.
     */
    private void getAllDetailsOfNotification() {

        // Showing progress dialog before sending http request
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.group_classes_1));
        notificacoes = new ArrayList<>();

        RequestParams rp = new RequestParams();

        rp.put("fk_idFuncionarioMensagens", fk_idFuncionarioMensagens);

        // Make RESTful webservice call using AsyncHttpClient object
        RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationDetails", rp,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {

                        // UTF-8 is always available on the JVM, so strMeal holds the body. If the
                        // catch ever ran, the empty string would fail both JSON parses below.
                        String strMeal = "";
                        try{
                            strMeal = new String(response, "UTF-8");
                        }catch (UnsupportedEncodingException exceptionsss){
                            exceptionsss.printStackTrace();
                        }
                        JSONObject mealJson = null;
                        // First pass: a "status" field outside 200-299 means the token was
                        // rejected. For example, {"status":401} gives 401 > 299, so the activity
                        // registers as observer, records request 1, and starts renewal with the
                        // open progress dialog. The return skips list building. A body without
                        // "status", or with a 2xx value, falls through to the second parse.
                        try {
                            mealJson = new JSONObject(strMeal);
                            if (mealJson.has("status") && (mealJson.getInt("status") < 200 || mealJson.getInt("status") > 299)){
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                                requestToReload = 1;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                                return; // if requesting new token => no more task
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject obj = new JSONObject(strMeal);
                            JSONArray NotificationDetails;



                            // The flag is a string parsed as an int. "0" dismisses the dialog,
                            // shows the no-communication alert, and finishes the activity. Any
                            // other number counts as success.
                            if (Integer.parseInt(obj.getString("successGetAllNotificationDetails")) == 0) {
                                progressDialog.dismiss();
                                showAlertDialogMessageOk(getString(R.string.no_comunication),
                                        getString(R.string.no_comunication_message));
                                finish();
                            } else {
                                // Every element must carry all fifteen keys. getString throws
                                // JSONException on a missing key, which the catch below handles by
                                // dismissing the dialog without showing any list.
                                NotificationDetails = (new JSONObject(strMeal)).getJSONArray("getAllNotificationDetails");

                                int numNotificacoes = 0;

                                SharedPreferences sharedPreferences = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                                // Take the JSON array and parse it.

                                for (int i = 0; i < NotificationDetails.length(); i++) {
                                    JSONObject explrObject = null;
                                    explrObject = NotificationDetails.getJSONObject(i);
                                    NotificationDetails item;
                                    item = new NotificationDetails(explrObject.getString("id_funcionarios_mensagens"),
                                            explrObject.getString("data_registo"),
                                            explrObject.getString("mensagem"),
                                            explrObject.getString("numFuncionarioRemetente"),
                                            explrObject.getString("nicknameRemetente"),
                                            explrObject.getString("numFuncionarioDestino"),
                                            explrObject.getString("nicknameDestino"),
                                            explrObject.getString("numSocioRemetente"),
                                            explrObject.getString("nomeSocioRemetente"),
                                            explrObject.getString("numSocioDestino"),
                                            explrObject.getString("nomeSocioDestino"),
                                            explrObject.getString("statusLeitura"),
                                            explrObject.getString("fk_idFuncionarioMensagensAssunto"),
                                            explrObject.getString("deletedByRemetente"),
                                            explrObject.getString("deletedByDestino"));

                                    notificacoes.add(item);

                                    // Counts unread messages, those whose statusLeitura is "0".
                                    // For example, three messages with statuses "0", "1", "0"
                                    // store "2" under numNotificacoes, as a string.
                                    if (explrObject.getString("statusLeitura").equals("0")){
                                        numNotificacoes++;
                                    }
                                }

                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                editor.putString("numNotificacoes", Integer.toString(numNotificacoes));

                                // commit writes synchronously, so the new counter is on disk
                                // before the list is shown.
                                editor.commit();

                                // The adapter is installed before the dialog is dismissed, so the
                                // list appears as the dialog closes.
                                setAdapter(notificacoes);

                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    // When the response returned by REST has an HTTP error code such as '404',
                    // '500' or '403' etc
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {


                        // The alert's OK button finishes the activity, so a failed load closes the
                        // screen.
                        progressDialog.dismiss();
                        showAlertDialogMessageOk(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * Loads a thread by subject id and member number. It follows the same steps as
     * getAllDetailsOfNotification, with three differences: it also reads media and mediaType for
     * each message, it does not touch the unread counter, and an empty result shows
     * notification_1. A rejected token records request 2.
     */
    private void getAllDetailsOfNotificationBySubject() {

        // Showing progress dialog before sending http request
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.group_classes_1));
        notificacoes = new ArrayList<>();

        RequestParams rp = new RequestParams();

        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        rp.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        // The member number is read fresh from preferences here, not taken from the numSocio
        // field.
        rp.put("fk_numSocio", prefs.getString("numSocio", ""));

        // Make RESTful webservice call using AsyncHttpClient object
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationDetailsOfClientBySubject", rp,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {

                        String strMeal = "";
                        try{
                            strMeal = new String(response, "UTF-8");
                        }catch (UnsupportedEncodingException exceptionsss){
                            exceptionsss.printStackTrace();
                        }
                        JSONObject mealJson = null;
                        try {
                            mealJson = new JSONObject(strMeal);
                            // Same token check as in getAllDetailsOfNotification, but it records
                            // request 2 so that onTokenChange repeats the subject load.
                            if (mealJson.has("status") && (mealJson.getInt("status") < 200 || mealJson.getInt("status") > 299)){
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                                requestToReload = 2;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                                return; // if requesting new token => no more task
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject obj = new JSONObject(strMeal);
                            JSONArray NotificationDetails;

                            // "0" ends the screen with the notification_1 message. Any other
                            // number builds the list from getAllNotificationDetailsBySubject.
                            if (Integer.parseInt(obj.getString("successGetAllNotificationDetailsBySubject")) == 0) {
                                progressDialog.dismiss();
                                showAlertDialogMessageOk(getString(R.string.no_comunication),
                                        getString(R.string.notification_1));
                                finish();
                            } else {
                                NotificationDetails = (new JSONObject(strMeal)).getJSONArray("getAllNotificationDetailsBySubject");

                                // Take the JSON array and parse it.

                                for (int i = 0; i < NotificationDetails.length(); i++) {
                                    JSONObject explrObject = null;
                                    explrObject = NotificationDetails.getJSONObject(i);
                                    NotificationDetails item;
                                    item = new NotificationDetails(explrObject.getString("id_funcionarios_mensagens"),
                                            explrObject.getString("data_registo"),
                                            explrObject.getString("mensagem"),
                                            explrObject.getString("numFuncionarioRemetente"),
                                            explrObject.getString("nicknameRemetente"),
                                            explrObject.getString("numFuncionarioDestino"),
                                            explrObject.getString("nicknameDestino"),
                                            explrObject.getString("numSocioRemetente"),
                                            explrObject.getString("nomeSocioRemetente"),
                                            explrObject.getString("numSocioDestino"),
                                            explrObject.getString("nomeSocioDestino"),
                                            explrObject.getString("statusLeitura"),
                                            explrObject.getString("fk_idFuncionarioMensagensAssunto"),
                                            explrObject.getString("deletedByRemetente"),
                                            explrObject.getString("deletedByDestino"));

                                    // A media value of "null" becomes an empty string. A missing
                                    // or null mediaType leaves it null.
                                    String media = explrObject.getString("media");
                                    // isNull is true for both a missing key and a JSON null, so
                                    // either case gives a null mediaType without throwing. By
                                    // contrast, getString("media") throws when the key is missing.
                                    Integer mediaType = explrObject.isNull("mediaType") ? null : explrObject.getInt("mediaType");

                                    if(!media.equals("null")) {
                                        item.media = media;
                                    } else {
                                        item.media = "";
                                    }
                                    item.mediaType = mediaType;

                                    // Unlike the other loader, this one does not count unread
                                    // messages, so the stored numNotificacoes is left as it was.
                                    notificacoes.add(item);

                                }

                                setAdapter(notificacoes);

                                progressDialog.dismiss();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }

                    // When the response returned by REST has an HTTP error code such as '404',
                    // '500' or '403' etc
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {


                        progressDialog.dismiss();
                        showAlertDialogMessageOk(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * Binds the four views the rest of the class writes to. Must run after setContentView and
     * before makeRequest.
     */
    public void importarAssets() {
        listViewNotifications = (RecyclerView) findViewById(R.id.listNotifications);
        responderLinearLayout = (LinearLayout)findViewById(R.id.responderLinearLayout);
        textViewAssunto = (TextView) findViewById(R.id.textViewAssunto);
        textviewFinalizarTreino = (TextView)findViewById(R.id.textviewFinalizarTreino);
    }

    /**
     * Every alert built here closes the activity when OK is tapped. That includes load failures,
     * communication errors and a refused delete.
     */
    private void showAlertDialogMessageOk(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = null;
        alert = builder.create();
        alert.show();
    }

    /**
     * Handles the return from the compose screen started with request code 1000. When that screen
     * returns 1001, the thread is reloaded the same way makeRequest does it, and 1001 is passed on
     * to this activity's own caller with the notifications title. Other request or result codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == 1001) {
                if (fk_idFuncionarioMensagensAssunto.equals("null")){
                    textViewAssunto.setText(R.string.no_subject);
                    getAllDetailsOfNotification();
                } else{
                    textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));
                    getAllDetailsOfNotificationBySubject();
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result_selected_item_Notifications", MenuTitles.title_Notifications);
                setResult(1001, returnIntent);
            }
        }
    }

    /**
     * Opens the compose screen for a reply. The thread's nickname goes under the key
     * "clientManager", and the subject is passed still encoded. Request code 1000 is what
     * onActivityResult matches.
     */
    public void sendResponseActivity(View v) {
        Intent intentPage = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
        intentPage.putExtra("clientManager",nickname);
        intentPage.putExtra("clientManagerNum",clientManagerNum);
        intentPage.putExtra("fk_idFuncionarioMensagensAssunto",fk_idFuncionarioMensagensAssunto);
        intentPage.putExtra("assunto",assunto);
        startActivityForResult(intentPage, 1000);
    }

    public static String extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();

        input = TextUtils.htmlEncode(input);

        String regexWWW = "((www.)+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern wwwPattern = Pattern.compile(regexWWW, Pattern.CASE_INSENSITIVE);
        Matcher wwwangeMatcher = wwwPattern.matcher(input);

        while (wwwangeMatcher.find())
        {
            result.add(input.substring(wwwangeMatcher.start(0), wwwangeMatcher.end(0)));
        }

        // Uses distinct matches only, because String.replace already rewrites every occurrence of
        // a key. A repeated key would otherwise prefix the same address twice.
        Set<String> unique = new HashSet<String>(result);
        for (String key : unique) {
            if(!key.contains("https://")){
                input = input.replace(key,"https://"+key);
            }
        }

        while(input.contains("https://https://") || input.contains("https://http://") || input.contains("http://https://")){
            input = input.replace("https://https://", "https://");
            input = input.replace("https://http://", "http://");
            input = input.replace("http://https://", "http://");
        }

        // Case-insensitive match for an address with one of these schemes, followed by slashes or
        // backslashes and then URL characters. The & and ; in the class let HTML-encoded
        // ampersands stay inside the link.
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);

        result.clear();
        while (m.find())
        {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        // Wrapped in one pass over the matches, so an address that is a prefix of another is never
        // wrapped again inside the other's anchor.
        input = m.replaceAll("<b><a href=$0>$0</a></b>");

        // by default android don't show correctly java \n so we have to replace it with html br
        input = input.replace("\n", "<br/>");

        return input;
    }

    /**
     * Asks for confirmation before deleting one message. It is reached from the swipe button. Yes
     * sends the delete request, and the dialog cannot be dismissed by tapping outside it.
     */
    public void deleteConversation(final NotificationDetails item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eliminate_message_confirmation_dialog_title);
        builder.setIcon(android.R.drawable.ic_delete);
        builder.setMessage(R.string.eliminate_message_confirmation_dialog_message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                deleteConversationRequest(item);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();

    }

    /**
     * Works out which side of the message the member is on. The sender number is checked first. If
     * it is set, type is "Remetente" when it equals the stored member number, and otherwise type
     * stays empty. The recipient is checked only when the sender is "null": a match gives
     * "Destino". When both are "null", no request is sent. For example, sender "null" and
     * recipient equal to the stored number send type "Destino".
     */
    public void deleteConversationRequest(final NotificationDetails item) {
        String type = "";

        if (!item.numSocioRemetente.equals("null")){
            if (item.numSocioRemetente.equals(prefs.getString("numSocio", ""))){
                type = "Remetente";
            }
        } else if (!item.numSocioDestino.equals("null")){
            if (item.numSocioDestino.equals(prefs.getString("numSocio", ""))){
                type = "Destino";
            }
        } else{
            return;
        }

        RequestParams rp = new RequestParams();

        rp.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        rp.put("type", type);
        rp.put("numSocio", prefs.getString("numSocio", ""));

        // Make RESTful webservice call using AsyncHttpClient object
        RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // No progress dialog is shown for a delete. Replies come back through the same token check
        // as the loaders.
        RestClient.get("apiUsers.php?method=deleteNotificationOfClientOrEmployee", rp, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {

                        String strMeal = "";
                        try{
                            strMeal = new String(response, "UTF-8");
                        }catch (UnsupportedEncodingException exceptionsss){
                            exceptionsss.printStackTrace();
                        }
                        JSONObject mealJson = null;
                        try {
                            mealJson = new JSONObject(strMeal);
                            if (mealJson.has("status") && (mealJson.getInt("status") < 200 || mealJson.getInt("status") > 299)){
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                                // Request 3 needs the message itself, so it is kept in
                                // itemToReload for onTokenChange to pass back here.
                                requestToReload = 3;
                                itemToReload = item;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                                return; // if requesting new token => no more task
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject obj = new JSONObject(strMeal);
                            // On success, result 1001 is set for the caller. With more than one
                            // message before the delete, the thread is reloaded. With exactly one,
                            // the thread is now empty and the screen closes. For example, size 1
                            // leads to finish.
                            if (Integer.valueOf(obj.getInt("successDeleteNotificationOfClientOrEmployee")) == 1){
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result_selected_item_Notifications",MenuTitles.title_Notifications);
                                setResult(1001, returnIntent);

                                if (notificacoes.size() > 1) {
                                    makeRequest();
                                } else {
                                    finish();
                                }

                            } else {
                                // A refusal shows the server's "message" text when present,
                                // otherwise notification_2. The dialog's OK also closes the
                                // screen.
                                String messageAck = getString(R.string.notification_2);
                                if (obj.has("message")) {
                                     messageAck = obj.getString("message");
                                }
                                showAlertDialogMessageOk("", messageAck);
                            }
                        } catch (JSONException e) {
                            showAlertDialogMessageOk(getString(R.string.no_comunication),
                                    getString(R.string.no_comunication_message));
                        }
                    }

                    // When the response returned by REST has an HTTP error code such as '404',
                    // '500' or '403' etc
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        showAlertDialogMessageOk(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message));
                    }
                });
    }

    /**
     * Adapter over the thread. lastposition and lastview track which row has its message expanded.
     * Their start values, -1 and null, mean no row has been expanded yet, which lets the first
     * bind of the last row expand it. Because setAdapter creates a new adapter on every load, this
     * state resets with each reload.
     */
    public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<NotificationDetails> items;
        /**
         * The application context is used for the preferences and the expand animation in this
         * adapter.
         */
        Context context = VirtualGymNotificationDetails.this.getApplicationContext();
        public int lastposition;
        public View lastview;

        public CustomRecyclerViewAdapter(ArrayList<NotificationDetails> items) {
            this.items = items;
            lastposition = -1;
            lastview = null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_notification_details, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Fills one row. Rows are recycled, so every visibility this method can change is set
         * again on every bind.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final NotificationDetails item = items.get(position);

            // Server timestamps use yyyy-MM-dd HH:mm:ss. They are shown as day, month name and
            // year joined by "de", then a dash and the time, using the device's default locale. A
            // timestamp that cannot be parsed leaves the subtitle text unchanged.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

            try {
                Date temp = inputFormat.parse(item.data_registo);

                Calendar data = Calendar.getInstance();
                data.setTime(temp);

                int dia = data.get(Calendar.DAY_OF_MONTH);
                holder.itemTextViewSubTitle.setText(outputFormat.format(temp));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The message is decoded from non-lossy ASCII, then passed through extractUrls, then
            // rendered with Html.fromHtml. LinkMovementMethod makes the generated anchors
            // clickable, and they are drawn in the app's link colour.
            holder.itemTextViewMensagem.setText(Html.fromHtml(extractUrls(LayoutUtilities.decodeFromNonLossyAscii(item.mensagem))));
            holder.itemTextViewMensagem.setMovementMethod(LinkMovementMethod.getInstance());
            int mTextColor = ContextCompat.getColor(getApplicationContext(), R.color.text_view_link_color);
            holder.itemTextViewMensagem.setLinkTextColor(mTextColor);

            // Hidden first, because a recycled view may still show the read status of the row it
            // held before.
            holder.itemTextViewReadStatus.setVisibility(View.GONE);

            SharedPreferences sharedPreferences = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

            // Sender and recipient staff numbers decide the title. Both "null" gives the app's
            // name. Sender "null" with a recipient set marks the member's own message: the title
            // is "Eu" and the read status is shown, with statusLeitura "1" choosing the first
            // text. Any other case shows the sender's nickname.
            if(item.numFuncionarioRemetente.equals("null") && item.numFuncionarioDestino.equals("null")){
                holder.txtTitle.setText("FitnessFactory");
            } else if(item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {
                holder.txtTitle.setText("Eu");
                holder.itemTextViewReadStatus.setVisibility(View.VISIBLE);
                if (item.statusLeitura.equals("1")){
                    holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_1);
                }
                else {
                    holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_2);
                }
            } else {
                holder.txtTitle.setText(item.nicknameRemetente);
            }


            //onclick listener
            final View aux = holder.vi;
            // A tap acts only when it hits a different view or position from the last tap. Tapping
            // the already expanded row again therefore does not collapse it. When it acts, it
            // toggles this row's message, collapses the previous row's message, and scrolls so
            // that the expanded row fits.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(lastview != aux || lastposition != position){

                        if(holder.itemTextViewMensagem.getVisibility() == View.GONE) {
                            holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
                            Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
                            holder.itemTextViewMensagem.startAnimation(anim2);
                        }
                        else
                            holder.itemTextViewMensagem.setVisibility(View.GONE);

                        if (lastview != null && lastview != aux)
                            lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);

                        // get how much is visible
                        Rect listVisibleBusynessRect = new Rect();
                        listViewNotifications.getGlobalVisibleRect(listVisibleBusynessRect);
                        int listVisibleBusyness = listVisibleBusynessRect.height();
                        int listMinPos = listVisibleBusynessRect.bottom;
                        int listMaxPos = listVisibleBusynessRect.top;

                        Rect listVisibleRect = new Rect();
                        holder.vi.getGlobalVisibleRect(listVisibleRect);
                        // An unspecified measure gives the row's full height, including the
                        // message just made visible. getGlobalVisibleRect only gives the part
                        // currently on screen.
                        holder.vi.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        int viewHeight = holder.vi.getMeasuredHeight();
                        int viewMinPos = listVisibleRect.bottom;
                        int viewMaxPost = listVisibleRect.top;
                        int viewBusyness = listVisibleRect.height();

                        // A row taller than the visible list, or the last row, is scrolled with an
                        // offset equal to its visible height. Otherwise, a row whose top plus full
                        // height passes the list's bottom edge is placed at offset
                        // listVisibleBusyness - viewHeight. For example, a 1000-pixel list and a
                        // 300-pixel row give offset 700, so the row ends at the list's bottom.
                        if (viewHeight >= listVisibleBusyness || position == items.size() - 1){
                            linearLayoutManager.scrollToPositionWithOffset(position, viewBusyness);
                        } else {
                            if (viewMaxPost + viewHeight > listMinPos){
                                linearLayoutManager.scrollToPositionWithOffset(position, listVisibleBusyness - viewHeight);
                            }
                        }
                    }

                    // Recorded even when nothing was toggled, so the next tap on the same row is
                    // ignored too.
                    lastposition = position;
                    lastview = aux;
                }
            });

            //last item should be selected
            if(position == items.size() - 1 && lastview == null) {
                // Expands the last message the first time it is bound, so the newest message opens
                // by default.
                holder.itemTextViewMensagem.setVisibility(View.VISIBLE);

                lastposition = position;
                lastview = holder.vi;
            }
            else if (lastview != holder.vi || position != lastposition){
                holder.itemTextViewMensagem.setVisibility(View.GONE);
            } else {
                holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches the row's views. vi is the row's root view: it receives the clicks and is what
     * lastview is compared against.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        View vi;
        TextView txtTitle, itemTextViewSubTitle, itemTextViewMensagem, itemTextViewReadStatus;
        ImageView imageExercise;

        public ViewHolder(View v) {
            super(v);
            vi = v;

            layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
            imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
            itemTextViewSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSubTitle);
            itemTextViewMensagem = (TextView) vi.findViewById(R.id.itemTextViewMensagem);
            itemTextViewReadStatus = (TextView) vi.findViewById(R.id.itemTextViewReadStatus);
        }
    }

    /**
     * One message from the server, with every field kept as the string the JSON gave, including
     * the text "null" for absent values. media and mediaType are set only by the subject loader.
     * Messages from the other loader keep both as Java null.
     */
    public class NotificationDetails {

        public String data_registo, id_funcionarios_mensagens, mensagem, numFuncionarioRemetente,
                nicknameRemetente, numFuncionarioDestino, nicknameDestino, numSocioRemetente,
                nomeSocioRemetente, numSocioDestino, nomeSocioDestino, statusLeitura, fk_idFuncionarioMensagensAssunto,
                deletedByRemetente, deletedByDestino;
        public String media;
        public Integer mediaType;

        /**
         * The argument order puts the id before the date, and both loaders pass values in that
         * order. Swapping them would put the id where the date is parsed.
         */
        public NotificationDetails (String id_funcionarios_mensagens, String data_registo, String mensagem,
                                    String numFuncionarioRemetente, String nicknameRemetente, String numFuncionarioDestino, String nicknameDestino,
                                    String numSocioRemetente, String nomeSocioRemetente, String numSocioDestino, String nomeSocioDestino, String statusLeitura,
                                    String fk_idFuncionarioMensagensAssunto, String deletedByRemetente, String deletedByDestino) {

            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.mensagem = mensagem;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.deletedByRemetente = deletedByRemetente;
            this.deletedByDestino = deletedByDestino;
        }
    }

    /**
     * Called by AccessTokenUtilities after renewal. State 1 repeats the request recorded in
     * requestToReload and then clears it, so a later callback does not repeat it again. Any other
     * state logs the member out.
     */
    @Override
    public void onTokenChange(Integer state) {
        if(state == 1) {
            // token renewed: repeat the pending request
            if(requestToReload != null){
                if(requestToReload == 1){
                    getAllDetailsOfNotification();
                }
                else if(requestToReload == 2){
                    getAllDetailsOfNotificationBySubject();
                }
                else if(requestToReload == 3 && itemToReload != null){
                    deleteConversationRequest(itemToReload);
                }
            }

            requestToReload = null;

        }
        else {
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

    /**
     * Installs a fresh adapter and layout manager for each load, which resets the expanded row. It
     * then attaches a swipe controller whose single hidden button is type 1, the type
     * HiddenMenuButton reacts to. The trash icon is scaled to 80 by 80 pixels. Finally, the list
     * scrolls to the newest message, using the size of the notificacoes field, which is the same
     * list the callers pass in.
     */
    public void setAdapter(ArrayList<NotificationDetails> notificacoes1) {
        adapter = new CustomRecyclerViewAdapter(notificacoes1);
        listViewNotifications.setAdapter(adapter);
        linearLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        listViewNotifications.setLayoutManager(linearLayoutManager);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.trash);
        int width_in_dp = 80;
        int height_in_dp = 80;
        Bitmap resized = Bitmap.createScaledBitmap(icon, width_in_dp, height_in_dp, false);
        HiddenMenuButton delete = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), resized, 1);
        ArrayList<SwipeControllerButtonHandler> deleteArray = new ArrayList<>();
        deleteArray.add(delete);

        SwipeController swipeController = new SwipeController(deleteArray, 150f);

        // A helper attached by an earlier load is detached first, so only one swipe handler acts
        // on the list.
        if (itemTouchhelper != null)
            itemTouchhelper.attachToRecyclerView(null);
        itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(listViewNotifications);

        linearLayoutManager.scrollToPositionWithOffset(notificacoes.size() - 1,127);
    }

    /**
     * Swipe button bound to this activity. The adapter position it receives selects the message in
     * notificacoes, and only type 1 opens the delete confirmation for that message.
     */
    class HiddenMenuButton extends com.belvidex.LayoutRes.HiddenMenuButton {

        public HiddenMenuButton(Integer color, Bitmap icon, Integer type) {
            super(color, icon, type);
        }

        @Override
        public void onButtonClick(int position) {
            if(getType() == 1)
                deleteConversation(notificacoes.get(position));
        }
    }
}
