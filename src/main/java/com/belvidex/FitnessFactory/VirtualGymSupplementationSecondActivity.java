/*
 * Runs the second step of a supplement checkout. It takes the cart from the launching Intent
 * (parallel arrays of titles, SKUs, flavors, quantities and prices, plus total, item count and
 * discount), lets the user choose a delivery method, and posts the order as JSON. Address delivery
 * uses a form that can be seeded from the "com.virtualgym" shared preferences. Pickup delivery
 * downloads the pickup locations, filters cities by postal-code prefix and shows the chosen
 * place's weekly hours. The dadosValidados flag, set through turnDados, gates the order button.
 * Confirming stores the delivery type, opens a contact screen, and that screen's result triggers
 * makeShopRequest; a response with a non-2xx status makes the activity wait for a token refresh
 * and then replay the request.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.PickMeLocation;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymSupplementationSecondActivity extends AppCompatActivity implements TokenObserver {
    Button itemEditarDados;
    Button itemValidarDados;
    EditText itemNIF;
    EditText editTextCodigoPostal;
    /**
     * A LinearLayout that acts as the order button; its click handler either opens the
     * confirmation dialog or shows why ordering is blocked.
     */
    LinearLayout efectuarEncomenda;
    RelativeLayout horariosRelativeLayout;

    /**
     * Holds the payment note for the current method; each branch of chooseMethod rewrites it.
     */
    private TextView itemLabel;
    TextView itemPickMeLocationAddress;
    TextView itemPickMeLocationTelefone;

    /**
     * Each option in chooseMethod makes exactly one of pontosRecolhaLinearLayout and
     * moradaLinearLayout visible and hides the other.
     */
    private RelativeLayout pontosRecolhaLinearLayout;
    private RelativeLayout moradaLinearLayout;
    /**
     * spinner_cidade and spinner_place are Buttons that open AlertDialog lists. Their text doubles
     * as the current selection, and the text of spinner_cidade is used as the key into
     * pickmelocations.
     */
    private Button spinner_cidade;
    private Button spinner_place;
    TextView numeroDeArtigosSmall;
    TextView textViewPrecoTotal;

    /**
     * Fourteen cells for opening hours, a morning and an afternoon cell for each of 2 to 6, S and
     * D; only configPlace fills them.
     */
    TextView itemPickMe2Morning;
    TextView itemPickMe2Noon;

    TextView itemPickMe3Morning;
    TextView itemPickMe3Noon;

    TextView itemPickMe4Morning;
    TextView itemPickMe4Noon;

    TextView itemPickMe5Morning;
    TextView itemPickMe5Noon;

    TextView itemPickMe6Morning;
    TextView itemPickMe6Noon;

    TextView itemPickMeSMorning;
    TextView itemPickMeSNoon;

    TextView itemPickMeDMorning;
    TextView itemPickMeDNoon;

    LinearLayout mainHorario;

    EditText nomeet;
    EditText moradaet;
    EditText codigoPostalet;
    EditText codigoPostal2et;
    EditText cidadeet;
    EditText telemovelet;
    EditText emailet;

    /**
     * Cart total as received from the caller; it is displayed as is and never recomputed here,
     * unlike the per-line prices in showDialogShoppingCart.
     */
    double precoTotal;
    String numeroArtigos;
    /**
     * City names from the last location download, sorted with a locale-aware Collator; a new set
     * is created at the start of every getAllPickMeLocations call.
     */
    TreeSet<String> cidadesSet;
    private ProgressDialog progressDialog;
    /**
     * Which request to replay after a token refresh, or null when nothing is pending;
     * onTokenChange reads it and resets it.
     */
    private Integer requestToReload = null;

    // first request is get all pick me locations
    // second request is insert order to prozis
    private Integer deliveryMethodToReload = null;
    /**
     * Set only by configPlace and read by makeShopRequest for pickup orders, so a place must be
     * chosen before a pickup order is sent.
     */
    private PickMeLocation pickMeLocationSelected;
    private Button chooseMethod;
    /**
     * A fraction, not a percentage: 0.1 means ten per cent off, since importAssets multiplies it
     * by 100 for the label and showDialogShoppingCart multiplies prices by 1 - discount.
     */
    Double discount;

    /**
     * Parallel arrays where index i of each describes one cart line; makeShopRequest and
     * showDialogShoppingCart loop to items.length and index the others with the same i, so none
     * may be shorter.
     */
    String[] items;
    String[] skus;
    String[] flavors;
    String[] quantidades;
    String[] prices;

    private String gymIdentifier;

    /**
     * Computed once in onCreate from the stored profile; it decides which of the two dialog
     * variants chooseMethod builds.
     */
    boolean dadosRecebidosPrefsValidados;

    /**
     * Result of the last postal-code filter: at most one postal code per distinct city, used only
     * to fill the city dialog.
     */
    HashMap<String, String> cidadeFiltrada;
    // HashMap<cidade, estabelecimentos>
    HashMap<String, ArrayList<PickMeLocation>> pickmelocations;
    /**
     * Postal code to city name, filled from the location download; a later location with the same
     * postal code overwrites the earlier entry.
     */
    HashMap<String, String> codCidade = new HashMap<String, String>();


    /**
     * Token helper singleton; it is fetched, and this activity is registered with it, only when a
     * response reports a bad status.
     */
    private Subject mAccessTokenUtilities;
    /**
     * True when the order button may proceed. It is changed only through turnDados, called from
     * checkDadosValidos, validateData, choosePickMeCity, choosePickMePlace and chooseMethod.
     */
    boolean dadosValidados;
    /**
     * Reason code from validateData: -1 for empty required fields, -2 for a malformed postal code;
     * the order button reads it to pick the error message.
     */
    int dadosValidadosValor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait and tablets may rotate; onResume applies the same rule
        // again.
        if (!ConstantsNew.tablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.supplementation_second_activity);


        // getDouble returns 0.0 when precoTotal or discount is missing, so a missing discount
        // counts as no discount.
        Bundle bundle = getIntent().getExtras();
        precoTotal = bundle.getDouble("precoTotal");
        numeroArtigos = bundle.getString("numeroArtigos");
        discount = bundle.getDouble("discount");

        items = getIntent().getStringArrayExtra("items");
        skus = getIntent().getStringArrayExtra("skus");
        flavors = getIntent().getStringArrayExtra("flavors");
        quantidades = getIntent().getStringArrayExtra("quantidades");
        prices = getIntent().getStringArrayExtra("prices");


        // importAssets binds every view and reads discount for the price label, so it must run
        // after discount is set and before any view field is used.
        importAssets();

        pickmelocations = new HashMap<String, ArrayList<PickMeLocation>>();

        // checkDadosValidos fills the form from preferences when they pass every check. The
        // turnDados(false) that follows still blocks ordering until a method is chosen.
        dadosRecebidosPrefsValidados = checkDadosValidos();
        turnDados(false);

        gymIdentifier = bundle.getString("gymIdentifier");

        // Shows the raw double, so a total of 22.5 appears as "22.5 €" followed by a newline and
        // two spaces.
        textViewPrecoTotal.setText(precoTotal + " €\n  ");
        numeroDeArtigosSmall.setText(numeroArtigos);
        ListView listview = (ListView) findViewById(R.id.supplementationListView);

        editTextCodigoPostal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Returns the city button to its prompt and hides the place button and opening
                // hours, so a city chosen under an earlier prefix is not kept after the filter
                // text changes.
                if (!editTextCodigoPostal.getText().equals(String.valueOf(s))) {
                    spinner_cidade.setText("Selecione uma cidade");
                    horariosRelativeLayout.setVisibility(View.INVISIBLE);
                    spinner_place.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Editing only blocks ordering again; the field contents are left as they are.
        itemEditarDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnDados(false);
            }
        });

        itemValidarDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateData();
            }
        });

        efectuarEncomenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if not recolha
                if (!chooseMethod.getText().toString().contains("Recolha")) {
                    // For address methods the form is validated again on every tap, which
                    // overwrites dadosValidados. For pickup the flag comes from choosePickMePlace.
                    // This check is case-sensitive on "Recolha", while the confirmation dialog
                    // lowercases the text.
                    validateData();
                }

                // A passing flag only opens the confirmation dialog; the order itself is sent
                // after the contact screen returns.
                if (dadosValidados) {
                    showConfirmMoradaDialog();
                } else {
                    // método de recolha
                    if(chooseMethod.getText().toString().contains("Recolha")) {
                        // For pickup, ordering is blocked only while no place has been chosen in
                        // the place dialog.
                        showAlertDialogMessage("Impossível efectuar encomenda", "Selecione um ponto de recolha.");
                    } else if (chooseMethod.getText().toString().toLowerCase().contains("morada")) {
                        // campos vazios
                        if (dadosValidadosValor == -1) {
                            showAlertDialogMessage("Campos por preencher", "Por favor, preencha todos os campos com asterisco.");
                            // campos validos mas codigo postal nao
                        } else if (dadosValidadosValor == -2) {
                            showAlertDialogMessage("Código Postal Inválido", "Insira um código postal válido.");
                        } else {
                            showAlertDialogMessage("Impossível efectuar encomenda", "Indique uma morada válida.");

                        }

                    } else {
                        // Reached when the method button text contains neither "Recolha" nor
                        // "morada" in any case.
                        showAlertDialogMessage("Impossível efectuar encomenda", "Selecione um método para receber a encomenda.");
                    }
                }
            }
        });


        // The up arrow enabled here is handled by onOptionsItemSelected, which finishes the
        // activity.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The same orientation rule as in onCreate, applied again each time the screen resumes.
        if (!ConstantsNew.tablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes this screen.
        finish();
        return true;
    }


    /**
     * Downloads locations only while the map is empty, so later switches to pickup reuse the first
     * successful download. If the server returns an empty list the map stays empty, and the next
     * switch to pickup fetches again.
     */
    private void getAllPickMeRequest() {

        // we only get the locations if we don't have the pickMeLocations yet
        if (pickmelocations.size() == 0) {
            getAllPickMeLocations();
        }
    }


    /**
     * Fetches every pickup location and groups them by city name into pickmelocations, while
     * filling codCidade and cidadesSet. A progress dialog stays up while the response is handled.
     * A body whose status is outside 200–299 starts a token refresh with requestToReload = 1, and
     * onTokenChange then calls this method again. A success flag of 0, malformed JSON or a
     * transport failure shows an error and closes the activity.
     */
    private void getAllPickMeLocations() {

        final RequestParams params = new RequestParams();
        // A new set on each call, while pickmelocations and codCidade keep their entries;
        // getAllPickMeRequest calls this only while pickmelocations is empty.
        cidadesSet = new TreeSet<>(Collator.getInstance());
        progressDialog = ProgressDialog.show(this, "", "A carregar pontos de recolha.\n\nPor favor aguarde...");

        // The token is read from preferences before each request, falling back to the literal
        // default when none is stored.
        RestClient.currentToken = getSharedPreferences("com.virtualgym", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiProzis.php?method=getAllPickMeLocations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // decode the response body
                String serverResponse = "";

                try {
                    // If decoding throws, the body stays empty and the JSON parses below fall into
                    // their catch blocks.
                    serverResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // get the status, if != 2xx then...
                try {
                    JSONObject serverRespObj = new JSONObject(serverResponse);
                    // Only a body that has a status field is checked here; a body without one goes
                    // straight to the success-flag parse. The progress dialog is handed to the
                    // token helper and is not dismissed on this path.
                    if (serverRespObj.has("status") && (serverRespObj.getInt("status") < 200 || serverRespObj.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymSupplementationSecondActivity.this);
                        // Marks the location download as the request to replay once onTokenChange
                        // reports a valid token.
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymSupplementationSecondActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    // The flag arrives as a string and is parsed to an int. A value of 0 shows an
                    // error and closes the activity; any other value goes on to read the list.
                    int registered = Integer.parseInt(jsonObject.getString("successGetAllPickMeLocations"));
                    if (registered == 0) {
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha no pedido", "Lamentamos mas ocorreu um erro inesperado. Por favor, tente novamente.");
                        finish();
                    }
                    else {
                        JSONObject jsonResponse = new JSONObject(serverResponse);
                        JSONArray jsonArray = jsonResponse.getJSONArray("getAllPickMeLocations");

                        ArrayList<ArrayList<String>> horarios = new ArrayList<>();
                        // Each array element becomes one PickMeLocation. Every field read here
                        // must be present, or getString throws and the whole response is handled
                        // as a failure in the catch below.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject pickMeLocationObj = jsonArray.getJSONObject(i);
                            String number = pickMeLocationObj.getString("number");
                            String name = pickMeLocationObj.getString("name");
                            String address = pickMeLocationObj.getString("address");
                            String doorNumber = pickMeLocationObj.getString("doorNumber");
                            String storeNumber = pickMeLocationObj.getString("storeNumber");
                            String postalCode = pickMeLocationObj.getString("postalCode");
                            String postalCodeLocation = pickMeLocationObj.getString("postalCodeLocation");
                            String status = pickMeLocationObj.getString("status");
                            String latitude = pickMeLocationObj.getString("latitude");
                            String longitude = pickMeLocationObj.getString("longitude");
                            String PhoneNumber = pickMeLocationObj.getString("phoneNumber");
                            String email = pickMeLocationObj.getString("email");

                            // HORARIOS
                            JSONArray jsonArrayHorario =  pickMeLocationObj.getJSONArray("horarios");
                            // Each horarios entry yields four strings in a fixed order: morning
                            // open, morning close, afternoon open, afternoon close. configPlace
                            // reads entries 0 to 6 as the days from segunda to domingo.
                            for (int j = 0; j < jsonArrayHorario.length(); j++) {
                                final JSONObject horarioObj = jsonArrayHorario.getJSONObject(j);

                                ArrayList<String> stringArrayList = new ArrayList<>();
                                stringArrayList.clear();

                                try {
                                    // Parsing and then formatting with HH:mm normalises the text,
                                    // so "9:00" is stored as "09:00". configPlace compares these
                                    // strings for equality and looks for "00:00", so both checks
                                    // depend on this format.
                                    DateFormat df = new SimpleDateFormat("HH:mm");//declare your time format

                                    Date convertedTime1 = df.parse(horarioObj.getString("morningOpenHour"));
                                    Date convertedTime2 = df.parse(horarioObj.getString("morningCloseHour"));
                                    Date convertedTime3 = df.parse(horarioObj.getString("afterNoonOpenHour"));
                                    Date convertedTime4 = df.parse(horarioObj.getString("afterNoonCloseHour"));

                                    stringArrayList.add(df.format(convertedTime1));
                                    stringArrayList.add(df.format(convertedTime2));
                                    stringArrayList.add(df.format(convertedTime3));
                                    stringArrayList.add(df.format(convertedTime4));
                                } catch (Exception e) {
                                    // The four values are added only after all four parse, so if
                                    // any of them fails all four are stored as received and no
                                    // entry mixes formatted and raw text.
                                    stringArrayList.add(horarioObj.getString("morningOpenHour"));
                                    stringArrayList.add(horarioObj.getString("morningCloseHour"));
                                    stringArrayList.add(horarioObj.getString("afterNoonOpenHour"));
                                    stringArrayList.add(horarioObj.getString("afterNoonCloseHour"));
                                }

                                horarios.add(stringArrayList);
                            }

                            PickMeLocation pickMeLocation = new PickMeLocation(number, name, address, doorNumber, storeNumber, postalCode, postalCodeLocation, status, latitude, longitude, PhoneNumber, email, horarios);
                            horarios.clear();

                            ArrayList<PickMeLocation> locais = new ArrayList<>();

                            // Locations are grouped under postalCodeLocation, the city name shown
                            // in the dialogs. The first location of a city creates its list, and
                            // later ones are appended in response order; choosePickMePlace and
                            // configPlace rely on that order.
                            if (!pickmelocations.containsKey(postalCodeLocation)) {
                                locais.add(pickMeLocation);
                                pickmelocations.put(postalCodeLocation, locais);
                            } else {
                                pickmelocations.get(postalCodeLocation).add(pickMeLocation);
                            }

                            // The city set and codCidade are both filled from the same element;
                            // choosePickMeCity filters codCidade by postal-code prefix.
                            cidadesSet.add(postalCodeLocation);
                            // cod postal 1, cidade
                            codCidade.put(postalCode, postalCodeLocation);
                        }

                        // Dismissed only after every location has been stored.
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    // A missing field or malformed JSON anywhere in the list ends here and closes
                    // the activity, the same as a reported failure.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage("Falha no pedido", "Lamentamos mas ocorreu um erro inesperado. Por favor, tente novamente.");
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                // A transport failure also shows an error and closes the activity.
                progressDialog.dismiss();
                showAlertDialogMessage("Falha no pedido", "Lamentamos mas ocorreu um erro inesperado. Por favor, tente novamente.");
                finish();
            }
        });

    }

    // dadosValidados -> porta botao "efectuar encomenda"
    private void turnDados(boolean validado){
        // Every path that enables or blocks the order button goes through this method; the
        // button's click handler reads dadosValidados.
        efectuarEncomenda.setBackgroundColor(Color.rgb(19,151,57));
        dadosValidados = validado;
    }

    /**
     * Checks the stored profile and returns true only if all of these hold: name, NIF, address and
     * city are not empty; the postal code parts are exactly 4 and 3 digits; the mobile number is
     * exactly 9 digits; and isEmailValid accepts the email. On success it fills the form from
     * preferences and allows ordering. On any failure it returns early and leaves the form
     * untouched. Example: "1000" and "001" pass, while "1000" and "01" fail on length.
     */
    private boolean checkDadosValidos() {

        // Ordering is blocked first, so every early return below leaves it blocked.
        turnDados(false);

        SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        String nome = prefs.getString("nome", "");
        String codigoPostalZip1 = prefs.getString("codigoPostalZip1", "");
        String codigoPostalZip2 = prefs.getString("codigoPostalZip2", "");
        String pais = prefs.getString("pais", "");
        String morada = prefs.getString("morada", "");
        String cidade = prefs.getString("cidade", "");
        String numeroTelemovel = prefs.getString("numeroTelemovel", "");
        String NIF = prefs.getString("NIF", "");

        if (nome.equals("")) {
            return false;
        }

        if (NIF.equals("")) {
            return false;
        }

        if (morada.equals("")) {
            return false;
        }

        if (!(codigoPostalZip1.length() == 4 && codigoPostalZip2.length() == 3)) {
            return false;
        }

        // The length check above runs first, so these loops see exactly 4 and then 3 characters;
        // Character.isDigit accepts any Unicode decimal digit, not only ASCII ones.
        for (int i = 0; i < codigoPostalZip1.length(); i++) {
            if (!Character.isDigit(codigoPostalZip1.charAt(i))) {
                return false;
            }
        }

        for (int i = 0; i < codigoPostalZip2.length(); i++) {
            if (!Character.isDigit(codigoPostalZip2.charAt(i))) {
                return false;
            }
        }

        if (cidade.equals("")) {
            return false;
        }

        // Exactly nine characters, all digits: "123456789" passes, while "+123456789" fails on
        // length.
        if (numeroTelemovel.length() != 9) {
            return false;
        }


        for (int i = 0; i < numeroTelemovel.length(); i++) {
            if (!Character.isDigit(numeroTelemovel.charAt(i))) {
                return false;
            }
        }

        String emailStr = prefs.getString("email", "");

        if (!isEmailValid(emailStr)) {
            return false;
        }

        // Reached only when every check has passed; the form, including the separate NIF field, is
        // filled from the same preferences that were just checked.
        turnDados(true);
        nomeet.setText(prefs.getString("nome", ""));
        moradaet.setText(prefs.getString("morada", ""));
        codigoPostalet.setText(prefs.getString("codigoPostalZip1", ""));
        codigoPostal2et.setText(prefs.getString("codigoPostalZip2", ""));
        cidadeet.setText(prefs.getString("cidade", ""));
        telemovelet.setText(prefs.getString("numeroTelemovel", ""));
        emailet.setText(prefs.getString("email", ""));
        itemNIF.setText(prefs.getString("NIF", ""));

        return true;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    // Alter Dialog with only one message, like error or message warning
    private void showAlertDialogMessage(String title, String message) {
        // Criar o builder para a caixa de dialogo / Alert Box
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymSupplementationSecondActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The Ok button has no action of its own; pressing it just dismisses the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Pedir um objecto AlertDialog
        final AlertDialog dialog = builder.create();

        // Na dialog mostra-se a alert box
        dialog.show();
    }

    /**
     * Shown after a successful order. Pressing Ok records supSecondActivity = "SIM" in the shared
     * preferences and closes this activity.
     */
    private void showInfoDialogMessage(String title, String message) {
        // Criar o builder para a caixa de dialogo / Alert Box
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymSupplementationSecondActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cria um objeto no ficheiro de preferências
                SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                // commit writes synchronously, so the flag is stored before finish() runs.
                prefs.edit().putString("supSecondActivity", "SIM").commit();
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Pedir um objecto AlertDialog
        final AlertDialog dialog = builder.create();

        // Na dialog mostra-se a alert box
        dialog.show();
    }

    /**
     * Asks for final confirmation. Both the message and the stored delivery type depend on whether
     * the method button text contains "recolha" in any case.
     */
    private void showConfirmMoradaDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Confirmar Encomenda")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

                        // The contact screen is launched first and Tipo is committed afterwards (1
                        // for pickup, 0 for address). The commit is synchronous within this click,
                        // so the value is stored before the launched screen can return to
                        // onActivityResult.
                        if(chooseMethod.getText().toString().toLowerCase().contains("recolha")){
                            openVirtualGymInsertEmailAndTelephone();
                            // indica que e do tipo recolha
                            prefs.edit().putInt("Tipo", 1).commit();
                        } else {
                            openVirtualGymInsertEmailAndTelephone();
                            prefs.edit().putInt("Tipo", 0).commit();
                        }
                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });




        if (!chooseMethod.getText().toString().toLowerCase().contains("recolha")){
            builder.setMessage("A sua encomenda será enviada para a morada indicada.\nConfirma todas as informações da sua encomenda?");

        } else {
            builder.setMessage("A sua encomenda será enviada para o ponto de recolha indicado.\nConfirma todas as informações da sua encomenda?");

        }
        builder.show();

    }

    /**
     * Request code 1 is the code onActivityResult checks before placing the order.
     */
    public void openVirtualGymInsertEmailAndTelephone(){
        Intent intent = new Intent(getApplicationContext(), VirtualGymInsertEmailAndTelephone.class);
        startActivityForResult(intent, 1);
    }

    // 0 = morada, 1 = ponto recolha
    public void makeShopRequest(final int deliveryMethod) throws JSONException {

        // Builds one JSON form with addressData, pickMeData, buyerData, items, gymIdentifier and
        // deliveryMethod, and posts it. Both branches fill every section and leave the unused one
        // as empty strings, so the server gets the same keys either way. A status outside 200–299
        // starts a token refresh, saving the method so the order can be rebuilt and sent again. A
        // non-zero success flag shows the thank-you dialog.
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        // Tipo is removed before the form is built, so a later return from the contact screen
        // without a new confirmation falls to the default in onActivityResult and places no order.
        prefs.edit().remove("Tipo").commit();

        // Stays up until the response handler dismisses it or hands it to the token helper.
        progressDialog = ProgressDialog.show(this, "", "A finalizar encomenda...");

        String emailParaEncomenda = "";
        // json construction
        JSONObject formulario = new JSONObject();


        JSONArray itemsArray = new JSONArray();

        // One JSON object per cart line; quantity and price are sent as the strings received, not
        // as numbers.
        for (int i = 0; i < items.length; i++) {
            JSONObject item = new JSONObject();
            item.put("productSku", skus[i]);
            item.put("productTitle", items[i]);
            item.put("productQuantity", quantidades[i]);
            item.put("productPrice", prices[i]);
            item.put("productFlavor", flavors[i]);

            itemsArray.put(item);
        }


        // encomenda para morada --
        if (deliveryMethod == 0) {
            // addressData
            JSONObject addressData = new JSONObject();

            // The postal code is sent as "first-second": "1000" and "001" give "1000-001", and an
            // empty second part, which validateData accepts, gives "1000-".
            String num1 = codigoPostalet.getText().toString();
            String num2 = codigoPostal2et.getText().toString();

            addressData.put("addressName", moradaet.getText().toString());
            addressData.put("city", cidadeet.getText().toString());
            addressData.put("postalCode", num1 + "-" + num2 );
            // The country is fixed for address orders.
            addressData.put("country", "Portugal");

            formulario.put("addressData", addressData);


            // pickMeData
            JSONObject pickMeData = new JSONObject();
            pickMeData.put("number", "");
            pickMeData.put("name", "");
            pickMeData.put("address", "");
            pickMeData.put("doorNumber", "");
            pickMeData.put("storeNumber", "");
            pickMeData.put("postalCode", "");
            pickMeData.put("postalCodeLocation", "");
            pickMeData.put("latitude", "");
            pickMeData.put("longitude", "");
            pickMeData.put("phoneNumber", "");
            pickMeData.put("email", "");

            formulario.put("pickMeData", pickMeData);

            // buyerData
            JSONObject buyerData = new JSONObject();
            // The name comes from the form, while email, phone number and NIF are read from
            // preferences.
            buyerData.put("name", nomeet.getText().toString());
            buyerData.put("email", prefs.getString("email", ""));
            buyerData.put("phoneNumber", prefs.getString("numeroTelemovel", ""));
            buyerData.put("NIF", prefs.getString("NIF", ""));
            // numFuncionario falls back to "0" when no numFuncionarioAjuda preference exists; the
            // pickup branch applies the same rule.
            if (prefs.contains("numFuncionarioAjuda")) {
                buyerData.put("numFuncionario", prefs.getString("numFuncionarioAjuda", ""));
            } else {
                buyerData.put("numFuncionario", "0");
            }
            formulario.put("buyerData", buyerData);

            // edita infor no cliente
            prefs.edit().putString("nome", nomeet.getText().toString()).commit();
            // The address fields are written back to preferences before the request is sent, so
            // they are kept even if the order then fails; phone number, email and NIF are not
            // written here.
            prefs.edit().putString("codigoPostalZip1", codigoPostalet.getText().toString()).commit();
            prefs.edit().putString("codigoPostalZip2", codigoPostal2et.getText().toString()).commit();
            prefs.edit().putString("morada", moradaet.getText().toString()).commit();
            prefs.edit().putString("cidade", cidadeet.getText().toString()).commit();

            emailParaEncomenda = prefs.getString("email", "");

        } else {

            // addressData
            JSONObject addressData = new JSONObject();

            // Pickup orders send an empty address block, country included.
            addressData.put("addressName", "");
            addressData.put("city", "");
            addressData.put("postalCode", "");
            addressData.put("country", "");

            formulario.put("addressData", addressData);


            // pickMeData
            JSONObject pickMeData = new JSONObject();
            // Needs configPlace to have run; every field comes from the place chosen in the place
            // dialog.
            pickMeData.put("number", pickMeLocationSelected.number);
            pickMeData.put("name", pickMeLocationSelected.name);
            pickMeData.put("address", pickMeLocationSelected.address);
            pickMeData.put("doorNumber", pickMeLocationSelected.doorNumber);
            pickMeData.put("storeNumber", pickMeLocationSelected.storeNumber);
            pickMeData.put("postalCode", pickMeLocationSelected.postalCode);
            pickMeData.put("postalCodeLocation", pickMeLocationSelected.postalCodeLocation);
            pickMeData.put("latitude", pickMeLocationSelected.latitude);
            pickMeData.put("longitude", pickMeLocationSelected.longitude);
            pickMeData.put("phoneNumber", pickMeLocationSelected.PhoneNumber);
            pickMeData.put("email", pickMeLocationSelected.email);

            formulario.put("pickMeData", pickMeData);

            // buyerData

            JSONObject buyerData = new JSONObject();
            // All buyer data here comes from preferences; the address form is not read for pickup
            // orders.
            buyerData.put("name", prefs.getString("nome", ""));
            buyerData.put("email", prefs.getString("email", ""));
            buyerData.put("phoneNumber", prefs.getString("numeroTelemovel", ""));
            buyerData.put("NIF", prefs.getString("NIF", ""));
            if (prefs.contains("numFuncionarioAjuda")) {
                buyerData.put("numFuncionario", prefs.getString("numFuncionarioAjuda", ""));
            } else {
                buyerData.put("numFuncionario", "0");
            }
            formulario.put("buyerData", buyerData);

            emailParaEncomenda = prefs.getString("email", "");

        }

        formulario.put("items", itemsArray);
        formulario.put("gymIdentifier", gymIdentifier);
        // Sent as a string, for example "1" for pickup.
        formulario.put("deliveryMethod", deliveryMethod + "");

        // end json construction
        StringEntity jsonData = new StringEntity(formulario.toString(),
                "UTF-8");

        // The token is read again here, so a replay after a refresh picks up the newly stored
        // token.
        RestClient.currentToken = getSharedPreferences("com.virtualgym", MODE_PRIVATE).getString("accessToken", "accessToken");


        // numSocio goes into the query string and is empty when not stored. emailFinal is an
        // unchanging copy that the anonymous response handler can capture, since
        // emailParaEncomenda is reassigned above.
        String num = prefs.getString("numSocio", "");
        String emailFinal = emailParaEncomenda;

        // Unlike the location download, a failure here leaves the activity open with the form as
        // it is.
        RestClient.postJson(this, Constants.BASE_URL, "apiProzis.php?method=insertOrderToProzis2&numSocio=" + num, jsonData,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // decode the response body
                        String serverResponse = "";

                        try {
                            serverResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // get the status, if != 2xx then...
                        try {
                            JSONObject serverRespObj = new JSONObject(serverResponse);
                            // Same status rule as the location download. deliveryMethodToReload
                            // keeps the method because onTokenChange calls makeShopRequest again
                            // with it, which rebuilds the form from the current fields and
                            // preferences.
                            if (serverRespObj.has("status") && (serverRespObj.getInt("status") < 200 || serverRespObj.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymSupplementationSecondActivity.this);
                                requestToReload = 2;
                                deliveryMethodToReload = deliveryMethod;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymSupplementationSecondActivity.this, getApplicationContext(), progressDialog);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(serverResponse);
                            int registered = Integer.parseInt(jsonObject.getString("successInsertOrderToProzis"));
                            // Any number other than 0 counts as success. A missing key is
                            // reported as a failed order, and a non-numeric value throws.
                            if (registered == 0) {
                                progressDialog.dismiss();
                                showAlertDialogMessage("Falha ao efectuar a encomenda", "Não foi possível efectuar encomenda\nPor favor, tente novamente.");

                            }
                            // encomenda efectuada com sucesso
                            else {

                                getSharedPreferences("com.virtualgym", MODE_PRIVATE);
                                progressDialog.dismiss();

                                // emailFinal is the preference email read when the form was built.
                                showInfoDialogMessage("Encomenda Enviada", "Obrigado pela sua encomenda.\n\nNeste Momento estamos a processar o seu pedido.\n\nEm breve receberá mais informações no seu email ("+ emailFinal +") para poder seguir de perto a sua encomenda.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            showAlertDialogMessage("Falha ao efectuar a encomenda", "Não foi possível efectuar encomenda\nPor favor, tente novamente.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                        // A network failure dismisses the progress dialog and reports the error,
                        // keeping the screen open.
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha ao efectuar a encomenda", "Não foi possível efectuar encomenda\nPor favor, tente novamente.");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK places an order. The type comes from the Tipo
        // preference with a default of 3, which matches neither branch, so a result that no
        // confirmation came before does nothing.
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                try {

                    if (prefs.getInt("Tipo", 3) == 1) {
                        makeShopRequest(1);
                    } else if (prefs.getInt("Tipo", 3) == 0) {
                        makeShopRequest(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Lists each cart line as "quantity x title" with its discounted line price, and the received
     * total below them. Example: price "12.5", quantity "2" and discount 0.1 give round(12.5 × 2 ×
     * 100 × 0.9) = 2250, shown as 22.5 €.
     */
    public void showDialogShoppingCart(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.shopping_cart_dialog);
        dialog.setTitle("Carrinho");
        final LinearLayout linearLayoutOfCartItems = (LinearLayout) dialog.findViewById(R.id.items);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each price and quantity must parse as a number; Double.parseDouble throws on any other
        // text.
        for (int h = 0; h < items.length; h++) {

            // Each row is inflated without a parent and then added to the dialog's item container.
            View view = inflater.inflate(R.layout.item_list_supplementation_products_small, null);

            TextView itemName = (TextView) view.findViewById(R.id.itemTextViewName);
            TextView itemDescription = (TextView) view.findViewById(R.id.itemTextViewDescription);

            itemName.setText(quantidades[h] + " x " + items[h]);
            double value = Double.parseDouble(prices[h]);
            double qtd = Double.parseDouble(quantidades[h]);

            // Rounding in cents before dividing keeps two decimals: 19.99 × 3 with no discount is
            // about 5997.0000001 cents, which rounds to 5997 and shows as 59.97.
            double preco = (Math.round((value * qtd) * 100 * (1 - discount))) ;
            preco = preco / 100;

            itemDescription.setText(preco + " €");

            // insert into main view
            linearLayoutOfCartItems.addView(view);


        }

        final TextView totalPrice = (TextView) dialog.findViewById(R.id.TotalPrice);
        totalPrice.setText("Total : " + precoTotal +" €");

        dialog.show();
    }


    // valida os campos da morada; em caso de erro guarda o motivo em dadosValidadosValor
    private void validateData() {

        // Checks only the address form. Name, address, first postal part and city must not be
        // empty (code -1). The first postal part must be 4 characters, and the second must be
        // empty or 3 characters (code -2). Only lengths are checked here, unlike
        // checkDadosValidos, which also requires digits. On success it allows ordering and hides
        // the validate button.
        String codigoPostal1 = codigoPostalet.getText().toString();
        String codigoPostal2 = codigoPostal2et.getText().toString();

        // verify phone number
        String phoneNumber = telemovelet.getText().toString();

        // Ordering is blocked first, so each early return below leaves it blocked.
        dadosValidados = false;
        turnDados(dadosValidados);

        if (nomeet.getText().toString().length() == 0 || moradaet.getText().toString().length() == 0 ||
                codigoPostalet.getText().toString().length() == 0 || cidadeet.getText().toString().length() == 0) {
            dadosValidadosValor = -1;
            return;
        } else if (codigoPostal1.length() != 4) {
            dadosValidadosValor = -2;
            return;
        } else if (codigoPostal2.length() == 0) {
            // a segunda parte do codigo postal pode ficar vazia
        } else if (codigoPostal2.length() != 3) {
            dadosValidadosValor = -2;
            return;
        }

        nomeet.requestFocus();

        turnDados(true);

        itemValidarDados.setVisibility(View.GONE);
    }

    /**
     * Switches the seven contact fields between editable with the normal background and locked
     * with the grey one; the NIF field is left as it is.
     */
    private void makeEnable(boolean enable) {

        nomeet.setEnabled(enable);
        moradaet.setEnabled(enable);
        codigoPostalet.setEnabled(enable);
        codigoPostal2et.setEnabled(enable);
        cidadeet.setEnabled(enable);
        telemovelet.setEnabled(enable);
        emailet.setEnabled(enable);

        if (enable) {
            nomeet.setBackgroundResource(R.drawable.rounded_edittext2);
            moradaet.setBackgroundResource(R.drawable.rounded_edittext2);
            codigoPostalet.setBackgroundResource(R.drawable.rounded_edittext2);
            codigoPostal2et.setBackgroundResource(R.drawable.rounded_edittext2);
            cidadeet.setBackgroundResource(R.drawable.rounded_edittext2);
            telemovelet.setBackgroundResource(R.drawable.rounded_edittext2);
            emailet.setBackgroundResource(R.drawable.rounded_edittext2);
        } else {
            nomeet.setBackgroundResource(R.drawable.rounded_edittext2_grey);
            moradaet.setBackgroundResource(R.drawable.rounded_edittext2_grey);
            codigoPostalet.setBackgroundResource(R.drawable.rounded_edittext2_grey);
            codigoPostal2et.setBackgroundResource(R.drawable.rounded_edittext2_grey);
            cidadeet.setBackgroundResource(R.drawable.rounded_edittext2_grey);
            telemovelet.setBackgroundResource(R.drawable.rounded_edittext2_grey);
            emailet.setBackgroundResource(R.drawable.rounded_edittext2_grey);
        }
    }


    /**
     * Binds every view field from supplementation_second_activity; the other methods assume these
     * fields are set.
     */
    private void importAssets() {

        itemNIF = (EditText) findViewById(R.id.itemNIF);
        editTextCodigoPostal = (EditText) findViewById(R.id.editTextCodigoPostal);

        chooseMethod = (Button) findViewById(R.id.spinner_methods);
        spinner_cidade = (Button) findViewById(R.id.spinner_cidade);
        spinner_place = (Button) findViewById(R.id.spinner_place);
        moradaLinearLayout = (RelativeLayout) findViewById(R.id.moradaLinearLayout);
        pontosRecolhaLinearLayout = (RelativeLayout) findViewById(R.id.pontosRecolhaLinearLayout);

        numeroDeArtigosSmall = (TextView) findViewById(R.id.numeroDeArtigosSmall);
        textViewPrecoTotal = (TextView) findViewById(R.id.textViewEvaluator);



        itemLabel = (TextView) findViewById(R.id.itemLabel);
        itemPickMeLocationAddress = (TextView) findViewById(R.id.itemPickMeLocationAddress);
        itemPickMeLocationTelefone = (TextView) findViewById(R.id.itemPickMeLocationTelefone);

        itemEditarDados = (Button) findViewById(R.id.itemEditarDados);
        itemValidarDados = (Button) findViewById(R.id.itemValidarDados);
        efectuarEncomenda = (LinearLayout) findViewById(R.id.efectuarEncomenda);
        horariosRelativeLayout = (RelativeLayout) findViewById(R.id.horariosRelativeLayout);

        nomeet = (EditText) findViewById(R.id.itemNomeEditText);
        moradaet = (EditText) findViewById(R.id.itemMoradaEditText);
        codigoPostalet = (EditText) findViewById(R.id.itemCodigoPostalEditText);
        codigoPostal2et = (EditText) findViewById(R.id.itemCodigoPostalEditText2);
        cidadeet = (EditText) findViewById(R.id.itemCidadeEditText);
        telemovelet = (EditText) findViewById(R.id.itemTelemovelEditText);
        emailet = (EditText) findViewById(R.id.itemEmailEditText);

        itemPickMe2Morning = (TextView) findViewById(R.id.itemPickMe2Morning);
        itemPickMe2Noon = (TextView) findViewById(R.id.itemPickMe2Noon);

        itemPickMe3Morning = (TextView) findViewById(R.id.itemPickMe3Morning);
        itemPickMe3Noon = (TextView) findViewById(R.id.itemPickMe3Noon);

        itemPickMe4Morning = (TextView) findViewById(R.id.itemPickMe4Morning);
        itemPickMe4Noon = (TextView) findViewById(R.id.itemPickMe4Noon);

        itemPickMe5Morning = (TextView) findViewById(R.id.itemPickMe5Morning);
        itemPickMe5Noon = (TextView) findViewById(R.id.itemPickMe5Noon);

        itemPickMe6Morning = (TextView) findViewById(R.id.itemPickMe6Morning);
        itemPickMe6Noon = (TextView) findViewById(R.id.itemPickMe6Noon);

        itemPickMeSMorning = (TextView) findViewById(R.id.itemPickMeSMorning);
        itemPickMeSNoon = (TextView) findViewById(R.id.itemPickMeSNoon);

        itemPickMeDMorning = (TextView) findViewById(R.id.itemPickMeDMorning);
        itemPickMeDNoon = (TextView) findViewById(R.id.itemPickMeDNoon);

        TextView textViewEvaluatorString = (TextView) findViewById(R.id.textViewEvaluatorString);

        // Pattern "0" prints a whole number: a discount of 0.15 shows "15", and 0.125 shows "12"
        // because DecimalFormat rounds half-even by default.
        DecimalFormat formatter = new DecimalFormat("0");

        // With no discount the label keeps the text from the layout.
        if(discount != 0){
            textViewEvaluatorString.setText("Preço Total em carrinho: \n(Desconto de "+ formatter.format(discount * 100) +"%)");
        }


    }

    /**
     * Empties the seven contact fields; callers clear the NIF field separately.
     */
    public void clearDados() {
        nomeet.setText("");
        moradaet.setText("");
        codigoPostalet.setText("");
        codigoPostal2et.setText("");
        cidadeet.setText("");
        telemovelet.setText("");
        emailet.setText("");
    }

    /**
     * Builds the city dialog from the postal-code prefix typed in the filter box, with names
     * sorted case-insensitively. Picking a city shows the place button, hides the hours and blocks
     * ordering until a place is chosen.
     */
    public void choosePickMeCity(View view) {

        hideKeyboard();

        // An empty filter matches every postal code, so every downloaded city is offered; before
        // any download codCidade is empty and the dialog has no items.
        cidadeFiltrada = filtrarCodigoPostal(editTextCodigoPostal.getText().toString());

        ArrayList<String> cidadesSpiner = new ArrayList<String>();

        // Iterating through the HashMap
        for (Map.Entry<String, String> entry : cidadeFiltrada.entrySet()) {
            // Only city names are offered; the postal codes used as keys are dropped.
            cidadesSpiner.add(entry.getValue().toString());
        }

        // CASE_INSENSITIVE_ORDER compares by character code, unlike the Collator used for
        // cidadesSet.
        Collections.sort(cidadesSpiner, String.CASE_INSENSITIVE_ORDER);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha uma Cidade")
                .setItems(cidadesSpiner.toArray(new CharSequence[cidadesSpiner.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        spinner_cidade.setText(cidadesSpiner.toArray()[which].toString());
                        // The city button now holds the exact city name, which choosePickMePlace
                        // and configPlace use as the key into pickmelocations.
                        spinner_place.setText("Selecione um local");
                        spinner_place.setVisibility(View.VISIBLE);
                        horariosRelativeLayout.setVisibility(View.GONE);

                        turnDados(false);
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        try{
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The catch also covers the case where
            // no view has focus and getCurrentFocus returns null.
            if (imm.isAcceptingText()) {
                // verify if the soft keyboard is open
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Returns at most one postal code per city among the codes that start with filter; which code
     * is kept depends on HashMap iteration order. Example: {"1000": A, "1050": A, "2000": B} with
     * filter "1" gives a single entry for A, and filter "" gives one entry each for A and B.
     */
    public HashMap<String, String> filtrarCodigoPostal(String filter) {
        HashMap<String, String> orderedCity = new HashMap<String, String>();

        for (Map.Entry<String, String> entry : codCidade.entrySet()) {
            if (entry.getKey().toString().startsWith(filter)) {
                if (!orderedCity.containsValue(entry.getValue().toString())) {
                    orderedCity.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
        return orderedCity;
    }


    /**
     * Lists the places of the city on the city button in download order. The chosen index is
     * passed to configPlace, which reads the same list, so the two line up as long as the map does
     * not change in between.
     */
    public void choosePickMePlace(View view) {

        ArrayList<String> arrayList = new ArrayList<>();

        ArrayList<String> auxPlaces = new ArrayList<>();

        // choosePickMeCity is the only method that shows spinner_place. It sets a city name taken
        // from codCidade, and each of those names is also a key of pickmelocations.
        for (PickMeLocation pickMeLocation : pickmelocations.get(spinner_cidade.getText().toString())) {
            auxPlaces.add(pickMeLocation.name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um Local")
                .setItems(auxPlaces.toArray(new CharSequence[auxPlaces.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        spinner_place.setText(auxPlaces.get(which));
                        configPlace(which);

                        // mostra horarios
                        horariosRelativeLayout.setVisibility(View.VISIBLE);

                        // Choosing a place is what allows a pickup order, since the order button
                        // skips validateData for pickup.
                        turnDados(true);

                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Stores the chosen place for makeShopRequest and shows its address, email and seven days of
     * hours. horariosArray entries 0 to 6 are read as segunda to domingo, each as [morning open,
     * morning close, afternoon open, afternoon close]. Equal open and close times show "---". If
     * the joined range contains "00:00", the morning cell keeps only its opening time and the
     * afternoon cell only its closing time: ["09:00","00:00","14:00","19:00"] shows "09:00" and
     * "14:00 - 19:00".
     */
    public void configPlace(int position) {
        PickMeLocation escolhido = pickmelocations.get(spinner_cidade.getText().toString()).get(position);

        pickMeLocationSelected = escolhido;

        // An email that is empty or a single space hides itemPickMeLocationTelefone; otherwise
        // that view shows the email.
        itemPickMeLocationAddress.setText(escolhido.address);

        // show email
        if (escolhido.email.equals("") || escolhido.email.equals(" ")) {
            itemPickMeLocationTelefone.setVisibility(View.GONE);
        } else {
            itemPickMeLocationTelefone.setText(escolhido.email);
            itemPickMeLocationTelefone.setVisibility(View.VISIBLE);
        }

        // horario segunda
        if(!escolhido.horariosArray.get(0).get(0).equals(escolhido.horariosArray.get(0).get(1))){
            // This block and the thirteen after it repeat one display rule, one block per day and
            // half-day, so a change to the rule must be made in all fourteen.
            itemPickMe2Morning.setText(escolhido.horariosArray.get(0).get(0) + " - " + escolhido.horariosArray.get(0).get(1));
            if (itemPickMe2Morning.getText().toString().contains("00:00")){
                itemPickMe2Morning.setText(escolhido.horariosArray.get(0).get(0));

            }
        } else {
            itemPickMe2Morning.setText("---");
        }

        if(!escolhido.horariosArray.get(0).get(2).equals(escolhido.horariosArray.get(0).get(3))){
            itemPickMe2Noon.setText(escolhido.horariosArray.get(0).get(2) + " - " + escolhido.horariosArray.get(0).get(3));
            // In afternoon cells the closing time is kept, so "00:00 - 13:00" shows "13:00".
            if (itemPickMe2Noon.getText().toString().contains("00:00")){
                itemPickMe2Noon.setText(escolhido.horariosArray.get(0).get(3));

            }
        } else {
            itemPickMe2Noon.setText("---");
        }

        // horario terca
        if(!escolhido.horariosArray.get(1).get(0).equals(escolhido.horariosArray.get(1).get(1))){
            itemPickMe3Morning.setText(escolhido.horariosArray.get(1).get(0) + " - " + escolhido.horariosArray.get(1).get(1));
            if (itemPickMe3Morning.getText().toString().contains("00:00")){
                itemPickMe3Morning.setText(escolhido.horariosArray.get(1).get(0));

            }
        } else {
            itemPickMe3Morning.setText("---");
        }

        if(!escolhido.horariosArray.get(1).get(2).equals(escolhido.horariosArray.get(1).get(3))){
            itemPickMe3Noon.setText(escolhido.horariosArray.get(1).get(2) + " - " + escolhido.horariosArray.get(1).get(3));
            if (itemPickMe3Noon.getText().toString().contains("00:00")){
                itemPickMe3Noon.setText(escolhido.horariosArray.get(1).get(3));

            }
        } else {
            itemPickMe3Noon.setText("---");
        }

        // horario quarta
        if(!escolhido.horariosArray.get(2).get(0).equals(escolhido.horariosArray.get(2).get(1))){
            itemPickMe4Morning.setText(escolhido.horariosArray.get(2).get(0) + " - " + escolhido.horariosArray.get(2).get(1));
            if (itemPickMe4Morning.getText().toString().contains("00:00")){
                itemPickMe4Morning.setText(escolhido.horariosArray.get(2).get(0));

            }
        } else {
            itemPickMe4Morning.setText("---");
        }

        if(!escolhido.horariosArray.get(2).get(2).equals(escolhido.horariosArray.get(2).get(3))){
            itemPickMe4Noon.setText(escolhido.horariosArray.get(2).get(2) + " - " + escolhido.horariosArray.get(2).get(3));
            if (itemPickMe4Noon.getText().toString().contains("00:00")){
                itemPickMe4Noon.setText(escolhido.horariosArray.get(2).get(3));

            }
        } else {
            itemPickMe4Noon.setText("---");
        }

        // horario quinta
        if(!escolhido.horariosArray.get(3).get(0).equals(escolhido.horariosArray.get(3).get(1))){
            itemPickMe5Morning.setText(escolhido.horariosArray.get(3).get(0) + " - " + escolhido.horariosArray.get(3).get(1));
            if (itemPickMe5Morning.getText().toString().contains("00:00")){
                itemPickMe5Morning.setText(escolhido.horariosArray.get(3).get(0));

            }
        } else {
            itemPickMe5Morning.setText("---");
        }

        if(!escolhido.horariosArray.get(3).get(2).equals(escolhido.horariosArray.get(3).get(3))){
            itemPickMe5Noon.setText(escolhido.horariosArray.get(3).get(2) + " - " + escolhido.horariosArray.get(3).get(3));
            if (itemPickMe5Noon.getText().toString().contains("00:00")){
                itemPickMe5Noon.setText(escolhido.horariosArray.get(3).get(3));

            }
        } else {
            itemPickMe5Noon.setText("---");
        }

        // horario sexta
        if(!escolhido.horariosArray.get(4).get(0).equals(escolhido.horariosArray.get(4).get(1))){
            itemPickMe6Morning.setText(escolhido.horariosArray.get(4).get(0) + " - " + escolhido.horariosArray.get(4).get(1));
            if (itemPickMe6Morning.getText().toString().contains("00:00")){
                itemPickMe6Morning.setText(escolhido.horariosArray.get(4).get(0));

            }
        } else {
            itemPickMe6Morning.setText("---");
        }

        if(!escolhido.horariosArray.get(4).get(2).equals(escolhido.horariosArray.get(4).get(3))){
            itemPickMe6Noon.setText(escolhido.horariosArray.get(4).get(2) + " - " + escolhido.horariosArray.get(4).get(3));
            if (itemPickMe6Noon.getText().toString().contains("00:00")){
                itemPickMe6Noon.setText(escolhido.horariosArray.get(4).get(3));

            }
        } else {
            itemPickMe6Noon.setText("---");
        }

        // horario sabado
        if(!escolhido.horariosArray.get(5).get(0).equals(escolhido.horariosArray.get(5).get(1))){
            itemPickMeSMorning.setText(escolhido.horariosArray.get(5).get(0) + " - " + escolhido.horariosArray.get(5).get(1));
            if (itemPickMeSMorning.getText().toString().contains("00:00")){
                itemPickMeSMorning.setText(escolhido.horariosArray.get(5).get(0));

            }
        } else {
            itemPickMeSMorning.setText("---");
        }

        if(!escolhido.horariosArray.get(5).get(2).equals(escolhido.horariosArray.get(5).get(3))){
            itemPickMeSNoon.setText(escolhido.horariosArray.get(5).get(2) + " - " + escolhido.horariosArray.get(5).get(3));
            if (itemPickMeSNoon.getText().toString().contains("00:00")){
                itemPickMeSNoon.setText(escolhido.horariosArray.get(5).get(3));

            }
        } else {
            itemPickMeSNoon.setText("---");
        }

        // domingo
        if(!escolhido.horariosArray.get(6).get(0).equals(escolhido.horariosArray.get(6).get(1))){
            itemPickMeDMorning.setText(escolhido.horariosArray.get(6).get(0) + " - " + escolhido.horariosArray.get(6).get(1));
            if (itemPickMeDMorning.getText().toString().contains("00:00")){
                itemPickMeDMorning.setText(escolhido.horariosArray.get(6).get(0));

            }
        } else {
            itemPickMeDMorning.setText("---");
        }

        if(!escolhido.horariosArray.get(6).get(2).equals(escolhido.horariosArray.get(6).get(3))){
            itemPickMeDNoon.setText(escolhido.horariosArray.get(6).get(2) + " - " + escolhido.horariosArray.get(6).get(3));
            if (itemPickMeDNoon.getText().toString().contains("00:00")){
                itemPickMeDNoon.setText(escolhido.horariosArray.get(6).get(3));

            }
        } else {
            itemPickMeDNoon.setText("---");
        }

    }

    /**
     * Offers the three entries of methods_options: 0 uses the saved profile, 1 a pickup point and
     * 2 a typed address. The chosen label becomes the method button text, and the order flow later
     * branches on whether that text contains "Recolha"/"recolha" or "morada", so those labels
     * decide the delivery type. dadosRecebidosPrefsValidados, set in onCreate, decides which
     * variant is built.
     */
    public void chooseMethod(View view) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (dadosRecebidosPrefsValidados) {

            builder.setTitle("Escolha um Método")
                    .setItems(R.array.methods_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch (which) {
                                // Ponto de recolha --
                                case 1:
                                    chooseMethod.setText(getResources().
                                            getStringArray(R.array.methods_options)[1]);

                                    // Net effect of the checks below: dadosValidados ends true
                                    // exactly when the place button text differs from "Selecione
                                    // um local".
                                    turnDados(false);


                                    if (chooseMethod.getText().toString().equals("Selecione uma cidade")) {
                                        turnDados(false);
                                        if(spinner_place.getText().toString().equals("Selecione um local")){
                                            turnDados(false);
                                        } else {
                                            turnDados(true);
                                        }
                                    } else {
                                        turnDados(false);
                                        if(spinner_place.getText().toString().equals("Selecione um local")){
                                            turnDados(false);
                                        } else {
                                            turnDados(true);
                                        }
                                    }


                                    // Starts the location download only the first time; the
                                    // progress dialog covers the wait.
                                    getAllPickMeRequest();

                                    itemValidarDados.setVisibility(View.GONE);
                                    moradaLinearLayout.setVisibility(View.GONE);
                                    pontosRecolhaLinearLayout.setVisibility(View.VISIBLE);

                                    spinner_place.setVisibility(View.GONE);
                                    horariosRelativeLayout.setVisibility(View.GONE);
                                    // The city button returns to its prompt, and the place button
                                    // and hours stay hidden until a city is picked.
                                    spinner_cidade.setText("Selecione uma cidade");

                                    itemLabel.setText("O pagamento será efectuado no acto do levantamento da encomenda, no ponto de recolha selecionado.");
                                    break;
                                // Morada
                                case 2:
                                    chooseMethod.setText(getResources().
                                            getStringArray(R.array.methods_options)[2]);
                                    turnDados(false);
                                    // Address mode starts from an empty form, NIF included;
                                    // ordering stays blocked until validateData passes when the
                                    // order button is tapped.
                                    itemNIF.setText("");

                                    clearDados();
                                    moradaLinearLayout.setVisibility(View.VISIBLE);
                                    itemValidarDados.setVisibility(View.GONE);
                                    pontosRecolhaLinearLayout.setVisibility(View.GONE);
                                    itemLabel.setText("O pagamento será efectuado no acto da entrega da encomenda, na morada indicada.");

                                    break;
                                // dados guardados nas preferências
                                case 0:
                                    chooseMethod.setText(getResources().
                                            getStringArray(R.array.methods_options)[0]);
                                    // Refills the form from preferences and allows ordering; this
                                    // variant is built only when those preferences passed
                                    // checkDadosValidos in onCreate.
                                    checkDadosValidos();
                                    SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

                                    itemLabel.setText("O pagamento será efectuado no acto da entrega da encomenda, na morada indicada.");

                                    itemValidarDados.setVisibility(View.GONE);
                                    moradaLinearLayout.setVisibility(View.VISIBLE);
                                    pontosRecolhaLinearLayout.setVisibility(View.GONE);


                                    itemNIF.setText(prefs.getString("NIF", ""));

                                    break;
                            }

                        }
                    });
        } else {
            // Variant for a profile that failed checkDadosValidos. Option 0 copies whatever is
            // stored into the form, and checkDadosValidos then returns early, so ordering stays
            // blocked until validateData passes when the order button is tapped.
            builder.setTitle("Escolha um Método")
                    .setItems(R.array.methods_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch (which) {
                                // Ponto de recolha --
                                case 1:
                                    chooseMethod.setText(getResources().
                                            getStringArray(R.array.methods_options)[1]);

                                    turnDados(false);

                                    getAllPickMeRequest();

                                    itemValidarDados.setVisibility(View.GONE);
                                    moradaLinearLayout.setVisibility(View.GONE);
                                    pontosRecolhaLinearLayout.setVisibility(View.VISIBLE);

                                    spinner_place.setVisibility(View.GONE);
                                    horariosRelativeLayout.setVisibility(View.GONE);
                                    spinner_cidade.setText("Selecione uma cidade");

                                    itemLabel.setText("O pagamento será efectuado no acto do levantamento da encomenda, no ponto de recolha selecionado.");
                                    break;
                                // Morada
                                case 2:
                                    chooseMethod.setText(getResources().
                                            getStringArray(R.array.methods_options)[2]);
                                    itemNIF.setText("");
                                    turnDados(false);

                                    // Same net effect as in the other variant: the flag ends true
                                    // only when the place button text differs from "Selecione um
                                    // local". The order tap then runs validateData again for this
                                    // method, which replaces the flag.
                                    if (chooseMethod.getText().toString().equals("Selecione uma cidade")) {
                                        turnDados(false);
                                        if(spinner_place.getText().toString().equals("Selecione um local")){
                                            turnDados(false);
                                        } else {
                                            turnDados(true);
                                        }
                                    } else {
                                        turnDados(false);
                                        if(spinner_place.getText().toString().equals("Selecione um local")){
                                            turnDados(false);
                                        } else {
                                            turnDados(true);
                                        }
                                    }

                                    clearDados();
                                    moradaLinearLayout.setVisibility(View.VISIBLE);
                                    itemValidarDados.setVisibility(View.GONE);
                                    pontosRecolhaLinearLayout.setVisibility(View.GONE);
                                    itemLabel.setText("O pagamento será efectuado no acto da entrega da encomenda, na morada indicada.");

                                    break;
                                // dados guardados nas preferências
                                case 0:
                                    chooseMethod.setText(getResources().
                                            getStringArray(R.array.methods_options)[0]);
                                    // Ordering is blocked before the stored values are copied in;
                                    // the checkDadosValidos call below can enable it only if those
                                    // values pass.
                                    turnDados(false);
                                    SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
                                    String nome = prefs.getString("nome", "");
                                    String codigoPostalZip1 = prefs.getString("codigoPostalZip1", "");
                                    String codigoPostalZip2 = prefs.getString("codigoPostalZip2", "");
                                    String pais = prefs.getString("pais", "");
                                    String morada = prefs.getString("morada", "");
                                    String cidade = prefs.getString("cidade", "");
                                    String numeroTelemovel = prefs.getString("numeroTelemovel", "");
                                    String email = prefs.getString("email", "");
                                    String NIF = prefs.getString("NIF", "");

                                    nomeet.setText(nome);
                                    codigoPostal2et.setText(codigoPostalZip2);
                                    codigoPostalet.setText(codigoPostalZip1);
                                    moradaet.setText(morada);
                                    cidadeet.setText(cidade);
                                    telemovelet.setText(numeroTelemovel);
                                    emailet.setText(email);

                                    checkDadosValidos();

                                    itemNIF.setText(NIF);

                                    itemLabel.setText("O pagamento será efectuado no acto da entrega da encomenda, na morada indicada.");

                                    itemValidarDados.setVisibility(View.GONE);
                                    moradaLinearLayout.setVisibility(View.VISIBLE);
                                    pontosRecolhaLinearLayout.setVisibility(View.GONE);


                                    break;
                            }

                        }
                    });
        }
        // Create the AlertDialog object and show it
        builder.create().show();

    }

    /**
     * Callback from the token helper. With 1, the pending request is replayed: 1 reloads the
     * locations, and 2 resends the order with the saved delivery method, which is then cleared.
     * requestToReload is reset in every valid case, so a later token change does not replay again.
     * Any other value ends the session and opens the login screen.
     */
    @Override
    public void onTokenChange(Integer valid) {
        if (valid == 1) {

            // if reloadRequest is not null we verify the request
            if (requestToReload != null) {

                // first request
                if (requestToReload == 1) {
                    getAllPickMeLocations();

                    // second request
                } else if (requestToReload == 2) {
                    if (deliveryMethodToReload != null) {
                        try {
                            makeShopRequest(deliveryMethodToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        deliveryMethodToReload = null;
                    }
                }
            }

            // after the call we set requestToReload to null
            requestToReload = null;
            // invalid token
        } else {

            // The cached plan singleton, the stored password and mTitle are cleared, and
            // firstTimeMenu is set, before the login screen opens.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.virtualgym",
                    MODE_PRIVATE);

            prefs.edit().remove("password").apply();

            prefs.edit().remove("mTitle").apply();

            ConstantsNew.firstTimeMenu = true;

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing login instance in
            // the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);

        }
    }


}
