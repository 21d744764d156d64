package com.belvidex.FitnessFactory.library.tokenObserver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvidex.FitnessFactory.VirtualGymMainLoginActivity;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.RestClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Renews the access token when the server rejects it. The backend has no token endpoint, so a
 * renewal signs in again (loginUserClient) with the user name and password stored at login, saves
 * the new token as the "accessToken" preference and tells every registered observer 1 (replay the
 * request) or 0 (the renewal failed: log out). The observer list is emptied on each outcome;
 * callers register again before every renewal.
 */
public class AccessTokenUtilities implements Subject {

    /**
     * Renewals since the last reset (login and token-first pages set it to 0). Past
     * MAX_RENEWALS the server is not asked again and the observers are told 0, so a server that
     * keeps rejecting the new token cannot cause an endless request/renew loop.
     */
    public static int maxRequest = 0;
    private static final int MAX_RENEWALS = 3;

    private static AccessTokenUtilities instance;

    private final ArrayList<TokenObserver> observers = new ArrayList<TokenObserver>();

    private AccessTokenUtilities() {
    }

    public static AccessTokenUtilities getInstance() {
        if (instance == null) {
            instance = new AccessTokenUtilities();
        }
        return instance;
    }

    /** The same observer registered twice is kept once. */
    @Override
    public void registerObserver(TokenObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(TokenObserver observer) {
        observers.remove(observer);
    }

    /**
     * Signs in again with the stored credentials. progressDialog, when given and still showing,
     * is dismissed once the answer is in; the observers' replay shows its own.
     */
    public void generateAccessToken(Activity activity, Context context, final ProgressDialog progressDialog) {
        maxRequest++;
        if (maxRequest > MAX_RENEWALS) {
            Log.d("RESTCLIENT", "token renewal limit reached");
            // Posted, so the caller finishes its current handler before it is told to log out.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finish(progressDialog, 0);
                }
            });
            return;
        }

        if (context == null) {
            context = activity;
        }
        final SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        // The same body as the login screens send.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", prefs.getString("username", ""));
            jsonObject.put("password", prefs.getString("password", ""));
            jsonObject.put("typeOS", 6);
            FirebaseApp.initializeApp(context);
            String regid = FirebaseInstanceId.getInstance().getToken();
            if (regid != null) {
                jsonObject.put("deviceID", regid);
            } else if (VirtualGymMainLoginActivity.regidHMS != null) {
                jsonObject.put("deviceID", VirtualGymMainLoginActivity.regidHMS);
                jsonObject.put("fk_idTiposTokenNotificacao", 2);
            }
            jsonObject.put("newVersion", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = "";
        RestClient.postJson(context, Constants.BASE_URL, Constants.LOGIN_URL_CLIENT, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int status = 0;
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (Integer.parseInt(jsonResponse.getString("successLoginUserClient")) != 0) {
                        String token = jsonResponse.getString("token");
                        prefs.edit().putString("accessToken", token).commit();
                        RestClient.currentToken = token;
                        Log.d("RESTCLIENT", "accessToken renewed");
                        status = 1;
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
                finish(progressDialog, status);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("RESTCLIENT", "token renewal failed: " + statusCode);
                finish(progressDialog, 0);
            }
        });
    }

    /** Dismisses the dialog, empties the observer list and tells each observer the status. */
    private void finish(ProgressDialog progressDialog, int status) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the dialog's window is already gone
            }
        }
        ArrayList<TokenObserver> toNotify = new ArrayList<TokenObserver>(observers);
        observers.clear();
        for (TokenObserver observer : toNotify) {
            observer.onTokenChange(status);
        }
    }
}
