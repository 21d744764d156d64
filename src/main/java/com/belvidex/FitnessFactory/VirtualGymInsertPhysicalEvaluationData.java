/*
 * Android screen where a member records values for physical-evaluation fields, edits earlier
 * values and sees each field's history. onCreate binds the views and reads the preselected field
 * id, then requests the field list. The success handler picks the starting field and calls init,
 * which wires the picker and the save button and calls changeValueType; that call loads the chosen
 * field's history into the ListView through CustomHistoryAdapter. save posts a JSON insert or
 * update and, on success, reloads the history and sets reload so the caller gets a reload result
 * code. The methods share currentIndex/currentField, the valid flag set by text watchers, value,
 * the pending update id and one progressDialog reused across requests.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInsertPhysicalEvaluationData extends AppCompatActivity {

    private Button spinnerTipoValor, buttonSave;
    private EditText editTextValor;
    private String value;
    private ProgressDialog progressDialog;
    /**
     * Parallel lists filled in the same loop, so index i in physicalEvaluationFields and
     * physicalEvaluationFieldDescs always describes the same field; currentIndex and the picker's
     * "which" index both rely on this.
     */
    private ArrayList<PhysicalEvaluationField> physicalEvaluationFields;
    private ArrayList<String> physicalEvaluationFieldDescs;
    /**
     * Rows of the selected field's history; the adapter holds this same list object, so clearing
     * or appending here shows up after notifyDataSetChanged.
     */
    private ArrayList<PhysicalEvaluationFieldRegister> registers;
    private CustomHistoryAdapter adapter;
    private ListView listViewHistoricByParameter;
    /**
     * valid is written by the text watchers and read by save; reload turns true after any
     * successful save and selects the result code in finishAtivity.
     */
    private boolean valid = false, reload = false;
    private int currentIndex, numSocio;
    private PhysicalEvaluationField currentField;
    private SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay, simpleDateFormatDisplayYear;
    private int idVariaveisAvaliacaoFisica;
    /**
     * Non-null only between tapping Update in an edit dialog and the next save, which sends it to
     * make the request an update and then clears it.
     */
    private Integer idRespostasAvaliacaoFisicaClientes;// Caso esteja em modo de update.

    SharedPreferences prefs;

    /**
     * Must run after setContentView, since findViewById only finds views of the inflated layout.
     * The database format parses the server's "dataRegisto" strings; the other two formats split a
     * row's date into day-month and year labels.
     */
    private void importarAssets(){
        prefs = this.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        spinnerTipoValor = (Button)findViewById(R.id.spinnerTipoValor);
        buttonSave = (Button)findViewById(R.id.buttonSave);
        editTextValor = (EditText)findViewById(R.id.editTextValor);
        listViewHistoricByParameter = (ListView)findViewById(R.id.listViewHistoricByParameter);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("dd MMM");
        simpleDateFormatDisplayYear = new SimpleDateFormat("yyyy");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_physical_condition_data);
        if(!ConstantsNew.tablet){
            //set portrait orientation para os telemóveis.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        importarAssets();

        // Without extras the preselected id stays 0, and currentIndex then falls back to the first
        // field unless a field has id 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idVariaveisAvaliacaoFisica = extras.getInt("idVariaveisAvaliacaoFisica");
        }

        // The member number is stored as a string; a missing entry gives 1000000, and a stored
        // non-numeric value makes parseInt throw here.
        numSocio =  Integer.parseInt(prefs.getString("numSocio", "1000000"));

        // The lists are created before the request starts, because the asynchronous callbacks
        // append to them.
        physicalEvaluationFields = new ArrayList<PhysicalEvaluationField>();
        physicalEvaluationFieldDescs = new ArrayList<String>();
        registers = new ArrayList<PhysicalEvaluationFieldRegister>();

        getPhysicalEvaluationFieldForClient();

        getSupportActionBar().setTitle(R.string.physical_evaluation_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finishAtivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        this.finishAtivity();
    }

    /**
     *Método que termina a atividade com código de RESULT para a atividade que invocou a intent.
     */
    public void finishAtivity() {
        if(reload) {
            setResult(ConstantsNew.OPEN_AVF_HISTORY_RELOAD);
        }else{
            setResult(ConstantsNew.OPEN_AVF_HISTORY_NO_RELOAD);
        }
        this.finish();
    }

    private void getPhysicalEvaluationFieldForClient(){
        // A failure to show the dialog is swallowed so the request is still sent.
        try {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_label));
        } catch (Exception e){ }

        RequestParams params = new RequestParams();
        // The shared RestClient token is refreshed from preferences before each request;
        // "accessToken" is the fallback when nothing is stored.
        RestClient.currentToken = this.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationFieldForClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = "";
                try {
                    result = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {e.printStackTrace();}

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // getInt throws when the flag is missing, which lands in the JSONException
                    // branch and shows the generic error alert.
                    Integer success = jsonObj.getInt("successGetPhysicalEvaluationFieldForClient");
                    currentIndex = 0;
                    if(success == 1){
                        JSONArray array = jsonObj.getJSONArray("getPhysicalEvaluationFieldForClient");
                        // Each entry becomes one field and one picker label. If several entries
                        // carry the preselected id, the last one wins; if none do, currentIndex
                        // stays 0.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject calendarObj = array.getJSONObject(i);
                            physicalEvaluationFields.add(new PhysicalEvaluationField(calendarObj.getInt("idVariaveisAvaliacaoFisica"), calendarObj.getString("descricao"), calendarObj.getInt("fk_idTipoPergunta"), calendarObj.getString("unidadeRespostaDescricao"),calendarObj.getString("regex"), calendarObj.getString("abreviatura")));
                            physicalEvaluationFieldDescs.add(calendarObj.getString("descricao"));
                            if(calendarObj.getInt("idVariaveisAvaliacaoFisica") == idVariaveisAvaliacaoFisica){
                                currentIndex = i;
                            }
                        }
                        // When there are fields, the loading dialog stays open here. The history
                        // request started from init() reuses and dismisses it.
                        if(physicalEvaluationFields.isEmpty()){
                            progressDialog.dismiss();
                        }
                        // init does nothing for an empty list, which is why the dialog is
                        // dismissed just above in that case.
                        init();
                   }else{
                        progressDialog.dismiss();
                        // A server message is shown with its title; if "title" is absent,
                        // getString throws and the catch below shows the generic alert instead.
                        if(jsonObj.has("message")){
                            showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                        }else{
                            showAlertDialogMessage(getString(R.string.physical_evaluation_2), getString(R.string.physical_evaluation_3));
                        }
                   }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.physical_evaluation_2), getString(R.string.physical_evaluation_3));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.physical_evaluation_2), getString(R.string.physical_evaluation_3));
            }
        });
    }
    
    private void init(){
        // Guarded because changeValueType calls get(currentIndex), which would throw on an empty
        // list.
        if(physicalEvaluationFields.size() > 0) {
            changeValueType();
            spinnerTipoValor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymInsertPhysicalEvaluationData.this);
                    // The dialog lists the labels in field order, so "which" can be used directly
                    // as currentIndex.
                    builder.setTitle(R.string.choose_a_type_label).setItems(physicalEvaluationFieldDescs.toArray(new CharSequence[physicalEvaluationFieldDescs.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            currentIndex = which;
                            changeValueType();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            buttonSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The text is copied into value before save runs, because save clears the
                    // field before building the request.
                    value = editTextValor.getText().toString();
                    save();
                }
            });

            // The text field and the save button are each set to half of the screen width in
            // pixels; for example, a 1080-pixel display gives each 540 pixels.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels/2;
            editTextValor.getLayoutParams().width = screenWidth;
            editTextValor.requestLayout();
            buttonSave.getLayoutParams().width = screenWidth;
            buttonSave.requestLayout();
        }

    }

    public void changeValueType(){
        // Loads the field at currentIndex, then sets the keyboard type and the validation rule,
        // and finally reloads the history for that field.
        currentField = physicalEvaluationFields.get(currentIndex);
        spinnerTipoValor.setText(physicalEvaluationFieldDescs.get(currentIndex));
        final String UNIDADE_RESPOSTA_DESCRICAO = currentField.unidadeRespostaDescricao, REGEX = currentField.regex;
        // FLOAT, FLOAT_IOS and DOUBLE get a decimal number keyboard, INT gets an integer keyboard,
        // and any other unit description gets a plain text keyboard.
        if (UNIDADE_RESPOSTA_DESCRICAO.equals("FLOAT") || UNIDADE_RESPOSTA_DESCRICAO.equals("FLOAT_IOS") || UNIDADE_RESPOSTA_DESCRICAO.equals("DOUBLE")) {
            editTextValor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (UNIDADE_RESPOSTA_DESCRICAO.equals("INT")) {
            editTextValor.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editTextValor.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        editTextValor.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // String.matches requires the whole text to match the field's regex; the result
                // colours the text and sets the shared valid flag that save checks.
                if (s.toString().matches(REGEX)) {
                    editTextValor.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blackColorLetters));
                    valid = true;
                } else {
                    editTextValor.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_dark));
                    valid = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        getHistoryOfPhysicalVariavelForClient();
    }

    public void getHistoryOfPhysicalVariavelForClient(){
        // Old rows are cleared and the adapter notified first, so rows of the previously selected
        // field vanish while the new request runs.
        registers.clear();
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        try {
            // When the field-list request left its dialog open, that dialog is reused, so one
            // spinner covers both requests.
            if(!progressDialog.isShowing()){
                progressDialog = ProgressDialog.show(this, "", getString(R.string.physical_evaluation_4));
            }
        }catch (Exception e){}

        RequestParams params = new RequestParams();
        // The history is requested for the current field and the member number read in onCreate.
        params.put("fk_idVariaveisAvaliacaoFisica", currentField.idVariaveisAvaliacaoFisica);
        params.put("fk_numSocio", numSocio);
        RestClient.get("apiPhysicalEvaluation.php?method=getHistoryOfPhysicalVariavelForClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();

                String result = "";
                try {
                    result = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {e.printStackTrace();}

                try {
                    JSONObject jsonObj = new JSONObject(result);
                    Integer success = jsonObj.getInt("successGetHistoryOfPhysicalVariavelForClient"); //sucess = 1 -> deu tudo bem.
                    if(success == 1){
                        JSONArray array = jsonObj.getJSONArray("getHistoryOfPhysicalVariavelForClient");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject calendarObj = array.getJSONObject(i);
                            // A row whose date does not parse in the database format is skipped,
                            // while the remaining rows are still added.
                            try {
                                // "editar" equal to "1" marks a row the member may edit; any other
                                // value makes it read-only.
                                registers.add(new PhysicalEvaluationFieldRegister(calendarObj.getInt("idResposta"), currentField, calendarObj.getString("resposta"), simpleDateFormatDataBase.parse(calendarObj.getString("dataRegisto")), calendarObj.getString("nickname"), calendarObj.getString("editar").equals("1") ? true : false));
                            } catch (ParseException e) { e.printStackTrace(); }
                        }

                        // The adapter is created once, on the first successful load; later loads
                        // only notify it, because it shares the registers list.
                        if(adapter == null) {
                            adapter = new CustomHistoryAdapter();
                            listViewHistoricByParameter.setAdapter(adapter);
                        }else{
                            adapter.notifyDataSetChanged();
                        }

                    }else{
                        if(jsonObj.has("message")){
                            showAlertDialogMessage(jsonObj.getString("title"), jsonObj.getString("message"));
                        }else{
                            showAlertDialogMessage(getString(R.string.physical_evaluation_2), getString(R.string.physical_evaluation_5));
                        }
                    }
                } catch (JSONException e) { e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.physical_evaluation_2), getString(R.string.physical_evaluation_5));}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();

                showAlertDialogMessage(getString(R.string.physical_evaluation_2), getString(R.string.physical_evaluation_5));
            }
        });
    }

    public void save(){
        // Runs when the last watcher check passed or when value is null; otherwise the else branch
        // shows a validation message.
        if(valid || value == null) {
            // valid is reset before the text is cleared; clearing fires the watchers, which
            // re-check valid against the empty text.
            valid = false;
            editTextValor.setText("");
            try {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.saving));
            } catch (Exception e){ }

            JSONObject obj = new JSONObject();
            try {
                obj.put("fk_idVariaveisAvaliacaoFisica", currentField.idVariaveisAvaliacaoFisica);
                // The response id is included only for an edit, and is cleared right after so the
                // next save is an insert unless another edit sets it again.
                if (idRespostasAvaliacaoFisicaClientes != null) {
                    obj.put("idRespostasAvaliacaoFisicaClientes", idRespostasAvaliacaoFisicaClientes);
                }
                idRespostasAvaliacaoFisicaClientes = null;
                obj.put("fk_numSocio", numSocio);
                obj.put("resposta", value);
                value = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON body is sent as a UTF-8 string to the addOrUpdate method under
            // Constants.BASE_URL.
            StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");

            RestClient.currentToken = this.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.postJson(this.getApplicationContext(), Constants.BASE_URL, "apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient", stringEntity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    progressDialog.dismiss();

                    String result = "";
                    try {
                        result = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {e.printStackTrace();}

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The flag is read as a string and then parsed, so both a JSON number 1
                        // and the string "1" count as success.
                        int success = Integer.parseInt(jsonObject.getString("successAddPhysicalEvaluationRegistByClient"));
                        if (success == 1) {
                            if(jsonObject.has("message")){
                                Toast.makeText(VirtualGymInsertPhysicalEvaluationData.this, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                            // On success the history is reloaded to show the new or changed value,
                            // and reload makes finishAtivity report that the caller must refresh.
                            getHistoryOfPhysicalVariavelForClient();
                            reload = true;
                        }else{
                            if(jsonObject.has("message")){
                                Toast.makeText(VirtualGymInsertPhysicalEvaluationData.this, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        Toast.makeText(VirtualGymInsertPhysicalEvaluationData.this, getString(R.string.no_comunication_message), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressDialog.dismiss();
                    Toast.makeText(VirtualGymInsertPhysicalEvaluationData.this, getString(R.string.no_comunication_message), Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            // The pending update id is dropped so a rejected edit does not turn a later save into
            // an update.
            idRespostasAvaliacaoFisicaClientes = null;
            showAlertDialogMessage("", getString(R.string.physical_evaluation_6));
        }
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView textViewDateOfRegist;
        TextView textViewDateOfRegistYear;
        TextView textViewValueOfRegist;
        TextView textViewProf;
        ImageView imageViewEditRegist;
        ImageView imageViewShareRegist;
    }

    /**
     * Displays the registers list as history rows, giving each row a background of the gym colour
     * with an alpha that varies from row to row.
     */
    class CustomHistoryAdapter extends BaseAdapter{

        private Context context = VirtualGymInsertPhysicalEvaluationData.this;
        private List<PhysicalEvaluationFieldRegister> items;
        private LayoutInflater inflater;

        /**
         * Colour state: the alpha percent starts at 90 and moves by 20 between 90 and 50, and
         * arrayOfColor keeps the colour chosen for each 1-based row number.
         */
        private boolean isUp = true;
        int startValueColor = 90, endValueColor = 50, valueColor = startValueColor, sumValueColor = 20;
        private HashMap<Integer, String> arrayOfColor;

        private CustomHistoryAdapter(){
            // Keeps a reference to the activity's registers list rather than a copy, so the
            // activity's clear and add calls change what the adapter shows.
            items = registers;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arrayOfColor = new HashMap<Integer, String>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public PhysicalEvaluationFieldRegister getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PhysicalEvaluationFieldRegister item = items.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_historic_by_parameter, parent, false);
                holder = new ViewHolder();
                holder.textViewDateOfRegist = (TextView)convertView.findViewById(R.id.textViewDateOfRegist);
                holder.textViewValueOfRegist = (TextView)convertView.findViewById(R.id.textViewValueOfRegist);
                holder.textViewDateOfRegistYear = (TextView)convertView.findViewById(R.id.textViewDateOfRegistYear);
                holder.textViewProf = (TextView)convertView.findViewById(R.id.textViewProf);
                holder.imageViewEditRegist = (ImageView)convertView.findViewById(R.id.imageViewEditRegist);
                holder.imageViewShareRegist = (ImageView)convertView.findViewById(R.id.imageViewShareRegist);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            int currentIndex = position + 1;
            // A row's colour is computed the first time that row number is drawn and then reused.
            // Drawn in order, rows 1 to 6 get 90, 70, 50, 70, 90, 70 percent, since the direction
            // turns at 90 and 50 and row 1 keeps the start value.
            if(!arrayOfColor.containsKey(currentIndex)) {
                if (valueColor == startValueColor) {
                    isUp = false;
                } else if (valueColor == endValueColor) {
                    isUp = true;
                }
                if (isUp && currentIndex != 1) {
                    valueColor += sumValueColor;
                } else if (!isUp && currentIndex != 1) {
                    valueColor -= sumValueColor;
                }

                // Alpha of the row color alternates between startValueColor and endValueColor percent.
                String colorResource = "#" + Integer.toHexString(Math.round((float) (valueColor / 100.0 * 255.0)))+ context.getResources().getString(R.string.gymColor);
                colorResource = colorResource.toUpperCase();
                convertView.setBackgroundColor(Color.parseColor(colorResource));
                arrayOfColor.put(currentIndex, colorResource);
            }else{
                convertView.setBackgroundColor(Color.parseColor(arrayOfColor.get(currentIndex)));
            }

            holder.imageViewShareRegist.setVisibility(View.GONE);

            // Rows are recycled, so the edit icon's listener is set or cleared on every call;
            // otherwise a read-only row could keep the listener of an editable row that used the
            // same view.
            if(item.editable){
                holder.imageViewEditRegist.setVisibility(View.VISIBLE);
                setUpdateListener(item, holder.imageViewEditRegist);
            }else{
                holder.imageViewEditRegist.setVisibility(View.GONE);
                holder.imageViewEditRegist.setOnClickListener(null);
            }

            holder.textViewDateOfRegist.setText(simpleDateFormatDisplay.format(item.date));
            holder.textViewDateOfRegistYear.setText(simpleDateFormatDisplayYear.format(item.date));
            holder.textViewValueOfRegist.setText(item.register + " " + item.field.abreviatura);

            holder.textViewProf.setVisibility(View.VISIBLE);
            // An empty name, or the text "null", shows the own-entry label instead of a
            // professional's name.
            if(!item.prof.equals("") && !item.prof.equals("null")){
                holder.textViewProf.setText(item.prof);
            }else{
                holder.textViewProf.setText(R.string.own_label);
            }

            holder.imageViewShareRegist.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Opens an edit dialog prefilled with the row's value, using the same keyboard and regex
         * rules as the main field. Confirming routes the new value through save as an update of
         * that row.
         */
        public void setUpdateListener(final PhysicalEvaluationFieldRegister item, ImageView imageViewEditRegist) {
            imageViewEditRegist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setTitle(R.string.physical_evaluation_7);
                    builder.setMessage(R.string.physical_evaluation_8);
                    // Set up the input
                    final EditText input = new EditText(context);
                    // The prefilled text is set before the watcher is attached, so valid reflects
                    // this input only after the user edits it.
                    input.setText(item.register);
                    final String UNIDADE_RESPOSTA_DESCRICAO = item.field.unidadeRespostaDescricao, REGEX = item.field.regex;
                    if (UNIDADE_RESPOSTA_DESCRICAO.equals("FLOAT") || UNIDADE_RESPOSTA_DESCRICAO.equals("FLOAT_IOS") || UNIDADE_RESPOSTA_DESCRICAO.equals("DOUBLE")) {
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else if (UNIDADE_RESPOSTA_DESCRICAO.equals("INT")) {
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        input.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    }

                    input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            if (s.toString().matches(REGEX)) {
                                // White text is used here, unlike the main field's black,
                                // presumably because it sits on the dialog's background; the
                                // shared valid flag is still what save checks.
                                input.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColorLetters));
                                valid = true;
                            } else {
                                input.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_dark));
                                valid = false;
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    });

                    input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row's response id is set before save runs, so save sends an
                            // update of this row instead of an insert.
                            idRespostasAvaliacaoFisicaClientes = item.idRespostasAvaliacaoFisicaClientes;
                            value = input.getText().toString();
                            save();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });
        }
    }

    /**
     * One history entry: the server's response id, the field it belongs to, the stored value text,
     * the registration date, the recording person's name and the edit permission.
     */
    class PhysicalEvaluationFieldRegister {
        PhysicalEvaluationField field;
        Integer idRespostasAvaliacaoFisicaClientes;
        String register;
        Date date;
        String prof;
        Boolean editable;

        public PhysicalEvaluationFieldRegister(Integer idRespostasAvaliacaoFisicaClientes, PhysicalEvaluationField field, String register, Date date, String prof, Boolean editable){
            this.field = field;
            this.idRespostasAvaliacaoFisicaClientes = idRespostasAvaliacaoFisicaClientes;
            this.register = register;
            this.date = date;
            this.prof = prof;
            this.editable = editable;
        }
    }

    /**
     * Field metadata from the server: unidadeRespostaDescricao picks the keyboard, regex validates
     * input with whole-string matching, and abreviatura is appended after values in the history
     * rows.
     */
    class PhysicalEvaluationField {
        Integer idVariaveisAvaliacaoFisica;
        String descricao;
        Integer fk_idTipoPergunta;
        String unidadeRespostaDescricao;
        String regex;
        String abreviatura;

        public PhysicalEvaluationField(Integer idVariaveisAvaliacaoFisica, String descricao, Integer fk_idTipoPergunta, String unidadeRespostaDescricao, String regex, String abreviatura){
            this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
            this.descricao = descricao;
            this.fk_idTipoPergunta = fk_idTipoPergunta;
            this.unidadeRespostaDescricao = unidadeRespostaDescricao;
            this.regex = regex;
            this.abreviatura = abreviatura;
        }
    }

    /**
     * Shows a dialog with an alert icon whose only button closes it without further action.
     */
    private void showAlertDialogMessage(String title, String messageText){
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymInsertPhysicalEvaluationData.this);
        builder.setTitle(title);
        builder.setMessage(messageText);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
