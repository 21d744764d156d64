package com.belvidex.FitnessFactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every notification type with a checkbox and lets the member switch each one on the server.
 * Implements TokenObserver so an expired token can be renewed and the request repeated.
 */
public class NotificationSettingsActivity extends AppCompatActivity implements TokenObserver{

    private ListView listView;
    private ArrayList<Notification> rows;

    private String numSocio;

    private ProgressDialog progressDialog;

    /**
     * Which request to repeat after a token renewal. 1 reloads the list, 2 rebinds it and resends
     * the pending update, and null means nothing is pending. It is cleared after each successful
     * renewal.
     */
    private Integer requestToReload = null;

    private View pendingView;
    private int pendingPosition;

    private Subject mAccessTokenUtilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_settings);

        //If device is not a tablet
        if(!ConstantsNew.tablet) {
            //Set the Screen Orientation to Portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Enable the Action Bar for the Back Button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listViewNotificatioSettings);

        // The caller must supply "numSocio" as an extra. getExtras() returns null when the intent
        // has no extras.
        numSocio = getIntent().getExtras().getString("numSocio");

        // The dialog stays up until the list request finishes. On a token renewal it is passed to
        // AccessTokenUtilities instead of being dismissed.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_progress_dialog_message));

        // gets the notification types with client active or not
        getAllNotificationTypes();

        // update list view with notification types with client active or not
        updateListView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //If device is not a tablet
        if(!ConstantsNew.tablet) {
            //Set the Screen Orientation to Portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // gets the notification types with client active or not
    public void getAllNotificationTypes(){

        //Set Web Service Parameters
        RequestParams params = new RequestParams();
        params.put("numSocio" , numSocio);

        // rows is replaced before the request is sent, so the updateListView call in onCreate
        // binds an empty list and never a null one.
        rows = new ArrayList<Notification>();

        //It is obtained the device Token
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Falls back to the literal "accessToken" when no token is stored, so a token value is
        // always sent.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        //It makes a request to the web service using the device Token
        RestClient.get("apiUsers.php?method=getNotificationTypesWithClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                //We read the response of WebService on String
                String strResponse = "";
                try {
                    // UTF-8 is always supported, so strResponse stays empty only if this throws.
                    // An empty string fails to parse below and ends in badResult.
                    strResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //The string is tested if the TOKEN is expired
                //It checks if the response have status
                try {
                    JSONObject result = new JSONObject(strResponse);
                    // A "status" field outside 200–299 is taken as an expired token. Only
                    // responses that carry "status" are checked this way; others go straight to
                    // normal parsing below.
                    if(result.has("status")){
                        if(result.getInt("status") < 200 || result.getInt("status") > 299){

                            //The TokenObserver is created
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(NotificationSettingsActivity.this);

                            //It is created a new TOKEN
                            //Saves the status on request to reload variable to 1
                            requestToReload = 1;

                            //The token is requested to server
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(NotificationSettingsActivity.this,
                                    getApplicationContext(), progressDialog);

                            // Returns without dismissing the progress dialog, because the renewal
                            // is handed the dialog. onTokenChange then repeats the list request,
                            // since requestToReload is 1.
                            return;
                        }
                    }

                } catch (JSONException e) {
                    // A body that is not JSON is only logged here. The second parse below throws
                    // again and reaches badResult.
                    e.printStackTrace();
                }

                // Dismissed before parsing so that every outcome, including badResult, leaves no
                // dialog open.
                if(progressDialog != null)
                    progressDialog.dismiss();

                try {

                    //Is transformed the String on JSONObject
                    JSONObject result = new JSONObject(strResponse);

                    //Its checked if result is bad
                    if(result.getString("successGetNotificationTypesWithClient").equals("0")) {
                        // "0" is an explicit server failure. Any value other than "0" or "1" ends
                        // the same way.
                        badResult();

                        //Its checked if result is good
                    } else if(result.getString("successGetNotificationTypesWithClient").equals("1")) {

                        //Start of reading notification types list
                        JSONArray notificationsTypes = result.getJSONArray("getNotificationsTypes");

                        // When the key is missing the member has no types switched on, so every
                        // row starts unchecked.
                        JSONArray notificationsTypesOfClient = new JSONArray();

                        // if client have some notification active
                        if(result.has("getNotificationsTypesOfClient")){
                            notificationsTypesOfClient = result.getJSONArray("getNotificationsTypesOfClient");
                        }

                        //It passes to the list of notifications the notification types from the JSON
                        for(int i = 0; i < notificationsTypes.length(); i++){
                            JSONObject jsonObject = (JSONObject) notificationsTypes.get(i);

                            String idNotification = jsonObject.getString("idTipoNotificacoes");
                            String title = jsonObject.getString("titulo");
                            String description = jsonObject.getString("descricao");

                            Boolean active = false;

                            Log.d("idTipoNotificacoes", idNotification);

                            // Check if notification is active
                            for(int j = 0; j < notificationsTypesOfClient.length(); j++){
                                JSONObject jsonObjectNotificationTypesOfClient = (JSONObject) notificationsTypesOfClient.get(j);

                                // A type is active when any of the member's entries has a matching
                                // fk_idTipoNotificacoes. Ids are compared as strings, so "7" and
                                // "07" do not match. The cost is types × entries.
                                if(jsonObjectNotificationTypesOfClient.getString("fk_idTipoNotificacoes").equals(idNotification)) {
                                    active = true;
                                    break;
                                }
                            }

                            //Creates new object that stores the notification type
                            NotificationSettingsActivity.Notification notification = new Notification(idNotification, active, title, description);

                            //It adds to the list the notification created
                            rows.add(notification);
                        }

                        // The adapter bound in onCreate already holds this list object but was
                        // never told it changed. Binding a new adapter redraws the filled rows.
                        updateListView();
                    } else {
                        badResult();
                    }
                }
                catch (JSONException e) {
                    //Exception treatment
                    e.printStackTrace();

                    badResult();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                //Stops the progress dialog if reading has been stopped
                if(progressDialog != null)
                    progressDialog.dismiss();

                // A network or HTTP failure closes the screen through badResult, the same as a bad
                // response.
                badResult();

            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * Any item, including the Up arrow, closes the screen without setting a result, so the caller
     * shows no error toast.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }

    /**
     * Creates a new adapter over rows and a new click listener on each call. It fetches nothing.
     */
    public void updateListView(){
        listView.setAdapter(new NotificationItemAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, rows));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                Notification itemClicado = (Notification) listView.getItemAtPosition(position);

                final CheckBox checkBoxClicada = (CheckBox) view.findViewById(R.id.checkBoxNotification);

                String status;

                // The request asks for the inverse of the stored state. "0" switches an active
                // type off, and "1" switches an inactive one on.
                if(itemClicado.active){
                    status = "0";
                } else {
                    status = "1";
                }
                
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("numSocio", numSocio);
                    jsonObject.put("idTipoNotificacoes", itemClicado.idNotification);
                    jsonObject.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("StringJsonUpdate", jsonObject.toString());

                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

                //It is obtained the device Token
                SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                // Same stored-token fallback as the list request.
                RestClient.currentToken = prefs.getString("accessToken", "accessToken");

                //It makes a request to the web service using the device Token
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=updateNotificationTypesOfClient", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        //We read the response of WebService on String
                        String strResponse = "";
                        try {
                            strResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        //The string is tested if the TOKEN is expired
                        //It checks if the response have status
                        try {
                            JSONObject result = new JSONObject(strResponse);
                            if(result.has("status")){
                                if(result.getInt("status") < 200 || result.getInt("status") > 299){

                                    //The TokenObserver is created
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(NotificationSettingsActivity.this);

                                    //It is created a new TOKEN
                                    //Saves the status on request to reload variable to 2
                                    requestToReload = 2;
                                    pendingView = view;
                                    pendingPosition = position;

                                    //The token is requested to server
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(NotificationSettingsActivity.this,
                                            getApplicationContext(), progressDialog);

                                    // The checkbox and model stay unchanged here. After renewal,
                                    // onTokenChange rebinds the list from rows and repeats the click.
                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Stays empty if the body lacks the key or is not JSON, which counts as a
                        // failure below.
                        String textSuccessUpdateNotificationTypesOfClient = "";

                        try {
                            //Is transformed the String on JSONObject
                            JSONObject result = new JSONObject(strResponse);

                            textSuccessUpdateNotificationTypesOfClient = result.getString("successUpdateNotificationTypesOfClient");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Check if server return is good
                        if(textSuccessUpdateNotificationTypesOfClient.equals("1")){
                            // The checkbox and the model take the requested state together, and
                            // only after the server confirms with "1". The screen never shows a
                            // state the server did not accept.
                            checkBoxClicada.setChecked(status.equals("1"));

                            itemClicado.active = status.equals("1");
                            listView.invalidateViews();
                        } else {
                            // On failure nothing changes locally and the screen stays open.
                            Toast.makeText(getApplicationContext(), getString(R.string.operation_not_performed_toast), Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        //Request failed
                        Toast.makeText(getApplicationContext(), getString(R.string.operation_not_performed_toast), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }

    // Custom function to communicate some error to the user
    public void badResult(){

        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String mTitle = prefs.getString("mTitle", "");

        Intent intentThatCalled = new Intent();

        // RESULT_OK here signals an error, not success. SettingsFragment reacts to RESULT_OK for
        // request code 1 by showing an error toast.
        setResult(RESULT_OK, intentThatCalled);

        // Copies the stored user name to mTitleCorrect only when one exists. An empty name leaves
        // mTitleCorrect untouched.
        if(!mTitle.equals("")) {
            prefs.edit().putString("mTitleCorrect", mTitle).commit();
        }

        finish();
    }

    //Check if Token is correct and not null
    @Override
    public void onTokenChange(Integer status) {
        //If TOKEN is correct
        if (status == 1) {
            //Checks what function to reload when it has returned from the TokenObserver
            if (requestToReload != null) {
                //To update checks in listview
                if (requestToReload == 1) {
                    getAllNotificationTypes();
                }

                //To update server that user selected or not some notification
                if (requestToReload == 2) {
                    updateListView();
                    listView.performItemClick(pendingView, pendingPosition, listView.getItemIdAtPosition(pendingPosition));
                }
            }

            // Cleared on every successful renewal so a later one does not repeat an old request.
            requestToReload = null;
        } else {
            //If TOKEN is not valid
            //Cleans instance of the Singleton
            ListaPlanoTreino listaPlanoTreinoInstance = ListaPlanoTreino.getSingletonInstance();
            // Any status other than 1 ends the session. The cached plan list, stored password and
            // user name are removed, and the login screen opens.
            listaPlanoTreinoInstance.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

            //Cleans the Password of Login from the phone
            prefs.edit().remove("password").apply();

            //Deletes the name of user of the Preferences
            prefs.edit().remove("mTitle").apply();

            //Is identified that is the first time Creates menu
            ConstantsNew.firstTimeMenu = true;

            Intent i = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes activities above an existing login screen in the task instead of
            // stacking another copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(i);
        }
    }

    /**
     * Fields are public and mutable. active is set in place to the confirmed state after an
     * update, so the adapter shows the new state on the next bind.
     */
    public class Notification {
        public String idNotification;
        public Boolean active; // active or not
        public String title;
        public String description;

        public Notification(String idNotification, Boolean active, String title, String description) {
            this.idNotification = idNotification;
            this.active = active;
            this.title = title;
            this.description = description;
        }
    }

    // Custom adapter for listview
    public class NotificationItemAdapter extends ArrayAdapter<Notification> {

        private ArrayList<Notification> rows;

        public NotificationItemAdapter(Context context, int textViewResourceId, ArrayList<Notification> objects) {
            super(context, textViewResourceId, objects);
            this.rows = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            //The column by line is accessed
            Notification notification = rows.get(position);

            LayoutInflater vinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows built from the response always have a non-null description, because getString
            // throws rather than return null.
            if (notification.description != null) {
                //The listview is updated with line information
                if (convertView == null) {
                    convertView = vinflater.inflate(R.layout.item_list_notification_settings, null);
                }

                if (notification != null) {
                    TextView noServerTitleTextView = (TextView) convertView.findViewById(R.id.titleNotification);

                    TextView serverTitleTextView = (TextView) convertView.findViewById(R.id.descriptionNotification);

                    CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxNotification);

                    if (noServerTitleTextView != null) {
                        noServerTitleTextView.setText(notification.title);  //title of notification
                    }

                    if (serverTitleTextView != null) {
                        serverTitleTextView.setText(notification.description); //description of notification
                    }

                    // Set on every call because a recycled view keeps the check state of the row
                    // it showed before.
                    checkBox.setChecked(notification.active); //state of checkbox
                }
            }

            return convertView;
        }
    }
}
