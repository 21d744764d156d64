/*
 * Fetches the reservation types for the member's last opened gym, shows them as a horizontal strip
 * of chips after a fixed group-classes chip, and swaps a child fragment in the content area to
 * match the chosen chip. onCreateView binds the views and starts getBlocksReservationTypes, whose
 * success path fills dinamicFilterItems and calls configTabLayout. configTabLayout builds the
 * adapter, which picks the active chip, and then calls changeFragment, which reads that choice. A
 * response status outside 200–299 registers this fragment as a token observer and asks for a new
 * token. onTokenChange then reruns the fetch or logs out, and onDestroy unregisters it.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements TokenObserver{
    /**
     * Filled only by a successful fetch. The adapter copies it after the group-classes entry, so
     * it must be set before configTabLayout runs.
     */
    ArrayList<Filter> dinamicFilterItems;
    TextView textViewDescricao;
    ProgressDialog progressDialog;
    LinearLayout linearLayoutEmpty;
    RecyclerView listViewFilterCategories;
    CustomHorizontalFilterAdapter customAdapterFilter;
    ImageView imageViewIcon;
    /**
     * Default label for the id 0 chip, replaced when the response carries groupClassesMobileLabel.
     * It is read only when the adapter is built.
     */
    String groupClassesMobileLabel = "Aulas de Grupo";
    SharedPreferences prefs;

    /**
     * MainActivity observer subject
     */
    private Subject mAccessTokenUtilities;

    /**
     * Request to reload
     */
    private Integer requestToReload = null;

    //Import assets
    public void importAssets(View v){
        // prefs supplies "lastOpenReservesGym" to the fetch and "idTiposReservaForReload" to the
        // adapter, so this must run before getBlocksReservationTypes.
        prefs = getActivity().getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE);
        linearLayoutEmpty = (LinearLayout) v.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) v.findViewById(R.id.textViewDescricao);
        listViewFilterCategories = (RecyclerView) v.findViewById(R.id.listViewFilterCategories);
        // Shown for the whole fetch; each exit path dismisses it except the token-renewal path,
        // which hands it to generateAccessToken.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.reservation_fragment_1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //tablet
        if(!ConstantsNew.tablet){
            // Phones are locked to portrait; tablets keep free rotation.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inflate layout
        View v = inflater.inflate(R.layout.online_reservs_layout, container, false);
        setHasOptionsMenu(true);

        //Import assets
        importAssets(v);

        //download dinamic filter equipments
        getBlocksReservationTypes();

        return v;
    }

    /**
     * Get Blocks Reservation Types
     */
    private void getBlocksReservationTypes(){
        // The list is recreated on every call, so a rerun after token renewal does not append
        // duplicate chips.
        progressDialog.show();
        dinamicFilterItems = new ArrayList<>();
        RequestParams rq = new RequestParams();
        // With no stored gym, id 2 is sent.
        rq.put("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));

        // Define the current token
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", getActivity().MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", rq, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The member left the screen while the request ran.
                if (getActivity() == null) {
                    // The dialog is still dismissed, but no UI is touched once the fragment is
                    // detached.
                    progressDialog.dismiss();
                    return;
                }
                String response = "";
                try {
                    // If decoding fails, response stays empty, the JSON parse below throws, and
                    // the member sees the no-communication alert.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse;
                try{
                    jsonResponse = new JSONObject(response);
                    // A status field outside 2xx, e.g. 401, is treated as a rejected token. The
                    // method returns with the dialog still open so the renewal can use it, and
                    // requestToReload marks this fetch for a rerun.
                    if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)){
                        // Add observer
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymOnlineReservActivity.this);

                        // Flag the request, then request new token
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                }catch (JSONException e) {
                    // A parse failure here only falls through; the second block reparses, fails
                    // again and shows the generic alert.
                    e.printStackTrace();
                }
                try {
                    jsonResponse = new JSONObject(response);
                    // Any value other than 1 shows the server's own title and message. A missing
                    // key throws and ends in the generic alert.
                    if(Integer.valueOf(jsonResponse.getInt("successGetBlocksReservationTypes")) == 1){
                        JSONArray jsonArray = new JSONArray();
                        // Without the array the loop adds nothing and only the group-classes chip
                        // exists.
                        if (jsonResponse.has("getBlocksReservationTypes")) {
                            jsonArray = jsonResponse.getJSONArray("getBlocksReservationTypes");
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject innerObject = jsonArray.getJSONObject(i);
                            // Every element needs idTiposReserva, descricao, percentagem and
                            // esconderLotacaoCinza. One missing key aborts the loop into the
                            // generic alert, so configTabLayout is never reached.
                            Filter filter = new Filter(innerObject.getInt("idTiposReserva"), innerObject.getString("descricao"));
                            filter.percentagem = innerObject.getInt("percentagem");
                            filter.esconderLotacaoCinza = innerObject.getInt("esconderLotacaoCinza");
                            dinamicFilterItems.add(filter);
                        }
                        // Get classLabel
                        if (jsonResponse.has("groupClassesMobileLabel")) {
                            groupClassesMobileLabel = jsonResponse.getString("groupClassesMobileLabel");
                        }
                        //call configTabLayout
                        configTabLayout();
                        progressDialog.dismiss();
                    }
                    else{
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                // The dialog is dismissed first so it never outlives a detached fragment; the
                // alert needs an activity.
                if (getActivity() == null) return;
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    //Configuração tab layout filter items
    public void configTabLayout() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // The constructor reads dinamicFilterItems and groupClassesMobileLabel and sets the active
        // chip, so it must come before changeFragment.
        customAdapterFilter = new CustomHorizontalFilterAdapter(llm);

        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(llm);

        // The adapter always holds the group-classes chip. With no fetched types the strip is
        // hidden and that chip's fragment still loads.
        if(dinamicFilterItems != null){
            if(dinamicFilterItems.size() == 0){
                listViewFilterCategories.setVisibility(View.GONE);
            }
        }
        else{
            listViewFilterCategories.setVisibility(View.GONE);
        }

        //change fragment
        changeFragment();
    }

    //Change list Topicos Fragment
    public void changeFragment() {
        Fragment newFrag = null;
        // Depends on configTabLayout having built customAdapterFilter; calling this earlier would
        // dereference null.
        int filterId = customAdapterFilter.activeID;
        Filter filterActivo = customAdapterFilter.activeFilter;

        // Id 0 is the group-classes entry the adapter adds. Any other id opens the reservations
        // fragment, with the chip's id, label, percentagem and esconderLotacaoCinza as arguments.
        if(filterId == 0){
            // Start VirtualGymListClassesActivity with id = 0, it's the group classes
            newFrag = new VirtualGymListClassesActivity();
        }
        else{
            // Start VirtualGymGymReservationsFragment with other types
            newFrag = new VirtualGymGymReservationsFragment();
            Bundle args = new Bundle();
            args.putInt("idTiposReserva", filterId);
            args.putString("descricaoTiposReserva", filterActivo.descricao);
            args.putInt("percentagem", filterActivo.percentagem);
            args.putInt("esconderLotacaoCinza", filterActivo.esconderLotacaoCinza);

            newFrag.setArguments(args);
        }

        FragmentManager fm  = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fragments are tagged with the filter id as text, e.g. "3". An existing fragment with
        // that tag is reused instead of the new one. Every switch is pushed on the back stack
        // under that same name.
        Fragment fr = fm.findFragmentByTag(String.valueOf(filterId));
        if(fr == null){
            ft.replace(R.id.content, newFrag, String.valueOf(filterId)).addToBackStack(String.valueOf(filterId));
            ft.commit();
        }
        else{
            ft.replace(R.id.content, fr, String.valueOf(filterId)).addToBackStack(String.valueOf(filterId));
            ft.commit();
        }
    }

    //BaseAdapter
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        ArrayList<Filter> filterItems;
        LinearLayoutManager linearLayoutManager;

        int activeID;
        Filter activeFilter;

        /**
         * Position 0 is always the group-classes chip, followed by the fetched types in server
         * order.
         */
        public CustomHorizontalFilterAdapter(LinearLayoutManager llm){
            linearLayoutManager = llm;
            filterItems = new ArrayList<>();

            //Add group classes filter
            filterItems.add(new Filter(0, groupClassesMobileLabel));
            filterItems.addAll(dinamicFilterItems);
            activeID = 0;
            activeFilter = filterItems.get(0);

            for(Filter filter: filterItems){
                // A stored idTiposReservaForReload preselects the matching chip. The default 0
                // matches group classes, and an id with no chip leaves group classes active.
                if(filter.id == prefs.getInt("idTiposReservaForReload", 0)){
                    activeID = filter.id;
                    activeFilter = filter;
                }
            }
            // The key is removed right after reading, so the preselection applies to one adapter
            // build only.
            prefs.edit().remove("idTiposReservaForReload").apply();
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multimedia_horizontal_filter_item, parent, false);

            return new ViewHolderFilters(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {
            final Filter item = filterItems.get(position);
            holder.textViewDesc.setText(item.descricao);

            if(item.id == activeID){
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            }
            else{
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // The size is a fixed 60 raw pixels, not scaled by density.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the chip that is already active does nothing.
                    if(activeID != item.id){
                        activeID = item.id;
                        activeFilter = item;

                        //change info
                        changeFragment();

                        // All rows are rebound so the old chip loses its bold highlight and the
                        // new one gains it.
                        notifyDataSetChanged();
                        // If the tapped chip is the first visible one, scrollToPosition brings it
                        // fully into view. If it is the last visible one,
                        // scrollToPositionWithOffset places it 1 px from the strip's start edge.
                        if(linearLayoutManager.findFirstVisibleItemPosition() == position ){
                            linearLayoutManager.scrollToPosition(position);
                        }
                        else if(linearLayoutManager.findLastVisibleItemPosition() == position){
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    //ViewHolder
    class ViewHolderFilters extends RecyclerView.ViewHolder {

        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            textViewDesc = (TextView) v.findViewById(R.id.textViewDesc);
        }
    }

    //Filter item
    class Filter{
        // global variable
        int id;
        String descricao;
        /**
         * percentagem and esconderLotacaoCinza are only carried through to the reservations
         * fragment's arguments.
         */
        int percentagem;
        int esconderLotacaoCinza;

        // constructor
        Filter(int fId, String fitroDescricao){
            id = fId;
            descricao = fitroDescricao;
        }
    }



    /**
     * Method to show alert dialog messages
     */
    public void showAlertDialogMessage(String title, String message){
        // Needs an attached activity. The network callbacks check getActivity before reaching
        // here.
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //dismiss the dialog
            }
        });
        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
        dlgAlert.create().show();
    }


    /**
     * Suscribed to token changes, do the necessary actions
     *
     * @param status Token status (case 1 token valid, otherwise token invalid)
     */
    @Override
    public void onTokenChange(Integer status) {
        switch (status) {
            // The fetch is rerun only when this fragment asked for the renewal. The flag is
            // cleared either way so later token events do not refetch.
            case 1:
                // New token, run the last executed task
                if (requestToReload != null && requestToReload == 1) {
                    getBlocksReservationTypes();
                }
                requestToReload = null;
                break;

            default:
                // Invalid token, logout
                ((MainActivity) getActivity()).logout();
                break;
        }
    }

    // A token renewal still under way answers no screen that is gone.
    @Override
    public void onDestroy() {
        // The observer is registered only after a rejected status, so this can still be null.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
        super.onDestroy();
    }
}
