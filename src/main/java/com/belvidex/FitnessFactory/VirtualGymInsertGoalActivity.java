/*
 * A screen for creating or editing a client's goal: it gathers a target value, whether that value
 * is absolute or a percentage, a comparison criterion, a period type with a count, and a start
 * date, then derives an end date and posts the goal as JSON. onCreate reads the launching extras
 * and, in edit mode, pre-fills the value, start date and range count. It then fetches the option
 * lists from the server, and configLayout wires the pickers only once that response arrives.
 * updateFinal keeps fim in step with inicio, the period type and the range text, and save sends
 * either a create or an update request. A response whose body carries a non-2xx status starts a
 * token refresh, and requestToReload records which request onTokenChange must repeat once the
 * token is ready.
 */
package com.belvidex.FitnessFactory;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three formatters below are built without an explicit locale, so they use the device default;
 * this annotation suppresses the lint warning about that.
 */
@SuppressLint("SimpleDateFormat")
public class VirtualGymInsertGoalActivity extends AppCompatActivity implements  TokenObserver  {

	/**
	 * These views are looked up in importarAssets and stay null until onCreate has called it after
	 * setContentView.
	 */
	EditText editTextValor;
	EditText editTextRange;
	TextView textViewUnidade;
	TextView textViewInicio;
	TextView textViewFim;
	TextView textViewGoalType;
	TextView textViewLastRegist;
    ImageButton imageButtonInicio;

	Button buttonRepresentation;
	Button buttonValidation;
	Button buttonRangeType;
    Button buttonSave;

	/**
	 * Start and end of the goal. fim is derived by updateFinal from inicio plus the range, or set
	 * equal to inicio for the limitless period type 5. save refuses to submit while either is
	 * null.
	 */
	private Date inicio;
	private Date fim;

	/**
	 * These are parallel lists filled by getGoalsConfigurations(JSONObject): position i in an Id
	 * list and in its Desc list describe the same server option. The Desc lists feed the pick
	 * dialogs, and the chosen position becomes the matching current index.
	 */
	private ArrayList<Integer> valuesRepresentationIdS;
	private ArrayList<String> valuesRepresentationDescs;
	private ArrayList<Integer> compareCriteriaIdS;
	private ArrayList<String> compareCriteriaDescS;
	private ArrayList<Integer> periodIdS;
	private ArrayList<String> periodDescS;

	/**
	 * Positions into the lists above, not server ids. Null means nothing has been chosen yet; save
	 * rejects that and updateFinal returns early.
	 */
	private Integer currentValuesRepresentationIndex;
	private Integer currentCompareCriteriaIndex;
	private Integer currentPeriodIndex;
	/**
	 * The latest recorded value handed in by the caller. It is shown under the goal type and is
	 * the base that save uses to turn a percentage target into an absolute value.
	 */
	private float lastRegist;

    /**
     * Server ids of the goal being edited, read from the extras only in edit mode. The period and
     * criterion ids pick the initial picker positions. idUnidadeMetas is taken from the
     * configuration response instead.
     */
    private int fk_idPeriodicidade;
    private int fk_idCriterioComparacao;
    private int idUnidadeMetas;
    private int fk_idStatusMetas;
    private int idMetasClientes;

	/**
	 * Member number read from preferences; only the create request sends it.
	 */
	private int numSocio;
	private int idMetas;
	private String descricao;
	private String unidade;
    SharedPreferences prefs;

	/**
	 * True when the caller passed the edit flag. It selects the update request instead of create,
	 * and also the title, the save button text and the pre-filled fields.
	 */
	private Boolean edit;

	/**
	 * The database pattern parses the incoming date extras and formats the dates sent to the
	 * server. The short pattern labels the start date and the long pattern labels the end date.
	 */
	SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat simpleDateFormatDisplayShort = new SimpleDateFormat("dd-MM-yyyy");
	SimpleDateFormat simpleDateFormatDisplayLong = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy");

	/**
	 * Marks the request to repeat after a token refresh: 1 repeats the configuration fetch and 2
	 * repeats save. Null means nothing is pending. onTokenChange clears it after a successful
	 * refresh.
	 */
	private Integer requestToReload = null;
	private ProgressDialog progressDialog;
	/**
	 * The token helper singleton, assigned only when a response reports a non-2xx status.
	 */
	private Subject mAccessTokenUtilities;

	/**
	 * Must run after setContentView, because findViewById searches the inflated insert_goal
	 * layout. It also loads the preferences that onCreate reads next.
	 */
	private void importarAssets() {
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		this.editTextValor = (EditText) findViewById(R.id.editTextValor);
		this.editTextRange = (EditText) findViewById(R.id.editTextRange);
		this.textViewUnidade = (TextView) findViewById(R.id.textViewUnidade);
		this.textViewInicio = (TextView) findViewById(R.id.textViewInicio);
		this.textViewFim = (TextView) findViewById(R.id.textViewFim);
		this.textViewGoalType= (TextView) findViewById(R.id.textViewGoalType);
		this.textViewLastRegist = (TextView) findViewById(R.id.textViewLastRegist);

		this.buttonRepresentation = (Button) findViewById(R.id.buttonRepresentation);
		this.buttonValidation = (Button) findViewById(R.id.buttonValidation);
		this.buttonRangeType = (Button) findViewById(R.id.buttonRangeType);
		this.imageButtonInicio = (ImageButton) findViewById(R.id.imageButtonInicio);
        this.buttonSave = (Button) findViewById(R.id.buttonSave);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_goal);
        // On devices not flagged as tablets, the screen is locked to portrait.
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        importarAssets();
        // The member number is stored as a string, so parseInt throws if the stored text is not an
        // integer. A default applies when the key is absent.
        numSocio = Integer.parseInt(prefs.getString("numSocio", "1000000"));

        Bundle bundle = getIntent().getExtras();

        // An empty default lets the goal type label be upper-cased even when no extras were
        // passed.
        descricao = "";
        edit = false;
        if(bundle!=null){
            idMetas = bundle.getInt("idMetas");
            descricao= bundle.getString("descricao");
            unidade= bundle.getString("unidade");
            // The caller must pass lastRegist as a numeric string: Float.parseFloat throws on null
            // or on non-numeric text.
            lastRegist = Float.parseFloat(bundle.getString("lastRegist"));

            edit = bundle.getBoolean("edit");
            if (edit) {
                fk_idStatusMetas = bundle.getInt("fk_idStatusMetas");
                fk_idPeriodicidade = bundle.getInt("fk_idPeriodicidade");
                fk_idCriterioComparacao = bundle.getInt("fk_idCriterioComparacao");
                idMetasClientes = bundle.getInt("idMetasClientes");

                // A parse failure is swallowed and leaves that date null, which skips the range
                // derivation below.
                try {
                    inicio = simpleDateFormatDataBase.parse(bundle.getString("dataInicio"));
                } catch (ParseException e) {
                }
                try {
                    fim = simpleDateFormatDataBase.parse(bundle.getString("dataLimite"));
                } catch (ParseException e) {
                }
                editTextValor.setText(bundle.getString("valorMeta"));
                // Turns the stored dates back into the range count shown in editTextRange, the
                // inverse of what updateFinal does.
                if (inicio != null && fim != null) {
                    // Whole days between the stored dates. 1000 * 60 * 60 * 24 = 86,400,000 ms
                    // still fits in an int, and the division rounds to the nearest whole day.
                    int diff = (int) Math.round((fim.getTime() - inicio.getTime()) / (double) (1000 * 60 * 60 * 24));
                    Calendar calendarIni = Calendar.getInstance();
                    calendarIni.setTime(inicio);
                    Calendar calendarFim = Calendar.getInstance();
                    calendarFim.setTime(fim);

                    int diffRange = 0;
                    // For period 1 the whole-day difference is used as is.
                    if (fk_idPeriodicidade == 1) {
                        diffRange = diff;
                        editTextRange.setText(String.valueOf(diffRange));
                    } else if (fk_idPeriodicidade == 2) {
                        // For period 2 weeks are counted with integer division, so 20 days shows
                        // 2.
                        diffRange = diff / 7;
                        editTextRange.setText(String.valueOf(diffRange));
                    } else if (fk_idPeriodicidade == 3) {
                        // For period 3 only the month and year fields are compared and the day of
                        // the month is ignored. Calendar months are 0-based, so a start in month
                        // index 10 and an end in month index 1 of the next year gives 12 - 10 + 1
                        // + 0 = 3.
                        int mesIni = calendarIni.get(Calendar.MONTH);
                        int mesFim = calendarFim.get(Calendar.MONTH);
                        int anoIni = calendarIni.get(Calendar.YEAR);
                        int anoFim = calendarFim.get(Calendar.YEAR);

                        if (anoFim > anoIni) {
                            diffRange = 12 - mesIni;
                            diffRange += mesFim;
                            diffRange += (anoFim - anoIni - 1) * 12;
                        } else {
                            diffRange = mesFim - mesIni;
                        }
                        editTextRange.setText(String.valueOf(diffRange));
                    } else if (fk_idPeriodicidade == 4) {
                        // For period 4 only the year fields are subtracted, so dates in
                        // consecutive years count as 1 whatever their months.
                        int anoIni = calendarIni.get(Calendar.YEAR);
                        int anoFim = calendarFim.get(Calendar.YEAR);
                        diffRange = anoFim - anoIni;
                        editTextRange.setText(String.valueOf(diffRange));
                    }
                }
                // The start label always uses the short display format.
                textViewInicio.setText(simpleDateFormatDisplayShort.format(inicio));
            }
        }

        // The fetch is asynchronous: the pickers, the pre-selected indices and the end date are
        // only set when its response reaches configLayout.
        getGoalsConfigurations();

        if (!edit) {
            getSupportActionBar().setTitle(R.string.insert_goal_1);
        } else {
            getSupportActionBar().setTitle(R.string.insert_goal_2);
        }

        textViewGoalType.setText(descricao.toUpperCase());

        // Builds the last-registered line from the label at 80% size followed by the value and
        // unit in bold.
        String label = getString(R.string.insert_goal_3);
        String value = lastRegist+" "+unidade;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString labelS = new SpannableString(label);
        RelativeSizeSpan span = new RelativeSizeSpan(0.8f);
        labelS.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString valueS = new SpannableString(value);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        valueS.setSpan(styleSpan, 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(labelS);
        spannableStringBuilder.append(valueS);
        textViewLastRegist.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button returns a result code telling the caller not to reload its goal list.
		if (item.getItemId() == android.R.id.home) {
            setResult(ConstantsNew.OPEN_GOALS_HISTORY_NO_RELOAD);
			this.finish();
            return true;
        } else {
			return super.onOptionsItemSelected(item);
		}

	}

    /**
     * Shows a loading dialog, puts the stored access token into RestClient.currentToken, and
     * requests the option lists. The response is handed to the JSONObject overload, or an error
     * dialog is shown.
     */
    public void getGoalsConfigurations(){
        //Progress loader
        try {
            // Any exception while showing the dialog is ignored, so progressDialog keeps whatever
            // it held before.
            progressDialog = ProgressDialog.show(this, "","" + getString(R.string.loading_label) + "");
        } catch (Exception e) {

        }

        RequestParams params = new RequestParams();
        // The token is read from preferences on every call rather than cached, so a repeated
        // request picks up whatever value is stored at that moment.
        RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiGoals.php?method=getGoalsConfigurations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String s;
                try {
                    // If decoding fails, the string is empty, and both JSON parses below then
                    // fail.
                    s = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    s = "";
                }
                // The first parse only looks for a status field. A body without one falls through
                // to normal handling.
                try {
                    JSONObject objectCheckTokenStatus = new JSONObject(s);
                    if(objectCheckTokenStatus.has("status")){
                        int status = objectCheckTokenStatus.getInt("status");
                        // A 2xx status needs nothing extra. Any other status registers this
                        // activity for the token result, marks the fetch for repeating, and hands
                        // the still-open progress dialog to the token request before returning.
                        if(status >= 200 && status <= 299){

                        }else {
                            //register as observer
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertGoalActivity.this);
                            requestToReload = 1;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertGoalActivity.this, getApplicationContext(), progressDialog);//Request a token
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject resultObject = new JSONObject(s);
                    // getInt throws if the success key is missing or not numeric; the catch below
                    // then shows the no-communication dialog.
                    Integer success = resultObject.getInt("successGetGoalsConfigurations");

                    if (success == 1) {
                        getGoalsConfigurations(resultObject);
                    } else {
                        if(resultObject.has("message")) {
                            showAlertDialogMessage("","" + resultObject.getString("message") + "", 0);
                        } else {
                            showAlertDialogMessage("", getString(R.string.goals_activity_4), 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //Show dialog: No comunication message
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), 0);
                }

                // Reached after both the success path and the error dialogs, but not after the
                // early return for a token refresh.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                //Show dialog: No comunication message
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), 0);

                progressDialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds every list from scratch, so a repeated fetch after a token refresh does not
     * duplicate entries. Any missing array or field throws JSONException back to the response
     * handler, which shows the no-communication dialog.
     */
    public void getGoalsConfigurations(JSONObject resultObject) throws JSONException {
        valuesRepresentationIdS = new ArrayList<>();
        valuesRepresentationDescs = new ArrayList<>();
        compareCriteriaIdS = new ArrayList<>();
        compareCriteriaDescS = new ArrayList<>();
        periodIdS = new ArrayList<>();
        periodDescS = new ArrayList<>();

        JSONArray valuesRepresentationJsonArray = resultObject.getJSONArray("getValuesRepresentation");
        JSONArray compareCriteriaJsonArray = resultObject.getJSONArray("getCompareCriteria");
        JSONArray periodJsonArray = resultObject.getJSONArray("getPeriod");
        JSONArray goalsJsonArray = resultObject.getJSONArray("getGoals");

        for(int i=0; i<valuesRepresentationJsonArray.length(); i++) {
            JSONObject object = valuesRepresentationJsonArray.getJSONObject(i);
            valuesRepresentationIdS.add(object.getInt("idRepresentacaoValores"));
            valuesRepresentationDescs.add(object.getString("descricao"));
		}

        for(int i=0; i<compareCriteriaJsonArray.length(); i++) {
            JSONObject object = compareCriteriaJsonArray.getJSONObject(i);
            compareCriteriaIdS.add(object.getInt("idCriterioComparacao"));
            compareCriteriaDescS.add(object.getString("descricao"));

            if (edit) {
                // In edit mode the stored criterion id selects its position; if no entry matches,
                // the index keeps its earlier value, null on first load.
                if (fk_idCriterioComparacao == object.getInt("idCriterioComparacao")) {
                    currentCompareCriteriaIndex = i;
                }
            }
        }

        for(int i=0; i<periodJsonArray.length(); i++) {
            JSONObject object = periodJsonArray.getJSONObject(i);
            periodIdS.add(object.getInt("idPeriodicidade"));
            periodDescS.add(object.getString("descricao"));

            if (edit) {
                // The period position is chosen by the same matching rule as the criterion above.
                if (fk_idPeriodicidade == object.getInt("idPeriodicidade")) {
                    currentPeriodIndex = i;
                }
            }
        }

        for(int i=0; i<goalsJsonArray.length(); i++) {
            JSONObject goalJsonArray = goalsJsonArray.getJSONObject(i);
            // The unit sent with the goal is the first element of the matching goal's unidades
            // array. If no goal matches idMetas, the field keeps its earlier value.
            if(goalJsonArray.getInt("idMetas") == idMetas) {
                JSONArray unitsJsonArray = goalJsonArray.getJSONArray("unidades");
                idUnidadeMetas = unitsJsonArray.getInt(0);
            }
        }

        // The layout is configured only here, after all lists are filled, because the pickers and
        // the edit pre-selection index into them.
        configLayout();
    }

    public void configLayout() {
        // Edit mode always starts on the first representation entry. The unit label shows the
        // goal's unit when that entry's id is 1 and "%" otherwise. updateFinal then derives the
        // end date from the range count that onCreate filled in.
        if (edit) {
            currentValuesRepresentationIndex = 0;
            buttonRepresentation.setText(valuesRepresentationDescs.get(currentValuesRepresentationIndex));
            if (valuesRepresentationIdS.get(currentValuesRepresentationIndex) == 1) {
                textViewUnidade.setText(unidade);
            } else {
                textViewUnidade.setText("%");
            }
            buttonValidation.setText(compareCriteriaDescS.get(currentCompareCriteriaIndex));
            buttonRangeType.setText(periodDescS.get(currentPeriodIndex));
            updateFinal();
            // A stored period id of 5 switches the form to its limitless layout.
            if(fk_idPeriodicidade == 5){
                setLimitless(true);
            }
        }

        buttonRepresentation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Picking a representation only changes the index and the unit label. Whether the
                // value is converted is decided at save time from the representation id.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(VirtualGymInsertGoalActivity.this);
                builderSingle.setTitle(R.string.insert_goal_4)
                        .setItems(valuesRepresentationDescs.toArray(new CharSequence[valuesRepresentationDescs.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentValuesRepresentationIndex = which;
                                buttonRepresentation.setText(valuesRepresentationDescs.get(currentValuesRepresentationIndex));
                                if (valuesRepresentationIdS.get(currentValuesRepresentationIndex) == 1) {
                                    textViewUnidade.setText(unidade);
                                } else {
                                    textViewUnidade.setText("%");
                                }
                            }
                        });
                builderSingle.create().show();
            }
        });

        buttonValidation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Picking a criterion only updates the index and the button text; the server id is
                // looked up when saving.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(VirtualGymInsertGoalActivity.this);
                builderSingle.setTitle(R.string.insert_goal_4)
                        .setItems(compareCriteriaDescS.toArray(new CharSequence[compareCriteriaDescS.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentCompareCriteriaIndex = which;
                                buttonValidation.setText(compareCriteriaDescS.get(currentCompareCriteriaIndex));
                            }
                        });
                builderSingle.create().show();
            }
        });

        buttonRangeType.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(VirtualGymInsertGoalActivity.this);
                builderSingle.setTitle(R.string.insert_goal_4)
                        .setItems(periodDescS.toArray(new CharSequence[periodDescS.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // setLimitless runs before updateFinal. For id 5 it clears the
                                // range text, so updateFinal returns early and fim stays equal to
                                // inicio. For any other id fim is reset to null until a range is
                                // typed.
                                currentPeriodIndex = which;
                                buttonRangeType.setText(periodDescS.get(currentPeriodIndex));
                                if(periodIdS.get(currentPeriodIndex) == 5){
                                    setLimitless(true);
                                }else{
                                    setLimitless(false);
                                }
                                updateFinal();
                            }
                        });
                builderSingle.create().show();
            }
        });

        // The calendar button opens the start date dialog, which recomputes the end on
        // confirmation.
        imageButtonInicio.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        editTextRange.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit to the range text recomputes the end date, including the clearing done by
            // setLimitless, where updateFinal returns at once on the empty text.
            @Override
            public void afterTextChanged(Editable s) {
                updateFinal();
            }
        });

        // save reads every field at click time, so its checks see the current picker and text
        // state.
        buttonSave.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });

        //text views config
        textViewUnidade.setText(unidade);
        // The save button text follows edit mode, just as the title does.
        if (edit) {
            buttonSave.setText(R.string.insert_goal_5);
        } else {
            buttonSave.setText(R.string.insert_goal_6);
        }
    }

    /**
     * Limitless mode hides the range input and its divider and raises the period button weight
     * from 1.5 to 2.5 so it fills the row. fim is set to inicio so that save's non-null check can
     * pass; if no start is chosen yet, fim stays null as well.
     */
    public void setLimitless(boolean limitless) {
        View viewRange = findViewById(R.id.viewRange);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)buttonRangeType.getLayoutParams();
        if(limitless){
            viewRange.setVisibility(View.GONE);
            editTextRange.setVisibility(View.GONE);
            // Clearing the text fires the range watcher, and updateFinal returns early on the
            // empty string.
            editTextRange.setText("");
            textViewFim.setText(R.string.goals_7);
            fim = inicio;
            lp.weight = 2.5f;
        }else{
            viewRange.setVisibility(View.VISIBLE);
            editTextRange.setVisibility(View.VISIBLE);
            textViewFim.setText("");
            // Leaving limitless mode drops the end date, so save is blocked until updateFinal
            // recomputes it from a typed range.
            fim = null;
            lp.weight = 1.5f;
        }
        buttonRangeType.setLayoutParams(lp);
    }

    //Submit the values
	public void save() {
		// Check entries
		// TODO Verificar se "editTextRange.getText().toString()" nao contem "0" no inicio
		if (inicio != null && fim != null && editTextValor.getText().length() != 0 && currentValuesRepresentationIndex != null && currentPeriodIndex != null && currentCompareCriteriaIndex != null) {
            // The value must parse as a whole number; parseInt throws on text such as "2.5".
            int value = Integer.parseInt(editTextValor.getText().toString());
			// Only negative values are refused; zero is accepted.
			if (value < 0) {
                showAlertDialogMessage(getString(R.string.insert_goal_8), getString(R.string.insert_goal_9), 0);
			} else {
                //Progress loader
                try {
                    progressDialog = ProgressDialog.show(this, "", "" + getString(R.string.saving) + "");
                } catch (Exception e) {

                }

                // For representation id 2 the value is read as a percentage of lastRegist and
                // converted to an absolute target. For example, lastRegist 80.0 with value 10
                // gives 80.0 * 10 / 100 = 8, while 75.5 with 10 gives 7.55, which the int cast
                // truncates to 7.
                int value2 = Integer.parseInt(editTextValor.getText().toString());
                if (valuesRepresentationIdS.get(currentValuesRepresentationIndex) == 2 ) {
                    value2 = (int)(lastRegist * value2 / 100);
                }
                JSONObject jsonObject = new JSONObject();
                String stringUrl = "";
                String successName = "";
                try {
                    // Both requests send the same dates, ids and target. Update adds
                    // idMetasClientes to identify the existing goal; create adds fk_numSocio
                    // instead.
                    if (edit) {
                        stringUrl = "apiGoals.php?method=updateClientGoalByClient";
                        successName = "successUpdateClientGoal";
                        jsonObject.put("dataInicio", simpleDateFormatDataBase.format(inicio));
                        jsonObject.put("dataLimite", simpleDateFormatDataBase.format(fim));
                        jsonObject.put("fk_idCriterioComparacao", compareCriteriaIdS.get(currentCompareCriteriaIndex));
                        jsonObject.put("fk_idMetas", idMetas);
                        jsonObject.put("fk_idPeriodicidade", periodIdS.get(currentPeriodIndex));
                        jsonObject.put("fk_idUnidadeMetas", idUnidadeMetas);
                        jsonObject.put("valorMeta", value2);
                        jsonObject.put("idMetasClientes", idMetasClientes);
                    } else {
                        stringUrl = "apiGoals.php?method=createClientGoalByClient";
                        successName = "successCreateClientGoal";
                        jsonObject.put("dataInicio", simpleDateFormatDataBase.format(inicio));
                        jsonObject.put("dataLimite", simpleDateFormatDataBase.format(fim));
                        jsonObject.put("fk_idCriterioComparacao", compareCriteriaIdS.get(currentCompareCriteriaIndex));
                        jsonObject.put("fk_idMetas", idMetas);
                        jsonObject.put("fk_idPeriodicidade", periodIdS.get(currentPeriodIndex));
                        jsonObject.put("fk_idUnidadeMetas", idUnidadeMetas);
                        jsonObject.put("fk_numSocio", numSocio);
                        jsonObject.put("valorMeta", value2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON is sent as a UTF-8 string body.
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

                // This copy lets the anonymous handler read the success key, whose name depends on
                // whether the goal is being created or updated.
                String finalSuccessName = successName;
                RestClient.currentToken = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, stringUrl, entity ,new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String s;
                        try {
                            s = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            s = "";
                        }
                        try {
                            JSONObject objectCheckTokenStatus = new JSONObject(s);
                            // The same token check as the configuration fetch, but marker 2 makes
                            // onTokenChange rerun save, which re-reads the form instead of reusing
                            // this body.
                            if(objectCheckTokenStatus.has("status")){
                                int status = objectCheckTokenStatus.getInt("status");
                                if(status >= 200 && status <= 299){

                                }else {
                                    //register as observer
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymInsertGoalActivity.this);
                                    requestToReload = 2;

                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertGoalActivity.this, getApplicationContext(), progressDialog);//Request a token
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject resultObject = new JSONObject(s);
                            // The flag is read with getString and then parsed, so both 1 and "1"
                            // are accepted. A missing title or message throws into the catch,
                            // which shows a generic toast.
                            Integer successCreateClientGoal = Integer.parseInt(resultObject.getString(finalSuccessName));
                            String title = resultObject.getString("title");
                            String message = resultObject.getString("message");

                            // The server's title and message are shown whatever the outcome; only
                            // success 1 returns the reload result and closes the screen.
                            Toast toastText = Toast.makeText(VirtualGymInsertGoalActivity.this, title + "\n" + message, Toast.LENGTH_LONG);
                            toastText.show();

                            if (successCreateClientGoal == 1) {
                                setResult(ConstantsNew.OPEN_GOALS_HISTORY_RELOAD);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast toastText = Toast.makeText(VirtualGymInsertGoalActivity.this, getString(R.string.no_comunication_message), Toast.LENGTH_SHORT);
                            toastText.show();
                        }

                        // The dialog is dismissed even after finish has been requested.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                        //Show toast: No comunication message
                        Toast toastText = Toast.makeText(VirtualGymInsertGoalActivity.this, getString(R.string.no_comunication_message), Toast.LENGTH_SHORT);
                        // A transport failure only shows a toast and leaves the form open for
                        // another try.
                        toastText.show();

                        progressDialog.dismiss();
                    }
                });
			}
		} else {
            // Reached when the start, end, value or any picker choice is still missing.
            showAlertDialogMessage(getString(R.string.atention), getString(R.string.insert_goal_7), 0);
		}

	}

	/**
	 * Reuses the date_time_picker layout but shows only the date picker, with earlier days blocked
	 * by a minimum date of now. The picker starts on the current inicio when one is set.
	 */
	public void showDateTimePicker() {
		Calendar calendar = null;

		Date nowDate = new Date();

        final AlertDialog dialogFrag = new AlertDialog.Builder(VirtualGymInsertGoalActivity.this).create();
        View promptsView = View.inflate(VirtualGymInsertGoalActivity.this, R.layout.date_time_picker, null);

        final Button buttonDate = (Button) promptsView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) promptsView.findViewById(R.id.buttonHour);
        final DatePicker datePicker = (DatePicker) promptsView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) promptsView.findViewById(R.id.time_picker);
        final LinearLayout linearLayoutChooseMode= (LinearLayout) promptsView.findViewById(R.id.linearLayoutChooseMode);

        datePicker.setVisibility(View.VISIBLE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        timePicker.setVisibility(View.GONE);
        linearLayoutChooseMode.setVisibility(View.GONE);

        timePicker.setIs24HourView(true);
        datePicker.setMinDate(nowDate.getTime());

		if (inicio != null) {
			calendar = Calendar.getInstance();
			calendar.setTime(inicio);
			datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
		}

		promptsView.findViewById(R.id.date_time_set).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Only the date is taken, so inicio becomes midnight of the chosen day in the
                // default time zone; DatePicker months are 0-based, as GregorianCalendar expects.
                Calendar calendar2 = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                inicio = calendar2.getTime();

                if (inicio != null) {
                    textViewInicio.setText(simpleDateFormatDisplayShort.format(inicio));
                }
                // A new start moves the end by the same range.
                updateFinal();

                dialogFrag.dismiss();
            }
        });

        dialogFrag.setView(promptsView);

        dialogFrag.show();
	}


	/**
	 * Returns without touching fim until a period, a range text and a start all exist. Days and
	 * weeks add days, so weeks with a range of 3 add 21 days. Months and years use Calendar.add,
	 * so a start on the 31st plus one month lands on the last day of a shorter month.
	 */
	private void updateFinal() {
		int periodType;
		int period;
		if (currentPeriodIndex == null) {
			return;
		}
		if (editTextRange.getText().toString().equals("")) {
			return;
		}
		if (inicio == null) {
			return;
		}
		periodType = periodIdS.get(currentPeriodIndex);
		Calendar calendar = Calendar.getInstance();
		if (periodType == 1 || periodType == 2) {
			// parseInt throws if the range text is not a whole number.
			int days = Integer.parseInt(editTextRange.getText().toString());
			// If weeks
			if (periodType == 2) {
				days *= 7;
			}
			period = Calendar.DAY_OF_MONTH;
			calendar.setTime(inicio);
			calendar.add(period, days);
			fim = calendar.getTime();
			textViewFim.setText(simpleDateFormatDisplayLong.format(fim));
		} else if (periodType == 3) {
			int months = Integer.parseInt(editTextRange.getText().toString());
			period = Calendar.MONTH;
			calendar.setTime(inicio);
			calendar.add(period, months);
			fim = calendar.getTime();
			textViewFim.setText(simpleDateFormatDisplayLong.format(fim));
		} else if (periodType == 4) {
			int years = Integer.parseInt(editTextRange.getText().toString());
			period = Calendar.YEAR;
			calendar.setTime(inicio);
			calendar.add(period, years);
			fim = calendar.getTime();
			textViewFim.setText(simpleDateFormatDisplayLong.format(fim));
		} else if (periodType == 5) {
			fim = inicio;
		}
	}

    /**
     * The alert cannot be dismissed without pressing OK. A success of 1 would set the reload
     * result at once and close the screen on OK; every call in this class passes 0, so the dialog
     * only informs.
     */
    private void showAlertDialogMessage(String title, String message, final int success){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymInsertGoalActivity.this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        if (success == 1) {
            setResult(ConstantsNew.OPEN_GOALS_HISTORY_RELOAD);
        }
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (success == 1) {
                            finish();
                        }
                    }
                });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer integer) {
        // A value of 1 means a valid token is available, and the marked request is repeated.
        if(integer == 1){//Is allowed to do request
            if(this.requestToReload != null){//Have request to do
                if(this.requestToReload == 1){
                    getGoalsConfigurations();
                }else if(this.requestToReload == 2){
                    save();
                }
            }
            // The marker is cleared right after the repeat is started, before its asynchronous
            // response arrives, so a new marker set by that response is not lost.
            this.requestToReload = null;
        }else{//Not allowed, redirect to login
            // Any other value ends the session: the cached training plan is dropped, the stored
            // password and mTitle are removed, firstTimeMenu is set, and the login screen opens
            // with CLEAR_TOP.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            SharedPreferences settings = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            settings.edit().remove("password").apply();
            settings.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu = true;

            Intent intentToTrainings = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            intentToTrainings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This screen is finished before the login activity starts, so it is not left on the
            // back stack.
            finish();
            startActivity(intentToTrainings);
        }
    }
}
