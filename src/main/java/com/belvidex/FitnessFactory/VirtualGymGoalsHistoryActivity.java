/*
 * Shows a member's goal history for one module: one server call loads the goal types and the
 * member's goals, a type picker chooses which type is shown, and a list adapter renders that
 * type's goals with status, dates and time remaining. Goal types are held in three parallel lists
 * indexed by currentGoalTypeIndex, which the picker, the add menu item, the adapter filter and the
 * edit intents all read. Adding or editing opens the insert screen for a result, and a reload
 * result triggers a fresh load and is passed back to this screen's caller. Personal goals can be
 * cancelled through a second call. When a response carries a status outside 200 to 299, the
 * activity registers as a token observer, records which call to retry, and onTokenChange either
 * repeats that call or clears the session and returns to login.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymGoalsHistoryActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Preferences file shared with the rest of the app, holding numSocio, accessToken, password
     * and mTitle.
     */
    SharedPreferences prefs;

    Button spinnerTipoValor;
    ListView listViewHistoricByParameter;
    TextView textViewUltimoRegisto;

    /**
     * Assigned only when a response reports a non-2xx status, just before this activity registers
     * itself as an observer of it.
     */
    private Subject mAccessTokenUtilities;
    private ProgressDialog progressDialog;

    private int numSocio;
    private int idModulos;

    /**
     * goalsIdS, goalsDescS and goalsLastRegist are parallel, one entry per goal type in server
     * order, so the same index picks the id, label and "value/unit" text of one type.
     */
    private ArrayList<Integer> goalsIdS;
    private ArrayList<String> goalsDescS;
    private ArrayList<String> goalsLastRegist;
    /**
     * Every client goal of the module across all types; the adapter copies out only those of the
     * selected type.
     */
    private ArrayList<Goal> goals;
    private CustomAdapter adapter;
    /**
     * Call to repeat after a token refresh: 1 reloads the history, 2 retries the cancellation,
     * null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Not reset when goals are reloaded, so a reload keeps showing the type picked before it,
     * provided the new list still has that index.
     */
    private int currentGoalTypeIndex = 0;
    /**
     * Written by the row's cancel icon before cancelGoal runs and kept afterwards, so a retry
     * after a token refresh sends the same id.
     */
    private int idMetasClientesToCancel = -1;

    /**
     * Must run after setContentView, because the findViewById lookups return null until the layout
     * is set.
     */
    private void importarAssets() {
        prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        spinnerTipoValor = (Button) findViewById(R.id.spinnerTipoValor);
        listViewHistoricByParameter = (ListView) findViewById(R.id.listViewHistoricByParameter);
        textViewUltimoRegisto = (TextView) findViewById(R.id.textViewUltimoRegisto);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goals_history);
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        importarAssets();
        // Integer.parseInt throws NumberFormatException if the stored value is not a whole number.
        numSocio = Integer.parseInt(prefs.getString("numSocio", "1000000"));
        Bundle bunde = getIntent().getExtras();
        // When the extra is missing, idModulos keeps its int default of 0 and that value is sent
        // to the server.
        if (bunde != null) {
            if(bunde.containsKey("idModulos")){
                idModulos = bunde.getInt("idModulos");
            }
        }
        getAllGoals();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.training_plan_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if(id == R.id.itemAddTrainPlan){
            Intent intent = new Intent(getApplicationContext(), VirtualGymInsertGoalActivity.class);
            intent.putExtra("idMetas", goalsIdS.get(currentGoalTypeIndex));
            intent.putExtra("descricao", goalsDescS.get(currentGoalTypeIndex));
            // The stored text has the form "value/unit", so for "72/kg" index 1 gives the unit
            // "kg" and index 0 gives the last value "72".
            intent.putExtra("unidade", goalsLastRegist.get(currentGoalTypeIndex).split("/")[1]);
            intent.putExtra("lastRegist", goalsLastRegist.get(currentGoalTypeIndex).split("/")[0]);
            intent.putExtra("edit", false);
            // The result comes back to onActivityResult under this same request code.
            startActivityForResult(intent, ConstantsNew.OPEN_GOALS_HISTORY);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a reload result from the insert screen triggers a refresh, and the same result is
        // set here so this screen's caller also knows data changed.
        if(requestCode == ConstantsNew.OPEN_GOALS_HISTORY && resultCode == ConstantsNew.OPEN_GOALS_HISTORY_RELOAD){
            getAllGoals();
            setResult(ConstantsNew.OPEN_GOALS_HISTORY_RELOAD);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the four lists, then requests the module's goals; onSuccess refills them through
     * getAllGoals(JSONObject), which ends by refreshing the picker and the list.
     */
    public void getAllGoals() {

        try {
            // ProgressDialog.show can throw if the window is no longer usable; the exception is
            // ignored so the request still goes out.
            progressDialog= ProgressDialog.show(VirtualGymGoalsHistoryActivity.this, "", getString(R.string.loading_label));
        }
        catch (Exception e) {
        }

        // Lists are recreated before the call so a reload does not append to the previous data;
        // the adapter keeps reading them through the outer fields.
        goalsIdS = new ArrayList<>();
        goalsDescS = new ArrayList<>();
        goalsLastRegist = new ArrayList<>();
        goals = new ArrayList<>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idModulos", idModulos);
        params.put("androidFlag", 1);

        // The token is copied into RestClient's static field before each call, falling back to the
        // text "accessToken" when none is stored.
        RestClient.currentToken = this.getSharedPreferences("com.virtualgym",
                Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");

        RestClient.get("apiGoals.php?method=getAllHistoricOfGoalsByModuleForClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(str);
                    // A status outside 200 to 299 is treated as a token problem: the call is
                    // marked for retry with 1 and a new token is requested, and the return skips
                    // the dismiss so the dialog is handed to the token request.
                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGoalsHistoryActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGoalsHistoryActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    json = new JSONObject(str);

                    // A flag other than 1 shows the server's message when present, else the
                    // default goals message.
                    if (Integer.valueOf(json.getInt("successGetAllHistoricOfGoalsByModuleForClient")) == 1) {
                        getAllGoals(json);
                    } else {
                        if(json.has("message")){
                            showAlertDialogMessage("", json.getString("message"), 0);
                        }else{
                            showAlertDialogMessage("", getString(R.string.goals_activity_4), 0);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), 0);
                }

                // Reached on both success and error branches above, so the dialog closes once the
                // alert or list is up.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), 0);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Appends each goal type to the parallel lists and each client goal to goals, then refreshes
     * the picker; any missing key throws JSONException back to the caller.
     */
    public void getAllGoals(JSONObject json) throws JSONException {

        JSONArray getGoals = json.getJSONArray("getGoals");
        JSONArray getClientGoals = json.getJSONArray("getClientGoals");

        for (int i = 0; i < getGoals.length(); i++) {
            JSONObject parameter = getGoals.getJSONObject(i);

            goalsIdS.add(parameter.getInt("idMetas"));
            goalsDescS.add(parameter.getString("descricao"));
            // A value "72" and unit "kg" are stored as "72/kg"; changeOption shows it as "72 kg"
            // and the add and edit actions split it back at the slash.
            goalsLastRegist.add(parameter.getString("valorAtualCliente") + "/" + parameter.getString("unidade"));

        }

        for (int i = 0; i < getClientGoals.length(); i++) {
            JSONObject clientGoal = getClientGoals.getJSONObject(i);

            // org.json's getString turns a JSON null into the text "null", which is why
            // dataConclusao and nickname are later compared with that text.
            Goal goal = new Goal(
                    clientGoal.getInt("idMetasClientes"),
                    clientGoal.getString("dataInicio"),
                    clientGoal.getString("dataLimite"),
                    clientGoal.getString("dataConclusao"),
                    clientGoal.getString("valorMeta"),
                    clientGoal.getInt("fk_idMetas"),
                    clientGoal.getString("nomeMeta"),
                    clientGoal.getString("abreviaturaUnidade"),
                    clientGoal.getInt("fk_idStatusMetas"),
                    clientGoal.getString("statusMeta"),
                    clientGoal.getString("corMeta"),
                    clientGoal.getInt("fk_idPeriodicidade"),
                    clientGoal.getString("escalaPeriodicidade"),
                    clientGoal.getInt("fk_idCriterioComparacao"),
                    clientGoal.getString("comparacaoMeta"),
                    clientGoal.getString("simboloComparacaoMeta"),
                    clientGoal.getString("nickname")
            );
            goals.add(goal);
        }
        // Needs getGoals to have more entries than currentGoalTypeIndex, since changeOption reads
        // that index straight away.
        configOptionButton();
    }

    /**
     * Renders the current selection first, then replaces the picker's click listener; it runs
     * after each load, so the listener is set again each time.
     */
    public void configOptionButton() {
        changeOption();

        spinnerTipoValor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(VirtualGymGoalsHistoryActivity.this);
                // The labels are taken from goalsDescS when the button is clicked, so the dialog
                // always lists the latest loaded types.
                dialog.setTitle(R.string.choose_a_type_label)
                        .setItems(goalsDescS.toArray(new CharSequence[goalsDescS.size()]),
                            new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The position picked in the dialog is the same index into all
                                    // three parallel lists.
                                    currentGoalTypeIndex = which;
                                    changeOption();
                                }
                            }
                        );
                dialog.create().show();
            }
        });
    }

    /**
     * The first call creates the adapter, whose constructor already filters; later calls filter
     * again for the new type or new data and then notify the list.
     */
    public void changeOption(){
        spinnerTipoValor.setText(goalsDescS.get(currentGoalTypeIndex));
        // Turns "72/kg" into "72 kg" for display.
        textViewUltimoRegisto.setText(goalsLastRegist.get(currentGoalTypeIndex).replace("/", " "));
        if (adapter == null) {
            adapter = new CustomAdapter();
            listViewHistoricByParameter.setAdapter(adapter);
        } else {
            adapter.filter();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Posts the id in idMetasClientesToCancel as a JSON body; a token failure stores 2 in
     * requestToReload so onTokenChange calls this method again with the same id.
     */
    public void cancelGoal() {
        JSONObject json = new JSONObject();
        try {
            json.put("idMetasClientes", idMetasClientesToCancel);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            progressDialog = ProgressDialog.show(VirtualGymGoalsHistoryActivity.this, "", getString(R.string.cancelling_label));
        } catch (Exception e) {
        }

        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        // Unlike getAllGoals, this call sends a JSON entity against Constants.BASE_URL instead of
        // query parameters.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGoals.php?method=cancelGoalByClient", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str = "";
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(str);
                    // Same token check as the load call, but marking the cancellation for retry.
                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGoalsHistoryActivity.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGoalsHistoryActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    json = new JSONObject(str);
                    // Reading the flag as a string and parsing it accepts both 1 and "1"; any
                    // other text throws and is caught by the general catch below.
                    int success = Integer.parseInt(json.getString("successCancelGoal"));
                    String title = "";
                    String message = "";
                    if(json.has("title")){
                        title = json.getString("title");
                    }
                    if (success == 1) {
                        // Dismissed before getAllGoals, which stores a new dialog in
                        // progressDialog; in the other order the old dialog would lose its
                        // reference and stay on screen.
                        progressDialog.dismiss();
                        getAllGoals();
                        if(json.has("message"))
                            message = json.getString("message");
                        else
                            message = getString(R.string.goals_activity_15);
                    } else {
                        progressDialog.dismiss();
                        if(json.has("message")){
                            message = json.getString("message");
                        }
                        else{
                            message = getString(R.string.goals_activity_16);
                        }
                    }
                    // An absent title leaves it empty, so the toast then starts with a blank line
                    // before the message.
                    Toast.makeText(VirtualGymGoalsHistoryActivity.this, title + "\n" + message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(VirtualGymGoalsHistoryActivity.this, getString(R.string.no_comunication_message), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(VirtualGymGoalsHistoryActivity.this, getString(R.string.no_comunication_message), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Shows a modal alert that must be closed with Ok; with reloadFlag 1 it also sets the reload
     * result and finishes on Ok, but every call in this class passes 0, so it only informs.
     */
    private void showAlertDialogMessage(String title, String message, final int reloadFlag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if(reloadFlag == 1)
            setResult(ConstantsNew.OPEN_GOALS_HISTORY_RELOAD);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (reloadFlag ==1)
                    finish();

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            if(requestToReload != null){
                // 1: reload goals history, 2: retry goal cancellation
                if(requestToReload == 1){
                    getAllGoals();
                }else if(requestToReload == 2){
                    cancelGoal();
                }
            }
            // Cleared after the retry so a later token change does not repeat the same call.
            requestToReload = null;
        }
        else {
            // Drops the cached training plan and the stored password and title before opening
            // login, so the next screen starts without the old session.
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.virtualgym",
                    Context.MODE_PRIVATE);

            prefs.edit().remove("password").apply();
            prefs.edit().remove("mTitle").apply();

            ConstantsNew.firstTimeMenu = true;

            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP brings an existing login activity forward and closes activities above it,
            // and finish removes this one as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            finish();
            startActivity(intent);
        }
    }

    /**
     * Adapter over the goals of the selected type, copied into items by filter and shown with
     * alternating background shades.
     */
    class CustomAdapter extends BaseAdapter {

        class ViewHolder {
            TextView textViewMeta;
            TextView textViewStatus;
            TextView textViewDates;
            TextView textViewTiming;//falta xx dias
            TextView textviewCriator;
            ImageView imageViewState;

            LinearLayout linearLayoutPersonalOptions;
            ImageView imageViewEdit;
            ImageView imageViewCancel;

        }

        private List<Goal> items;
        private Context context;
        /**
         * Direction of the shade sweep; it flips when valueColor reaches startValueColor or
         * endValueColor.
         */
        private boolean isUp = true;
        private LayoutInflater inflater;
        /**
         * Opacity in percent, moving between 90 and 50 in steps of 20, so rows first bound in
         * order get 90, 70, 50, 70, 90, 70 and so on.
         */
        int startValueColor = 90, endValueColor = 50, valueColor = startValueColor;
        int sumValueColor = 20;
        /**
         * Colour string per row key, so a row keeps its shade when rebound while scrolling; it is
         * never cleared, so shades stay with positions across type changes.
         */
        private HashMap<Integer, String> arrayOfColor;

        private CustomAdapter() {
            this.context = VirtualGymGoalsHistoryActivity.this;
            this.inflater = (LayoutInflater) VirtualGymGoalsHistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            // filter runs before arrayOfColor exists, which works because filter only touches
            // items.
            filter();
            arrayOfColor = new HashMap<>();
        }

        /**
         * Keeps the goals whose fk_idMetas equals the selected type id; the Integer from goalsIdS
         * is unboxed, so the comparison is by value.
         */
        private void filter(){
            items.clear();
            for(Goal goal : goals){
                if(goal.fk_idMetas == goalsIdS.get(currentGoalTypeIndex) ){
                    items.add(goal);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Goal getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, as rows have no stable id of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Goal goal = items.get(position);

            ViewHolder holder;
            if (convertView == null) {
                // Inflates and caches the child views once per new row; a recycled row reuses the
                // holder stored in its tag.
                convertView = this.inflater.inflate(R.layout.item_list_historic_of_goals_by_parameter, parent, false);

                holder = new ViewHolder();

                holder.textViewMeta = (TextView) convertView.findViewById(R.id.textViewMeta);
                holder.textViewStatus = (TextView) convertView.findViewById(R.id.textViewStatus);
                holder.textViewDates = (TextView) convertView.findViewById(R.id.textViewDates);
                holder.textViewTiming = (TextView) convertView.findViewById(R.id.textViewTiming);
                holder.textviewCriator = (TextView) convertView.findViewById(R.id.textviewCriator);

                holder.imageViewState = (ImageView) convertView.findViewById(R.id.imageViewState);

                holder.imageViewEdit = (ImageView) convertView.findViewById(R.id.imageViewEdit);
                holder.imageViewCancel = (ImageView) convertView.findViewById(R.id.imageViewCancel);

                holder.linearLayoutPersonalOptions = (LinearLayout)convertView.findViewById(R.id.linearLayoutPersonalOptions);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Keys start at 1 so the first row keeps the starting 90 instead of being stepped.
            int key = position + 1;
            if (!arrayOfColor.containsKey(key)) {

                // For key 2, valueColor is 90, so isUp becomes false and the step gives 70; key 3
                // gives 50, and at key 4 the value 50 turns the sweep back up to 70.
                if (valueColor == startValueColor) {
                    isUp = false;
                } else if (valueColor == endValueColor) {
                    isUp = true;
                }

                if (isUp && key != 1) {
                    valueColor += sumValueColor;
                } else if (!isUp && key != 1) {
                    valueColor -= sumValueColor;
                }

                // 90 percent gives round(0.9 x 255) = 230, hex "e6"; 70 gives 179 and 50 gives
                // 128, so the alpha is always two hex digits.
                int opa = Math.round((float) (((double) valueColor / 100) * 255));
                // Color.parseColor accepts "#AARRGGBB", so the gymColor string must supply six hex
                // digits after the two-digit alpha.
                String code = "#" + Integer.toHexString(opa) + context.getResources().getString(R.string.gymColor);
                code = code.toUpperCase();
                convertView.setBackgroundColor(Color.parseColor(code));
                arrayOfColor.put(key, code);
            } else {
                convertView.setBackgroundColor(Color.parseColor(arrayOfColor.get(key)));
            }

            holder.textViewMeta.setText(goal.simboloComparacaoMeta + " " + goal.valorMeta);
            Drawable imageViewStateBackground = holder.imageViewState.getBackground();
            // Text like "rgb(12, 200, 40)" loses "rgb(", spaces and ")" to become "12,200,40", and
            // the three parts become the state colour.
            String rgb[] = goal.corMeta.replace("rgb(", "").replace(" ", "").replace(")","").split(",");
            int intColor = Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            // The state image's background is tinted according to its drawable class; a background
            // of any other class keeps its colour.
            if (imageViewStateBackground instanceof ShapeDrawable) {
                ((ShapeDrawable) imageViewStateBackground).getPaint().setColor(intColor);
            } else if (imageViewStateBackground instanceof GradientDrawable) {
                ((GradientDrawable) imageViewStateBackground).setColor(intColor);
            } else if (imageViewStateBackground instanceof ColorDrawable) {
                ((ColorDrawable) imageViewStateBackground).setColor(intColor);
            }

            holder.textViewStatus.setText(getStatusText(goal));

            // Dates arrive as year-month-day and are shown as day-month-year.
            SimpleDateFormat dfOr = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dfDest = new SimpleDateFormat("dd-MM-yyyy");

            try {
                // Periodicity 5 shows only the start date through a format string; every other
                // periodicity shows start and limit separated by a bar.
                if(goal.fk_idPeriodicidade == 5){
                    holder.textViewDates.setText(String.format(getString(R.string.goals_activity_6), dfDest.format(dfOr.parse(goal.dataInicio))));
                }else {

                    holder.textViewDates.setText(String.format("%s | %s",
                            dfDest.format(dfOr.parse(goal.dataInicio)),
                            dfDest.format(dfOr.parse(goal.dataLimite))
                    ));
                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            holder.textViewTiming.setText(getTimming(goal));

            // A goal without a nickname is personal; only personal goals with status 3 or 4 show
            // the edit and cancel options.
            if(!goal.nickname.equals("null")){
                holder.textviewCriator.setText(goal.nickname);
                holder.linearLayoutPersonalOptions.setVisibility(View.GONE);
            }else{
                holder.textviewCriator.setText(R.string.goals_activity_2);//pessoal

                if(goal.fk_idStatusMetas == 3 || goal.fk_idStatusMetas == 4){
                    holder.linearLayoutPersonalOptions.setVisibility(View.VISIBLE);
                }else{
                    holder.linearLayoutPersonalOptions.setVisibility(View.GONE);
                }

            }

            // Listeners are set on every bind so the captured goal matches the row's current
            // position after recycling.
            holder.imageViewEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), VirtualGymInsertGoalActivity.class);
                    // The selected type's data is valid for this goal because items only holds
                    // goals of that type.
                    intent.putExtra("idMetas", goalsIdS.get(currentGoalTypeIndex));
                    intent.putExtra("descricao", goalsDescS.get(currentGoalTypeIndex));
                    intent.putExtra("unidade", goalsLastRegist.get(currentGoalTypeIndex).split("/")[1]);
                    intent.putExtra("lastRegist", goalsLastRegist.get(currentGoalTypeIndex).split("/")[0]);
                    intent.putExtra("edit", true);
                    intent.putExtra("fk_idStatusMetas", goal.fk_idStatusMetas);
                    intent.putExtra("fk_idPeriodicidade", goal.fk_idPeriodicidade);
                    intent.putExtra("fk_idCriterioComparacao", goal.fk_idCriterioComparacao);
                    intent.putExtra("idMetasClientes", goal.idMetasClientes);
                    intent.putExtra("dataInicio", goal.dataInicio);
                    intent.putExtra("dataLimite", goal.dataLimite);
                    intent.putExtra("valorMeta", goal.valorMeta);

                    startActivityForResult(intent, ConstantsNew.OPEN_GOALS_HISTORY);
                }
            });

            holder.imageViewCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is kept in the field so a retry after a token refresh cancels the
                    // same goal.
                    idMetasClientesToCancel = goal.idMetasClientes;
                    cancelGoal();
                }
            });


            return convertView;
        }

        /**
         * Produces "status (conclusion date)" when a conclusion date exists, otherwise just the
         * status.
         */
        String getStatusText(Goal goal){
            StringBuilder s = new StringBuilder();
            s.append(goal.statusMeta);

            if(!goal.dataConclusao.equals("null")){
                s.append(" (");
                s.append(goal.dataConclusao);
                s.append(")");
            }

            return s.toString();
        }

        /**
         * Builds the time-remaining or time-taken text from the goal's dates, or returns an empty
         * string when no case applies or a date fails to parse.
         */
        String getTimming(Goal goal){
            SimpleDateFormat dfOr = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting today and parsing it back drops the time of day, so differences are
            // between whole dates.
            String now = dfOr.format(new Date());

            Date dateNow, goalDateStart, goalDateLimite;
            Date goalDateConclusao = null;
            try {
                // All dates are parsed before the status check, so a bad start or limit date
                // returns the empty string for every status.
                dateNow = dfOr.parse(now);
                goalDateStart = dfOr.parse(goal.dataInicio);
                goalDateLimite = dfOr.parse(goal.dataLimite);
                if(!goal.dataConclusao.equals("null"))
                    goalDateConclusao = dfOr.parse(goal.dataConclusao);

                // Status 3 counts days from today to the limit date.
                if(goal.fk_idStatusMetas == 3){

                    // 86400000 ms is one day, and the division rounds to whole days. A limit three
                    // days after today gives 3. A limit already past gives a negative value, which
                    // matches no branch and falls through to the final empty string.
                    int diffDays = (int) Math.round((goalDateLimite.getTime() - dateNow.getTime()) / 86400000d);

                    if(diffDays > 1){
                        return String.format(getString(R.string.goals_activity_7), diffDays);
                    }else if (diffDays == 0){
                        return getString(R.string.goals_activity_8);
                    }else if (diffDays == 1){
                        return getString(R.string.goals_activity_9);
                    }

                } else if(goal.fk_idStatusMetas == 1 && goalDateConclusao != null){ //atingido

                    // Status 1 with a conclusion date counts the days taken from start to
                    // conclusion, using the singular text for exactly one day; rounding also
                    // absorbs the 23 or 25 hour days of daylight saving changes.
                    int diffDays = (int) Math.round((goalDateConclusao.getTime() - goalDateStart.getTime()) / 86400000d);

                    if(diffDays == 1){
                        return getString(R.string.goals_activity_10);
                    }else{
                        return String.format(getString(R.string.goals_activity_11), diffDays);
                    }

                } else if(goal.fk_idStatusMetas == 4 ){//para o futuro

                    // Status 4 counts days until the start date; a start of today or earlier
                    // matches neither branch and yields the empty string.
                    int diffDays = (int) Math.round((goalDateStart.getTime() - dateNow.getTime()) / 86400000d);

                    if(diffDays > 1){
                        return String.format(getString(R.string.goals_activity_12), diffDays);
                    }else if (diffDays == 1){
                        return getString(R.string.goals_activity_13);
                    }
                }else{
                    // Any other status, including status 1 without a conclusion date, gets this
                    // fixed text.
                    return getString(R.string.goals_activity_14);
                }
            } catch (ParseException e) {
                return "";
            }

            return "";
        }
    }

    /**
     * Holder for one client goal as read from the server, with fields read directly by the adapter
     * and the edit intent.
     */
    class Goal {
        private int idMetasClientes;
        private String dataInicio;
        private String dataLimite;
        private String dataConclusao;
        private String valorMeta;
        private int fk_idMetas;
        private String nomeMeta;
        private String abreviaturaUnidade;
        private int fk_idStatusMetas;
        private String statusMeta;
        private String corMeta;
        private int fk_idPeriodicidade;
        private String escalaPeriodicidade;
        private int fk_idCriterioComparacao;
        private String comparacaoMeta;
        private String simboloComparacaoMeta;
        private String nickname;

        Goal(int idMetasClientes, String dataInicio, String dataLimite, String dataConclusao, String valorMeta, int fk_idMetas, String nomeMeta, String abreviaturaUnidade, int fk_idStatusMetas, String statusMeta, String corMeta, int fk_idPeriodicidade, String escalaPeriodicidade, int fk_idCriterioComparacao, String comparacaoMeta, String simboloComparacaoMeta, String nickname) {
            this.idMetasClientes = idMetasClientes;
            this.dataInicio = dataInicio;
            this.dataLimite = dataLimite;
            this.dataConclusao = dataConclusao;
            this.valorMeta = valorMeta;
            this.fk_idMetas = fk_idMetas;
            this.nomeMeta = nomeMeta;
            this.abreviaturaUnidade = abreviaturaUnidade;
            this.fk_idStatusMetas = fk_idStatusMetas;
            this.statusMeta = statusMeta;
            this.corMeta = corMeta;
            this.fk_idPeriodicidade = fk_idPeriodicidade;
            this.escalaPeriodicidade = escalaPeriodicidade;
            this.fk_idCriterioComparacao = fk_idCriterioComparacao;
            this.comparacaoMeta = comparacaoMeta;
            this.simboloComparacaoMeta = simboloComparacaoMeta;
            this.nickname = nickname;
        }

    }
}
