/*
 * Shows the page named by the "url" fragment argument in a WebView, or a warning dialog when that
 * argument is missing. onCreateView inflates the layout and reads the argument, and only then
 * calls importAssents, which needs both to choose a path. configStore sets up the WebView and
 * queues the page load.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VirtualGymGenericWebViewFragment extends Fragment {
	
	private View rootView;
	private WebView webView;
	private String url;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.supplementation_new, container,
				false);
		
		// Read before importAssents, which branches on it; a null value takes the warning path.
		url = getArguments().getString("url");
		
		importAssents();
		
		return rootView;
	}
	
	public void importAssents() {
		
		webView = (WebView)rootView.findViewById(R.id.webView);
		
		if (url == null) {
			
			webView.setVisibility(View.GONE);
			showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.loja_indes));
		} else {
			
			webView.setVisibility(View.VISIBLE);
			
			configStore();
		}
	}
	
	public void configStore() {
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Setting any WebViewClient keeps link navigation inside this WebView rather than handing
		// the URL to another app.
		webView.setWebViewClient(new WebViewClient() {

			@Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		    }
		    
		});
		
		// Posting defers the load to a later turn of the UI thread rather than running it inside
		// onCreateView.
		webView.post(new Runnable() {
			 
            @Override
            public void run() {
                webView.loadUrl(url);
            }
		});
	}
	
	private void showAlertDialogMessageOk(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setPositiveButton(
		    "Ok",
		    new DialogInterface.OnClickListener() {
		        // Ok only dismisses the dialog; the fragment stays open with its WebView hidden.
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    });
	
		builder1.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}
}
