/*
 * Feeds a list view with group-class rows for one period, taken from a map whose keys are period
 * numbers written as strings. Each row shows the class time, teacher, capacity counters and action
 * buttons, all derived from the fields of a ClassesItem. Favourites, details, pre-reservation and
 * waiting-list taps are handed to the hosting VirtualGymListClassesActivity, while live
 * reservation and cancelling a pre-reservation send JSON posts through RestClient. When a response
 * carries a status outside 200–299, the adapter saves the pending call's arguments in fields and
 * registers itself with the token utility. onTokenChange then replays that call or logs the user
 * out.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymListClassesActivity;
import com.belvidex.FitnessFactory.VirtualGymListClassesActivity.ClassesItem;
import com.belvidex.FitnessFactory.VirtualGymListClassesActivity.Filter;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderImageProf;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewClassesAdapter extends BaseAdapter implements TokenObserver {
    /**
     * Set only when a response reports a bad status: it holds the token singleton that this
     * adapter registers itself with as an observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Shared by reserv and desmarcarPreReserva, and each call replaces it. The same dialog
     * instance is handed to generateAccessToken when a token refresh starts.
     */
    public ProgressDialog progressDialog;
    /**
     * Together with the next two strings and itemToReload, this keeps the arguments of a call cut
     * short by an expired token. onTokenChange replays a cancel only when all four are non-null,
     * and replays a live reservation when only the item is set.
     */
    private String data_atividadeToReload = null;
    private String numSocioToReload = null;
    private String idfuncionariosAtividadesGrupoToReload = null;
    private VirtualGymListClassesActivity.ClassesItem itemToReload = null;
    /**
     * Starts true and is cleared the first time the pre-reservation block dialog is shown, so that
     * dialog appears at most once per adapter instance, however many rows carry a block date.
     */
    private boolean entrouDialog = true;
    /**
     * Fixed width in dp that is passed to setDynamicPaddingWidthFixedWidth for every action
     * button, so the buttons line up at one size.
     */
    int buttonDp = 170;
    private int lastPosition = -1;
    /**
     * Rows currently shown. getCount and getView read only this list, and filter rebuilds it.
     */
    private ArrayList<ClassesItem> items = new ArrayList<ClassesItem>();
    /**
     * The whole list for the current period, before any filtering. It is passed to the activity's
     * waiting-list calls.
     */
    private ArrayList<ClassesItem> items2 = new ArrayList<ClassesItem>();
    /**
     * Current period, used as the map key in its decimal string form ("0", "1", …).
     */
    int position = 0;
    LayoutInflater inflater;
    Context context;
    private String idGinasio;
    VirtualGymListClassesActivity virtualGymListClassesActivity;
    /**
     * These four texts come from the caller. The enter and leave texts label the waiting-list
     * button and titles, and the in and out texts are the confirmation messages.
     */
    private String enterWaitingList;
    private String leaveWaitingList;
    private String waitingListIn;
    private String waitingListOut;


    public ImageLoaderImageProf imageLoader;

    /******** LinkedHashMap<Group,<Children>  **********/
    private LinkedHashMap<String, ArrayList<ClassesItem>> arraylist;

    /**
     * Starts on period "0". Until filter runs, items and items2 both refer to the map's own list
     * object, not to copies. If the map has no "0" entry both are null, and getCount throws when
     * it is called.
     */
    public CustomListViewClassesAdapter(Activity context, LinkedHashMap<String, ArrayList<ClassesItem>> arraylist, String idGinasio, VirtualGymListClassesActivity virtualGymListClassesActivity,
                                        String enterWaitingList, String leaveWaitingList, String waitingListIn, String waitingListOut) {
        items2 = arraylist.get("" + position);
        items = arraylist.get("" + position);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.idGinasio = idGinasio;
        this.virtualGymListClassesActivity = virtualGymListClassesActivity;
        this.enterWaitingList = enterWaitingList;
        this.leaveWaitingList = leaveWaitingList;
        this.waitingListIn = waitingListIn;
        this.waitingListOut = waitingListOut;
        this.arraylist = arraylist;
        // The image loader is built on the application context rather than on the activity passed
        // in.
        imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
    }

    /**
     * Resets to period 0 with a new map and gym id, keeping the waiting-list texts and the
     * activity reference from the constructor. It does not call notifyDataSetChanged itself.
     */
    public void updateAdapter(Activity context, LinkedHashMap<String, ArrayList<ClassesItem>> arraylist, String idGinasio){
        // These fresh lists are replaced right away by the map's period-0 list, so after this
        // method both fields point to that same map entry.
        items = new ArrayList<ClassesItem>();
        items2 = new ArrayList<ClassesItem>();
        position = 0;
        items2 = arraylist.get("" + position);
        items = arraylist.get("" + position);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.idGinasio = idGinasio;
        this.arraylist = arraylist;
        imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so getView positions always index into items.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not looked up through getItem or getItemId: getView reads items directly by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * With exactly one live link, it opens that link straight away. With several, it shows a
     * chooser labelled with liveDescs. With none, it does nothing. The tapped index in the chooser
     * picks from liveLinks, so both lists must line up index by index.
     */
    public void openLive(ClassesItem item) {
        if(item.liveLinks.size() == 1) {
            Uri uri = Uri.parse(item.liveLinks.get(0));
            // Any exception from starting the view intent, such as no installed app handling the
            // URI, ends in a long toast instead of a crash.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e){
                Toast.makeText(context, context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
            }
        } else if(item.liveLinks.size() != 0){
            // The chooser labels are sized by liveDescs. If liveLinks is shorter, tapping a
            // trailing label would index past its end.
            CharSequence[] charSequence = new CharSequence[item.liveDescs.size()];
            for(int i = 0; i < item.liveDescs.size(); i++){
                charSequence[i] = item.liveDescs.get(i);
            }

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle("Plataformas Disponíveis");

            builderSingle.setItems(charSequence, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    // position here is the index of the tapped label, not the list row's position.
                    Uri uri = Uri.parse(item.liveLinks.get(position));
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } catch (Exception e){
                        Toast.makeText(context, context.getString(R.string.list_pt_reservations_5), Toast.LENGTH_LONG).show();
                    }
                }
            });
            builderSingle.show();
        }
    }

    /**
     * Binds one row. It reuses convertView when given, sets the visibility and text of every part
     * from the item's state, arranges the counter blocks side by side, and attaches the click
     * handlers. Every branch sets its views both ways, because recycled views keep the state of
     * the row they last showed.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ClassesItem item = items.get(position);
        View vi = convertView;
        // Inflated with a null parent, so the root view gets default layout parameters rather than
        // ones from the list.
        if (convertView == null)
            vi = inflater.inflate(R.layout.item_list_class, null);
        final SharedPreferences sharedPref = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        final RelativeLayout itemRelativeLayoutExercises = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
        final ImageView itemImageViewExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
        final TextView itemTextViewTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
        final TextView itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);
        final TextView itemProfessor = (TextView) vi.findViewById(R.id.itemProfessor);

        final TextView itemTextViewLiveReserves = (TextView) vi.findViewById(R.id.itemTextViewLiveReserves);
        final TextView itemTextViewPreReserves = (TextView) vi.findViewById(R.id.itemTextViewPreReserves);
        final TextView itemTextViewReserves = (TextView) vi.findViewById(R.id.itemTextViewReserves);

        final TextView textViewLive = (TextView) vi.findViewById(R.id.textViewLive);
        final TextView textViewTipoOnline = (TextView) vi.findViewById(R.id.textViewTipoOnline);
        final TextView textViewTipoPres = (TextView) vi.findViewById(R.id.textViewTipoPres);

        final RelativeLayout itemTextoAuxiliarRR = (RelativeLayout) vi.findViewById(R.id.itemTextoAuxiliarRR);

        final LinearLayout itemRelativeLayoutLiveReserves = (LinearLayout) vi.findViewById(R.id.relativeLayoutLiveReserves);
        final LinearLayout itemRelativeLayoutPreReserves = (LinearLayout) vi.findViewById(R.id.relativeLayoutPreReserves);
        final LinearLayout itemRelativeLayoutReserves = (LinearLayout) vi.findViewById(R.id.relativeLayoutReserves);

        // A missing or non-numeric lotacaoTotal makes parseInt throw. The catch then hides the
        // in-person tag, the same as a capacity of zero.
        try {
            if(Integer.parseInt(item.lotacaoTotal) == 0){
                textViewTipoPres.setVisibility(View.GONE);
            } else {
                textViewTipoPres.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            textViewTipoPres.setVisibility(View.GONE);
        }

        // The online tag needs only an online capacity above zero. The live button also needs at
        // least one live link, because tapping it runs reserv, whose success path calls openLive.
        try {
            if(Integer.parseInt(item.lotacaoTotalOnline) == 0){
                textViewTipoOnline.setVisibility(View.GONE);
            } else {
                textViewTipoOnline.setVisibility(View.VISIBLE);
            }

            if(Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0){
                textViewLive.setVisibility(View.GONE);
                // Clearing the listener matters because this view may be reused from a row that
                // had a live button.
                textViewLive.setOnClickListener(null);
            } else {
                textViewLive.setVisibility(View.VISIBLE);
                textViewLive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        reserv(item);
                    }
                });
                // The icon is drawn 15 dp wide on the left, the same size used for every action
                // button in this row.
                LayoutUtilities.setLeftDrawable(context, textViewLive, R.drawable.icon_live_video_white, LayoutUtilities.dp2px(context, 15));
                LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, textViewLive, buttonDp);
            }
        } catch (Exception e){
            textViewTipoOnline.setVisibility(View.GONE);
            textViewLive.setVisibility(View.GONE);
            textViewLive.setOnClickListener(null);
        }
        final ImageView itemImageViewModalidade = (ImageView) vi.findViewById(R.id.itemImageViewModalidade);
        final ImageView itemImageViewInfo = (ImageView) vi.findViewById(R.id.itemImageViewInfo);
        final ImageView itemImageViewDesmarcar = (ImageView) vi.findViewById(R.id.itemImageViewDesmarcar);
        final TextView itemDesmarcar = (TextView) vi.findViewById(R.id.itemDesmarcar);
        final ImageView itemImageViewFavoritos = (ImageView) vi.findViewById(R.id.itemImageViewFavoritos);
        final TextView itemPreReserveButton = (TextView) vi.findViewById(R.id.itemPreReserveButton);
        final TextView itemReserva3hoursError = (TextView) vi.findViewById(R.id.itemReserva3hoursError);
        final TextView itemWaitList = (TextView) vi.findViewById(R.id.itemWaitList);
        final TextView itemReservaEfetuada = (TextView) vi.findViewById(R.id.itemReservaEfetuada);
        final ImageView fotoProf = (ImageView) vi.findViewById(R.id.fotoProf);

        // The employee number goes through parseInt, so leading zeros are dropped ("0042" becomes
        // 42). A non-numeric value throws out of getView.
        String imageUrl = "https://cdn.gymapp.example/images/users/employees/" + Integer.parseInt(item.numFuncionario) + ".jpg";
        imageLoader.DisplayImage(imageUrl, fotoProf);

        itemTextViewTitle.setText(item.nomeAtividade);

        // Each of these formatters has a job. df parses the booking registration timestamp and
        // dfOutput displays it. sdfDay parses the block date and dfDayOutput displays it. sdfTime
        // and sdfTimeNoSec handle the class hour.
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdfTimeNoSec = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dfOutput = new SimpleDateFormat("dd/MM/yyyy '-' HH:mm");
        SimpleDateFormat dfDayOutput = new SimpleDateFormat("dd-MM-yyyy");
        // If hora does not parse as HH:mm:ss, d stays null and the parse error is only printed.
        Date d = null;
        try {
            d = sdfTime.parse(item.hora);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int limiteMinutosPreReservas = sharedPref.getInt("limiteMinutosPreReservas", 0);
        Calendar calendar = Calendar.getInstance();
        // The end time is the start plus duracao minutes. For example, "18:30:00" plus "45" shows
        // "18:30 - 19:15". It wraps past midnight, so 23:30 plus 60 shows 00:30.
        calendar.setTime(d);
        calendar.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
        Date newHour = calendar.getTime();

        itemTextViewData.setText(item.localAtividade + " | " + sdfTimeNoSec.format(d) + " - " + sdfTimeNoSec.format(newHour));

        // Only the part of the teacher's name before the first " - " is shown. Text with no
        // separator is shown whole.
        itemProfessor.setText(context.getString(R.string.label_professor) + " " + item.professorResponsavel.split(" - ")[0]);

        // The level icon is looked up by name as "level_" plus the lowercased code. getIdentifier
        // returns 0 when no drawable has that name.
        int resourceId = context.getResources().getIdentifier("level_" + item.code.toLowerCase(), "drawable", context.getPackageName());
        itemImageViewExercise.setImageResource(resourceId);
        if(item.imagem != null) {
            itemImageViewModalidade.setImageBitmap(item.imagem);
        } else {
            itemImageViewModalidade.setImageResource(R.drawable.no_group_classes_images);
        }

        // The favourites flag is a string: only "1" counts as a favourite, and anything else gets
        // the empty star.
        if (item.favoritos.equals("1")) {
            itemImageViewFavoritos.setImageResource(R.drawable.icon_star_full);
        } else {
            itemImageViewFavoritos.setImageResource(R.drawable.icon_star_empty);
        }

        // botão pré-reserva
        // Date atual
        Date d2 = new Date();
        String newDf = sdfDay.format(d2);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(d2);

        int hora = calendar2.get(Calendar.HOUR_OF_DAY);

        Date newHour2 = calendar2.getTime();

        // Horas
        Calendar limiteReserva48h = Calendar.getInstance();
        Calendar dataAtual = Calendar.getInstance();

        limiteReserva48h.setTime(newHour2);
        dataAtual.setTime(d2);

        // The stored limit is added in hours. The default of 168 hours is seven days from now.
        limiteReserva48h.add(Calendar.HOUR, sharedPref.getInt("limiteDiasPreRes", 168));

        // Verifica o dia da aula, e adiciona a data nos calendars
        int diasParaAdicionar = (Integer.parseInt(item.dia_semana) - getWeekDay()) % 7;
        diasParaAdicionar = diasParaAdicionar < 0 ? diasParaAdicionar + 7 : diasParaAdicionar;

        dataAtual.add(Calendar.DAY_OF_MONTH, diasParaAdicionar);

        limiteReserva48h.getTime();
        Date dataAtualAux = dataAtual.getTime();

        Calendar dataAtualAux2 = Calendar.getInstance();
        dataAtualAux2.setTime(dataAtualAux);

        // This sets the class's start time on the computed day, with seconds cleared. "07:15:00"
        // becomes 07:15:00 on that date.
        dataAtualAux2.set(Calendar.HOUR_OF_DAY, horaDia(item.hora));
        dataAtualAux2.set(Calendar.MINUTE, minutosDia(item.hora));
        dataAtualAux2.set(Calendar.SECOND, 0);

        Date dataAtualAux3 = dataAtualAux2.getTime();

        int numDiasRestar = sharedPref.getInt("limiteDiasPreRes", 168);

        // This uses the same test as the live button, so the online counter appears exactly when
        // live booking is offered. The counter reads "  booked/capacity", with two leading spaces
        // before the icon text.
        if(Integer.parseInt(item.lotacaoTotalOnline) == 0 || item.liveLinks.size() == 0){
            itemTextViewLiveReserves.setVisibility(View.GONE);
            itemRelativeLayoutLiveReserves.setVisibility(View.GONE);
        } else {
            itemTextViewLiveReserves.setVisibility(View.VISIBLE);
            itemRelativeLayoutLiveReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append("  " + item.totalReservasOnline + "/" + item.lotacaoTotalOnline);
            itemTextViewLiveReserves.setText(str);
        }

        // Se não houver lotação
        if(Integer.parseInt(item.lotacaoTotal) == 0){
            itemTextViewReserves.setVisibility(View.GONE);
            itemRelativeLayoutReserves.setVisibility(View.GONE);
        } else {
            itemTextViewReserves.setVisibility(View.VISIBLE);
            itemRelativeLayoutReserves.setVisibility(View.VISIBLE);
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append("  " + item.totalReservas + "/" + item.lotacaoTotal);
            itemTextViewReserves.setText(str);
        }

        // Lotação
        if(Integer.parseInt(item.lotacaoTotalPreReservas) <= 0){
            itemTextoAuxiliarRR.setVisibility(View.GONE);
            itemTextViewPreReserves.setVisibility(View.GONE);
            itemRelativeLayoutPreReserves.setVisibility(View.GONE);
        } else {
            itemTextoAuxiliarRR.setVisibility(View.VISIBLE);
            itemTextViewPreReserves.setVisibility(View.VISIBLE);
            itemRelativeLayoutPreReserves.setVisibility(View.VISIBLE);

            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append("  " + item.totalPreReservas + "/" + item.lotacaoTotalPreReservas);
            itemTextViewPreReserves.setText(str);

            // All action views are hidden first, then only those the item's state needs are shown,
            // so a recycled row never keeps a stale button.
            itemReservaEfetuada.setVisibility(View.GONE);
            itemImageViewDesmarcar.setVisibility(View.GONE);
            itemDesmarcar.setVisibility(View.GONE);
            itemReserva3hoursError.setVisibility(View.GONE);
            itemPreReserveButton.setVisibility(View.GONE);
            itemWaitList.setVisibility(View.GONE);

            // dataRegistoReserva holds the literal text "null" when there is no booking.
            // desmarcarPreReserva writes the same text back after a successful cancel.
            if(!item.dataRegistoReserva.equals("null")) {
                itemReservaEfetuada.setVisibility(View.VISIBLE);
                itemDesmarcar.setVisibility(View.VISIBLE);
                // The static modoPreReserva picks the wording: 0 uses the pre-reservation strings,
                // and any other value uses the reservation strings.
                if(VirtualGymListClassesActivity.modoPreReserva == 0){
                    itemDesmarcar.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_9));
                } else {
                    itemDesmarcar.setText(context.getString(R.string.remove_label) + context.getString(R.string.list_pt_reservations_10));
                }
                LayoutUtilities.setLeftDrawable(context, itemDesmarcar, R.drawable.icon_pre_reserve_white, LayoutUtilities.dp2px(context, 15));
                LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, itemDesmarcar, buttonDp);
                try {
                    String dataRegisto = dfOutput.format(df.parse(item.dataRegistoReserva));
                    // With no linked reservation id, the text gives the booking window. Its start
                    // is the smaller of inicioPreReserva and inicioReserva, with ties showing
                    // inicioReserva, and its end is always fimPreReserva. For example, 48 and 24
                    // show 24.
                    if(item.fk_idReservasAtividadeGrupo == 0) {

                        if(Integer.parseInt(item.inicioPreReserva) >= Integer.parseInt(item.inicioReserva)) {
                            itemReservaEfetuada.setText(context.getString(R.string.label_registed_at)
                                    + " " + dataRegisto + ".\n" +
                                    context.getString(R.string.label_classes_1) + " " + item.inicioReserva
                                    + " " + context.getString(R.string.label_a) + " " + item.fimPreReserva
                                    + " " + context.getString(R.string.label_classes_2));
                        } else {
                            itemReservaEfetuada.setText(context.getString(R.string.label_registed_at)
                                    + dataRegisto + ".\n" +
                                    context.getString(R.string.label_classes_1) + " " + item.inicioPreReserva
                                    + " " + context.getString(R.string.label_a) + " " + item.fimPreReserva
                                    + " " + context.getString(R.string.label_classes_2));
                        }
                    } else {
                        itemReservaEfetuada.setText(context.getString(R.string.label_registed_at) + " " + dataRegisto);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (item.canPreReservateGroupClassNow == true) {
                itemPreReserveButton.setVisibility(View.VISIBLE);
                if(VirtualGymListClassesActivity.modoPreReserva == 0){
                    itemPreReserveButton.setText(context.getString(R.string.list_pt_reservations_3));
                } else {
                    itemPreReserveButton.setText(context.getString(R.string.list_pt_reservations_8));
                }
                LayoutUtilities.setLeftDrawable(context, itemPreReserveButton, R.drawable.icon_pre_reserve, LayoutUtilities.dp2px(context, 15));
                LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, itemPreReserveButton, buttonDp);
            } else {
                itemReserva3hoursError.setVisibility(View.VISIBLE);
                itemReserva3hoursError.setText(item.canPreReservateGroupClassNowMessage);
            }


            // The waiting-list button appears only when there is no booking and the server asks
            // for it. An idPreReservasListaEspera of 0 means the user is not on the list, so the
            // button offers to enter; any other value offers to leave.
            if(item.dataRegistoReserva.equals("null")) {
                if(item.showWaitingListButton) {
                    itemReserva3hoursError.setVisibility(View.VISIBLE);
                    itemReserva3hoursError.setText(item.canPreReservateGroupClassNowMessage);
                    itemWaitList.setVisibility(View.VISIBLE);
                    if (item.idPreReservasListaEspera == 0) {
                        itemWaitList.setText(enterWaitingList);
                        LayoutUtilities.setLeftDrawable(context, itemWaitList, R.drawable.icon_in_wait_list, LayoutUtilities.dp2px(context, 15));
                    } else {
                        itemWaitList.setText(leaveWaitingList);
                        LayoutUtilities.setLeftDrawable(context, itemWaitList, R.drawable.icon_out_wait_list, LayoutUtilities.dp2px(context, 15));
                    }
                }

                // Padding is applied whenever there is no booking, even if the waiting-list button
                // stays hidden.
                LayoutUtilities.setDynamicPaddingWidthFixedWidth(context, itemWaitList, buttonDp);
            }

            // The block date is read as yyyy-MM-dd, which means midnight at the start of that day.
            // While now is before it, the pre-reserve button is swapped for a message naming the
            // date in dd-MM-yyyy form.
            if(!item.dataBloqueioPreReservasMobile.equals("null") && !item.dataBloqueioPreReservasMobile.equals("")
                    && item.dataRegistoReserva.equals("null")) {
                try {
                    Date dataBloqueio = sdfDay.parse(item.dataBloqueioPreReservasMobile);
                    String dataBloqueioNOK = dfDayOutput.format(dataBloqueio);

                    if(d2.before(dataBloqueio)) {
                        if(itemPreReserveButton.getVisibility() == View.VISIBLE) {
                            itemReserva3hoursError.setText(String.format(context.getString(R.string.custom_list_view_classes_adapter_8),
                                    dataBloqueioNOK));
                            itemReserva3hoursError.setVisibility(View.VISIBLE);
                            itemPreReserveButton.setVisibility(View.GONE);
                        }

                        // This runs only for the first row that meets a future block date during
                        // this adapter's life.
                        if(entrouDialog == true) {
                            showAlertDialogMessage(context.getString(R.string.label_classes_5), context.getString(R.string.label_classes_6)
                                    + " " + dataBloqueioNOK + "\n\n"
                                    + context.getString(R.string.label_classes_7));
                            entrouDialog = false;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Hides the message view whenever its text is empty, including rows where the server sent
        // an empty message.
        if(itemReserva3hoursError.getText().toString().equals("")){
            itemReserva3hoursError.setVisibility(View.GONE);
        }

        // Widths are reset to WRAP_CONTENT before measuring, so a width stretched for an earlier
        // row does not inflate this row's measurement.
        LinearLayout.LayoutParams layoutParamsItemTextViewLiveReserves = (LinearLayout.LayoutParams) itemTextViewLiveReserves.getLayoutParams();
        layoutParamsItemTextViewLiveReserves.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewLiveReserves.setLayoutParams(layoutParamsItemTextViewLiveReserves);

        LinearLayout.LayoutParams layoutParamsItemTextViewPreReserves = (LinearLayout.LayoutParams) itemTextViewPreReserves.getLayoutParams();
        layoutParamsItemTextViewPreReserves.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewPreReserves.setLayoutParams(layoutParamsItemTextViewPreReserves);

        LinearLayout.LayoutParams layoutParamsItemTextViewReserves = (LinearLayout.LayoutParams) itemTextViewReserves.getLayoutParams();
        layoutParamsItemTextViewReserves.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        itemTextViewReserves.setLayoutParams(layoutParamsItemTextViewReserves);

        ////// Medir textos
        int maxWidth = 0, i = 0, l1 = 0, l2 = 0, l3 = 0;
        if(itemRelativeLayoutLiveReserves.getVisibility() == View.VISIBLE) {
            itemRelativeLayoutLiveReserves.measure(0, 0);
            l1 = itemRelativeLayoutLiveReserves.getMeasuredWidth();
            i++;
        }
        if(itemRelativeLayoutPreReserves.getVisibility() == View.VISIBLE) {
            itemRelativeLayoutPreReserves.measure(0, 0);
            l2 = itemRelativeLayoutPreReserves.getMeasuredWidth();
            i++;
        }
        if(itemRelativeLayoutReserves.getVisibility() == View.VISIBLE) {
            itemRelativeLayoutReserves.measure(0, 0);
            l3 = itemRelativeLayoutReserves.getMeasuredWidth();
            i++;
        }

        // The default arrangement runs right to left: pre-reserve at the right, in-person to its
        // left, live to the left of that. removeRule exists only from API 17, so older devices
        // keep any rules added before.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) itemRelativeLayoutReserves.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutPreReserves);
        itemRelativeLayoutReserves.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) itemRelativeLayoutLiveReserves.getLayoutParams();
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.relativeLayoutReserves);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.removeRule(RelativeLayout.BELOW);
        }

        itemRelativeLayoutLiveReserves.setLayoutParams(layoutParams);

        // Every visible block is widened to one shared width: the larger of the widest block and a
        // third of the usable width. For example, at 1080 px and a density of 3, 10 dp is 30 px.
        // That gives largura = 1020 and aux = (1020 - 60) / 3 = 320, so blocks measuring 250 and
        // 200 both become 320.
        if(i != 0){
            int paddingFino = 10;
            if(l1 > maxWidth)
                maxWidth = l1;
            if(l2 > maxWidth)
                maxWidth = l2;
            if(l3 > maxWidth)
                maxWidth = l3;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int largura = displaymetrics.widthPixels - LayoutUtilities.dp2px(context, paddingFino) -
                    LayoutUtilities.dp2px(context, paddingFino);
            int aux = (largura - LayoutUtilities.dp2px(context, paddingFino) - LayoutUtilities.dp2px(context, paddingFino)) / 3;
            if(aux > maxWidth)
                maxWidth = aux;
            // Each text view gets the gap between the shared width and its block's natural width.
            // A hidden block has a natural width of 0, so it gets the full width but stays hidden.
            int distancia1 = maxWidth - l1;
            itemTextViewLiveReserves.measure(0, 0);
            layoutParamsItemTextViewLiveReserves.width = itemTextViewLiveReserves.getMeasuredWidth() + distancia1;
            itemTextViewLiveReserves.setLayoutParams(layoutParamsItemTextViewLiveReserves);

            int distancia2 = maxWidth - l2;
            itemTextViewPreReserves.measure(0, 0);
            layoutParamsItemTextViewPreReserves.width = itemTextViewPreReserves.getMeasuredWidth() + distancia2;
            itemTextViewPreReserves.setLayoutParams(layoutParamsItemTextViewPreReserves);

            int distancia3 = maxWidth - l3;
            itemTextViewReserves.measure(0, 0);
            layoutParamsItemTextViewReserves.width = itemTextViewReserves.getMeasuredWidth() + distancia3;
            itemTextViewReserves.setLayoutParams(layoutParamsItemTextViewReserves);

            // The live block moves to its own line only when the blocks no longer fit. Since aux
            // is at most a third of largura minus 20 dp, this happens only if some block is
            // naturally wider than aux. For example, 3 × 350 + 60 = 1110 is more than 1020, so it
            // wraps.
            if(maxWidth * i + LayoutUtilities.dp2px(context, paddingFino) + LayoutUtilities.dp2px(context, paddingFino) > largura){
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.relativeLayoutPreReserves);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                itemRelativeLayoutLiveReserves.setLayoutParams(layoutParams);
            }

            // With pre-reserve hidden, the rightmost visible block is pinned to the parent's right
            // edge: the live block if in-person is also hidden, otherwise the in-person block.
            if(itemRelativeLayoutPreReserves.getVisibility() == View.GONE) {
                if(itemRelativeLayoutReserves.getVisibility() == View.GONE) {
                    layoutParams = (RelativeLayout.LayoutParams) itemRelativeLayoutLiveReserves.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        layoutParams.removeRule(RelativeLayout.LEFT_OF);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    itemRelativeLayoutLiveReserves.setLayoutParams(layoutParams);
                } else {
                    layoutParams = (RelativeLayout.LayoutParams) itemRelativeLayoutReserves.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        layoutParams.removeRule(RelativeLayout.LEFT_OF);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    itemRelativeLayoutReserves.setLayoutParams(layoutParams);
                }
            }
        }

        // Tapping the online counter explains it in a dialog. Two lowercased labels, chosen by
        // modoPreReserva, are filled into the message template.
        itemRelativeLayoutPreReserves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These starting values are the same as the mode-0 branch below, which always
                // overwrites them.
                int resIntComplete = R.string.list_pt_reservations_3;
                int resInt = R.string.list_pt_reservations_9;

                if(VirtualGymListClassesActivity.modoPreReserva == 0){
                    resIntComplete = R.string.list_pt_reservations_3;
                    resInt = R.string.list_pt_reservations_9;
                } else {
                    resIntComplete = R.string.list_pt_reservations_8;
                    resInt = R.string.list_pt_reservations_10;
                }

                showAlertDialogMessage("", String.format(context.getString(R.string.lotation_online_message),
                        context.getString(resIntComplete).toLowerCase(), context.getString(resInt).toLowerCase()));
            }
        });

        // The in-person counter explanation is a base text plus a suffix chosen by modoPreReserva.
        itemRelativeLayoutReserves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(context.getString(R.string.lotation_gym_message));

                if(VirtualGymListClassesActivity.modoPreReserva == 0){
                    stringBuilder.append(context.getString(R.string.lotation_gym_message_prereserve));
                } else {
                    stringBuilder.append(context.getString(R.string.lotation_gym_message_reserve));
                }

                showAlertDialogMessage("", stringBuilder.toString());
            }
        });

        itemRelativeLayoutLiveReserves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertDialogMessage("", context.getString(R.string.lotation_online_live_message));
            }
        });

        final ImageView itemImageViewFavoritosFin = itemImageViewFavoritos;
        final ClassesItem itemFin = item;
        final TextView itemTextViewDataFin = itemTextViewData;
        itemImageViewFavoritos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The item's flag and the star icon change before the activity is asked to add or
                // remove the favourite, so the row updates without waiting for that call.
                if (itemFin.favoritos.equals("1")) {
                    itemImageViewFavoritosFin.setImageResource(R.drawable.icon_star_empty);
                    itemFin.favoritos = "0";
                    virtualGymListClassesActivity.removeFromFav(itemFin);
                } else {
                    itemImageViewFavoritosFin.setImageResource(R.drawable.icon_star_full);
                    itemFin.favoritos = "1";
                    virtualGymListClassesActivity.add2Fav(itemFin);
                }
            }
        });

        itemImageViewInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Details open with the row's already formatted place and time text, so the
                // activity gets the same text shown here.
                virtualGymListClassesActivity.startInfo(itemFin, itemTextViewDataFin.getText().toString());
            }
        });

        // Tapping anywhere on the row does the same as the info icon.
        vi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                virtualGymListClassesActivity.startInfo(itemFin, itemTextViewDataFin.getText().toString());
            }
        });

        final TextView itemPreReserveButtonFin = itemPreReserveButton;
        itemPreReserveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button is disabled before the request, so repeated taps do not start a
                // second pre-reservation. The button is passed to makePreReserve.
                itemPreReserveButtonFin.setEnabled(false);
                virtualGymListClassesActivity.makePreReserve(itemFin, itemPreReserveButtonFin);
            }
        });

        // Joining or leaving the waiting list always goes through a confirmation dialog first.
        itemWaitList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAlertDialogMessageConfirmAlert(itemFin);
            }
        });

        // The cancel dialog's message is filled with the class name and its raw hour text. On
        // "yes", the member number is read from preferences, and an empty string is sent if none
        // is stored.
        itemDesmarcar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if(VirtualGymListClassesActivity.modoPreReserva == 0) {
                    builder.setMessage(String.format(context.getString(R.string.custom_list_view_classes_adapter_10),
                            itemFin.nomeAtividade, itemFin.hora));
                } else {
                    builder.setMessage(String.format(context.getString(R.string.custom_list_view_classes_adapter_10_pre_reserve),
                            itemFin.nomeAtividade, itemFin.hora));
                }

                builder.setCancelable(true);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences sharedPref = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                                desmarcarPreReserva(itemFin.data_atividade, sharedPref.getString("numSocio", ""),
                                        itemFin.id_funcionariosAtividadesGrupo, itemFin);
                            }
                        });
                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        notifyDataSetChanged();

        return vi;
    }

    /**
     * The title, message and action all follow idPreReservasListaEspera: 0 joins the list,
     * anything else leaves it. items2, the unfiltered period list, is passed to the activity along
     * with the item. The buttons use fixed "Sim"/"Não" labels rather than string resources.
     */
    private void showAlertDialogMessageConfirmAlert(final ClassesItem item){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(item.idPreReservasListaEspera == 0) {
            builder.setTitle(enterWaitingList);
            builder.setMessage(waitingListIn);
        } else {
            builder.setTitle(leaveWaitingList);
            builder.setMessage(waitingListOut);
        }
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(item.idPreReservasListaEspera == 0) {
                    virtualGymListClassesActivity.addToWaitingList(items2, item);
                } else {
                    virtualGymListClassesActivity.removeFromWaitingList(items2, item);
                }
            }
        });
        builder.setNegativeButton("Não",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Books a live (online) place for the item and, on success, opens the live link through
     * openLive. The body carries the activity date, the class id, the member number from
     * preferences, and the fixed values desktop = 0 and modoReserva = 2.
     */
    private void reserv(final ClassesItem item){
        // Progress Bar
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.custom_list_view_classes_adapter_12));

        StringEntity s = null;
        JSONObject jsonParmsComTokenEncriptado = new JSONObject();
        SharedPreferences sharedPref = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        try {
            jsonParmsComTokenEncriptado.put("data_atividade", item.data_atividade);
            jsonParmsComTokenEncriptado.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            jsonParmsComTokenEncriptado.put("numSocio", sharedPref.getString("numSocio", ""));
            jsonParmsComTokenEncriptado.put("desktop", 0);
            jsonParmsComTokenEncriptado.put("modoReserva", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        s = new StringEntity(jsonParmsComTokenEncriptado.toString(), "UTF-8");

        // The token is read fresh from preferences on each call. If none is stored, the default
        // text "accessToken" is sent.
        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive", s, new AsyncHttpResponseHandler() {
            // The progress dialog is dismissed before the response is read, on every success path.
            public void onSuccess(int statusCode, Header[] headers, byte[] response2) {
                progressDialog.dismiss();
                String response = "";
                try {
                    response = new String(response2, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject obj22 = new JSONObject(response);
                    if (obj22.has("status")) {
                        // A status outside 200–299 in the body is handled as an expired token.
                        // Only the item is remembered, so onTokenChange takes the live-reservation
                        // path. The cast requires the adapter's context to be a MainActivity.
                        if (obj22.getInt("status") < 200 || obj22.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewClassesAdapter.this);
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject object = new JSONObject(response);

                    // The success flag arrives as a string and is parsed. A missing key or a
                    // non-numeric value throws, which leads to the generic no-communication
                    // dialog.
                    if(Integer.parseInt(object.getString("successAddReservationOfClientToActivityGroupClassesOnLive")) == 1){
                        openLive(item);
                    } else {
                        showAlertDialogMessage("", object.getString("messageAddReservationOfClientToActivityGroupClassesOnLive"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }
            }

            // Transport or HTTP errors get the same generic dialog as an unreadable body.
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Cancels a pre-reservation, then reloads every class for the gym through the activity. Unlike
     * reserv, the progress dialog stays open on the token-refresh path and is handed to
     * generateAccessToken. It is dismissed in each outcome branch instead.
     */
    private void desmarcarPreReserva(final String data_atividade, final String fk_numSocio, final String idfuncionariosAtividadesGrupo, final ClassesItem item ) {
        // Progress Bar
        progressDialog = ProgressDialog.show(context, "",
                context.getString(R.string.custom_list_view_classes_adapter_11));
        StringEntity s = null;
        JSONObject jsonParmsComTokenEncriptado = new JSONObject();
        try {
            jsonParmsComTokenEncriptado.put("data_atividade", data_atividade);
            jsonParmsComTokenEncriptado.put("fk_numSocio", fk_numSocio);
            jsonParmsComTokenEncriptado.put("idFuncionariosAtividadesGrupo", idfuncionariosAtividadesGrupo);

            s = new StringEntity(jsonParmsComTokenEncriptado.toString(),
                    Consts.UTF_8);
        } catch (Exception e){
            e.printStackTrace();
        }

        RestClient.currentToken = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses", s, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response2) {
                String response = "";
                try {
                    response = new String(response2, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject obj22 = new JSONObject(response);
                    if (obj22.has("status")) {
                        if (obj22.getInt("status") < 200 || obj22.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(CustomListViewClassesAdapter.this);
                            // All four values are stored so that onTokenChange's all-non-null test
                            // picks the cancel path, not the live reservation.
                            data_atividadeToReload = data_atividade;
                            numSocioToReload = fk_numSocio;
                            idfuncionariosAtividadesGrupoToReload = idfuncionariosAtividadesGrupo;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((MainActivity) context, context, progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject object = new JSONObject(response);
                    // On success, the item is marked as not booked, using the same "null" text
                    // checked in getView, before the full list is fetched again.
                    if (Integer.parseInt(object.getString("successUncheckPreReservationOfClientToActivityGroupClasses")) == 1) {
                        progressDialog.dismiss();
                        item.setDataRegistoReserva("null");
                        virtualGymListClassesActivity.getAllClasses(idGinasio);
                    } else {
                        progressDialog.dismiss();
                        // A server error message is shown with its "title" key. If "message"
                        // exists but "title" does not, getString throws, and the catch below shows
                        // the generic dialog.
                        if(object.has("message")) {
                            showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        } else {
                            showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
                }
            }

            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
            }
        });
    }

    // 0 = Segunda, 1 = Terça, 2 = Quarta, 3 = Quinta, 4 = Sexta, 5 = Sabado e 6 = Domingo
    private int getWeekDay(){
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int dayOfWeekInt = -1;
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                dayOfWeekInt = 6;
                break;
            case Calendar.MONDAY:
                dayOfWeekInt = 0;
                break;
            case Calendar.TUESDAY:
                dayOfWeekInt = 1;
                break;
            case Calendar.WEDNESDAY:
                dayOfWeekInt = 2;
                break;
            case Calendar.THURSDAY:
                dayOfWeekInt = 3;
                break;
            case Calendar.FRIDAY:
                dayOfWeekInt = 4;
                break;
            case Calendar.SATURDAY:
                dayOfWeekInt = 5;
                break;
            default:
                break;
        }
        return dayOfWeekInt;
    }

    /**
     * Scales the source to a width of 220 with the same aspect ratio, then clips it to a centred
     * circle whose diameter is the shorter side. For example, 400×200 gives s = 2, a 220×110
     * target and a radius of 55. Pixels outside the circle stay transparent in the new ARGB_8888
     * bitmap.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        float width=0,height=0;
        float s = (float)scaleBitmapImage.getWidth()/(float)scaleBitmapImage.getHeight();
        if(s>0.0) {
            width = 220;
            height = width / s;
        }
        else {
            height = 220;
            width = (int) (height * s);
        }
        int targetWidth = (int) width;
        int targetHeight = (int) height;
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
                Path.Direction.CCW);
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        // The whole source is stretched into the target rectangle, and only the part inside the
        // clip path is drawn.
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), null);
        return targetBitmap;
    }

    /**
     * Switches to period periodo and rebuilds items from that period's map list. An item is kept
     * only if it passes the favourites check (any item when onlyFavorites is false, otherwise only
     * favoritos "1") and checkCustomFilter. items2 then points at the unfiltered map list.
     */
    public void filter(int periodo, boolean onlyFavorites, Filter filter) {
        items = new ArrayList<ClassesItem>();
        this.position = periodo;
        for (int i = 0; i < arraylist.get("" + this.position).size(); i++) {
            ClassesItem item = arraylist.get("" + this.position).get(i);
            if (arraylist.get("" + this.position).get(i).favoritos.equals("1") || onlyFavorites==false) {
                if (checkCustomFilter(item, filter)){
                    items.add(arraylist.get("" + this.position).get(i));
                }
            }
        }
        // This new list is replaced on the next line by the map's own list.
        items2 = new ArrayList<ClassesItem>();
        this.position = periodo;
        items2 = arraylist.get("" + this.position);
        notifyDataSetChanged();
    }

    /**
     * A null filter or id 0 keeps everything. Id 1 keeps classes with non-zero in-person capacity,
     * and id 2 keeps those with non-zero online capacity. Any other id keeps only classes whose
     * id_AtividadesGrupo equals idAux, so filter id 5 with idAux 12 keeps just group 12.
     */
    public boolean checkCustomFilter(ClassesItem mdl, Filter filter) {
        if (filter == null) {
            return true;
        }
        if (filter.id == 0) {
            return true;
        }

        if(filter.id == 1 && Integer.parseInt(mdl.lotacaoTotal) != 0){
            return true;
        } else if(filter.id == 1 && Integer.parseInt(mdl.lotacaoTotal) == 0){
            return false;
        }

        if(filter.id == 2 && Integer.parseInt(mdl.lotacaoTotalOnline) != 0){
            return true;
        } else if(filter.id == 2 && Integer.parseInt(mdl.lotacaoTotalOnline) == 0){
            return false;
        }

        if (!((mdl.id_AtividadesGrupo.intValue() ==(filter.idAux)))) {
            return false;
        }
        return true;
    }

    /**
     * Every info and error popup in this adapter goes through here. An empty title is passed when
     * only the message matters.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both helpers split the hour text on ":". "07:45:00" gives 7 here and 45 from minutosDia.
     * Text with no colon makes minutosDia throw.
     */
    public int horaDia(String hora){
        return Integer.parseInt(hora.split(":")[0]);
    }
    public int minutosDia(String hora){
        return Integer.parseInt(hora.split(":")[1]);
    }

    /**
     * Status 1 means the token was renewed, so the saved call is replayed; a pending cancel wins
     * over a live reservation. Any other status logs out through MainActivity, which again
     * requires that the context is one.
     */
    @Override
    public void onTokenChange(Integer statusCode) {
        if (statusCode.intValue() == 1) {
            if(data_atividadeToReload != null && numSocioToReload != null && idfuncionariosAtividadesGrupoToReload != null && itemToReload != null) {
                desmarcarPreReserva(data_atividadeToReload, numSocioToReload, idfuncionariosAtividadesGrupoToReload, itemToReload);
                data_atividadeToReload = null;
                numSocioToReload = null;
                idfuncionariosAtividadesGrupoToReload = null;
                itemToReload = null;
            } else if (itemToReload != null){
                reserv(itemToReload);
            }
        } else {
            ((MainActivity) context).logout();
        }
        // These are cleared after the replay call returns. The replayed request runs
        // asynchronously, so if it meets another bad status, its callback sets these fields again
        // later.
        data_atividadeToReload = null;
        numSocioToReload = null;
        idfuncionariosAtividadesGrupoToReload = null;
        itemToReload = null;
    }
}
