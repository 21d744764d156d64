/*
 * Shows a store product page in a WebView, which loads only once an access token is available.
 * onCreate binds the views, then requestProzisToBuyProduct opens a progress dialog, configures the
 * WebView, registers this activity with the shared AccessTokenUtilities instance and asks it for a
 * token. The token result arrives in onTokenChange. State 1 loads the stored URL with a bearer
 * header read from shared preferences. Any other state clears session data and returns to the
 * login screen. onDestroy removes the observer registration.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import java.util.HashMap;
import java.util.Map;

public class VirtualGymSupplementationBuyProductActivity extends Activity implements TokenObserver {

    private WebView webViewBuyProduct;
    private TextView textViewProduct;

    //Progress Dialog
    private ProgressDialog progressDialog;
    private String urlFinal;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, and onResume applies the lock again.
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.supplementation_buy_product);
        this.importarAssets();
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras; the supplementation fragment sets both keys, with
        // the search term as category_and_product.
        String category_and_product = extras.getString("category_and_product");
        String product_url = extras.getString("product_url");
        // importarAssets must run first, because this call configures webViewBuyProduct.
        this.requestProzisToBuyProduct(product_url);
        this.textViewProduct.setText(category_and_product);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        if (mAccessTokenUtilities != null) {
            // Unregisters so the shared token utility no longer calls back into a destroyed
            // activity.
            mAccessTokenUtilities.removeObserver(this);
        }
        super.onDestroy();
    }

    public void importarAssets() {
        webViewBuyProduct = (WebView) this.findViewById(R.id.webViewBuyProduct);
        textViewProduct = (TextView) this.findViewById(R.id.textViewProduct);
    }

    public void requestProzisToBuyProduct(String url) {
        progressDialog = ProgressDialog.show(VirtualGymSupplementationBuyProductActivity.this, "", "Estamos a carregar o seu produto...");
        WebSettings webSettings = webViewBuyProduct.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webViewBuyProduct.setBackgroundColor(Color.argb(0, 255, 255, 255));

        // Resets the shared static counter on AccessTokenUtilities before a new token is
        // requested.
        AccessTokenUtilities.maxRequest=0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        // Registration comes before generateAccessToken so the resulting state change reaches
        // onTokenChange.
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);

        // Stored for onTokenChange, which performs the actual load once the token is ready.
        this.urlFinal = url;
        webViewBuyProduct.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog stays up from the token request until the first page finishes
                // loading.
                progressDialog.dismiss();
            }
        });
    }

    public void closeActivity(View view) {
        finish();
    }

    @Override
    public void onTokenChange(Integer state) {
        // Only state 1 leads to loading the page; every other value is handled as a failed token.
        if (state == 1) {
            final SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // If no token is stored, the header carries the literal default text instead.
            headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
            // The load is posted to the WebView so it runs on the UI thread, whichever thread
            // delivers the token callback.
            webViewBuyProduct.post(new Runnable() {
                @Override
                public void run() {
                    webViewBuyProduct.loadUrl(urlFinal, headers);
                }
            });
        } else {
            // Clears the cached training plan, the stored password and title, and sets the
            // first-time menu flag.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            prefs.edit().remove("password").apply();
            prefs.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu=true;

            Intent mainMenuIntent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // Combined with finish, CLEAR_TOP returns the user to an existing login activity
            // instead of stacking a new one.
            mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(mainMenuIntent);
        }
    }
}
