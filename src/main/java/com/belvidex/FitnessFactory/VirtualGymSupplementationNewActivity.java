/*
 * Shows the supplement store in a WebView and offers a menu entry for the member's recommended
 * supplements. onCreateView reads the store address from ConstantsNew. Without an address, it
 * hides the WebView, disables the menu entry and shows a warning; with one, it fetches
 * recommendations and loads the store. getAllRecomendations fills the static recomendations list
 * read by the recommendations activity, and sets hasRecomendations, which controls the menu
 * entry's visibility. A reply status outside 2xx triggers a token refresh, and requestToReload
 * marks that onTokenChange must retry the fetch. A term picked in the recommendations screen is
 * URL-encoded into a search pattern and opened in VirtualGymSupplementationBuyProductActivity.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymSupplementationNewActivity extends Fragment implements TokenObserver {
    private WebView webView;
    private SharedPreferences prefs;
    private String url;
    private String numSocio;
    private View rootView;

    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    /**
     * Static so VirtualGymSupplementationRecommendationsActivity can read it directly; each fetch
     * replaces it with a new list.
     */
    public static java.util.ArrayList<String> recomendations;
    boolean hasRecomendations = false;

    /**
     * Cleared when there is no store address, so the recommendations entry stays hidden even if
     * recommendations exist.
     */
    public boolean canInteract = true;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        rootView = inflater.inflate(R.layout.supplementation_new, container, false);
        setHasOptionsMenu(true);

        // The literal text "null" counts as no store address, the same as a missing one.
        if (ConstantsNew.identificadorProzizNovo.equals("null")) {
            this.url = null;
        } else {
            this.url = ConstantsNew.identificadorProzizNovo;
        }
        importAssents();
        return rootView;
    }

    //Creation of menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.supplementation_new_menu, menu);
        // The entry is shown only when both flags are true; invalidateOptionsMenu calls elsewhere
        // re-run this check after either flag changes.
        menu.findItem(R.id.goToRecomendations).setVisible(hasRecomendations && canInteract);
    }

    //Action choosed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Open the list of supplementation recommendations
        if (Integer.valueOf(id) == R.id.goToRecomendations) {

            Intent supplementationRecomendationsActivity = new Intent(getContext(), VirtualGymSupplementationRecommendationsActivity.class);
            startActivityForResult(supplementationRecomendationsActivity, ConstantsNew.VirtualGymSupplementationRecommendationsActivityRequest);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Wait for recomendation activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantsNew.VirtualGymSupplementationRecommendationsActivityRequest) {
            // The recommendations screen sends noRec 0 from its back and home paths, so this toast
            // appears only for a result that carries 1.
            if (resultCode == ConstantsNew.VirtualGymSupplementationRecommendationsActivityResultNotOK) {
                Bundle extras = data.getExtras();
                Integer noRec = 0;
                if (extras != null) {
                    noRec = extras.getInt("noRec");
                }
                if (noRec == 1) {
                    Toast.makeText(getContext(), "Não tem recomendações", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == ConstantsNew.VirtualGymSupplementationRecommendationsActivityResultOK) {
                Bundle extras = data.getExtras();
                String search = "";
                if (extras != null) {
                    search = extras.getString("search");
                }
                // Empty terms and the literal text "null" are ignored.
                if (!search.equals("") && !search.equals("null")) {
                    // An empty search pattern disables opening the store search.
                    if (!ConstantsNew.serchPattern.equals("")) {
                        try {
                            String searchEncoded = URLEncoder.encode(search, "UTF-8");
                            // The store's search page for the term opens in the product screen.
                            Intent buyProduct = new Intent(getContext(), VirtualGymSupplementationBuyProductActivity.class);
                            buyProduct.putExtra("category_and_product", search);
                            // Example: the pattern ".../search?q=%%search%%" with the term "Whey
                            // Protein" becomes ".../search?q=Whey+Protein", because URLEncoder
                            // turns spaces into plus signs.
                            buyProduct.putExtra("product_url", ConstantsNew.serchPattern.replace("%%search%%", searchEncoded));
                            startActivity(buyProduct);

                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported on the platform, so this path only logs.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs from onCreateView after rootView is inflated and url is set. numSocio is read here
     * because getAllRecomendations sends it.
     */
    public void importAssents() {
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        this.numSocio = prefs.getString("numSocio", "0");
        webView = (WebView) rootView.findViewById(R.id.webView);

        // From API 21, third-party cookies are enabled for this WebView only; older versions just
        // enable cookies globally.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        if (this.url == null) {
            canInteract = false;
            // Rebuilds the menu so the now-false canInteract hides the recommendations entry.
            getActivity().invalidateOptionsMenu();
            webView.setVisibility(View.GONE);
            this.showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.loja_indes));
        } else {
            getAllRecomendations();
            // Show webview
            webView.setVisibility(View.VISIBLE);
            // Display supplements orders store
            configStore();
        }
    }

    /**
     * Loads a web-page into the WebView by giving it the "url" to it
     */
    public void configStore() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Logs the finished page and the value of one cookie for the store domain, read
                // through getCookie.
                Log.d("URL_PROZIS", url);
                Log.d("URL_PROZIS_COOKIE", String.valueOf(getCookie("https://www.prozis.com", "__cph_ot")));
                if (Build.VERSION.SDK_INT >= 21) {
                    // On API 21 and later, flush writes the in-memory cookies to persistent
                    // storage after each page.
                    CookieManager.getInstance().flush();
                }
            }
        });
        // Load the page on the UI thread
        webView.post(new Runnable() {
            @Override
            public void run() {
                // This url is the fragment field, not the onPageFinished parameter.
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Create a simple alert dialog message
     */
    private void showAlertDialogMessageOk(String title, String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setTitle(title);
        builder1.setMessage(message);
        // The button only closes the dialog.
        builder1.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int block) {

                    }
                });
        builder1.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Splits the cookie header on ";" and each entry on "=". Matching uses contains, so any entry
     * whose text includes the name matches, and the last match wins. Example: "a=1; __cph_ot=xyz"
     * yields "xyz". The value is cut at a second "=", and null is returned when nothing matches.
     */
    public String getCookie(String siteName, String CookieName) {
        String CookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if (cookies != null) {
            String[] temp = cookies.split(";");
            for (String ar1 : temp) {
                if (ar1.contains(CookieName)) {
                    String[] temp1 = ar1.split("=");
                    if (temp1.length > 1) {
                        CookieValue = temp1[1];
                    }
                }
            }
        }
        return CookieValue;
    }

    public void getAllRecomendations() {
        // The list is replaced before the request, so the recommendations screen sees an empty
        // list until the reply is parsed.
        recomendations = new ArrayList<>();
        final RequestParams params = new RequestParams();
        params.put("numSocio", this.numSocio);

        final SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Sets the shared RestClient token from preferences, or the literal default when none is
        // stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiNutrition.php?method=getRecomendedSupplementations", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // The reply is ignored if the fragment is no longer attached.
                if (getActivity() == null) {
                    return;
                }
                String responseStrBody = "";
                try {
                    // If decoding fails, the body stays empty, both JSON parses fail, and the menu
                    // entry ends up hidden.
                    responseStrBody = new String(responseBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(responseStrBody);
                    // A status field outside 200–299, such as 401, refreshes the token and stops
                    // here. A reply without a status field is parsed normally.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymSupplementationNewActivity.this);
                        // The flag is set before the token request so onTokenChange knows to retry
                        // the fetch.
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), null);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(responseStrBody);
                    // A missing flag throws JSONException, which hides the entry like a failure.
                    Integer success = obj.getInt("successGetRecomendedSupplementations");

                    if (success == 1) {
                        JSONArray jsonArray2 = obj.getJSONArray("getRecomendedSupplementations");
                        // An empty array hides the entry, just like a failed request.
                        if (jsonArray2.length() == 0) {
                            hasRecomendations = false;
                            getActivity().invalidateOptionsMenu();
                        } else {
                            for (int i = 0; i < jsonArray2.length(); i++) {
                                JSONObject objRec = (JSONObject) jsonArray2.get(i);
                                String str = objRec.getString("descricao");
                                // Only each item's descricao text is kept, and it becomes the
                                // search term later.
                                recomendations.add(str);
                            }
                            hasRecomendations = true;
                            getActivity().invalidateOptionsMenu();
                        }
                    } else {
                        hasRecomendations = false;
                        getActivity().invalidateOptionsMenu();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hasRecomendations = false;
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                if (getActivity() == null) {
                    return;
                }
                // Network failure hides the entry without retrying.
                hasRecomendations = false;
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onTokenChange(Integer state) {
        if (state == 1) {
            // The fetch is retried only when this fragment started the refresh. Clearing the flag
            // afterwards stops later state-1 notifications from fetching again.
            if (requestToReload != null && requestToReload == 1) {
                getAllRecomendations();
            }
            requestToReload = null;
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
