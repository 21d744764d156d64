/*
 * Loads a member's inquiries from the inquiry REST endpoint, lists them in a RecyclerView with
 * shaded rows, and opens a web screen for answering one or for viewing its answers. On view
 * creation, importAssests binds views, date formats and preferences, then getAllInquiryOfClientApp
 * fetches the list, rebuilds inquiryList, may open an inquiry flagged by MainActivity, toggles the
 * empty layout and calls setAdapter. If the response body carries a non-2xx "status", the fragment
 * registers with AccessTokenUtilities and sets requestToReload; onTokenChange then reloads or logs
 * out. The static updateOnResume flag is set when an unread inquiry is opened, so the next
 * onResume reloads the list to show it as read.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymInquiryHistory extends Fragment implements TokenObserver {

    //views
    private RecyclerView recyclerView;
    private LinearLayout linearLayoutMain;
    private LinearLayout linearLayoutEmpty;
    private ImageView imageViewIcon;
    private TextView textViewDescricao;

    private List<Inquiry> inquiryList;
    private ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance of this fragment; openInquirieToAnswer sets it and
     * onResume reads and then clears it.
     */
    public static boolean updateOnResume = false;
    /**
     * Parses the server's date strings; parsing fails on any other layout, and the code below then
     * treats that date as absent.
     */
    private SimpleDateFormat simpleDateFormatDatabase;
    /**
     * Reformats a parsed date with day first and without seconds.
     */
    private SimpleDateFormat simpleDateFormatDisplay;
    /**
     * Created lazily by setAdapter on the first successful load and reused after that.
     */
    CustomRecyclerViewAdapter adapter;
    private SharedPreferences prefs;

    //Access Token
    private Subject mAccessTokenUtilities;
    /**
     * Holds 1 only while a list load is waiting on a token refresh; onTokenChange reloads only in
     * that case and then resets it to null.
     */
    private Integer requestToReload = null;

    /**
     * Must run before getAllInquiryOfClientApp, because the request reads prefs and its callback
     * uses these views and formats.
     */
    private void importAssests(View view) {
        simpleDateFormatDatabase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // Supplies "numSocio" and "accessToken" to the list request and to both URL builders.
        prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linearLayoutMain = (LinearLayout) view.findViewById(R.id.linearLayoutMain);
        linearLayoutEmpty = (LinearLayout)view.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView)view.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView)view.findViewById(R.id.textViewDescricao);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public VirtualGymInquiryHistory() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each time the view is created, the views are rebound and a fresh load starts. onResume
        // adds a second load only when the flag is set.
        View view = inflater.inflate(R.layout.list_inquiry_history,
                container, false);

        importAssests(view);
        getAllInquiryOfClientApp();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared on every resume, whether or not it triggered a reload, so one
        // request to reload lasts only until the next resume.
        if(updateOnResume)//TRUE - on open and close an inquirie is updated
            getAllInquiryOfClientApp();

        updateOnResume = false;
    }

    /**
     * The progress dialog is closed at the end of onSuccess and in onFailure. On the token-refresh
     * path it is not closed here but passed to generateAccessToken.
     */
    private void getAllInquiryOfClientApp(){
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_historic_progress_dialog));
        // A new list replaces the old one. The adapter reads the inquiryList field on each call,
        // so it sees the new list once notified.
        inquiryList = new ArrayList<>();

        RequestParams params = new RequestParams();
        // An empty member number is sent if none is stored.
        params.put("numSocio", prefs.getString("numSocio", ""));

        // Falls back to the literal "accessToken" when no token is stored.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiInquiries.php?method=getAllInquiryOfClientApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String textResponse = "";
                try {
                    // If decoding fails, textResponse stays empty. The JSON parse below then
                    // throws, and the second try block shows the generic error.
                    textResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonObject = new JSONObject(textResponse);

                    //non-2xx status: refresh the access token and reload afterwards
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)){
                        // This checks the "status" field inside the JSON body, not the HTTP
                        // status. For example, a body status of 401 fails the 200..299 test and
                        // starts a token refresh. A body without "status" goes straight to normal
                        // parsing.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistory.this);
                        // Marks that this load must be repeated once a new token arrives.
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                        return;
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonObject = new JSONObject(textResponse);
                    // The success flag comes as a string and is parsed to an int, so a non-numeric
                    // value throws and ends up in the generic catch. "title" and "message" are
                    // required even on success; if either is missing, the whole response is
                    // treated as an error.
                    int successGetAllInquiryOfClient = Integer.parseInt(jsonObject.getString("successGetAllInquiryOfClient"));
                    String title = jsonObject.getString("title");
                    String message = jsonObject.getString("message");

                    if(successGetAllInquiryOfClient == 1){
                        JSONArray jsonArrayServices = jsonObject.getJSONArray("getAllInquiryOfClient");
                        JSONObject jsonObject1;
                        Inquiry inquiry;

                        for(int i = 0; i < jsonArrayServices.length(); i++){
                            jsonObject1 = jsonArrayServices.getJSONObject(i);
                            // org.json's getString returns a JSON null as the text "null", which
                            // is why the date and nickname checks compare against that string.
                            // getInt on a missing or non-numeric field throws and aborts the whole
                            // list.
                            inquiry = new Inquiry(jsonObject1.getInt("idQuestionarios"), jsonObject1.getString("dataResposta"),
                                    jsonObject1.getInt("numSocio"),
                                    jsonObject1.getInt("idTipoQuestionario"), jsonObject1.getString("descricao"),
                                    jsonObject1.getInt("statusLeituraCliente"), jsonObject1.getString("nickname"),
                                    jsonObject1.getString("dataRegisto")
                            );
                            inquiryList.add(inquiry);


                            //pending inquirie from notification
                            if(((MainActivity) getActivity()).fk_idQuestionarios != null){
                                int fk_idQuestionarios = Integer.parseInt(((MainActivity) getActivity()).fk_idQuestionarios);

                                if(inquiry.idQuestionarios == fk_idQuestionarios){
                                    if(inquiry.dataResposta.equals("null"))
                                        openInquirieToAnswer(inquiry);
                                    else{//inquerito respondido
                                        try{
                                            // Only whether the parse succeeds matters here; it
                                            // decides which screen opens.
                                            String dateFormat = simpleDateFormatDisplay.format(simpleDateFormatDatabase.parse(inquiry.dataResposta));
                                            openInquirieAnswers(inquiry);
                                        }
                                        catch(ParseException e){
                                            openInquirieToAnswer(inquiry);
                                        }
                                    }
                                }
                            }
                            //end - pending inquirie from notification
                        }
                        ((MainActivity) getActivity()).fk_idQuestionarios = null;

                        // An empty array swaps in the empty-state layout. setAdapter still runs,
                        // so the list shows zero rows.
                        if(jsonArrayServices.length() == 0) {
                            linearLayoutMain.setVisibility(View.GONE);
                            linearLayoutEmpty.setVisibility(View.VISIBLE);

                            imageViewIcon.setImageResource(R.drawable.no_regist);
                            textViewDescricao.setText(R.string.inquiry_9);
                        }
                        else{
                            linearLayoutMain.setVisibility(View.VISIBLE);
                            linearLayoutEmpty.setVisibility(View.GONE);
                        }

                        setAdapter();
                    }
                    else{
                        // The server reported failure, so its own title and message are shown.
                        showAlertDialogMessage(title, message);
                    }
                }
                catch(Exception e){
                    // Covers any exception in parsing or building the list, including missing
                    // keys, bad numbers and a failed class cast.
                    showAlertDialogMessage(getString(R.string.inquiries_1), getString(R.string.inquiries_2));
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Called for transport errors and for HTTP status codes outside the success range.
                showAlertDialogMessage(getString(R.string.inquiries_1), getString(R.string.inquiries_2));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The first call attaches the adapter and a vertical layout manager. Later calls only notify,
     * which is enough because the adapter reads the current inquiryList field.
     */
    private void setAdapter(){
        if(adapter == null) {
            adapter = new CustomRecyclerViewAdapter();
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        else{
            adapter.notifyDataSetChanged();
        }
    }

    class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder>{

        private int lastPosition = -1;

        /**
         * Row shades move between 50 and 90 percent in steps of 20. Traced through setRowColor,
         * the first rows bound get 90, 70, 50, 70, 90, 70. The sequence follows binding order, not
         * position.
         */
        int endValueColor = 50; int startValueColor = 90; int valueColor = 90; int sumValueColor = 20; private boolean isUp = true;

        Context context = getContext();
        /**
         * Caches the colour string per row number (position + 1), so a row rebound after scrolling
         * keeps the colour it was first given.
         */
        private HashMap<Integer, String> arrayOfColor = new HashMap<>();

        public CustomRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_inquiry_history, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Inquiry inquiry = inquiryList.get(position);
            holder.textViewTipoQuestionario.setText(inquiry.descricao);

            // The server sends the text "null" for an unanswered inquiry. A date that fails to
            // parse is also shown as unanswered.
            if(inquiry.dataResposta.equals("null")) {//não respondido
                holder.textViewDataResposta.setVisibility(View.INVISIBLE);//TextView
                holder.imageDataResposta.setVisibility(View.INVISIBLE);//ImageView

                setRespondido(holder, false);
            }
            else{//respondido
                try{
                    String dateFormat = simpleDateFormatDisplay.format(simpleDateFormatDatabase.parse(inquiry.dataResposta));

                    holder.textViewDataResposta.setVisibility(View.VISIBLE);//TextView
                    holder.imageDataResposta.setVisibility(View.VISIBLE);//ImageView
                    holder.textViewDataResposta.setText(dateFormat);//date of answer

                    setRespondido(holder, true);
                }
                catch(ParseException e){//não respondido
                    holder.textViewDataResposta.setVisibility(View.INVISIBLE);//TextView
                    holder.imageDataResposta.setVisibility(View.INVISIBLE);//ImageView

                    setRespondido(holder, false);
                }
            }


            // The registration date is shown only when it parses; otherwise the text is hidden.
            // setRowColor later sets the matching icon's visibility.
            if(inquiry.dataRegisto.equals("null")){
                holder.textViewDataRegisto.setVisibility(View.INVISIBLE);
            }
            else {
                try {
                    String dateFormat = simpleDateFormatDisplay.format(simpleDateFormatDatabase.parse(inquiry.dataRegisto));

                    holder.textViewDataRegisto.setVisibility(View.VISIBLE);

                    holder.textViewDataRegisto.setText(dateFormat);
                } catch (ParseException e) {
                    holder.textViewDataRegisto.setVisibility(View.INVISIBLE);
                }
            }

            // A JSON null nickname falls back to a fixed gym name.
            if(!inquiry.nickname.equals("null"))
                holder.textViewToEvaluate.setText(inquiry.nickname);
            else
                holder.textViewToEvaluate.setText(" Sample Gym Wellness Club");


            // Must run after the date handling above, because for unread rows it overrides the
            // visibility set there.
            setRowColor(holder, position, inquiry.statusLeituraCliente);
        }

        @Override
        public int getItemCount() {
            return inquiryList.size();
        }

        //set row background color
        public void setRowColor(ViewHolder holder, int position, int statusLeituraCliente){
            // Rows are keyed from 1. Row 1 keeps the start value, since the step is skipped only
            // for it.
            int row = position + 1;

            String mgmColor;

            if(!arrayOfColor.containsKey(row)){
                // The direction flips at either bound before stepping: at 90 it turns downward,
                // and at 50 it turns upward.
                if(valueColor == startValueColor)
                    isUp = false;
                else if(valueColor == endValueColor)
                    isUp = true;

                if(isUp && row != 1){
                    valueColor += sumValueColor;
                }
                else if(!isUp && row != 1){
                    valueColor = valueColor - sumValueColor;
                }

                // The percentage is scaled to 0..255. For example, 90 gives 229.5, which rounds to
                // 230 (hex e6); 70 gives 179 (b3); 50 gives 128 (80). Every value in range has two
                // hex digits.
                double colorTemp = ((double)valueColor / (double)100) * (double)255;

                // The computed pair is put in front of the gymColor string resource. If that
                // resource holds six hex digits, the pair becomes the alpha of an #AARRGGBB colour
                // for Color.parseColor.
                mgmColor = "#" + Integer.toHexString(Math.round((float) colorTemp)) + context.getResources().getString(R.string.gymColor);
                mgmColor = mgmColor.toUpperCase();

                //set background color
                holder.view.setBackgroundColor(Color.parseColor(mgmColor));

                // Stores the colour only on first binding; the else branch reuses it.
                arrayOfColor.put(row, mgmColor);
            }
            else{
                mgmColor = arrayOfColor.get(row);

                //set background color
                holder.view.setBackgroundColor(Color.parseColor(mgmColor));
            }

            // Unread  = 0 / Read = 1;
            if(statusLeituraCliente == 0){
                // Unread rows get bold text and a larger title. All date texts and icons are
                // hidden and the unread label is shown.
                holder.textViewTipoQuestionario.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textViewDataResposta.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textViewToEvaluate.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textViewDataRegisto.setTypeface(Typeface.DEFAULT_BOLD);

                holder.textViewTipoQuestionario.setTextSize(18);
                holder.textViewDataResposta.setVisibility(View.GONE);
                holder.imageDataResposta.setVisibility(View.GONE);
                holder.imageDataRegisto.setVisibility(View.GONE);
                holder.textViewDataRegisto.setVisibility(View.GONE);
                holder.textViewNaoLido.setVisibility(View.VISIBLE);
            }
            else{
                // Holders are recycled, so read rows must reset the bold typeface and larger size
                // that an earlier unread row may have left.
                holder.textViewTipoQuestionario.setTypeface(Typeface.DEFAULT);
                holder.textViewDataResposta.setTypeface(Typeface.DEFAULT);
                holder.textViewToEvaluate.setTypeface(Typeface.DEFAULT);
                holder.textViewDataRegisto.setTypeface(Typeface.DEFAULT);

                holder.textViewTipoQuestionario.setTextSize(15);
                // For read rows, the registration date icon follows the visibility that the null or
                // parse checks above gave the date text.
                holder.imageDataRegisto.setVisibility(holder.textViewDataRegisto.getVisibility());
                holder.textViewNaoLido.setVisibility(View.GONE);
            }
        }

        /**
         * The listeners look up the inquiry by the holder's adapter position when clicked, not by
         * the position bound here. The whole row and the visible button share the same listener.
         */
        public void setRespondido(ViewHolder holder, Boolean respondido){
            View.OnClickListener viewAnswers = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Inquiry inquiry = inquiryList.get(holder.getAdapterPosition());

                    openInquirieAnswers(inquiry);
                }
            };

            View.OnClickListener answer = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Inquiry inquiry = inquiryList.get(holder.getAdapterPosition());

                    openInquirieToAnswer(inquiry);
                }
            };

            // Answered rows show only the view-answers button. Unanswered rows show only the
            // answer button, so a recycled holder never keeps the other button visible.
            if(respondido){//respondido
                holder.imageButtonResponder.setVisibility(View.GONE);

                holder.imageButtonVerRespostas.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setOnClickListener(viewAnswers);
                holder.view.setOnClickListener(viewAnswers);
            }
            else{//não respondido
                holder.imageButtonResponder.setVisibility(View.VISIBLE);
                holder.imageButtonVerRespostas.setVisibility(View.GONE);

                holder.imageButtonResponder.setOnClickListener(answer);
                holder.view.setOnClickListener(answer);
            }
        }


    }

    /**
     * Looks up each row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        View view;

        TextView textViewTipoQuestionario;
        TextView textViewDataResposta;
        ImageButton imageButtonResponder;
        ImageButton imageButtonVerRespostas;
        TextView textViewToEvaluate;
        TextView textViewDataRegisto;
        ImageView imageDataResposta;
        ImageView imageDataRegisto;
        TextView textViewNaoLido;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            textViewTipoQuestionario = (TextView) view.findViewById(R.id.textViewTipoQuestionario);
            textViewDataResposta = (TextView) view.findViewById(R.id.textViewDataResposta);
            imageButtonResponder = (ImageButton) view.findViewById(R.id.imageButtonResponder);
            imageButtonVerRespostas = (ImageButton) view.findViewById(R.id.imageButtonVerRespostas);
            textViewToEvaluate = (TextView) view.findViewById(R.id.textViewToEvaluate);
            textViewDataRegisto = (TextView) view.findViewById(R.id.textViewDataRegisto);
            imageDataResposta = (ImageView) view.findViewById(R.id.imageDataResposta);
            imageDataRegisto = (ImageView) view.findViewById(R.id.imageDataRegisto);
            textViewNaoLido = (TextView) view.findViewById(R.id.textViewNaoLido);
        }
    }

    //alertDialog message and title
    private void showAlertDialogMessage(String title, String message){
        // Shows a dialog with an OK button that only closes it. It needs the fragment to be
        // attached, because it uses getActivity().
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {

            }
        });

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialogBuilder.create().show();
    }

    /**
     * Holds one record of the list response. dataResposta, dataRegisto and nickname may hold the
     * text "null".
     */
    class Inquiry{
        int idQuestionarios;
        String dataResposta;
        int numSocio;
        int idTipoQuestionario;
        String descricao;
        int statusLeituraCliente;
        String nickname;
        String dataRegisto;

        public Inquiry(int idQuestionarios, String dataResposta, int numSocio, int idTipoQuestionario, String descricao, int statusLeituraCliente, String nickname, String dataRegisto) {
            this.idQuestionarios = idQuestionarios;
            this.dataResposta = dataResposta;
            this.numSocio = numSocio;
            this.idTipoQuestionario = idTipoQuestionario;
            this.descricao = descricao;
            this.statusLeituraCliente = statusLeituraCliente;
            this.nickname = nickname;
            this.dataRegisto = dataRegisto;
        }
    }

    //open: inquirie is answered
    public void openInquirieAnswers(Inquiry inquiry){
        // Builds the answers URL as base + id + "/6/" + access token. Unlike openInquirieToAnswer,
        // it does not mark the inquiry as read.
        StringBuilder url = new StringBuilder(ConstantsNew.URL_CHECK_INQUIRY_RESPONSES);
        url.append(inquiry.idQuestionarios + "/");
        url.append("6" + "/");
        url.append(prefs.getString("accessToken", ""));

        String toOpen = String.valueOf(url);

        Intent intent = new Intent(getContext(), VirtualGymAnswerInquiryActivity.class);
        intent.putExtra("url", toOpen);
        intent.putExtra("respondido", 1);
        startActivity(intent);
    }

    //open: inquirie to be answered
    public void openInquirieToAnswer(Inquiry inquiry){
        //unread then set as read
        if(inquiry.statusLeituraCliente == 0){
            // Set before the answer screen starts, so returning to this fragment reloads the list
            // and shows the new read state.
            updateOnResume = true;
            setInquiryAsReaded(inquiry.idQuestionarios);
        }

        // The path segments are member number, "c", type id, inquiry id, "6", "0", token. For
        // example, member "12", type 3 and inquiry 45 give base + "12/c/3/45/6/0/" + token.
        StringBuilder url = new StringBuilder(ConstantsNew.URL_INQUIRY);
        url.append(prefs.getString("numSocio", "") + "/");//numSocio
        url.append("c" + "/");
        url.append(inquiry.idTipoQuestionario + "/");//idTipoQuestionario
        url.append(inquiry.idQuestionarios + "/");
        url.append("6" + "/");
        url.append("0" + "/");
        url.append(prefs.getString("accessToken", ""));

        String toOpen = String.valueOf(url);

        Intent intent = new Intent(getContext(), VirtualGymAnswerInquiryActivity.class);
        intent.putExtra("url", toOpen);
        intent.putExtra("respondido", 0);
        startActivity(intent);
    }

    //service to update the inquirie via its id to be readed (1)
    public void setInquiryAsReaded(int idQuestionarios){
        // Sends {"idQuestionarios": id} as a JSON POST. The response is ignored, so if the call
        // fails the inquiry stays unread on the server and shows as bold again on the next load.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("idQuestionarios", idQuestionarios);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

        // The stored token is loaded into RestClient before the request, in the same way the list
        // load does it.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL,"apiInquiries.php?method=setInquiryAsReaded", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
        });
    }

    @Override
    public void onTokenChange(Integer tokenState) {
        // A state of 1 means a new token is available. The list reloads only if this fragment's
        // own load started the refresh. Any other state logs the user out through MainActivity.
        if(tokenState == 1){
            if(requestToReload != null && requestToReload == 1){
                getAllInquiryOfClientApp();
            }

            requestToReload = null;
        }
        else{
            ((MainActivity)getActivity()).logout();
        }
    }
}
