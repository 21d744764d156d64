/*
 * Backs a RecyclerView of history rows of several types (PT, AG, SPT, SPR, ENTRY, TASK), binding
 * each with its own icon, title text and click behaviour. The full set of rows is kept in
 * arraylist while items holds the rows on screen; filter() rebuilds items from arraylist by month
 * and by type flags read from the owning VirtualGymListHistoryActivity, and resets the shared
 * background-shade state so shades start over. deleteElement() posts a delete for PT rows. When
 * the server answers with a status outside 2xx, the adapter registers itself as a TokenObserver,
 * asks for a new token and replays the delete from onTokenChange().
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymDetailsOfAppointments;
import com.belvidex.FitnessFactory.VirtualGymListHistoryActivity;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the history list. items is what is shown; arraylist keeps every entry given at
 * construction and not deleted since, and filter() rebuilds items from it. It also observes
 * token changes so that a delete rejected by the server can be sent again.
 */
public class CustomRecyclerViewHistoryAdapter extends RecyclerView.Adapter<CustomRecyclerViewHistoryAdapter.ViewHolder> implements TokenObserver {

    /**
     * Rows currently shown; RecyclerView positions index this list. It starts as the very list
     * passed to the constructor, and filter() replaces it with a new list.
     */
    List<VirtualGymListHistoryActivity.HistoryItem> items;
    /**
     * Every row kept across filtering; filter() reads from it and a successful delete removes from
     * it.
     */
    List<VirtualGymListHistoryActivity.HistoryItem> arraylist;
    /**
     * Cache of the hex colour string chosen on first bind, keyed by position + 1, so a rebound row
     * keeps its shade; filter() clears it.
     */
    private HashMap<Integer, String> arrayOfColor;
    Context context;
    VirtualGymListHistoryActivity virtualGymListHistoryActivity;
    LayoutInflater inflater;
    private Subject mAccessTokenUtilities;
    /**
     * Pending-delete markers: requestToReload 1 with a position means a delete is waiting for a
     * fresh token; deleteElement sets them and onTokenChange consumes them.
     */
    private Integer requestToReload = null, positionToReload = null;

    private int lastPosition = -1;

    /**
     * Opacity percent cycles between startValueColor 90 and endValueColor 50 in steps of
     * sumValueColor 20, with isUp as the direction; filter() puts back these same start values.
     */
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = 90;
    int sumValueColor = 20;

    /**
     * arraylist is filled with a copy of the given rows so filter() still has all of them after
     * items is replaced.
     */
    public CustomRecyclerViewHistoryAdapter(Activity activity, List<VirtualGymListHistoryActivity.HistoryItem> items, VirtualGymListHistoryActivity virtualGymListHistoryActivity) {
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = activity;
        this.virtualGymListHistoryActivity = virtualGymListHistoryActivity;
        this.arraylist = new ArrayList<VirtualGymListHistoryActivity.HistoryItem>();
        this.arraylist.addAll(items);
        this.arrayOfColor = new HashMap<>();
    }

    public VirtualGymListHistoryActivity.HistoryItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_history, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        final VirtualGymListHistoryActivity.HistoryItem item = items.get(position);

        // Parses data_finalizacao2 as yyyy-MM-dd HH:mm:ss and shows it as weekday, day, month and
        // year with the quoted literals; on a parse failure the stack trace is printed and the
        // date text is not set.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE '-' dd 'de' MMMM 'de' yyyy");
        SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
        try {
            Date d = sdf.parse(item.data_finalizacao2);
            holder.itemTextViewData.setText(sdf2.format(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // positionColor is 1-based, and positionColor 1 never changes valueColor, so the first row
        // bound gets 90% opacity.
        int positionColor = position+1;

        if (!arrayOfColor.containsKey(positionColor)) {

            // Shades follow the order in which positions are first bound: 90, 70, 50, 70, 90,
            // 70... e.g. at 90 isUp turns false and the next row gets 70, at 50 isUp turns true
            // and the next gets 70.
            if(valueColor == startValueColor){
                isUp= false;
            }else if(valueColor == endValueColor){
                isUp= true;
            }
            if(isUp && positionColor != 1){
                valueColor+=sumValueColor;
            }else if(!isUp && positionColor != 1){
                valueColor-=sumValueColor;
            }
            // Percent to 0-255 alpha: 90 gives 229.5, rounded to 230, hex "e6"; 70 gives "b3"; 50
            // gives "80", so the hex is always two digits for these values.
            double valueColor1 = (double) valueColor;
            valueColor1 = valueColor1 / 100.0 * 255.0;
            int alpha = Math.round((float) valueColor1);
            String hex = Integer.toHexString(alpha);
            // The alpha digits go after "#" and before the R.string.gymColor text; the result is
            // uppercased and given to Color.parseColor, which throws IllegalArgumentException on
            // an invalid colour string.
            hex = "#" + hex + context.getResources().getString(R.string.gymColor);
            hex = hex.toUpperCase();
            holder.vi.setBackgroundColor(Color.parseColor(hex));
            arrayOfColor.put(positionColor, hex);
        }else{
            String hex = arrayOfColor.get(positionColor);
            holder.vi.setBackgroundColor(Color.parseColor(hex));
        }

        // Holders are recycled, so the arrow is shown first and only the non-clickable branches
        // hide it again.
        holder.itemArrowNext.setVisibility(View.VISIBLE);

        // PT title is the plan description, then the scheme label and number unless numEsquema is
        // "0", then the exercises label with the name.
        if (item.type.equals("PT")){
            holder.imageExercise.setImageResource(R.drawable.icon_bodybuilding);

            StringBuilder textSelectedHistory = new StringBuilder();
            textSelectedHistory.append(item.descricaoPlano);
            textSelectedHistory.append(" | ");

            if(!item.numEsquema.equals("0")){
                textSelectedHistory.append(this.context.getString(R.string.title_scheme_label_1)).append(item.numEsquema);
                textSelectedHistory.append(" | ");
                textSelectedHistory.append(this.context.getString(R.string.training_plan_list_exercicses_label)).append(item.nome);
            }else{
                textSelectedHistory.append(this.context.getString(R.string.training_plan_list_exercicses_label)).append(item.nome);
            }

            holder.txtTitle.setText(textSelectedHistory.toString());

            //clique para carregar via pager o plano de treino clicado
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts context to MainActivity and finds the history fragment in
                    // R.id.container, passing it the row's title, date text and bound position.
                    VirtualGymListHistoryActivity fragment = (VirtualGymListHistoryActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    fragment.loadPlanoTreino(item, holder.txtTitle.getText().toString(), holder.itemTextViewData.getText().toString());
                    fragment.setPositionToDelete(position);
                }
            });
        } else if (item.type.equals("AG")){
            holder.imageExercise.setImageResource(R.drawable.icon_group_classes);

            holder.txtTitle.setText(item.nome);


            //clique para carregar via pager a aula de grupo clicada
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VirtualGymListHistoryActivity fragment = (VirtualGymListHistoryActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    fragment.loadAulaGrupo(item, holder.itemTextViewData.getText().toString());
                }
            });
            //fim clique para carregar via pager a aula de grupo clicada
        } else if (item.type.equals("SPT")) {
            holder.imageExercise.setImageResource(R.drawable.icon_pt_cliente);
            // The hour is appended only when getHour is not "00:00", a value that covers both
            // midnight and a date that fails to parse.
            String hora2 = getHour(item.data_finalizacao2);
            if (!hora2.equals("00:00")) {
                holder.txtTitle.setText(item.nome + " | " + item.nickname + " | " + getHour(item.data_finalizacao2));
            } else {
                holder.txtTitle.setText(item.nome + " | " + item.nickname);
            }
            // Clears any listener left by an earlier binding of this recycled holder.
            holder.vi.setOnClickListener(null);
            holder.itemArrowNext.setVisibility(View.GONE);
        } else if (item.type.equals("SPR")) {
            holder.imageExercise.setImageResource(R.drawable.kiosk);

            StringBuilder textItemSPR = new StringBuilder(item.nome);
            // The nickname is skipped when empty or when it is the literal text "null".
            if (!item.nickname.equals("") && !item.nickname.equals("null")) {
                textItemSPR.append(" | ").append(item.nickname);
            }

            String hora1 = getHour(item.data_finalizacao2);
            if (!hora1.equals("00:00")) {
                textItemSPR.append(" | ").append(getHour(item.data_finalizacao2));
            }

            holder.txtTitle.setText(textItemSPR.toString());
            holder.vi.setOnClickListener(null);
            holder.itemArrowNext.setVisibility(View.GONE);
        } else if (item.type.equals("ENTRY")) {
            holder.imageExercise.setImageResource(R.drawable.icon_gym_entrance_white);
            holder.txtTitle.setText(item.nome);

            String hora1 = getHour(item.data_finalizacao2);
            if (!hora1.equals("00:00")) {
                holder.txtTitle.setText(item.nome + " | " + getHour(item.data_finalizacao2));
            } else {
                holder.txtTitle.setText(item.nome);
            }
            holder.vi.setOnClickListener(null);
            holder.itemArrowNext.setVisibility(View.GONE);
        } else if (item.type.equals("TASK")) {
            holder.imageExercise.setImageResource(R.drawable.text_field_icon_calendar_menu);

            final AppointmentItem itemClicado = item.task;

            StringBuilder textItem = new StringBuilder(item.nome);

            // Start hour and end date are added only when a task is attached; the nickname is
            // always appended.
            if (item.task != null) {
                textItem.append(" | ").append(DatesUtilities.convertHour(itemClicado.hora_tarefa));
                textItem.append(" - ").append(itemClicado.dataFimTarefa);
            }
            textItem.append( " | ").append(item.nickname);

            holder.txtTitle.setText(textItem.toString());
            // The listener is cleared first and set again below only when the task qualifies.
            holder.vi.setOnClickListener(null);

            try {
                // Only a task with a nonzero idTarefas and tipo 1 opens the details screen; if
                // task is null or idTarefas is not an integer, the exception is swallowed and the
                // row stays without a listener.
                if (Integer.parseInt(itemClicado.idTarefas) != 0 && itemClicado.tipo == 1) {
                    holder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each AppointmentItem field is passed under its own name as extra
                            // key, except corTarefa, which goes under "color".
                            Intent intent = new Intent(context, VirtualGymDetailsOfAppointments.class);

                            intent.putExtra("tipo", itemClicado.tipo);
                            intent.putExtra("idTarefas", itemClicado.idTarefas);
                            intent.putExtra("idStatusConfirmacao", itemClicado.idStatusConfirmacao);
                            intent.putExtra("descricaoStatusConfirmacao", itemClicado.descricaoStatusConfirmacao);
                            intent.putExtra("data_tarefa", itemClicado.data_tarefa);
                            intent.putExtra("hora_tarefa", itemClicado.hora_tarefa);
                            intent.putExtra("dataFimTarefa", itemClicado.dataFimTarefa);
                            intent.putExtra("data_conclusao", itemClicado.data_conclusao);
                            intent.putExtra("observacoes", itemClicado.observacoes);
                            intent.putExtra("descricaoTipoTarefa", itemClicado.descricaoTipoTarefa);
                            intent.putExtra("funcionarioResponsavel", itemClicado.funcionarioResponsavel);
                            intent.putExtra("funcionarioFinalizou", itemClicado.funcionarioFinalizou);
                            intent.putExtra("color", itemClicado.corTarefa);
                            intent.putExtra("dataUltimaAlteracao", itemClicado.dataUltimaAlteracao);
                            intent.putExtra("numFuncionario", itemClicado.numFuncionario);
                            intent.putExtra("fk_idStatusTarefa", itemClicado.fk_idStatusTarefa);
                            context.startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {
            }
        } else {
            // Any other type gets a transparent image, its name and no click or arrow.
            holder.imageExercise.setImageResource(R.color.transparent_event);
            holder.txtTitle.setText(item.nome);
            holder.vi.setOnClickListener(null);
            holder.itemArrowNext.setVisibility(View.GONE);
        }
    }

    /**
     * Returns HH:mm of a yyyy-MM-dd HH:mm:ss string, or "00:00" when it fails to parse.
     */
    public String getHour(String date) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        Date d = null;
        String hora = "00:00";
        try {
            d = sdf1.parse(date);
            hora = sdf2.format(d);
        } catch (ParseException e) {
            hora = "00:00";
        }
        return hora;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        RelativeLayout layout;
        ImageView imageExercise, itemArrowNext;
        TextView txtTitle, itemTextViewData;

        public ViewHolder(View v) {
            super(v);
            vi = v;
            layout = (RelativeLayout) v.findViewById(R.id.itemRelativeLayoutExercises);
            imageExercise = (ImageView) v.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) v.findViewById(R.id.itemTextViewTitle);
            itemTextViewData = (TextView) v.findViewById(R.id.itemTextViewData);
            itemArrowNext = (ImageView) v.findViewById(R.id.itemArrowNext);
        }

    }

    // Filtra por mes/ano e pelos tipos ativos
    public boolean filter(Date dateFilter) {
        // A fresh list is built so arraylist is left untouched and can be filtered again later.
        items = new ArrayList<VirtualGymListHistoryActivity.HistoryItem>();
        // Colour state goes back to its starting values so the first filtered row again gets 90%.
        isUp = true;
        startValueColor = 90;
        endValueColor = 50;
        valueColor = 90;
        sumValueColor = 20;
        arrayOfColor = new HashMap<>();

        boolean temRegistos = false;

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-yyyy");
        //get select date month and year
        String dataFilterFormat = sdf2.format(dateFilter);
        Date dataToFilter;
        for (VirtualGymListHistoryActivity.HistoryItem item : arraylist) {
            try {
                // A row whose date fails to parse is skipped with a stack trace.
                dataToFilter = sdf1.parse(item.data_finalizacao2);

                String dataToFilterFormat = sdf2.format(dataToFilter);
                String type = item.type;

                // A row passes only if its type's flag on the activity is on; types not listed
                // here never pass.
                if (dataToFilterFormat.equals(dataFilterFormat) && (
                        (virtualGymListHistoryActivity.filtroMarc && type.equals("TASK")) ||
                                (virtualGymListHistoryActivity.filtroAulas && type.equals("AG")) ||
                                (virtualGymListHistoryActivity.filtroPlanos && type.equals("PT")) ||
                                (virtualGymListHistoryActivity.filtroPT && type.equals("SPT")) ||
                                (virtualGymListHistoryActivity.filtroEntrances && type.equals("ENTRY")) ||
                                (virtualGymListHistoryActivity.filtroKioske && type.equals("SPR")))) {
                    temRegistos = true;
                    items.add(item);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Returns true if at least one row matched.
        notifyDataSetChanged();
        return temRegistos;
    }


    /**
     * Only PT rows can be deleted; for any other type the dialog is closed and nothing is sent.
     */
    public void deleteElement(final int position){
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.eliminating));
        // position indexes the filtered items list, not arraylist.
        VirtualGymListHistoryActivity.HistoryItem historyItem = items.get(position);
        JSONObject jo;
        StringEntity se ;
        String method;

        if(historyItem.type.equals("PT")){
            method= "api.php?method=deleteTrainingPlanHistoric";
            jo = new JSONObject();
            try {
                jo.put("idClientesHistoricoTreinosAtividadesGrupo", historyItem.idClientesHistoricoTreinosAtividadesGrupo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            se = new StringEntity(jo.toString(), "UTF-8");
        }else{
            progressDialog.dismiss();
            return;
        }

        // RestClient.currentToken is set from the "accessToken" preference before posting, falling
        // back to the literal "accessToken" when the key is absent.
        RestClient.currentToken = this.context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.context, Constants.BASE_URL, method, se, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                String responseBody1 ="";
                try {
                    responseBody1 = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseBody1);
                    // A status field outside 200-299 starts the token refresh path; a response
                    // without status goes on to normal parsing.
                    if(jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)){
                        //status fora de 2xx: renovar o token e repetir o pedido
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // The adapter listens for the new token and remembers the position so
                        // onTokenChange can call deleteElement again; the progress dialog is
                        // handed to generateAccessToken.
                        mAccessTokenUtilities.registerObserver(CustomRecyclerViewHistoryAdapter.this);
                        requestToReload = 1;
                        positionToReload = position;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject object = new JSONObject(responseBody1);
                    // The success flag is read as a string and parsed to int; the server message
                    // is toasted whatever the flag says.
                    int success = Integer.parseInt(object.getString("successDeleteTrainingPlanHistoric"));
                    String message = object.getString("message");
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                    if (success == 1) {
                        // The same row object is removed from arraylist, items and the activity's
                        // historico, so a later filter() cannot bring it back.
                        arraylist.remove(items.get(position));
                        virtualGymListHistoryActivity.historico.remove(items.remove(position));
                    }
                    notifyDataSetChanged();
                } catch (Exception e){
                    // Any missing key or bad value in the reply ends here with a generic error
                    // toast.
                    Toast.makeText(context, R.string.recycler_view_history_1, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(context, R.string.recycler_view_history_1, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTokenChange(Integer tokenStatus) {
        if(tokenStatus == 1){
            //Token Válido
            if(requestToReload != null && requestToReload == 1 && positionToReload != null) {
                deleteElement(positionToReload);
                // Markers are cleared right after the call returns; because the post is
                // asynchronous, a new failure sets them again later in onSuccess.
                positionToReload = null;
            }
            requestToReload = null;
        }else {
            //Logout
            ((MainActivity) context).logout();
        }
    }

}
