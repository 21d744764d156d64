package com.belvidex.FitnessFactory.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * The one HTTP client of the app. Every call goes to a base URL plus a relative
 * "script.php?method=..." path. The base is the one given (Constants.BASE_URL), unless the Java
 * system property "fitnessfactory.base_url" names another one (it must end in "/").
 * Callbacks run on the Looper of the thread that makes the call (the UI thread).
 */
public class RestClient {

    /** System property that, when set and non-empty, replaces the base URL of every call. */
    static final String BASE_URL_PROPERTY = "fitnessfactory.base_url";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Token sent as "Authorization: Bearer &lt;token&gt;" with the next call. Callers set it from
     * the "accessToken" preference before each call, or to "" for calls made before login.
     */
    public static String currentToken = "";

    /** GET Constants.BASE_URL + relativeUrl with params appended to the query. */
    public static void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        setAuthorization();
        client.get(baseUrl(Constants.BASE_URL) + relativeUrl, params, responseHandler);
    }

    /** POST the JSON entity to baseUrl + relativeUrl. */
    public static void postJson(Context context, String baseUrl, String relativeUrl, HttpEntity entity,
                                AsyncHttpResponseHandler responseHandler) {
        setAuthorization();
        client.post(context, baseUrl(baseUrl) + relativeUrl, entity, Constants.CONTENT_TYPE_JSON, responseHandler);
    }

    /** The base URL to use: the system property's value when it is set, else the given one. */
    public static String baseUrl(String givenBaseUrl) {
        String setting = System.getProperty(BASE_URL_PROPERTY);
        if (setting != null && !setting.isEmpty()) {
            return setting;
        }
        return givenBaseUrl;
    }

    private static void setAuthorization() {
        client.removeHeader("Authorization");
        if (currentToken != null && !currentToken.isEmpty()) {
            client.addHeader("Authorization", "Bearer " + currentToken);
        }
    }
}
