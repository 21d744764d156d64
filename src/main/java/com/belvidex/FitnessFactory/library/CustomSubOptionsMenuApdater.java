/*
 * Builds the sub-options list shown under a main menu entry, either from a fixed list of string
 * labels or from plan types and challenges fetched from the server and cached per title in a
 * static map. The static entry points configSubMenu and configSubMenuDinamicMenu close the
 * activity's sub-menu, prepare the data and hand a new adapter to MainActivity.setSubOptions. The
 * dynamic path goes through getDinamicSubItemsByMtitle, whose response handler fills
 * dinamicMenuItems and unReadedNotifications, may show a notice dialog, and then picks the active
 * row through one of the two initPlan overloads. The chosen row lives in SharedPreferences under
 * keys built from a title: "<title>_Option", "<title>_Option_<id>" and "<title>_IdPlanoTreino".
 * Row clicks write these keys before calling MainActivity.changedBySubMenu. The fragment in
 * R.id.container must implement Observer so it can be re-initialised after the active plan
 * changes.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSubOptionsMenuApdater extends BaseAdapter {

    /**
     * Labels for the static mode. This stays null in the dynamic mode, and getCount and getView
     * test it to tell the two modes apart.
     */
    private ArrayList<String> items;
    private Context context;
    /**
     * In static mode, active is the label that gets the check mark. In dynamic mode, mTitle is the
     * key into dinamicMenuItems.
     */
    private String active, mTitle;
    private SharedPreferences prefs;
    /**
     * The adapter most recently built by the static helpers. It is replaced each time a sub-menu
     * is configured or a plan is picked.
     */
    static CustomSubOptionsMenuApdater subOptionAdapter;
    /**
     * Set to true within this class when the server returns a plan type with id 2. It decides the
     * fallback active id whenever no "<title>_Option" preference is stored: "2" when true, "1"
     * otherwise.
     */
    public static Boolean canCreatePlans = false;
    /**
     * Per-title cache of fetched rows. getCount and getView read the list for mTitle, and
     * getDinamicSubItemsByMtitle stores a fresh list after each successful fetch.
     */
    public static HashMap<String,ArrayList<DinamicMenuItem>> dinamicMenuItems;
    /**
     * Id of the highlighted row in dynamic mode. It is positive for plan types and negative for
     * challenges.
     */
    private Integer activeDinamicItem;
    /**
     * Unread counts keyed by plan type id. The map is replaced by an empty one before each fetch
     * and filled from the response's countUnReaded object.
     */
    public static HashMap<Integer, Integer> unReadedNotifications;

    /**
     * Static-mode constructor. Rows come from items, and the row whose text equals active is
     * marked.
     */
    public CustomSubOptionsMenuApdater(Context context, SharedPreferences prefs, ArrayList<String> items, String active) {
        this.context = context;
        this.items = items;
        this.active = active;
        this.prefs = prefs;
    }

    /**
     * Dynamic-mode constructor. items stays null, so rows are read from dinamicMenuItems under
     * mTitle.
     */
    public CustomSubOptionsMenuApdater(Context context, SharedPreferences prefs, String mTitle, Integer activeDinamicItem) {
        this.context = context;
        this.prefs = prefs;
        this.mTitle = mTitle;
        this.activeDinamicItem = activeDinamicItem;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            if (dinamicMenuItems != null && dinamicMenuItems.containsKey(mTitle)) {
                return dinamicMenuItems.get(mTitle).size();
            } else {
                return 0;
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and has its child views looked up. A recycled row gets its
        // cached ViewHolder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_list_sub_options, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(items != null) {
            final String itemText = items.get(position);

            holder.option.setText(itemText);

            // The check mark goes only on the row whose label equals active. For example, when
            // active is the history label, only that row shows optionSelected.
            if (itemText.equals(active)) {
                holder.optionSelected.setVisibility(View.VISIBLE);
            } else {
                holder.optionSelected.setVisibility(View.GONE);
            }
            // Visibility is reset first because a recycled row may still be INVISIBLE from an
            // earlier label without an icon.
            holder.optionImage.setVisibility(View.VISIBLE);
            if (itemText.equals(context.getString(R.string.sub_option_func_train_plan))) {
                holder.optionImage.setImageResource(R.drawable.icon_plan_pt);
            } else if (itemText.equals(context.getString(R.string.sub_option_own_train_plan))) {
                holder.optionImage.setImageResource(R.drawable.icon_own_plan);
            } else if (itemText.equals(context.getString(R.string.sub_option_train_data))) {
                holder.optionImage.setImageResource(R.drawable.trainingdata_icon_black);
            } else if (itemText.equals(context.getString(R.string.sub_option_marcacoes))) {
                holder.optionImage.setImageResource(R.drawable.text_field_icon_calendar_menu_black2);
            } else if (itemText.equals(context.getString(R.string.sub_option_historico))) {
                holder.optionImage.setImageResource(R.drawable.history_icon_black);
            } else {
                // An unmatched label hides the icon with INVISIBLE, so the icon keeps its space in
                // the row layout.
                holder.optionImage.setVisibility(View.INVISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The key is built from the title saved under "mTitle", for example
                    // "<title>_Option" = clicked label. When no title is saved, nothing is written
                    // and the activity is not notified. context must be a MainActivity, or the
                    // cast below throws ClassCastException.
                    SharedPreferences.Editor editor = prefs.edit();
                    String savedTitle = prefs.getString("mTitle", "");
                    if (!savedTitle.equals("")) {
                        editor.putString(savedTitle + "_Option", itemText);
                        editor.apply();
                        MainActivity activity = (MainActivity) context;
                        activity.changedBySubMenu();
                    }
                }
            });
        }else{
            // getCount returns 0 unless mTitle is cached, so a list for mTitle exists whenever
            // this branch runs.
            final DinamicMenuItem menuItem = dinamicMenuItems.get(mTitle).get(position);
            holder.option.setText(menuItem.desc);
            // Integer.equals compares values. A boxed id from the server matches a boxed
            // activeDinamicItem with the same number even when they are distinct objects.
            if (menuItem.idTipoPlanoTreino.equals(activeDinamicItem)) {
                holder.optionSelected.setVisibility(View.VISIBLE);
            } else {
                holder.optionSelected.setVisibility(View.GONE);
            }
            holder.optionImage.setVisibility(View.VISIBLE);
            // The generic icon is set before Picasso starts, so a recycled row does not show the
            // previous row's image while loading. It also stays in place when load throws, for
            // example on a challenge whose icon was missing and defaulted to an empty path.
            holder.optionImage.setImageResource(R.drawable.icon_plan_generic);
            try{
                Picasso.get()
                        .load(menuItem.icon)
                        .error(R.drawable.icon_plan_generic)
                        .placeholder(R.drawable.icon_plan_generic)
                        .into(holder.optionImage);
            }catch (Exception e){
                holder.optionImage.setImageResource(R.drawable.icon_plan_generic);
            }

            // A count above 0 bolds the label and shows the badge. For example, countUnReaded
            // {"3": 2} gives the row with id 3 a badge reading 2. A zero or absent count restores
            // normal weight and hides the badge, which recycled rows need.
            if(unReadedNotifications.containsKey(menuItem.idTipoPlanoTreino)) {
                if (unReadedNotifications.get(menuItem.idTipoPlanoTreino) > 0) {
                    holder.option.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    holder.linearLayoutNotifications.setVisibility(View.VISIBLE);
                    holder.labelNumberOfNotifications.setText(String.valueOf(unReadedNotifications.get(menuItem.idTipoPlanoTreino)));
                } else {
                    holder.option.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    holder.linearLayoutNotifications.setVisibility(View.INVISIBLE);
                }
            }else{
                holder.option.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                holder.linearLayoutNotifications.setVisibility(View.INVISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stores the clicked id under "<title>_Option" and its description under
                    // "<title>_Option_<id>". For the training-plan title it also stores a plan id.
                    // That is the last opened plan unless the server sent JSON null, which
                    // org.json's getString turns into the text "null"; in that case it is the last
                    // created plan.
                    SharedPreferences.Editor editor = prefs.edit();
                    String savedTitle = prefs.getString("mTitle", "");
                    if (!savedTitle.equals("")) {
                        editor.putString(savedTitle + "_Option", String.valueOf(menuItem.idTipoPlanoTreino));
                        editor.putString(savedTitle + "_Option_" + menuItem.idTipoPlanoTreino, menuItem.desc);
                        if(savedTitle.equals(MenuTitles.title_Plano_Treino)){
                            if(!menuItem.lastOpenTrainingPlan.equals("null")) {
                                editor.putString(savedTitle + "_IdPlanoTreino", menuItem.lastOpenTrainingPlan);
                            }else{
                                editor.putString(savedTitle + "_IdPlanoTreino", menuItem.lastTrainingPlan);
                            }
                        }
                        editor.apply();
                        MainActivity activity = (MainActivity) context;
                        activity.changedBySubMenu();
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * The title picks a pair of labels. Either train-plan label yields both train-plan labels, and
     * either bookings or history label yields those two. The nutrition pair is added only when
     * "typeOfNutritionPlan" is "new" or "newest". Any other title leaves the list empty, so the
     * adapter shows no rows, and the title itself becomes the active label.
     */
    public static void configSubMenu(MainActivity mainActivity, String mTitle) {
        mainActivity.closeSubMenu();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        ArrayList<String> items = new ArrayList<String>();

        if (mTitle.equals(mainActivity.getString(R.string.sub_option_func_train_plan)) || mTitle.equals(mainActivity.getString(R.string.sub_option_own_train_plan))) {
            items.add(mainActivity.getString(R.string.sub_option_func_train_plan));
            items.add(mainActivity.getString(R.string.sub_option_own_train_plan));
        } else {
            if (mTitle.equals(mainActivity.getString(R.string.sub_option_marcacoes)) || mTitle.equals(mainActivity.getString(R.string.sub_option_historico))) {
                items.add(mainActivity.getString(R.string.sub_option_marcacoes));
                items.add(mainActivity.getString(R.string.sub_option_historico));
            } else {
                if (mTitle.equals(mainActivity.getString(R.string.sub_option_plano_alimentar)) || mTitle.equals(mainActivity.getString(R.string.sub_option_lista_compras))) {
                    String typeNutritionPlan = prefs.getString("typeOfNutritionPlan", "");
                    if (typeNutritionPlan.equals("new") || typeNutritionPlan.equals("newest")) {
                        items.add(mainActivity.getString(R.string.sub_option_plano_alimentar));
                        items.add(mainActivity.getString(R.string.sub_option_lista_compras));
                    }
                }
            }
        }
        subOptionAdapter = new CustomSubOptionsMenuApdater(mainActivity, prefs, items, mTitle);
        mainActivity.setSubOptions(subOptionAdapter);

    }

    /**
     * When this title already has cached rows, the call is flagged as a refresh. The fetch then
     * drops the stale list, and initPlan may keep the stored selection. loaded is always false
     * from here, which sends the response into the notice and auto-select path.
     */
    public static void configSubMenuDinamicMenu(MainActivity mainActivity, String mTitle) {
        mainActivity.closeSubMenu();
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        Boolean refreshing = false;
        Boolean loaded = false;
        if(dinamicMenuItems == null){
            dinamicMenuItems = new HashMap<String,ArrayList<DinamicMenuItem>>();
        }else{
            if(dinamicMenuItems.containsKey(mTitle)) {
                refreshing = true;
            }
        }
        getDinamicSubItemsByMtitle(mainActivity, prefs, mTitle, refreshing, loaded);
    }

    /**
     * Returns without effect when nothing is cached for mTitle. With loaded false, it rebuilds the
     * adapter from the cache without a network call. With loaded true, it fetches again with
     * refreshing false and loaded true, so the response only rebuilds the adapter.
     */
    public static void reloadAfterReading(MainActivity mainActivity, String mTitle, SharedPreferences prefs, boolean loaded) {
        if(dinamicMenuItems == null){
            return;
        }
        if(!dinamicMenuItems.containsKey(mTitle)) {
            return;
        }
        Boolean refreshing = false;
        if(!loaded) {
            String defaultOption;
            if(canCreatePlans){
                defaultOption="2";
            }else{
                defaultOption="1";
            }
            // Integer.valueOf expects the integer text that the click handlers and initPlan write.
            // For example, with canCreatePlans true and nothing stored, this gives 2, and row 2's
            // description is saved again under "<title>_Option_2".
            int activeDinamicItem = Integer.valueOf(prefs.getString(mTitle + "_Option", defaultOption));
            for(DinamicMenuItem menuItem: dinamicMenuItems.get(mTitle)){
                // The Integer id is unboxed here, so the comparison is by value.
                if(menuItem.idTipoPlanoTreino == activeDinamicItem){
                    prefs.edit().putString(mTitle + "_Option_" + activeDinamicItem, menuItem.desc).apply();
                }
            }
            subOptionAdapter = new CustomSubOptionsMenuApdater(mainActivity, prefs, mTitle, activeDinamicItem);
            mainActivity.setSubOptions(subOptionAdapter);
        }else{
            Boolean loaded2 = true;
            getDinamicSubItemsByMtitle(mainActivity, prefs, mTitle, refreshing, loaded2);
        }
    }

    /**
     * Only the training-plan title sets a request path and the numSocio parameter. The refreshing
     * flag removes the cached list before the request, so getCount returns 0 for that title until
     * the response arrives.
     */
    public static void getDinamicSubItemsByMtitle(final MainActivity activity, final SharedPreferences prefs, final String mTitle, Boolean refreshing, Boolean loaded) {
        final RequestParams params = new RequestParams();
        String url = "";
        String numSocio = prefs.getString("numSocio","");
        if (mTitle.equals(MenuTitles.title_Plano_Treino)) {
            params.put("numSocio", numSocio);
            url = "api.php?method=getAllTrainingPlanCreationTypesAndChallenges";
        }

        if(dinamicMenuItems == null){
            dinamicMenuItems = new HashMap<String,ArrayList<DinamicMenuItem>>();
        }
        if(refreshing){
            dinamicMenuItems.remove(mTitle);
        }
        final ArrayList<DinamicMenuItem> subMenuItems = new ArrayList<DinamicMenuItem>();
        // The map is replaced before the request, so rows drawn before the response arrives show
        // no badges.
        unReadedNotifications = new HashMap<Integer,Integer>();

        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = "";
                // If decoding fails, json stays "", and new JSONObject("") throws a JSONException
                // that the outer catch handles.
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject result = new JSONObject(json);
                    // Only a success value of 1 is acted on. Any other value leaves the cache and
                    // adapter unchanged.
                    Integer success = result.getInt("successGetAllTrainingPlanCreationTypes");
                    if(success == 1){
                        Boolean anyPlanCreated = false;
                        JSONArray dinamicSubItems = result.getJSONArray("planTypes");
                        JSONArray dinamicSubItemsChallenges = result.getJSONArray("challenges");
                        JSONObject countUnReadedMessages = result.getJSONObject("countUnReaded");
                        // Keys are parsed as plan type ids. A key that is not numeric, or a count
                        // that is not an int, is skipped by the empty catch.
                        Iterator<String> planType = countUnReadedMessages.keys();
                        while (planType.hasNext()) {
                            String planTypeKey = planType.next();
                            try {
                                Integer planTypeIdKey = Integer.parseInt(planTypeKey);
                                Integer numUnreaded = countUnReadedMessages.getInt(planTypeKey);

                                unReadedNotifications.put(planTypeIdKey, numUnreaded);
                            }catch (Exception e2){

                            }
                        }
                        String message = "";
                        DinamicMenuItem dinamicMenuItemMessage = null;
                        // -999999999 means no diff has been seen yet. The 7-argument initPlan
                        // compares maxLastOpenedDiffDate against it to decide whether any
                        // lastOpen_diff arrived.
                        int maxLastDiffDate = -999999999;
                        DinamicMenuItem dinamicMenuItemMax = null;
                        int maxLastOpenedDiffDate = -999999999;
                        DinamicMenuItem dinamicMenuLastOpenedItemMax = null;
                        int hideNotiMessage = 0;
                        for(int i=0; i<dinamicSubItems.length(); i++){
                            JSONObject dinamicSubItem = dinamicSubItems.getJSONObject(i);
                            // Plan types keep the server's id as their row id and have no
                            // fk_idPlanoTreino.
                            DinamicMenuItem dinamicMenuItem =  new DinamicMenuItem(dinamicSubItem.getInt("idTipoPlanoTreino"), null,
                                    dinamicSubItem.getString("descricao"), dinamicSubItem.getString("icon"));
                            if(dinamicSubItem.getInt("idTipoPlanoTreino") == 2){
                                canCreatePlans = true;
                            }
                            if(dinamicSubItem.getInt("idTipoPlanoTreino") == 1) {
                                // hideNotiMessage is raised when plan type 1 already has a last
                                // plan id.
                                if (!dinamicSubItem.getString("last_id_planoTreino").equals("null")) {
                                    hideNotiMessage = 1;
                                }
                            }
                            dinamicMenuItem.setTrainPlanIds(dinamicSubItem.getString("last_id_planoTreino"),dinamicSubItem.getString("last_diff"),dinamicSubItem.getString("lastOpen_id_planoTreino"),dinamicSubItem.getString("lastOpen_diff"));
                            subMenuItems.add(dinamicMenuItem);
                            // Items whose diff is "null" are skipped before getInt, which would
                            // throw on that text. For example, last_diff values 5, "null" and 12
                            // make maxLastDiffDate 12 and dinamicMenuItemMax the third item. The
                            // strict > keeps the earlier item on ties.
                            if(!dinamicSubItem.getString("last_diff").equals("null")){
                                anyPlanCreated = true;
                                if(dinamicSubItem.getInt("last_diff") > maxLastDiffDate){
                                    maxLastDiffDate = dinamicSubItem.getInt("last_diff");
                                    dinamicMenuItemMax = dinamicMenuItem;
                                }
                            }
                            if(!dinamicSubItem.getString("lastOpen_diff").equals("null")){
                                if(dinamicSubItem.getInt("lastOpen_diff") > maxLastOpenedDiffDate){
                                    maxLastOpenedDiffDate = dinamicSubItem.getInt("lastOpen_diff");
                                    dinamicMenuLastOpenedItemMax = dinamicMenuItem;
                                }
                            }
                            // A missing or non-integer "notificar" leaves 0, meaning no notice for
                            // this item.
                            int notificar = 0;
                            try {
                                notificar = dinamicSubItem.getInt("notificar");
                            }catch (Exception e2){}
                            if(notificar != 0 && dinamicSubItem.getInt("idTipoPlanoTreino") != 2) {
                                // Only the first plan type that qualifies supplies the notice
                                // text. Plan types are scanned before challenges, so they take
                                // precedence.
                                if(dinamicMenuItemMessage == null && !dinamicMenuItem.lastTrainingPlan.equals("null")) {
                                    // A plan type with a created plan is notified when either diff
                                    // is missing, or when its last_diff exceeds its lastOpen_diff.
                                    // Type 2 is excluded by the condition above.
                                    if (dinamicMenuItem.lastTrainingPlanDiffDate.equals("null") || dinamicMenuItem.lastOpenTrainingPlanDiffDate.equals("null")) {
                                        message = dinamicSubItem.getString("message");
                                        dinamicMenuItemMessage = dinamicMenuItem;
                                    }else{
                                        if(Integer.parseInt(dinamicMenuItem.lastTrainingPlanDiffDate)>Integer.parseInt(dinamicMenuItem.lastOpenTrainingPlanDiffDate)){
                                            message = dinamicSubItem.getString("message");
                                            dinamicMenuItemMessage =dinamicMenuItem;
                                        }
                                    }
                                }
                            }
                        }
                        for(int j=0; j<dinamicSubItemsChallenges.length(); j++){
                            JSONObject dinamicSubItem = dinamicSubItemsChallenges.getJSONObject(j);
                            String icon = "";
                            try {
                                icon = dinamicSubItem.getString("icon");
                            }catch (Exception e){

                            }
                            // challenges use the negated plan id as their menu id
                            DinamicMenuItem dinamicMenuItem =  new DinamicMenuItem(-dinamicSubItem.getInt("last_id_planoTreino"), dinamicSubItem.getInt("last_id_planoTreino"),
                                    dinamicSubItem.getString("descricao"), icon);
                            // The last plan id is passed for both plan ids, so a challenge's
                            // lastOpenTrainingPlan always equals its lastTrainingPlan.
                            dinamicMenuItem.setTrainPlanIds(dinamicSubItem.getString("last_id_planoTreino"),dinamicSubItem.getString("last_diff"),dinamicSubItem.getString("last_id_planoTreino"),dinamicSubItem.getString("lastOpen_diff"));
                            subMenuItems.add(dinamicMenuItem);
                            if(!dinamicSubItem.getString("last_diff").equals("null")){
                                anyPlanCreated = true;
                                if(dinamicSubItem.getInt("last_diff") > maxLastDiffDate){
                                    maxLastDiffDate = dinamicSubItem.getInt("last_diff");
                                    dinamicMenuItemMax = dinamicMenuItem;
                                }
                            }
                            if(!dinamicSubItem.getString("lastOpen_diff").equals("null")){
                                if(dinamicSubItem.getInt("lastOpen_diff") > maxLastOpenedDiffDate){
                                    maxLastOpenedDiffDate = dinamicSubItem.getInt("lastOpen_diff");
                                    dinamicMenuLastOpenedItemMax = dinamicMenuItem;
                                }
                            }
                            int notificar = 0;
                            try {
                                notificar = dinamicSubItem.getInt("notificar");
                            }catch (Exception e2){}
                            // A flagged challenge takes the notice only if no plan type or earlier
                            // challenge already took it. There is no diff check here.
                            if(notificar != 0) {
                                if(dinamicMenuItemMessage == null) {
                                    message = dinamicSubItem.getString("message");
                                    dinamicMenuItemMessage = dinamicMenuItem;
                                }
                            }
                        }
                        // "-" removes both stored values. Any other value stores both, and the
                        // nickname follows the same test on profANotificar.
                        String profANotificar = result.getString("profANotificar");
                        if(profANotificar.equals("-")){
                            prefs.edit().remove("profANotificar").apply();
                        }else{
                            prefs.edit().putString("profANotificar",profANotificar).apply();
                        }
                        String profANotificarNickname = result.getString("profANotificarNickname");
                        if(profANotificar.equals("-")){
                            prefs.edit().remove("profANotificarNickname").apply();
                        }else{
                            prefs.edit().putString("profANotificarNickname",profANotificarNickname).apply();
                        }
                        // This only ever sets the flag to true. A response without a plan type 1
                        // plan does not clear it.
                        if(hideNotiMessage != 0){
                            prefs.edit().putBoolean("hideNotiMessage",true).apply();
                        }
                        // The list is cached before any branch below, because the adapters and
                        // initPlan read rows from dinamicMenuItems.
                        dinamicMenuItems.put(mTitle,subMenuItems);
                        // Reached through reloadAfterReading. The adapter is rebuilt around the
                        // stored or default id, with no dialog and no fragment re-initialisation.
                        if(loaded){
                            String defaultOption;
                            if(canCreatePlans){
                                defaultOption="2";
                            }else{
                                defaultOption="1";
                            }
                            int activeDinamicItem = Integer.valueOf(prefs.getString(MenuTitles.title_Plano_Treino + "_Option", defaultOption));
                            for(DinamicMenuItem menuItem: dinamicMenuItems.get(MenuTitles.title_Plano_Treino)){
                                if(menuItem.idTipoPlanoTreino == activeDinamicItem){
                                    prefs.edit().putString(MenuTitles.title_Plano_Treino + "_Option_" + activeDinamicItem, menuItem.desc).apply();
                                }
                            }
                            subOptionAdapter = new CustomSubOptionsMenuApdater(activity, prefs, mTitle, activeDinamicItem);
                            activity.setSubOptions(subOptionAdapter);
                        }else{
                            // anyPlanCreated is true when at least one item had a non-"null"
                            // last_diff. initPlan relies on this, because it guarantees that
                            // dinamicMenuItemMax is set.
                            if(anyPlanCreated){
                                if(dinamicMenuItemMessage != null){
                                    String defaultOption;
                                    if(canCreatePlans){
                                        defaultOption="2";
                                    }else{
                                        defaultOption="1";
                                    }
                                    int activeDinamicItem = Integer.valueOf(prefs.getString(MenuTitles.title_Plano_Treino + "_Option", defaultOption));
                                    Boolean show = true;
                                    // For an active challenge, the notice is hidden only when it
                                    // belongs to that same challenge, for example active -57 with
                                    // notice item -57. For an active plan type, it is hidden only
                                    // when the notice item is active and its last opened plan
                                    // equals its last plan. For example, active 3 with notice item
                                    // 4 shows the dialog.
                                    if(activeDinamicItem<0){
                                        if(dinamicMenuItemMessage.idTipoPlanoTreino == activeDinamicItem){
                                            show = false;
                                        }
                                    }else {
                                        if (dinamicMenuItemMessage.idTipoPlanoTreino != activeDinamicItem) {
                                            show = true;
                                        } else {
                                            if (dinamicMenuItemMessage.lastOpenTrainingPlan.equals(dinamicMenuItemMessage.lastTrainingPlan)) {
                                                show = false;
                                            }
                                        }
                                    }
                                    if(show){
                                        // The dialog cannot be cancelled, so the user must press
                                        // one of the two buttons. Both buttons mark the message
                                        // read on the server. The locals are copied into final
                                        // variables because the anonymous listeners can only
                                        // capture effectively final values.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(R.string.atention);
                                        builder.setMessage(message);
                                        builder.setCancelable(false);
                                        final DinamicMenuItem finalDinamicMenuItemMessage = dinamicMenuItemMessage;
                                        final int finalLastOpenedMinDiffDate = maxLastOpenedDiffDate;
                                        final DinamicMenuItem finalLastOpened = dinamicMenuLastOpenedItemMax;
                                        final DinamicMenuItem finalLast = dinamicMenuItemMax;
                                        builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // lastTrainingPlan is numeric text here. The
                                                // plan-type check above excludes "null", and a
                                                // challenge's value comes from an int.
                                                setTrainingPlanMessageAsReaded(activity, Integer.parseInt(numSocio), Integer.parseInt(finalDinamicMenuItemMessage.lastTrainingPlan));
                                                startNewPlan(activity, prefs, mTitle, finalDinamicMenuItemMessage);
                                                finalDinamicMenuItemMessage.porLer--;
                                            }
                                        });
                                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                setTrainingPlanMessageAsReaded(activity, Integer.parseInt(numSocio), Integer.parseInt(finalDinamicMenuItemMessage.lastTrainingPlan));
                                                // Declining leaves the plan as it is and lets
                                                // initPlan pick the active row from the stored
                                                // selection or the maxima.
                                                initPlan(activity, prefs, mTitle, refreshing, finalLastOpenedMinDiffDate, finalLastOpened, finalLast);
                                                finalDinamicMenuItemMessage.porLer--;
                                            }
                                        });
                                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }else {
                                        // No prompt is needed, so the message is marked read and
                                        // the row is picked right away. A plain notice is then
                                        // shown, with one text for challenges (negative id) and
                                        // another for training plans.
                                        setTrainingPlanMessageAsReaded(activity, Integer.parseInt(numSocio), Integer.parseInt(dinamicMenuItemMessage.lastTrainingPlan));
                                        initPlan(activity, prefs, mTitle, refreshing, maxLastOpenedDiffDate, dinamicMenuLastOpenedItemMax, dinamicMenuItemMax);
                                        dinamicMenuItemMessage.porLer--;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(R.string.atention);
                                        if (dinamicMenuItemMessage.idTipoPlanoTreino < 0) {
                                            builder.setMessage("Foi efectuada uma alteração neste desafio.\nEsperemos que goste!");
                                        } else {
                                            builder.setMessage("Foi efectuada uma alteração neste plano de treino.\nEsperemos que goste!");
                                        }
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                    return;
                                }else{
                                    // No notice is pending, so initPlan picks the active row.
                                    initPlan(activity, prefs, mTitle, refreshing, maxLastOpenedDiffDate, dinamicMenuLastOpenedItemMax, dinamicMenuItemMax);
                                    return;
                                }
                            }else{
                                // No plan has been created, so the adapter is rebuilt around the
                                // stored or default id and the fragment is re-initialised with
                                // false. The fragment in R.id.container must implement Observer,
                                // or this cast throws ClassCastException.
                                Observer currentFragment = (Observer)activity
                                        .getSupportFragmentManager()
                                        .findFragmentById(R.id.container);
                                String defaultOption;
                                if(canCreatePlans){
                                    defaultOption="2";
                                }else{
                                    defaultOption="1";
                                }
                                int activeDinamicItem = Integer.valueOf(prefs.getString(MenuTitles.title_Plano_Treino + "_Option", defaultOption));
                                for(DinamicMenuItem menuItem: dinamicMenuItems.get(MenuTitles.title_Plano_Treino)){
                                    if(menuItem.idTipoPlanoTreino == activeDinamicItem){
                                        prefs.edit().putString(MenuTitles.title_Plano_Treino + "_Option_" + activeDinamicItem, menuItem.desc).apply();
                                    }
                                }
                                subOptionAdapter = new CustomSubOptionsMenuApdater(activity, prefs, mTitle, activeDinamicItem);
                                activity.setSubOptions(subOptionAdapter);
                                currentFragment.init(false);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }

        });
    }

    /**
     * Shows a progress dialog and posts the member number and the notice item's last plan id. A
     * success value of "1" makes that item active through the 4-argument initPlan. Any other
     * value, a parse error or a transport failure dismisses the dialog and shows an error toast.
     */
    private static void startNewPlan(final MainActivity activity, SharedPreferences prefs, String mTitle, final DinamicMenuItem finalDinamicMenuItemMessage) {
        activity.startProgressDialog(activity.getString(R.string.start_trian_progress_message));
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", prefs.getString("numSocio", ""));
            jsonParams.put("id_planoTreino", finalDinamicMenuItemMessage.lastTrainingPlan);// we will start the plan
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(), "UTF-8");
        final SharedPreferences finalPrefs = prefs;

        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(activity, Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject result = new JSONObject(json);
                    // The value is read with getString and then parsed, so both 1 and "1" in the
                    // response count as success.
                    Integer success = Integer.parseInt(result.getString("successStartTrainningPlan"));
                    if (success == 1) {
                        initPlan(activity, finalPrefs, mTitle, finalDinamicMenuItemMessage);
                        activity.dismissProgressDialog();
                    } else {
                        activity.dismissProgressDialog();
                        Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    activity.dismissProgressDialog();
                    Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                activity.dismissProgressDialog();
                Toast.makeText(activity, R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Makes the given item active unconditionally. It stores the item's id, its last created plan
     * id and its description under the training-plan keys.
     */
    private static void initPlan(MainActivity activity, SharedPreferences prefs, String mTitle, DinamicMenuItem dinamicMenuItemMax) {
        Observer currentFragment = (Observer)activity
                .getSupportFragmentManager()
                .findFragmentById(R.id.container);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MenuTitles.title_Plano_Treino + "_Option", String.valueOf(dinamicMenuItemMax.idTipoPlanoTreino));
        editor.putString(MenuTitles.title_Plano_Treino + "_IdPlanoTreino", String.valueOf(dinamicMenuItemMax.lastTrainingPlan));
        editor.putString(MenuTitles.title_Plano_Treino + "_Option_"+dinamicMenuItemMax.idTipoPlanoTreino, dinamicMenuItemMax.desc);
        subOptionAdapter = new CustomSubOptionsMenuApdater(activity, prefs, mTitle, dinamicMenuItemMax.idTipoPlanoTreino);
        activity.setSubOptions(subOptionAdapter);
        activity.restoreActionBar();
        // apply updates the in-memory preferences at once, so the fragment's init(true) below
        // reads the new selection.
        editor.apply();
        currentFragment.init(true);
        activity.setSubOptions(subOptionAdapter);
    }

    /**
     * While refreshing, the stored selection is kept if that id is still among the fetched rows;
     * then only the adapter is replaced. Otherwise the last-opened item wins when any
     * lastOpen_diff arrived, and the item with the largest last_diff is used when none did. For
     * example, a stored "-57" whose challenge is gone falls through to that choice. Callers reach
     * this only when anyPlanCreated is true.
     */
    private static void initPlan(MainActivity activity, SharedPreferences prefs, String mTitle, Boolean refreshing, int maxLastOpenedDiffDate, DinamicMenuItem dinamicMenuLastOpenedItemMax, DinamicMenuItem dinamicMenuItemMax) {

        String defaultOption;
        if(canCreatePlans){
            defaultOption="2";
        }else{
            defaultOption="1";
        }
        int activeDinamicItem = Integer.valueOf(prefs.getString(MenuTitles.title_Plano_Treino + "_Option", defaultOption));
        Boolean haveActiveDinamicItem = false;
        for(DinamicMenuItem menuItem: dinamicMenuItems.get(mTitle)){
            if(menuItem.idTipoPlanoTreino == activeDinamicItem){
                haveActiveDinamicItem = true;
                break;
            }
        }

        CustomSubOptionsMenuApdater adapter;
        if(refreshing && haveActiveDinamicItem) {
            adapter = new CustomSubOptionsMenuApdater(activity, prefs, mTitle, activeDinamicItem);
        }else{
            Observer currentFragment = (Observer)activity
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.container);
            SharedPreferences.Editor editor = prefs.edit();
            if (maxLastOpenedDiffDate != -999999999) {
                // The last-opened item stores its lastOpenTrainingPlan as the plan id. The
                // fallback branch below stores lastTrainingPlan instead.
                editor.putString(MenuTitles.title_Plano_Treino + "_Option", String.valueOf(dinamicMenuLastOpenedItemMax.idTipoPlanoTreino));
                editor.putString(MenuTitles.title_Plano_Treino + "_IdPlanoTreino", String.valueOf(dinamicMenuLastOpenedItemMax.lastOpenTrainingPlan));
                editor.putString(MenuTitles.title_Plano_Treino + "_Option_" + dinamicMenuLastOpenedItemMax.idTipoPlanoTreino, dinamicMenuLastOpenedItemMax.desc);
                adapter = new CustomSubOptionsMenuApdater(activity, prefs, mTitle, dinamicMenuLastOpenedItemMax.idTipoPlanoTreino);
            }else{
                editor.putString(MenuTitles.title_Plano_Treino + "_Option", String.valueOf(dinamicMenuItemMax.idTipoPlanoTreino));
                editor.putString(MenuTitles.title_Plano_Treino + "_IdPlanoTreino", String.valueOf(dinamicMenuItemMax.lastTrainingPlan));
                editor.putString(MenuTitles.title_Plano_Treino + "_Option_"+dinamicMenuItemMax.idTipoPlanoTreino, dinamicMenuItemMax.desc);
                adapter = new CustomSubOptionsMenuApdater(activity, prefs, mTitle, dinamicMenuItemMax.idTipoPlanoTreino);
            }
            activity.restoreActionBar();
            editor.apply();
            currentFragment.init(true);
        }
        activity.setSubOptions(adapter);
    }

    /**
     * Caches the child views of one item_list_sub_options row, so getView does not look them up
     * again for recycled rows.
     */
    public static class ViewHolder {
        private TextView option;
        private ImageView optionImage;
        private ImageView optionSelected;
        private LinearLayout linearLayoutNotifications;
        private TextView labelNumberOfNotifications;

        ViewHolder(View view) {
            option = (TextView) view.findViewById(R.id.option);
            optionImage = (ImageView) view.findViewById(R.id.optionImage);
            optionSelected = (ImageView) view.findViewById(R.id.optionSelected);
            linearLayoutNotifications = (LinearLayout) view.findViewById(R.id.linearLayoutNotifications);
            labelNumberOfNotifications = (TextView) view.findViewById(R.id.labelNumberOfNotifications);
        }
    }

    /**
     * One dynamic row, either a plan type (server id, null fk) or a challenge (negated plan id, fk
     * set to the plan id). The string fields hold raw getString values, so JSON nulls appear as
     * the text "null". porLer starts at 0 and is decremented after each handled notice.
     */
    public static class DinamicMenuItem{
        Integer idTipoPlanoTreino;
        Integer fk_idPlanoTreino;
        String desc;
        String icon;
        String lastTrainingPlan;
        String lastTrainingPlanDiffDate;
        String lastOpenTrainingPlan;
        String lastOpenTrainingPlanDiffDate;
        Integer porLer;

        public DinamicMenuItem(Integer idTipoPlanoTreino, Integer fk_idPlanoTreino, String desc, String icon){
            this.idTipoPlanoTreino = idTipoPlanoTreino;
            this.fk_idPlanoTreino = fk_idPlanoTreino;
            this.desc = desc;
            this.icon = icon;
            porLer = 0;
        }

        /**
         * Stores the four values exactly as received. Callers compare them to "null" and parse the
         * diffs with Integer.parseInt.
         */
        public void setTrainPlanIds(String last_id_planoTreino, String last_diff, String lastOpen_id_planoTreino, String lastOpen_diff) {
            lastTrainingPlan = last_id_planoTreino;
            lastTrainingPlanDiffDate = last_diff;
            lastOpenTrainingPlan = lastOpen_id_planoTreino;
            lastOpenTrainingPlanDiffDate = lastOpen_diff;
        }
    }

    /**
     * Posts the member number and plan id to mark a plan message as read. If building the JSON
     * fails, it returns without a request. Callers don't wait on it: the dialog flow goes on as
     * soon as the request is queued, and a failed request is not reported.
     */
    public static void setTrainingPlanMessageAsReaded(final Activity activity, final Integer numSocio, final Integer idPlanoTreino) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("fk_numSocio", numSocio);
            jsonParams.put("fk_idPlanoTreino", idPlanoTreino);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(activity, Constants.BASE_URL, "api.php?method=setTrainingPlanMessageAsReaded", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject result = new JSONObject(json);
                    Integer.parseInt(result.getString("successSetTrainingPlanMessageAsReaded"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Implemented by the fragment in R.id.container. initPlan calls init(true) after changing the
     * active plan, and the no-plan path calls init(false).
     */
    public interface Observer{
        void init(Boolean recreate);
    }

}
