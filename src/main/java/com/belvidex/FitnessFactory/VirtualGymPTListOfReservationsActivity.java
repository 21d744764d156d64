/*
 * Books a time slot with a trainer (the trainer is identified by fk_numFuncionario). The screen
 * takes a start time and a duration from the launching intent. It merges the reservation lists
 * held statically in VirtualGymCheckPtAvailability and lists those that overlap the chosen slot.
 * From there the user can create a reservation, update an existing one, or switch its state, each
 * through a JSON POST. The fields dataInicio, duracao and idDuration are the shared state: the
 * duration dialog and the time picker rewrite them, and then call updateTime and filterReserves to
 * redraw the time range and the list. onCreate must call importAssets before configDataSet and
 * configLayout, because those use the views, the preferences and the date formats. configDataSet
 * must run before configLayout, because configLayout ends in filterReserves, which walks the
 * merged reservations.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymPTListOfReservationsActivity extends AppCompatActivity{

    /**
     * Member number of the signed-in user, read from the "numSocio" preference in onCreate. It
     * defaults to 0 when the preference is missing. It is sent with every request and compared
     * against each row's owner when choosing the row's colour.
     */
    int fk_numSocio;
    int fk_numFuncionario;
    int duracao;
    int idDuration;
    int fk_idTipoTarefa;
    int fk_idGinasio;
    String tiposHorario;
    int freq;
    /**
     * Stays null when the screen creates a new reservation. The presence of the idReservation
     * extra switches configLayout and filterReserves into edit mode, which shows the update and
     * cancel buttons.
     */
    Integer idReservation = null;
    Integer fk_idTarefas = null;
    /**
     * Status of the edited reservation. configLayout gives status 4 a red layout and only a cancel
     * button. updateState sends status 4 for 2 and status 2 for 4.
     */
    Integer fk_idStatusSugestaoTarefa = null;
    Integer dataAtivacao = null;

    TextView textViewDataSugestoes;
    TextView textViewDuration;
    TextView textViewTime;
    TextView textViewDateOfRegist;
    TextView textViewClientesEmEspera;
    RelativeLayout relativeLayoutDuration;
    RelativeLayout relativeLayoutTime;
    LinearLayout linearLayoutHeader;
    Button buttonReserve;
    Button buttonUpdate;
    Button buttonCancel;
    ListView listViewPTReservations;
    /**
     * Slot start in the form "yyyy-MM-dd HH:mm:ss". It must stay in this form because
     * simpleDateFormatDataBase parses it and the request builders split it on the space. The time
     * picker replaces it with a new time on the same date.
     */
    String dataInicio;
    /**
     * Recomputed by every filterReserves call. It becomes false when any overlapping reservation
     * has state 1.
     */
    boolean canReserve = true;

    SharedPreferences prefs;
    SimpleDateFormat simpleDateFormatDisplay;
    SimpleDateFormat simpleDateFormatDisplayHour;
    SimpleDateFormat simpleDateFormatDisplayDay;
    SimpleDateFormat simpleDateFormatDisplayDay2;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDisplayRegist;

    /**
     * All known reservations in display order: accepted, then pending, then rejected, then
     * cancelled.
     */
    List<Reservation> reservations;
    /**
     * Subset of reservations that overlap the chosen slot, and the data behind CustomAdapter.
     * After the first load the same instance is cleared and refilled, so notifyDataSetChanged on
     * the existing adapter sees the new rows.
     */
    List<Reservation> reservationsFiltered;
    /**
     * Labels for the duration dialog, kept in the same order as
     * VirtualGymCheckPtAvailability.durations. The dialog's selected index is used directly to
     * read durations, so both lists must stay aligned.
     */
    List<String> durationsDesc;
    CustomAdapter customAdapter;

    private ProgressDialog progressDialog;

    /**
     * Looks up the views, opens the "com.virtualgym" preferences, which reserve also reads for the
     * access token, and builds the date formats in the default locale. Every later step depends on
     * these fields being set.
     */
    private void importAssets(){

        textViewDataSugestoes = (TextView)findViewById(R.id.textViewDataSugestoes);
        textViewDuration = (TextView)findViewById(R.id.textViewDuration);
        textViewTime = (TextView)findViewById(R.id.textViewTime);
        textViewDateOfRegist = (TextView)findViewById(R.id.textViewDateOfRegist);
        textViewClientesEmEspera = (TextView)findViewById(R.id.textViewClientesEmEspera);
        relativeLayoutDuration = (RelativeLayout)findViewById(R.id.relativeLayoutDuration);
        relativeLayoutTime = (RelativeLayout)findViewById(R.id.relativeLayoutTime);
        linearLayoutHeader = (LinearLayout)findViewById(R.id.linearLayoutHeader);
        listViewPTReservations = (ListView)findViewById(R.id.listViewPTReservations);
        buttonReserve = (Button)findViewById(R.id.buttonReserve);
        buttonUpdate = (Button)findViewById(R.id.buttonUpdate);
        buttonCancel = (Button)findViewById(R.id.buttonCancel);
        prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        simpleDateFormatDisplayHour = new SimpleDateFormat("HH:mm");
        simpleDateFormatDisplayDay = new SimpleDateFormat("EEEE dd-MM-yyyy");
        simpleDateFormatDisplayDay2 = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy");
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplayRegist = new SimpleDateFormat("dd-MM-yyyy '\u00e0s' HH:mm");

        // The progress dialog cannot be dismissed by the user. toggleButton shows it while a
        // request is pending and dismisses it when the response handler re-enables the buttons.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.pt_pre_reserves_1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets, as flagged by ConstantsNew.tablet, may rotate.
        if(!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.list_pt_reservations);

        importAssets();

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            dataInicio = extras.getString("dataInicio");
            // fk_numFuncionario and freq arrive as strings and go through Integer.parseInt. A
            // missing or non-numeric extra throws NumberFormatException here.
            fk_numFuncionario = Integer.parseInt(extras.getString("fk_numFuncionario"));
            duracao = extras.getInt("duracao");
            idDuration = extras.getInt("idDuration");
            fk_idTipoTarefa = extras.getInt("fk_idTipoTarefa");
            fk_idGinasio = extras.getInt("fk_idGinasio");
            tiposHorario = extras.getString("tiposHorario");
            freq = Integer.parseInt(extras.getString("freq"));

            // The extras idReservation, fk_idStatusSugestaoTarefa and dataAtivacao are read
            // together, only in edit mode. A caller that passes idReservation must also pass the
            // status, because configLayout unboxes it.
            if(extras.containsKey("idReservation")){
                idReservation = extras.getInt("idReservation");
                fk_idStatusSugestaoTarefa = extras.getInt("fk_idStatusSugestaoTarefa");
                dataAtivacao = extras.getInt("dataAtivacao");
            }

            if(extras.containsKey("fk_idTarefas")){
                fk_idTarefas = extras.getInt("fk_idTarefas");
            }
        }
        fk_numSocio = Integer.parseInt(prefs.getString("numSocio","0"));

        // configDataSet fills reservations and durationsDesc before configLayout filters them.
        // configButtons runs last, once the views are configured.
        configDataSet();
        configLayout();
        configButtons();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * Sorts each of the four static lists in place by registration time, so the shared lists in
     * VirtualGymCheckPtAvailability change order too, then appends them group by group. For
     * example, accepted reservations registered at 09:00 and 08:00, plus one pending reservation,
     * end up as accepted 08:00, accepted 09:00, pending. The same loop fills the duration labels
     * and writes the duration text for the filter whose idFiltro matches idDuration; if none
     * matches, the text view keeps its layout text.
     */
    private void configDataSet(){
        reservations = new ArrayList<Reservation>();

        Collections.sort(VirtualGymCheckPtAvailability.acceptedReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.acceptedReservations);
        Collections.sort(VirtualGymCheckPtAvailability.pendingReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.pendingReservations);
        Collections.sort(VirtualGymCheckPtAvailability.rejectedReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.rejectedReservations);
        Collections.sort(VirtualGymCheckPtAvailability.canceledReservations, Reservation.orderByRegist);
        reservations.addAll(VirtualGymCheckPtAvailability.canceledReservations);

        durationsDesc = new ArrayList<String>();
        for (VirtualGymCheckPtAvailability.Filter filter : VirtualGymCheckPtAvailability.durations){
            durationsDesc.add(filter.descString);
            if(filter.idFiltro==idDuration) textViewDuration.setText(filter.descInt+" Min");
        }
    }

    /**
     * Picks one of three layouts. A new reservation gets green strokes and only the reserve
     * button. An edited reservation with status 4 gets red strokes and only the cancel button,
     * relabelled. Any other edited reservation gets blue strokes plus the update and cancel
     * buttons. The stroke drawables are only applied from API 21 (Lollipop), where getDrawable is
     * available.
     */
    private void configLayout() {
        try {
            updateTime();
        } catch (ParseException e) {
            //ignore
        }

        if(idReservation!=null) {

            try {
                Date dateTemp = simpleDateFormatDataBase.parse(dataInicio);
                // The registration line is built from dataInicio, so it shows the slot start in
                // the "dd-MM-yyyy ... HH:mm" display format. If parsing fails, the line keeps its
                // layout text but is still made visible.
                textViewDateOfRegist.setText(getString(R.string.pt_pre_reserves_2)+simpleDateFormatDisplayRegist.format(dateTemp));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            textViewDateOfRegist.setVisibility(View.VISIBLE);
            buttonUpdate.setVisibility(View.VISIBLE);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonReserve.setVisibility(View.GONE);

            if(fk_idStatusSugestaoTarefa==4){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    relativeLayoutDuration.setBackground(getDrawable(R.drawable.red_top_stroke));
                    relativeLayoutTime.setBackground(getDrawable(R.drawable.red_top_stroke));
                }

                textViewDateOfRegist.setVisibility(View.INVISIBLE);
                buttonUpdate.setVisibility(View.GONE);
                buttonCancel.setText(R.string.pt_pre_reserves_3);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    relativeLayoutDuration.setBackground(getDrawable(R.drawable.blue_top_stroke));
                    relativeLayoutTime.setBackground(getDrawable(R.drawable.blue_top_stroke));
                }
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                relativeLayoutDuration.setBackground(getDrawable(R.drawable.green_top_stroke));
                relativeLayoutTime.setBackground(getDrawable(R.drawable.green_top_stroke));
            }

            textViewDateOfRegist.setVisibility(View.INVISIBLE);
            buttonUpdate.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            buttonReserve.setVisibility(View.VISIBLE);

            // Measures the button with unspecified width and height so its height is known before
            // layout. That height then becomes the list's bottom padding, which keeps the last row
            // from being hidden under the reserve button.
            buttonReserve.measure(0, 0);
            int buttonHeight = buttonReserve.getMeasuredHeight();
            listViewPTReservations.setPadding(0,0,0,buttonHeight);
        }

        // Runs last because filterReserves may override the button and list visibility set above.
        filterReserves();
    }

    private void filterReserves(){

        // Marks the first call, which creates the adapter; later calls only refresh it.
        boolean firstLoad = false;

        if(reservationsFiltered==null) {
            reservationsFiltered = new ArrayList<Reservation>();
            firstLoad = true;
        }
        else reservationsFiltered.clear();

        Date simpleDateInicio = null;//dataInicio
        try {
            simpleDateInicio = simpleDateFormatDataBase.parse(dataInicio);
        } catch (ParseException e) {
            //ignore
        }

        // The slot runs from dataInicio to dataInicio plus duracao minutes. For example, 10:00
        // with a duracao of 45 gives 10:00 to 10:45.
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(simpleDateInicio);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(simpleDateInicio);
        calendarEnd.add(Calendar.MINUTE, duracao);

        canReserve = true;
        for(Reservation reservation : reservations){
            Calendar start = reservation.start;
            Calendar end = reservation.end;

            // Overlap test against the chosen slot: a reservation matches if its start or end
            // falls strictly inside the slot, or its start equals the slot start, or its end
            // equals the slot end, or it encloses the slot. With a 10:00 start and duracao 60, 10:30-11:30 matches, while
            // 09:00-10:00 touches only at 10:00 and does not.
            boolean add =
                    (start.getTime().after(calendarStart.getTime()) && start.getTime().before(calendarEnd.getTime())
                    || end.getTime().after(calendarStart.getTime()) && end.getTime().before(calendarEnd.getTime())
                    || start.getTime().equals(calendarStart.getTime())
                    || start.getTime().before(calendarStart.getTime()) && end.getTime().after(calendarEnd.getTime())
                    || end.getTime().equals(calendarEnd.getTime()));

            // Only overlapping reservations are listed. One overlapping reservation in state 1 is
            // enough to block booking this slot.
            if(add) {
                reservationsFiltered.add(reservation);
                if(reservation.state==1)
                    canReserve = false;
            }
        }

        // The waiting count covers only overlapping reservations in state 2, formatted into the
        // pt_pre_reserves_4 string.
        int count = 0;
        for(Reservation r : reservationsFiltered){
            if(r.state == 2) count++;
        }

        textViewClientesEmEspera.setText(String.format(getString(R.string.pt_pre_reserves_4),count));

        if(firstLoad) {
            customAdapter = new CustomAdapter();
            listViewPTReservations.setAdapter(customAdapter);
        }else
            customAdapter.notifyDataSetChanged();

        // When the slot is free, the button shown depends only on the mode: update for an existing
        // reservation, reserve for a new one. The header, count and list are restored because an
        // earlier blocked slot may have hidden them.
        if(canReserve){

            if(idReservation!=null){
                buttonReserve.setVisibility(View.GONE);
                buttonUpdate.setVisibility(View.VISIBLE);
            }else{
                buttonReserve.setVisibility(View.VISIBLE);
                buttonUpdate.setVisibility(View.GONE);
            }

            linearLayoutHeader.setVisibility(View.VISIBLE);
            textViewClientesEmEspera.setVisibility(View.VISIBLE);
            listViewPTReservations.setVisibility(View.VISIBLE);
        }else{
            // Buttons already GONE stay GONE. Visible ones become INVISIBLE, so they keep their
            // space while the user picks another time.
            if(buttonReserve.getVisibility()!=View.GONE)
                buttonReserve.setVisibility(View.INVISIBLE);

            if(buttonUpdate.getVisibility()!=View.GONE)
                buttonUpdate.setVisibility(View.INVISIBLE);

            linearLayoutHeader.setVisibility(View.INVISIBLE);
            textViewClientesEmEspera.setVisibility(View.INVISIBLE);
            listViewPTReservations.setVisibility(View.INVISIBLE);

            // Shown with close false, so the screen stays open for another choice of time or
            // duration. Pressing OK still sets the activity result.
            showAlertDialogMessage(getString(R.string.atention),
                    getString(R.string.pt_pre_reserves_5),
                    false);
        }
    }

    private void configButtons() {

        relativeLayoutDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
                // The dialog's item index `which` picks the same entry in
                // VirtualGymCheckPtAvailability.durations. duracao and idDuration are updated
                // first, so that updateTime computes the new end time and filterReserves tests the
                // new slot length.
                builder.setTitle(R.string.pt_pre_reserves_6)
                        .setItems(durationsDesc.toArray(new CharSequence[durationsDesc.size()]),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        textViewDuration.setText(VirtualGymCheckPtAvailability.durations.get(which).descInt+getString(R.string.pt_pre_reserves_7));
                                        duracao = VirtualGymCheckPtAvailability.durations.get(which).descInt;
                                        idDuration = VirtualGymCheckPtAvailability.durations.get(which).idFiltro;

                                        try {
                                            updateTime();
                                        } catch (ParseException e) {
                                            //ignore
                                        }

                                        filterReserves();
                                    }
                                });
                builder.create().show();
            }
        });

        // Tapping the time row opens the picker, which changes only the hour and minute of
        // dataInicio.
        relativeLayoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        // All three action buttons disable themselves and show the progress dialog before sending.
        // Every success and failure path in the response handlers calls toggleButton(true).
        buttonReserve.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                toggleButton(false);

                reserve();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                toggleButton(false);
                updateState();

            }
        });

        buttonUpdate.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                toggleButton(false);
                update();
            }
        });
    }


    /**
     * Posts a new reservation request. Splitting dataInicio on the space gives the date part at
     * index 0 and the time part at index 1.
     */
    public void reserve(){

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("data_tarefa", dataInicio.split(" ")[0]);
            jsonParams.put("hora_tarefa", dataInicio.split(" ")[1]);
            jsonParams.put("duracao", duracao);
            jsonParams.put("fk_idRelacaoTipoTarefaDuracao", idDuration);
            jsonParams.put("fk_numFuncionario", fk_numFuncionario);
            jsonParams.put("fk_numSocio", fk_numSocio);
            jsonParams.put("fk_idTipoTarefa", fk_idTipoTarefa);
            jsonParams.put("fk_idGinasio", fk_idGinasio);
            jsonParams.put("tiposHorario", tiposHorario);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(jsonParams.toString(), "UTF-8");

        // The access token is read fresh from preferences and stored on RestClient before posting.
        // When no token is saved, the literal "accessToken" is used.
        RestClient.currentToken = getSharedPreferences("com.virtualgym", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=addClientTaskSugestion", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String res = "";
                try {
                    res = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonRes = new JSONObject(res);
                    // The success flag arrives as a string and is parsed to an int. Bad JSON, a
                    // missing key or a non-numeric value drops into the catch, which shows the
                    // communication-error dialog.
                    int status = Integer.parseInt(jsonRes.getString("successAddClientTaskSugestion"));
                    if (status == 1) {
                        // On success the dialog closes the screen and passes duracao back, so the
                        // result intent carries the booked length under "duration".
                        showAlertDialogMessage(jsonRes.getString("title"),
                                jsonRes.getString("message"), true, duracao);
                    } else {
                        showAlertDialogMessage(jsonRes.getString("title"),
                                jsonRes.getString("message"), false);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message),
                            false);
                }

                toggleButton(true);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message),
                        false);

                toggleButton(true);

            }
        });
    }

    /**
     * Toggles the state of the existing reservation by its idSugestion. Nothing is sent unless
     * both the id and the status are known.
     */
    private void updateState(){

        if(idReservation!=null && fk_idStatusSugestaoTarefa!=null){
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("idSugestion", idReservation);

                // Status 2 is sent as 4 and status 4 as 2. For any other status only idSugestion
                // is sent.
                if(fk_idStatusSugestaoTarefa==2)
                    jsonParams.put("fk_idStatusSugestaoTarefa", 4);
                else if(fk_idStatusSugestaoTarefa==4)
                    jsonParams.put("fk_idStatusSugestaoTarefa", 2);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            StringEntity stringEntity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=changeSugestionState", stringEntity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {

                    String res = "";
                    try {
                        res = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonRes = new JSONObject(res);
                        int status = Integer.parseInt(jsonRes.getString("successChangeSugestionState"));
                        // Success closes the screen through the OK button; a reported failure
                        // keeps it open.
                        if (status == 1) {

                            showAlertDialogMessage(jsonRes.getString("title"),
                                    jsonRes.getString("message"), true);

                        } else {
                            showAlertDialogMessage(jsonRes.getString("title"),
                                    jsonRes.getString("message"), false);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        showAlertDialogMessage(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message),
                                false);
                    }

                    toggleButton(true);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message),
                            false);

                    toggleButton(true);

                }
            });
        }
    }


    /**
     * Sends the same fields as reserve plus fk_idTarefas and idReservation, using the time and
     * duration currently on screen. When the fk_idTarefas extra was absent the value is null, and
     * org.json's put with a null value drops that key from the body.
     */
    private void update(){

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("data_tarefa", dataInicio.split(" ")[0]);
            jsonParams.put("hora_tarefa", dataInicio.split(" ")[1]);
            jsonParams.put("duracao", duracao);
            jsonParams.put("fk_idRelacaoTipoTarefaDuracao", idDuration);
            jsonParams.put("fk_numFuncionario", fk_numFuncionario);
            jsonParams.put("fk_numSocio", fk_numSocio);
            jsonParams.put("fk_idTipoTarefa", fk_idTipoTarefa);
            jsonParams.put("fk_idGinasio", fk_idGinasio);
            jsonParams.put("tiposHorario", tiposHorario);
            jsonParams.put("fk_idTarefas", fk_idTarefas);
            jsonParams.put("idReservation", idReservation);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity stringEntity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=updateClientTaskSugestion", stringEntity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String res = "";
                try {
                    res = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonRes = new JSONObject(res);
                    int status = Integer.parseInt(jsonRes.getString("successUpdateClientTaskSugestion"));
                    if (status == 1) {

                        showAlertDialogMessage(jsonRes.getString("title"),
                                jsonRes.getString("message"), true);

                    } else {
                        showAlertDialogMessage(jsonRes.getString("title"),
                                jsonRes.getString("message"), false);
                    }

                } catch (Exception e) {

                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message),
                            false);
                }

                toggleButton(true);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message),
                        false);

                toggleButton(true);

            }
        });
    }

    /**
     * Shows a 24-hour time picker for the date already in dataInicio. Year, month and day come
     * from its "yyyy-MM-dd" part. The picker is preset to the current slot time only on API 23 and
     * later, where setHour and setMinute exist; older devices start from the picker's default.
     */
    public void showDateTimePicker() {

        final View dialogView = View.inflate(this, R.layout.time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final int year = Integer.parseInt(dataInicio.split(" ")[0].split("-")[0]);
        final int month = Integer.parseInt(dataInicio.split(" ")[0].split("-")[1]);
        final int day = Integer.parseInt(dataInicio.split(" ")[0].split("-")[2]);
        final TimePicker timePicker = (TimePicker)dialogView.findViewById(R.id.time_picker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(Integer.parseInt(dataInicio.split(" ")[1].split(":")[0]));
            timePicker.setMinute(Integer.parseInt(dataInicio.split(" ")[1].split(":")[1]));
        }
        timePicker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePicker timePicker = (TimePicker)dialogView.findViewById(R.id.time_picker);

                // GregorianCalendar months are zero-based, so the month parsed from the date
                // string is reduced by one. For example, "07" becomes 6.
                Calendar calendar = new GregorianCalendar(year, month-1, day,
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                // Aligning the formatter with the calendar's time zone makes the formatted string
                // carry the same wall-clock hour and minute that were picked.
                simpleDateFormatDataBase.setTimeZone(calendar.getTimeZone());
                dataInicio = simpleDateFormatDataBase.format(calendar.getTime());

                // The visible time range is recomputed, the overlapping reservations are filtered
                // again, and only then is the dialog closed.
                try {
                    updateTime();
                } catch (ParseException e) { }

                filterReserves();

                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Error and plain messages pass no duration back.
     */
    private void showAlertDialogMessage(String title, String message, Boolean close){

        showAlertDialogMessage(title, message, close, null);
    }

    /**
     * A non-cancelable dialog whose OK button always sets
     * ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS as the result, even after an error message. The
     * result intent is the launching intent with its original extras. "duration" is added only
     * when given, and the screen finishes only when close is true. For example, a successful
     * reserve with duracao 60 returns duration=60 and closes.
     */
    private void showAlertDialogMessage(String title, String message, final Boolean close, final Integer duration){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent i = getIntent();
                if(duration!=null) i.putExtra("duration", duration);

                setResult(ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS, i);

                if(close) finish();
            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.create().show();
    }

    /**
     * Throws ParseException when dataInicio does not match the database format; every caller
     * ignores it.
     */
    private void updateTime() throws ParseException {
        Date simpleDateInicio = simpleDateFormatDataBase.parse(dataInicio);

        // The date heading is written only while its text is exactly "-", so it is set once. The
        // picker never changes the date, so later calls do not need to rewrite it.
        if(textViewDataSugestoes.getText().toString().equals("-")) {
            // The long date format contains one comma, after the weekday. Splitting there gives
            // the weekday, which is made bold, and the rest of the date, which is appended after
            // the comma.
            String[] dateSplit = simpleDateFormatDisplayDay2.format(simpleDateInicio).split(",");
            SpannableStringBuilder builder = new SpannableStringBuilder("");
            builder.append(dateSplit[0]);
            builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(",");
            builder.append(dateSplit[1]);

            textViewDataSugestoes.setText(builder);
        }

        // End time = start plus duracao minutes, shown as a range. For example, 18:30 with 90
        // minutes gives "18:30 - 20:00".
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(simpleDateInicio);
        calendarEnd.add(Calendar.MINUTE, duracao);

        textViewTime.setText(simpleDateFormatDisplayHour.format(simpleDateInicio)+
                " - "+simpleDateFormatDisplayHour.format(calendarEnd.getTime()));
    }

    /**
     * Enables or disables all three action buttons together. The progress dialog is shown while
     * disabled and dismissed when enabled.
     */
    public void toggleButton(boolean status){

        buttonUpdate.setEnabled(status);
        buttonCancel.setEnabled(status);
        buttonReserve.setEnabled(status);

        if(status)
            progressDialog.dismiss();
        else
            progressDialog.show();
    }

    /**
     * Builds one row per overlapping reservation. Each row shows a 1-based index, the start-end
     * time range, the duration and a coloured state marker.
     */
    class CustomAdapter extends BaseAdapter{

        LayoutInflater layoutinflater;

        public CustomAdapter(){
            this.layoutinflater = (LayoutInflater)VirtualGymPTListOfReservationsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return reservationsFiltered.size();
        }

        @Override
        public Object getItem(int position) { return null; }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if(convertView==null) {
                convertView = layoutinflater.inflate(R.layout.list_pt_reservations_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
                holder =  (ViewHolder) convertView.getTag();

            Reservation reservation = reservationsFiltered.get(position);

            // The user's own reservations are coloured by state: 1 blue, 3 red, 4 grey, and blue
            // for any other state. Every reservation from another member is yellow.
            if(reservation.fk_numSocio==fk_numSocio) {
                if(reservation.state==1)
                    holder.imageView.setImageResource(R.drawable.circle_blue);
                else if(reservation.state==3)
                    holder.imageView.setImageResource(R.drawable.circle_red);
                else if(reservation.state==4)
                    holder.imageView.setImageResource(R.drawable.circle_grey);
                else
                    holder.imageView.setImageResource(R.drawable.circle_blue);
            }
            else
                holder.imageView.setImageResource(R.drawable.circle_yellow);


            // Odd positions (the second, fourth and later rows) get the odd-row colour and the
            // others a transparent one. This applies only from API 23, where getColor(int) is
            // available; older devices keep the row's own background.
            if (position%2 !=0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    convertView.setBackgroundColor(getColor(R.color.odd_row_background));
                }
            }
            else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    convertView.setBackgroundColor(getColor(R.color.transparent_event));  // Transparent
                }
            }

            simpleDateFormatDisplay.format(reservation.regist.getTime());
            // The number is the row's position plus one, so it restarts at 1 each time the
            // filtered list changes.
            holder.textViewNumber.setText(String.valueOf(position+1));

            String startTime = simpleDateFormatDisplayHour.format(reservation.start.getTime());
            String endTime = simpleDateFormatDisplayHour.format(reservation.end.getTime());

            holder.textViewDate.setText(startTime+" - "+endTime);
            holder.textViewDuration.setText(String.valueOf(reservation.duration)+" min.");

            return convertView;
        }
    }

    /**
     * Holds the row views of one list item, stored as the view tag so recycled rows skip
     * findViewById.
     */
    class ViewHolder{
        TextView textViewNumber;
        TextView textViewDate;
        TextView textViewDuration;
        ImageView imageView;

        ViewHolder(View view){
            this.textViewNumber = (TextView)view.findViewById(R.id.textViewNumber);
            this.textViewDate = (TextView)view.findViewById(R.id.textViewDate);
            this.textViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
            this.imageView = (ImageView)view.findViewById(R.id.imageView);
        }
    }

}
