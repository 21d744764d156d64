/*
 * Shows an inquiry page in a WebView, loading the URL passed in the "url" extra and keeping all
 * link navigation inside that view. The page reports results back through console messages of the
 * form "status##message", which close the screen with a toast or show a dialog. The status also
 * sets a static flag that tells the inquiry history screen whether to refresh. The activity
 * finishes at once when started without extras.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class VirtualGymAnswerInquiryActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    String url;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inquiry_webview);

        // Masking screenLayout isolates the size class, so large and extra-large screens get
        // landscape and smaller ones portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run before webView is used below, since the field is only assigned there.
        VirtualGymAnswerInquiryActivity.this.importAssets();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            this.url = extras.getString("url");
            // getInt yields 0 when the key is absent, which picks the first title below.
            int id_inqueritoRespondido = extras.getInt("respondido");

            // The WebView stays hidden behind the progress bar until onPageFinished swaps them.
            webView.setVisibility(View.GONE);

            webView = (WebView) this.findViewById(R.id.webView);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

            // Alpha 0 makes the background fully transparent, so the layout shows through.
            webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

            webView.setWebViewClient(new WebViewClient() { // Set the webView client

                // When a link is clicked, the page is loaded on the same webview
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps every followed link in this
                    // WebView.
                    view.loadUrl(url);
                    return true;
                }

                public void onPageFinished(WebView view, String url) {

                    // Runs for each finished page, so the progress bar is hidden after the first
                    // load.
                    VirtualGymAnswerInquiryActivity.this.progressBar.setVisibility(View.GONE);
                    VirtualGymAnswerInquiryActivity.this.webView.setVisibility(View.VISIBLE);

                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage cmsg) {

                    String cMessage = cmsg.message();
                    // Only messages with exactly one "##" separator are acted on; anything else is
                    // swallowed, because true is still returned. The part before the separator
                    // must parse as an integer.
                    String array[] = cMessage.split("##");
                    String message = "";
                    if (array.length == 2) {
                        message = array[1];

                        // For example "1##Saved" sets the refresh flag, finishes and toasts
                        // "Saved", while "2##Error" clears the flag and shows "Error" in a dialog.
                        if (Integer.parseInt(array[0]) == 1)
                            //Make the Inquiry history page refresh when resumed.
                            VirtualGymInquiryHistory.updateOnResume = true;
                        else
                            VirtualGymInquiryHistory.updateOnResume = false;

                        // On a status of 1 or 0 the webView is closed and the message is shown in a toast,
                        // any other status shows the message in a dialog
                        if (Integer.parseInt(array[0]) == 1 || Integer.parseInt(array[0]) == 0) {
                            // The toast is attached to the application window, so it still shows
                            // after this activity finishes.
                            VirtualGymAnswerInquiryActivity.this.finish();
                            Toast.makeText(VirtualGymAnswerInquiryActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                            showAlertDialogMessage("", message);
                    }

                    return true;
                }
            });

            Log.d("RESTCLIENT", this.url);

            // Posting defers the load to the view's message queue, after onCreate has finished
            // setting up the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });

            //Verificar se é um inquerito respondido ou não
            if (id_inqueritoRespondido != 1) {
                getSupportActionBar().setTitle(R.string.answer_inquiry_1);
            } else {
                getSupportActionBar().setTitle(R.string.answer_inquiry_2);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            VirtualGymAnswerInquiryActivity.this.finish();
        }


    }

    private void importAssets() {
        webView = (WebView) this.findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the Ok button is the only way to dismiss the dialog.
        builder.setCancelable(false);

        // The empty listener is enough because the dialog closes itself when a button is pressed.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();

        alert.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the item menu buttons

        if (Integer.valueOf(item.getItemId()) == android.R.id.home) { // When the home button is pressed
            // Finishing returns to whichever screen started this one.
            VirtualGymAnswerInquiryActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
