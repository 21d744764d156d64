/*
 * Collects a member's email, tax number (NIF) and mobile number, prefilled from shared
 * preferences, and saves them back when they pass validation. When the stored commissionMode is
 * anything other than "0", it also shows a spinner of the gym's employees, loaded by
 * getAllEmployees, so the member can record which employee helped them. Submitting stores the
 * fields and the chosen employee number, then returns RESULT_OK. If the employee reply reports a
 * status outside 2xx, the screen registers as a token observer and asks for a new access token.
 * onTokenChange then either repeats the request or, when renewal fails, clears login data and
 * returns to the main login screen.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInsertEmailAndTelephone extends AppCompatActivity implements TokenObserver {
    private EditText editTextEmail;
    private EditText itemNIF;
    private EditText editTextTelephone;
    /**
     * Marks which request is waiting on a token renewal: 1 means getAllEmployees, null means none.
     * onTokenChange reads and clears it.
     */
    private Integer requestToReload = null;


    private Spinner spinnerProf;

    private TextView textViewInfoProf;
    private View viewProf;

    /**
     * Set only when a renewal starts; this screen registers itself on it as an observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Holds one employee from the server reply; here it is used to build spinner labels of the
     * form id - name (role).
     */
    public class Funcionario {
        private int _id;
        private String _name;
        private String _cargo;

        Funcionario(int id, String name, String cargo) {
            this._id = id;
            this._name = name;
            this._cargo = cargo;
        }

        public void setId(int id) {
            this._id = id;
        }

        public int getId() {
            return this._id;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getName() {
            return this._name;
        }

        public String getCargo() {
            return this._cargo;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Every value this class reads or saves lives in this one private preferences file.
        SharedPreferences preferences = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.insert_email_and_password);

        importarAssets(); // Import the views.

        itemNIF.setText(preferences.getString("NIF", ""));
        editTextEmail.setText(preferences.getString("email", ""));
        editTextTelephone.setText(preferences.getString("numeroTelemovel", ""));

        // A missing commissionMode counts as "0", so the employee section stays hidden and no
        // employee request is made.
        if(preferences.getString("commissionMode", "0").equals("0")){
            spinnerProf.setVisibility(View.GONE);
            textViewInfoProf.setVisibility(View.GONE);
            viewProf.setVisibility(View.GONE);
        } else {
            spinnerProf.setVisibility(View.VISIBLE);
            textViewInfoProf.setVisibility(View.VISIBLE);
            viewProf.setVisibility(View.VISIBLE);

            getAllEmployees();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    public void importarAssets() {
        itemNIF = (EditText) findViewById(R.id.editTextNIF);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextTelephone = (EditText) findViewById(R.id.editTextTelephone);
        spinnerProf = (Spinner) findViewById(R.id.spinnerProf);
        textViewInfoProf = (TextView) findViewById(R.id.textViewInfoProf);
        viewProf = findViewById(R.id.viewProf);
    }

    /**
     * Checks, in order, the email format, a phone of exactly 9 characters and a NIF of exactly 9
     * characters. The first failure shows its toast and stops there.
     */
    public void sendEmailForgotPassword(View v) {
        hideKeyboard();

        if (!isEmailValid(editTextEmail.getText().toString())) {
            Toast.makeText(getApplicationContext(), R.string.insert_valid_email_toast, Toast.LENGTH_SHORT).show();
        } else {
            if (editTextTelephone.getText().toString().length() != 9) {
                Toast.makeText(getApplicationContext(), R.string.insert_valida_phone, Toast.LENGTH_SHORT).show();
            } else {
                if (itemNIF.getText().toString().length() != 9) {
                    Toast.makeText(getApplicationContext(), R.string.insert_valid_nif, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.data_validated_toast_message, Toast.LENGTH_SHORT).show();

                    SharedPreferences preferences = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // These saved values are the ones onCreate fills the fields with the next
                    // time.
                    editor.putString("email", editTextEmail.getText().toString());
                    editor.putString("NIF", itemNIF.getText().toString());
                    editor.putString("numeroTelemovel", editTextTelephone.getText().toString());

                    editor.apply();

                    // The earlier employee choice is removed first, so when the spinner is hidden
                    // no older number remains stored. The same editor is reused, so this commit
                    // also writes anything still pending on it.
                    editor.remove("numFuncionarioAjuda").commit();

                    if(spinnerProf.getVisibility() == View.VISIBLE){
                        // No selected item means fieldSpinner set no adapter, because the list
                        // held only the placeholder; that case also stores "0".
                        if(spinnerProf.getSelectedItem() != null && !spinnerProf.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.insert_email_tel_1))) {
                            // Labels have the form id - name (role), so the part before the first
                            // " - " is the employee number; for example "12 - Ana (PT)" gives
                            // "12".
                            String[] parts = spinnerProf.getSelectedItem().toString().split(" - ");
                            String numFuncionario = parts[0];

                            editor.putString("numFuncionarioAjuda", numFuncionario.trim()).commit();
                        } else {
                            // Choosing the insert_email_tel_1 entry, or having no entry to choose, stores "0".
                            editor.putString("numFuncionarioAjuda", "0").commit();
                        }
                    }

                    // The caller gets RESULT_OK only here; leaving by back or the home arrow sets
                    // no result, which Android reports as RESULT_CANCELED.
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";    //  Validação email costume
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    public void finishActivity(View v) {
        finish();
    }

    /**
     * Esconde o teclado aquando da introdução da password / email / NIF.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the employees of the member's gym, using the numSocio and access token stored in
     * preferences. The list always starts with the no-help entry, and fieldSpinner fills the
     * spinner only when at least one employee follows it.
     */
    public void getAllEmployees() {
        final ArrayList<String> getAllEmployeesList = new ArrayList<>();

        final SharedPreferences preferences = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        final String numSocio = preferences.getString("numSocio", "");

        // Request all employees of the client's gym from the server.
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllEmployeesOfGymByNumSocio", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultado = "";
                try {
                    resultado = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Token has expired and must be renewed
                try {
                    JSONObject jsonServerObj = new JSONObject(resultado);
                    // A reply that carries a status field outside 200..299, such as 401, is
                    // treated as an expired token rather than as data.
                    if (jsonServerObj.has("status")) {
                        if (jsonServerObj.getInt("status") < 200 || jsonServerObj.getInt("status") > 299) {
                            // If the token expires, start the renewal process
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertEmailAndTelephone.this);

                            // Set before the renewal starts so onTokenChange knows to call
                            // getAllEmployees again.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertEmailAndTelephone.this, getApplicationContext(), null);

                            return; // return because te token has expired and is needed to generate a new token.
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON falls through to the next block, which fails the
                    // same way and leaves the spinner empty.
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonobject = new JSONObject(resultado);
                    int success = Integer.parseInt(jsonobject.getString("successGetAllEmployeesOfGymByNumSocio"));

                    // 0 still passes the single placeholder to fieldSpinner, which then shows the
                    // no-employee toast instead of filling the spinner.
                    if (success == 0) {
                        getAllEmployeesList.add(getString(R.string.no_help_from_employee_spinner_message));

                        fieldSpinner(getAllEmployeesList);
                    } else if (success == 1) {
                        JSONObject obj = new JSONObject(resultado);

                        JSONArray trainingPlansArray = obj.getJSONArray("getAllEmployeesOfGymByNumSocio");

                        getAllEmployeesList.add(getString(R.string.no_help_from_employee_spinner_message));

                        // Each entry needs numFuncionario, nickname and cargo; a missing key ends
                        // parsing in the catch below, and no list is shown.
                        for (int i = 0; i < trainingPlansArray.length(); i++) {
                            JSONObject jsonobject2 = trainingPlansArray.getJSONObject(i);

                            Funcionario f = new Funcionario(Integer.parseInt(jsonobject2.getString("numFuncionario")),
                                    jsonobject2.getString("nickname"),
                                    jsonobject2.getString("cargo"));
                            getAllEmployeesList.add(f.getId() + " - " + f.getName() + " (" + f.getCargo() + ")");
                        }
                        fieldSpinner(getAllEmployeesList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network failures are ignored, so the spinner stays empty and submitting stores "0".
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * A size of 1 or less means only the placeholder was added, so the toast is shown and no
     * adapter is set.
     */
    public void fieldSpinner(ArrayList<String> getAllEmployeesList)
    {
        if(getAllEmployeesList.size() <= 1)
        {
            Toast.makeText(this, R.string.no_employee_toast_message, Toast.LENGTH_LONG).show();
        }
        else
        {
            ArrayAdapter dataAdaptEmployeesList = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getAllEmployeesList);
            dataAdaptEmployeesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerProf.setAdapter(dataAdaptEmployeesList);
        }
    }

    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) { //The Token has ben renewed, makes the request again

            if (this.requestToReload != null && this.requestToReload == 1) {

                getAllEmployees();
            }
            // Cleared after any successful renewal, so a later renewal does not trigger a second
            // reload.
            this.requestToReload = null;
        } else { //The token renewal has fail.
            // On failure the session is dropped: the training-plan singleton, the saved password
            // and mTitle are removed and the menu flag is reset. The main login screen is then
            // opened with CLEAR_TOP.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            final SharedPreferences infoAparelhoSP = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            infoAparelhoSP.edit().remove("password").apply();
            infoAparelhoSP.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true; //Important reset the flag.

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }
    }
}
