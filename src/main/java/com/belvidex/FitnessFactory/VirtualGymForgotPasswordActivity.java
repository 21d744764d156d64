/*
 * Lets a gym member request password recovery. On creation it fetches the gym list from the
 * server. On submit it posts the customer number, plus the chosen gym name when there are several
 * gyms. If the server accepts, it opens VirtualGymInsertEmail with the returned username and
 * email. Both requests go through RestClient.postJson to Constants.BASE_URL with
 * RestClient.currentToken cleared first. The AllGyms list filled by the first response is shared
 * state: its size decides whether the gym picker is shown, what chooseGym offers, and whether
 * gymName is sent and forwarded, while the picked gym exists only as the picker button's text.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymForgotPasswordActivity extends AppCompatActivity {
	
	static final int DATE_DIALOG_ID = 100;
	private ProgressBar progressBar;
	/**
	 * Not a spinner widget but a Button whose text holds the chosen gym; ForgotPasswordRequest
	 * compares that text with the select_gym_label string to detect that no gym was picked.
	 */
	private Button spinner_gyms;
	private EditText editTextCustomerNumber;
	private String numSocio;
	private Button bt_sendForgotPassword;
	private String errorMsg;
	private String errorTitle;
	private ProgressDialog progressdialog;
	/**
	 * Assigned only in the gym list success handler, so it is null until that response arrives;
	 * chooseGym and ForgotPasswordRequest both read it.
	 */
	private ArrayList<String> AllGyms;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Phones are locked to portrait; onResume repeats the same check.
		if(!ConstantsNew.tablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        setContentView(R.layout.forgot_password);
        // Must run before any field is used below, since it binds the view fields from the layout
        // set just above.
        importarAssets();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Blocks the screen until the gym list response is handled. Codes 0 and 1, an unreadable
        // response and onFailure dismiss it.
        progressdialog = ProgressDialog.show(VirtualGymForgotPasswordActivity.this, "",getString(R.string.load_info_progress_dialog_message));
        // Stays hidden unless the gym list holds two or more names; with a single gym the request
        // needs no gym name.
        spinner_gyms.setVisibility(View.GONE);
        
        getAllGyms();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if(!ConstantsNew.tablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	public void importarAssets(){
		
	    spinner_gyms = (Button) findViewById(R.id.spinner_gyms);
	    editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
	    bt_sendForgotPassword = (Button)findViewById(R.id.bt_sendForgotPassword);
	    progressBar = (ProgressBar)findViewById(R.id.progressBarForgotPassword);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	// Goes back to the login screen; CLEAR_TOP finishes the activities above an existing
        	// login activity in the task, this one included.
        	Intent intent = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
        	
            break;
		}
		// Every item, Home included, still reaches the superclass after any handling above.
		return super.onOptionsItemSelected(item);
	}
	
	private void getAllGyms() {
		
		JSONObject params = new JSONObject();
	
		// The request body is an empty JSON object, "{}".
		StringEntity se = new StringEntity(params.toString(), "UTF-8");
		
		RestClient.currentToken = "";

		RestClient.postJson(this, Constants.BASE_URL,
			"apiUsers.php?method=getAllGyms", se,
			new AsyncHttpResponseHandler() {
		
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	String responseString = "";
				try {
					// If decoding fails, responseString stays empty, so the JSON parse below
					// throws and ends in the catch branch.
					responseString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// A new list is built on each success response, so names from an earlier response
				// are never kept.
				AllGyms = new ArrayList<String>();
		        
		        try {
					JSONObject jobj = new JSONObject(responseString);
					String varSuccess = jobj.getString("successGetAllGyms");

					if (Integer.parseInt(varSuccess)==0) {
						
						progressdialog.dismiss();
						
						// The screen closes once the warning about the gym list is acknowledged.
						showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.gym_list_error_dialog));
						
						return;
					} else if (Integer.parseInt(varSuccess)==1) {
						
						// Each element's descricao becomes one entry, in the order the server sent
						// them.
						JSONArray jArray = jobj.getJSONArray("getAllGyms");
						for (int i=0; i < jArray.length(); i++)
				        {					        		
							JSONObject oneObject = jArray.getJSONObject(i);

							AllGyms.add(oneObject.getString("descricao"));
						}
						
						// get only gym name
						if(AllGyms.size() > 1) {
							
							ArrayList<String> AllGyms_aux = new ArrayList<String>();
							
							for (String d : AllGyms) {
								if (d.contains(" - ")) {
									// Keeps the second piece: "12 - Downtown" gives "Downtown",
									// while "A - B - C" gives "B" and drops the rest.
									AllGyms_aux.add(d.split(" - ")[1]);
								} else {
									AllGyms_aux.add(d);
								}
							}
							
							AllGyms = (ArrayList<String>)AllGyms_aux.clone();
						}
						
						progressdialog.dismiss();
						// An empty or one-name list leaves the picker hidden.
						if (AllGyms.size() > 1)
							spinner_gyms.setVisibility(View.VISIBLE);
						
						return;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// Records the title and closes the screen once the warning is acknowledged.
					errorTitle = "Error regist";
					progressdialog.dismiss();
					showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.gym_list_error_dialog));
				} 	
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when the request fails

		    	progressdialog.dismiss();
		    	
		    	// AsyncHttpResponseHandler also routes non-2xx statuses here, so any failed
		    	// request closes the screen once acknowledged.
		    	showAlertDialogMessageOk(getString(R.string.warning), getString(R.string.server_comunication_error_message));
		    }
		});
	}
	
	public void chooseGym(View v) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Names are listed in AllGyms order, so the clicked position indexes straight back into
		// AllGyms.
		builder.setTitle(getString(R.string.select_gym_label)).setItems(AllGyms.toArray(new String[AllGyms.size()]), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// The choice is stored only as the button text, which ForgotPasswordRequest later
				// sends as gymName.
				spinner_gyms.setText(AllGyms.get(position));
			}
		});
		
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

    /**
     * Hide the keyboard from the screen
     */
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try
        {
            // getCurrentFocus() returns null when no view has focus; the exception that follows is
            // caught and printed, and the keyboard is left as it is.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }
    
    /**
     * The empty customer number check runs here before ForgotPasswordRequest checks the gym, so a
     * missing number is reported first.
     */
    public void sendForgotPasswordRequest(View view) throws UnsupportedEncodingException, JSONException {
    	
		// hide the keyboard
		this.hideKeyboard();
    	
    	// check numero socio
    	if (editTextCustomerNumber.length()==0) {
    		
    		Toast.makeText(this, R.string.indicate_n_client_error_toast, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	ForgotPasswordRequest();
    }

	
	public void ForgotPasswordRequest() throws JSONException {
		
		errorMsg = null;
		
		JSONObject params = new JSONObject();
		
		// The gym check runs before the button is disabled and the progress bar shown, so a failed
		// check leaves the form usable.
		if (AllGyms.size() > 1) {
			
			if (spinner_gyms.getText().toString().equals(getString(R.string.select_gym_label))) {
				
				showAlertDialogMessage(getString(R.string.warning), getString(R.string.select_gym_error_dialog));
				progressBar.setVisibility(View.GONE);
				return;
			}
			
			params.put("gymName", spinner_gyms.getText().toString());
		}
		
		// Both callbacks re-enable it, so only one recovery request can be pending from this
		// button.
		bt_sendForgotPassword.setEnabled(false);	
		
		errorMsg = null;
		errorTitle = null;
		progressBar.setVisibility(View.VISIBLE);
		
		numSocio = editTextCustomerNumber.getText().toString();
	
		// With several gyms the body looks like {"gymName":"Downtown","numSocio":"1234"}; with one
		// gym it carries only numSocio.
		params.put("numSocio", numSocio);
		
		StringEntity se = new StringEntity(params.toString(), "UTF-8");
		
		RestClient.currentToken = "";

		RestClient.postJson(this, Constants.BASE_URL,
			"apiUsers.php?method=generateTokenToRecoverPassword", se,
			new AsyncHttpResponseHandler() {
		
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        // called when response HTTP status is "200 OK"
		    	String responseString = "";
		    	try {
					responseString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

		    	// Restored before parsing, so every outcome, a parse error included, leaves the
		    	// form ready for another try.
		    	progressBar.setVisibility(View.GONE);
				bt_sendForgotPassword.setEnabled(true);	
		        
		        try {
					JSONObject jobj = new JSONObject(responseString);
					String varSuccess = jobj.getString("successGenerateTokenToRecoverPassword");
					
					// Codes 0, 2, 3 and 4 each show a dialog that only dismisses, keeping the user
					// here; any other code shows nothing.
					if (Integer.parseInt(varSuccess)==0) {
					    
						showAlertDialogMessage(getString(R.string.renew_password_dialog_title), getString(R.string.n_already_exits_dialog_message));
						return;
					} else if (Integer.parseInt(varSuccess)==1) {
						
						JSONArray jArray = jobj.getJSONArray("generateTokenToRecoverPassword");
						String encEmail = "";
						String username = "";
						// With several entries the last one's values are kept; an empty array
						// forwards two empty strings.
						for (int i=0; i < jArray.length(); i++)
				        {					        		
							JSONObject oneObject = jArray.getJSONObject(i);
							
							encEmail = oneObject.getString("encEmail");
							username = oneObject.getString("username");
						}

						Intent intent = new Intent(getApplicationContext(), VirtualGymInsertEmail.class);
						intent.putExtra("numSocio", editTextCustomerNumber.getText().toString());
						intent.putExtra("username", username);
						intent.putExtra("email", encEmail);
						if (AllGyms.size() > 1) {
							// This is the same view as spinner_gyms, so the forwarded gym is the
							// one sent in the request.
							intent.putExtra("gymName", ((Button)findViewById(R.id.spinner_gyms)).getText().toString());
						}
						startActivity(intent);

						return;
					} else if (Integer.parseInt(varSuccess)==2) {
					    
						showAlertDialogMessage(getString(R.string.renew_password_dialog_title), getString(R.string.n_inactive_dialog_message));
						return;

					} else if (Integer.parseInt(varSuccess)==3) {
					    
						showAlertDialogMessage(getString(R.string.renew_password_dialog_title), getString(R.string.account_do_not_exists_dialog_message));
						return;
					} else if (Integer.parseInt(varSuccess)==4) {
					    
						showAlertDialogMessage(getString(R.string.renew_password_dialog_title), getString(R.string.no_email_dialog_message));
						return;
					} 
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed reply or a missing success field is reported as a communication
					// error.
					errorTitle = "Error regist";
					showAlertDialogMessage(getString(R.string.warning), getString(R.string.server_comunication_error_message));
				} 	
				
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // called when the request fails
				
		    	progressBar.setVisibility(View.GONE);
				bt_sendForgotPassword.setEnabled(true);	
				
		    	showAlertDialogMessage(getString(R.string.warning), getString(R.string.server_comunication_error_message));
		    }
		});
	}
	
	/**
	 * Unlike showAlertDialogMessageOk, Ok here only dismisses the dialog, so the user stays on the
	 * form.
	 */
	private void showAlertDialogMessage(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setPositiveButton(
		    "Ok",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    });
	
		builder1.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}
	
	/**
	 * Pressing Ok also finishes the activity, and the dialog cannot be cancelled otherwise.
	 * showAlertDialogMessage only dismisses the dialog.
	 */
	private void showAlertDialogMessageOk(String title, String msg) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setTitle(title);
		builder1.setMessage(msg);
		builder1.setCancelable(false);
		builder1.setPositiveButton(
		    "Ok",
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	finish();
		        }
		    });
	
		builder1.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}
}
