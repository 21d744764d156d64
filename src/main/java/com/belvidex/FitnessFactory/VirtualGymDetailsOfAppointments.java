/*
 * Shows one appointment passed in through intent extras, lets the client confirm or decline
 * attendance with an editable reply message, and lists the message thread tied to that
 * appointment. onCreate reads the extras, formats the dates, sets the label and button states,
 * marks the notification as read when asked to, and starts loading the thread. The update,
 * mark-read and thread-loading requests share one retry scheme: a JSON "status" outside 200–299 is
 * treated as an expired token, the request and its arguments are saved, and onTokenChange replays
 * it or sends the user back to login. The caller receives resultcode through setResult on either
 * back path, and the "updateNoti" preference flag tells onResume to reload the thread.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Selection;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewNotificationsDetailsOfAppointmentsAdapter;
import com.belvidex.FitnessFactory.library.DatesUtilities;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange once a new access
 * token has been generated or has failed.
 */
public class VirtualGymDetailsOfAppointments extends AppCompatActivity implements TokenObserver {

    /**
     * Shows the thread rows held in notificacoes through a newly built adapter after each
     * successful load.
     */
    private ListView listNotifications;
    /**
     * Every value here comes from the intent extras read in onCreate. Several are compared with
     * the literal text "null", which is how an empty server value arrives. data_tarefa must parse
     * as yyyy-MM-dd, and hora_tarefa must be empty or contain a colon between hours and minutes.
     */
    private String idTarefas, idStatusConfirmacao, descricaoStatusConfirmacao, observacoes, descricaoTipoTarefa, descricaoStatusTarefa, funcionarioResponsavel, colorRgb, dataUltimaAlteracao, lerNoti, funcionarioFinalizou, numFuncionario,data_tarefa,hora_tarefa
            ,dataFimTarefa,data_conclusao,fk_idStatusTarefa;
    /**
     * Rebuilt on every successful thread load instead of being refreshed in place.
     */
    private CustomListViewNotificationsDetailsOfAppointmentsAdapter adapter;
    private TextView textViewResponsavel, textViewDataConfirmacao, textViewConfirmarPresenca, textViewDataConfirmacaoMarcacao, textViewTipoTarefa,textViewAssunto;
    private Button buttonSim, buttonNao,buttonOb;
    /**
     * Replaced with a new empty list at the start of every thread load. The buttonOb handler reads
     * its first element, so until a load succeeds it finds nothing.
     */
    private ArrayList<NotificationDetails> notificacoes;
    private RelativeLayout relativeLayoutNotListView,relativeLayoutAssunto;
    /**
     * Shared by updateStatus and getAllDetailsOfNotificationBySubject, and handed to token
     * generation so that the same spinner stays up while a token is being regenerated.
     */
    private ProgressDialog progressDialog;
    private ImageView imageViewExpand;
    private LinearLayout linearLayoutResposta,linearLayoutRespostaBotoes;

    /**
     * When token expired, we need to know which request must be reloaded, so we need to save some values to reload it when token generation is successful
     */
    private Integer requestToReload = null;
    /**
     * Arguments saved for a request that must be replayed after token regeneration. onTokenChange
     * sets them back to null once the replay has been issued.
     */
    public String idTarefaToReload = null, idStatusConfirmacaoToReload = null, mensagemNotiToReload = null, fk_idTarefaToReload = null;

    /**
     * Returned to the caller on back or up. A successful status change sets it to
     * DETAILS_REQUEST_SUCCESS_WITH_CHANGES, and a failed one sets it to
     * DETAILS_REQUEST_NO_SUCCESS.
     */
    private int resultcode = ConstantsNew.DETAILS_REQUEST_SUCCESS;


    /**
     * Assigned only when one of the three requests finds an expired token.
     */
    private Subject mAccessTokenUtilities = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait lock applies only when the tablet flag is off, and onResume applies it
        // again.
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.details_of_appointments);
        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the screen
        // with resultcode.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        textViewResponsavel =(TextView) findViewById(R.id.textViewResponsavel);
        textViewTipoTarefa=(TextView) findViewById(R.id.textViewTipoTarefa);
        textViewDataConfirmacao = (TextView) findViewById(R.id.textViewDataConfirmacao);
        textViewDataConfirmacaoMarcacao = (TextView) findViewById(R.id.textViewDataConfirmacaoMarcacao);
        buttonSim = (Button) findViewById(R.id.buttonSim);
        buttonNao = (Button) findViewById(R.id.buttonNao);
        buttonOb = findViewById(R.id.buttonOb);
        textViewConfirmarPresenca = (TextView) findViewById(R.id.textViewConfirmarPresenca);
        linearLayoutRespostaBotoes=(LinearLayout) findViewById(R.id.linearLayoutRespostaBotoes);
        listNotifications = findViewById(R.id.listNotifications);
        relativeLayoutNotListView = findViewById(R.id.relativeLayoutNotListView);
        relativeLayoutAssunto = findViewById(R.id.relativeLayoutAssunto);
        textViewAssunto = findViewById(R.id.textViewAssunto);
        imageViewExpand = findViewById(R.id.imageViewExpand);
        linearLayoutResposta = findViewById(R.id.linearLayoutResposta);

        //clear pending notification update flag
        SharedPreferences pref = getSharedPreferences("com.virtualgym", 0);
        // onCreate loads the thread itself, so the flag is dropped here to keep onResume, which
        // runs right after, from starting a second load.
        pref.edit().remove("updateNoti").commit();
        Bundle extras = getIntent().getExtras();

        // All setup depends on the extras, including the labels, the date logic and every click
        // listener. Without extras the screen stays blank and its buttons do nothing.
        if (extras != null) {
            idTarefas = extras.getString("idTarefas");
            idStatusConfirmacao = extras.getString("idStatusConfirmacao");
            descricaoStatusConfirmacao = extras.getString("descricaoStatusConfirmacao");
            data_tarefa = extras.getString("data_tarefa");
            hora_tarefa = extras.getString("hora_tarefa");
            dataFimTarefa = extras.getString("dataFimTarefa");
            data_conclusao = extras.getString("data_conclusao");
            observacoes = extras.getString("observacoes");
            descricaoTipoTarefa=extras.getString("descricaoTipoTarefa");
            descricaoStatusTarefa=extras.getString("descricaoStatusTarefa");
            funcionarioResponsavel=extras.getString("funcionarioResponsavel");
            funcionarioFinalizou=extras.getString("funcionarioFinalizou");
            colorRgb = extras.getString("color");
            dataUltimaAlteracao = extras.getString("dataUltimaAlteracao");
            numFuncionario = extras.getString("numFuncionario");
            fk_idStatusTarefa = extras.getString("fk_idStatusTarefa");
            // The server's null arrives as the text "null", and that falls back to the localized
            // unknown employee label.
            if (!funcionarioResponsavel.equals("null"))
                textViewResponsavel.setText(funcionarioResponsavel);
            else {
                textViewResponsavel.setText(getString(R.string.unknown_employee));
            }
            if (!descricaoTipoTarefa.equals("null"))
                textViewTipoTarefa.setText(descricaoTipoTarefa);
            else {
                textViewTipoTarefa.setText(getString(R.string.unknown_task));
            }

            // Only the presence of this extra matters; its value is never read.
            lerNoti = extras.getString("lerNoti");

            //If this intent wasnt null, we can update notification as readed
            if (lerNoti != null)
                setNotificationAsReaded(idTarefas);

            // The request is asynchronous, so the list fills in later while the date formatting
            // below runs now.
            getAllDetailsOfNotificationBySubject();

            // "EEEE" gives the full weekday name in the default locale, and day2 parses the
            // appointment date.
            SimpleDateFormat day = new SimpleDateFormat("EEEE");
            SimpleDateFormat day2 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat day3 = new SimpleDateFormat("yyyy-MM-dd hh:mm");

            // dms2 renders "day - month name" for the date labels, and dms3 parses the last-change
            // timestamp.
            SimpleDateFormat dms2 = new SimpleDateFormat("dd - MMMM");
            SimpleDateFormat dms3 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");


            //data atual
            Date datAtual = Calendar.getInstance().getTime();
            // Copying the current time through a Calendar leaves the same instant, which the
            // past-appointment checks compare against.
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(datAtual);
            Date dataAtual = calendar.getTime();

            Date lastBDay = null;
            String lastBDay1=data_tarefa;
            Calendar lastBDay2=null;

            try {
                // If parsing fails, the error is only printed and lastBDay stays null.
                lastBDay = day2.parse(lastBDay1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // For "18:30" the split gives "18" and "30", which set the hour of day and the minute
            // on the appointment date. An empty hora_tarefa leaves lastBDay2 null, so every
            // past-appointment check below is skipped.
            if(!hora_tarefa.equals("")) {
                String[] partsTime = hora_tarefa.split(":");
                String part1Time = partsTime[0];
                String part2Time = partsTime[1];

                 lastBDay2 = Calendar.getInstance();
                lastBDay2.setTime(lastBDay);
                lastBDay2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(part1Time));
                lastBDay2.set(Calendar.MINUTE, Integer.parseInt(part2Time));
            }
                // Once the appointment start has passed, the prompt and the answer buttons are
                // hidden so that no answer can be sent.
                if(lastBDay2!=null && lastBDay2.getTime().before(dataAtual)) {
                    textViewConfirmarPresenca.setVisibility(View.GONE);
                    linearLayoutRespostaBotoes.setVisibility(View.GONE);
                }

            Date date1 = null;
            try {
                date1 = day2.parse(data_tarefa);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The weekday's first letter is capitalized because locales such as Portuguese return
            // it in lower case, for example "sexta-feira" becomes "Sexta-feira".
            String dayOfTheWeek = day.format(date1);
            StringBuilder strBuilder = new StringBuilder(dayOfTheWeek);
            strBuilder.setCharAt(0,Character.toUpperCase(strBuilder.charAt(0)));


            Date date2 = null;
            try {
                date2 = day2.parse(data_tarefa);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // "05 - março" splits on the hyphen into "05 " and " março". The day is trimmed, and
            // the month is trimmed and capitalized to "Março".
            String weekDay2 = dms2.format(date2);
            String[] parts2 = weekDay2.split("-");
            String part1 = parts2[0];
            String part2 = parts2[1];

            StringBuilder strBuilder2 = new StringBuilder(part2.trim());
            strBuilder2.setCharAt(0,Character.toUpperCase(strBuilder2.charAt(0)));

            // Produces "Weekday, 05 de Março | " followed by DatesUtilities.convertHour of the
            // start time, and appends " - " plus dataFimTarefa only when an end is present.
            if(dataFimTarefa.equals("")){
                textViewDataConfirmacao.setText(strBuilder.toString()+", "+part1.trim()+" de "+strBuilder2.toString()+" | "+DatesUtilities.convertHour(hora_tarefa));

            }else{
                textViewDataConfirmacao.setText(strBuilder.toString()+", "+part1.trim()+" de "+strBuilder2.toString()+" | "+DatesUtilities.convertHour(hora_tarefa)+" - "+dataFimTarefa);

            }

            Date date3 = null;
            try {
                // When the timestamp does not parse, for example the text "null", date3 stays null
                // and the shorter status labels below are used.
                date3 = dms3.parse(dataUltimaAlteracao);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            StringBuilder strBuilder3 = null;
            if(date3 != null){
                String dayOfTheWeek3 = day.format(date3);
                strBuilder3 = new StringBuilder(dayOfTheWeek3);
                strBuilder3.setCharAt(0,Character.toUpperCase(strBuilder3.charAt(0)));
            }


            Date date1_2 = null;
            try {
                // Same parse as date3. Its result gates the day and month parts of the last-change
                // label.
                date1_2 = dms3.parse(dataUltimaAlteracao);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String part1_2 = null;
            StringBuilder strBuilder2_2 = null;

            if(date1_2 != null){
                String weekDay2_2 = dms2.format(date1_2);
                String[] parts2_2 = weekDay2_2.split("-");
                part1_2 = parts2_2[0];
                String part2_2 = parts2_2[1];


                strBuilder2_2 = new StringBuilder(part2_2.trim());
                strBuilder2_2.setCharAt(0,Character.toUpperCase(strBuilder2_2.charAt(0)));
            }


            String oTime=dataUltimaAlteracao;
            String part1Time = null;
            String part2Time = null;

            // The time part of "yyyy-MM-dd hh:mm:ss" is split on the colon. For "14:05:00" this
            // gives part1Time "14" and part2Time "05".
            if(!oTime.equals("null")) {
                String[] parts1Time = oTime.split(" ");
                String part2Time2 = parts1Time[1];

                String[] parts1Time2 = part2Time2.split(":");
                part1Time = parts1Time2[0];
                part2Time = parts1Time2[1];
            }

            // A missing confirmation is treated as status 3, meaning no answer yet, which hides
            // the label and enables both buttons.
            if(idStatusConfirmacao.equals("null"))
                idStatusConfirmacao="3";

            // The long label "Confirmed, Weekday | 05 de Março às 14:05" is built only when every
            // piece of dataUltimaAlteracao was derived. Otherwise the else branch shows the bare
            // label.
            if(strBuilder3 != null && part1_2 != null && strBuilder2_2 != null && part1Time != null) {

                // For status 1, Yes is colored green and disabled so the same answer can't be sent
                // twice, while No stays enabled so the answer can be changed. Status 2 mirrors
                // this for No. A value other than 1–3 changes nothing.
                if (Integer.parseInt(idStatusConfirmacao) == 1) {
                    buttonSim.setTextColor(getResources().getColor(R.color.greenStatus));
                    buttonSim.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_yes_green, 0);

                    textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_confirmed) + ", " + strBuilder3.toString() + " | " + part1_2.trim() + " de " + strBuilder2_2.toString() + " às " + part1Time + ":" + part2Time);
                    buttonSim.setEnabled(false);
                    buttonNao.setEnabled(true);

                } else if (Integer.parseInt(idStatusConfirmacao) == 2) {

                    buttonNao.setTextColor(getResources().getColor(R.color.redStatus));
                    buttonNao.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_not_red, 0);
                    textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_canceled) + ", " + strBuilder3.toString() + " |  " + part1_2.trim() + " de " + strBuilder2_2.toString() + " às " + part1Time + ":" + part2Time);
                    buttonSim.setEnabled(true);
                    buttonNao.setEnabled(false);
                } else if (Integer.parseInt(idStatusConfirmacao) == 3) {

                    textViewDataConfirmacaoMarcacao.setVisibility(View.GONE);
                    buttonSim.setEnabled(true);
                    buttonNao.setEnabled(true);
                }
            }else{
                // Same button states as above, but the label has no timestamp because the
                // last-change time could not be derived.
                if (Integer.parseInt(idStatusConfirmacao) == 1) {
                    buttonSim.setTextColor(getResources().getColor(R.color.greenStatus));
                    buttonSim.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_yes_green, 0);
                    textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_confirmed));
                    buttonSim.setEnabled(false);
                    buttonNao.setEnabled(true);
                } else if (Integer.parseInt(idStatusConfirmacao) == 2) {

                    buttonNao.setTextColor(getResources().getColor(R.color.redStatus));
                    buttonNao.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_not_red, 0);
                    textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_canceled));
                    buttonSim.setEnabled(true);
                    buttonNao.setEnabled(false);
                } else if (Integer.parseInt(idStatusConfirmacao) == 3) {

                    textViewDataConfirmacaoMarcacao.setVisibility(View.GONE);
                    buttonSim.setEnabled(true);
                    buttonNao.setEnabled(true);
                }
            }

                // Task status 6 or 7 overrides the states set above. If data_conclusao is the text
                // "null", the label reads canceled by employee; otherwise, for confirmation 1, 2
                // or 3, it reads closed. In each of these cases the prompt and buttons are hidden.
                if (Integer.parseInt(fk_idStatusTarefa) == 6 || Integer.parseInt(fk_idStatusTarefa) == 7 ) {

                    // The label is made visible again here because status 3 may have hidden it
                    // above.
                    if (data_conclusao.equals("null")){
                        textViewDataConfirmacaoMarcacao.setVisibility(View.VISIBLE);
                        textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_canceled_by_employee));
                    textViewConfirmarPresenca.setVisibility(View.GONE);
                    linearLayoutRespostaBotoes.setVisibility(View.GONE);

                    }else if (Integer.parseInt(idStatusConfirmacao) == 1){
                        textViewDataConfirmacaoMarcacao.setVisibility(View.VISIBLE);
                        textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_closed));
                        textViewConfirmarPresenca.setVisibility(View.GONE);
                        linearLayoutRespostaBotoes.setVisibility(View.GONE);
                    }else if (Integer.parseInt(idStatusConfirmacao) == 2) {
                        textViewDataConfirmacaoMarcacao.setVisibility(View.VISIBLE);

                        textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_closed));
                        textViewConfirmarPresenca.setVisibility(View.GONE);
                        linearLayoutRespostaBotoes.setVisibility(View.GONE);
                    }else if (Integer.parseInt(idStatusConfirmacao) == 3) {
                        textViewDataConfirmacaoMarcacao.setVisibility(View.VISIBLE);

                        textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_closed));
                        textViewConfirmarPresenca.setVisibility(View.GONE);
                        linearLayoutRespostaBotoes.setVisibility(View.GONE);
                    }
                }else {
                    // For any other task status, an appointment whose start has passed is shown as
                    // closed, even if status 3 had hidden the label.
                    if (lastBDay2!=null && lastBDay2.getTime().before(dataAtual)) {
                        textViewConfirmarPresenca.setVisibility(View.GONE);
                        linearLayoutRespostaBotoes.setVisibility(View.GONE);
                        textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_closed));
                        textViewDataConfirmacaoMarcacao.setVisibility(View.VISIBLE);
                    }
                }

            // Yes opens the reply dialog with status "1" and No with status "2". Nothing is sent
            // until Send is pressed in that dialog, which calls updateStatus.
            buttonSim.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showAlertDialogNotification(getString(R.string.event_confirmed),getString(R.string.notification_dialog_message),getString(R.string.notification_dialog_message_confirmed),idTarefas,"1");

                }

            });


            buttonNao.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showAlertDialogNotification(getString(R.string.event_canceled),getString(R.string.notification_dialog_message),getString(R.string.notification_dialog_message_canceled),idTarefas,"2");

                }

            });

            // Toggles the reply section. The arrow points down while it is collapsed and up while
            // it is expanded, and any visibility other than VISIBLE or GONE is left alone.
            relativeLayoutAssunto.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(linearLayoutResposta.getVisibility() == View.VISIBLE){
                        linearLayoutResposta.setVisibility(View.GONE);
                        // The getDrawable form that takes a theme exists only from Lollipop, so
                        // older versions use the form without one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            imageViewExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down, getApplicationContext().getTheme()));
                        } else {
                            imageViewExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                        }

                    }else if(linearLayoutResposta.getVisibility() == View.GONE){
                        linearLayoutResposta.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            imageViewExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_up, getApplicationContext().getTheme()));
                        } else {
                            imageViewExpand.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_up));
                        }
                    }

                }
            });

            // Opens the compose screen for a message about this appointment, with the employee,
            // the employee number, the thread subject id and a subject of "<task type> - <hour>".
            buttonOb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String fk_idFuncionarioMensagensAssunto = "";

                    // The loop stops after the first element, so the first thread message supplies
                    // the subject id. If the thread is empty or has not loaded yet, an empty
                    // string is sent.
                    for(NotificationDetails conv : notificacoes){

                        fk_idFuncionarioMensagensAssunto  = conv.fk_idFuncionarioMensagensAssunto;
                        break;
                    }
                    Intent intent = new Intent(VirtualGymDetailsOfAppointments.this, VirtualGymNotificationSendNew.class);
                    intent.putExtra("clientManager", funcionarioResponsavel);
                    intent.putExtra("clientManagerNum", numFuncionario);
                    intent.putExtra("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
                    intent.putExtra("assunto", descricaoTipoTarefa+" - "+hora_tarefa);
                    intent.putExtra("detailsAppointments", "SIM");
                    startActivity(intent);

                }

            });

        }
    }


    @Override
    public void onResume() {

        super.onResume();
        if (!ConstantsNew.tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences pref = getSharedPreferences("com.virtualgym", 0);

        // A flag left in preferences while this screen was in the background triggers a reload,
        // and the flag is removed so the reload happens once.
        if (pref.contains("updateNoti")) {
            getAllDetailsOfNotificationBySubject();
            pref.edit().remove("updateNoti").commit();
        }
    }


    /**
     * Back button press action
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up returns the launching intent with resultcode. The method returns true for every menu
        // item, so it consumes all of them.
        if (item.getItemId() == android.R.id.home) {
            SharedPreferences pref = getSharedPreferences("com.virtualgym", 0);
            String mTitle = pref.getString("mTitle", "");
            Intent intent = getIntent();
            setResult(resultcode, intent);
            // A non-empty stored title is copied to "mTitleCorrect" before this screen finishes.
            if (!mTitle.equals("")) {
                pref.edit().putString("mTitleCorrect", mTitle).commit();
            }
            finish();
        }

        return true;
    }

    /**
     * Previous page press action
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive resultcode.
        setResult(resultcode, intent);
        super.onBackPressed();
        finish();
    }



    /**
     * Method used to update task status
     */
    public void updateStatus(final String idTarefas, final String idStatusConfirmacao, final String messageNotification) {


        // Shows a new spinner when none exists or the current one was dismissed, and reuses a
        // spinner that is still showing.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show( VirtualGymDetailsOfAppointments.this, "", getString(R.string.send_response_progress_dialog));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show( VirtualGymDetailsOfAppointments.this, "", getString(R.string.send_response_progress_dialog));
        }

        // The request body carries the task id, the new confirmation status ("1" or "2"), type "0"
        // and the reply text from the dialog.
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("idTarefas", idTarefas);
            jsonParams.put("idStatusConfirmacao", idStatusConfirmacao);
            jsonParams.put("type", "0");
            jsonParams.put("messageNotification", messageNotification);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        Log.d("asd", Constants.BASE_URL + "apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa");
        SharedPreferences pref = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        // The token is read again from preferences on every call, so a regenerated token is used
        // when a request is replayed. It defaults to the text "accessToken" when none is stored.
        RestClient.currentToken = pref.getString("accessToken", "accessToken");

        // Posts the JSON as a UTF-8 string entity. onSuccess and onFailure both update resultcode
        // and dismiss the spinner, except on the token path, which keeps it for regeneration.
        RestClient.postJson(getBaseContext(), Constants.BASE_URL, "apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res = "";

                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //token expired
                try {
                    JSONObject obj = new JSONObject(res);
                    // A 2xx HTTP reply can still carry an error "status" in its body, and that is
                    // handled as an expired token. A body that isn't JSON skips this check and
                    // fails in the next block instead.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        //token expired
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsOfAppointments.this);

                        // Request 1 is saved with all three arguments so that onTokenChange can
                        // call updateStatus again with the same values. The return that follows
                        // keeps the error body from being read as a result.
                        requestToReload = 1;
                        idTarefaToReload = idTarefas;
                        idStatusConfirmacaoToReload = idStatusConfirmacao;
                        mensagemNotiToReload = messageNotification;

                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsOfAppointments.this, getApplicationContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(res);
                    // The success flag arrives as a string and is parsed to an int. If the key is
                    // missing, a JSONException is thrown and the generic error dialog is shown.
                    int success = Integer.parseInt(obj.getString("successUpdateTaskConfirmationStatusByIdTarefa"));
                    if (success == 1) {
                        progressDialog.dismiss();

                        // The confirmation time shown is the device's current time, with the
                        // weekday and month capitalized and a 24-hour HH:mm time, for example
                        // "Confirmed, Weekday | 05 de Março às 14:05".
                        Date d1 = Calendar.getInstance().getTime();
                        CharSequence maxsDate = DateFormat.format("EEEE", d1);
                        CharSequence maxsDate2 = DateFormat.format("dd", d1);
                        CharSequence maxsDate3 = DateFormat.format("MMMM", d1);
                        CharSequence maxsDate4 = DateFormat.format("HH:mm", d1);

                        StringBuilder strBuilder3 = new StringBuilder(maxsDate3.toString().trim());
                        strBuilder3.setCharAt(0,Character.toUpperCase(strBuilder3.charAt(0)));

                        StringBuilder strBuilder4 = new StringBuilder(maxsDate.toString().trim());
                        strBuilder4.setCharAt(0,Character.toUpperCase(strBuilder4.charAt(0)));



                        // Unlike onCreate, the opposite button is reset to the past color and
                        // plain icon, because it may still show the previous answer's highlight.
                        if (Integer.parseInt(idStatusConfirmacao)==1) {
                            buttonSim.setTextColor(getResources().getColor(R.color.greenStatus));
                            buttonSim.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_yes_green, 0);
                            // Reverts No to its neutral style after a confirmation.
                            buttonNao.setTextColor(getResources().getColor(R.color.pastStatus));
                            buttonNao.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_not, 0);
                            textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_confirmed)+", "+strBuilder4+" | "+maxsDate2+" de "+strBuilder3+" às "+maxsDate4);
                            buttonSim.setEnabled(false);
                            buttonNao.setEnabled(true);


                        } else if (Integer.parseInt(idStatusConfirmacao)==2) {
                            buttonSim.setTextColor(getResources().getColor(R.color.pastStatus));
                            buttonSim.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_yes, 0);
                            buttonNao.setTextColor(getResources().getColor(R.color.redStatus));
                            buttonNao.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.appointment_not_red, 0);
                            textViewDataConfirmacaoMarcacao.setText(getString(R.string.event_canceled)+", "+strBuilder4+" | "+maxsDate2+" de "+strBuilder3+" às "+maxsDate4);
                            buttonSim.setEnabled(true);
                            buttonNao.setEnabled(false);
                        }

                        // Tells the caller through setResult that the appointment changed and its
                        // list may need refreshing.
                        resultcode = ConstantsNew.DETAILS_REQUEST_SUCCESS_WITH_CHANGES;

                    } else {
                        // A server-supplied title and message are shown when both are present;
                        // otherwise a generic message is shown.
                        if (obj.has("title") && obj.has("message")) {
                            showAlertDialogMessage(obj.getString("title"), obj.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.details_appointments_1), getString(R.string.details_appointments_2));
                        } resultcode = ConstantsNew.DETAILS_REQUEST_NO_SUCCESS;
                        progressDialog.dismiss();
                    }

                    // The thread is reloaded after both accepted and declined answers, but not
                    // after a JSON error or an HTTP failure. The spinner was just dismissed, so
                    // the reload shows a new one.
                    getAllDetailsOfNotificationBySubject();

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    showAlertDialogMessage(getString(R.string.details_appointments_1), getString(R.string.details_appointments_3));
                    resultcode = ConstantsNew.DETAILS_REQUEST_NO_SUCCESS;
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // An HTTP or network failure marks the result as unsuccessful and leaves the
                // buttons as they were.
                showAlertDialogMessage(getString(R.string.details_appointments_1), getString(R.string.details_appointments_3));
                resultcode = ConstantsNew.DETAILS_REQUEST_NO_SUCCESS;
                progressDialog.dismiss();

            }
        });


    }

    /**
     * Method that shows alert dialog with a title and a message
     */
    private void showAlertDialogMessage(String title, String messagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(messagem);
        // Only the Ok button closes this dialog, and its handler does nothing beyond closing.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Method that shows alert dialog with an editable message to send with the response
     */
    public void showAlertDialogNotification(String title, String messagem,String mensagem, final String idTarefas, final String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(messagem);
        // The dialog body is a vertical layout with the reply text above an edit button, and both
        // get the same 20 dp left margin through one shared params object.
        LinearLayout lila1= new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL); //1 is for vertical orientation
        final EditText input = new EditText(this);
        input.setText(mensagem);
        // The prefilled reply starts read-only and grey, so a user who never presses edit sends it
        // unchanged.
        input.setFocusable(false);
        input.setFocusableInTouchMode(false);
        input.setClickable(false);
        input.setTextColor(Color.parseColor("#88929C"));
        input.setBackgroundColor(Color.TRANSPARENT);

        // The edit button is a flat, text-only button in the dialog body.
        final Button butaoVer = new Button(this);
        butaoVer.setText(getString(R.string.edit_message));
        butaoVer.setBackgroundColor(Color.TRANSPARENT);
        butaoVer.setTextColor(Color.parseColor("#33b5e5"));
        butaoVer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        butaoVer.setGravity(Gravity.LEFT);

        //Set Margins
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // dpToPx(20) on a screen with density 2.0 gives 40 px.
        params.leftMargin = dpToPx(20);

        butaoVer.setLayoutParams(params);
        input.setLayoutParams(params);

//Add input and button to layout
        lila1.addView(input);
        lila1.addView(butaoVer);

        builder.setView(lila1); // here is set your EditView to the dialog
        butaoVer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Pressing edit makes the field editable and white, hides the edit button, puts
                // the cursor at the end of the text, forces the soft keyboard open and focuses the
                // field.
                input.setFocusable(true);
                input.setEnabled(true);
                input.setFocusableInTouchMode(true);
                input.setClickable(true);
                input.setTextColor(Color.parseColor("#FFFFFF"));

                butaoVer.setVisibility(View.GONE);

                // Places the cursor after the last character so that typing continues the
                // prefilled text.
                Selection.setSelection(input.getText(), input.getText().length());
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
                input.requestFocus();

            }
        });
        // Send closes the keyboard first, because the forced keyboard would otherwise stay open
        // after the dialog closes.
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                hideKeyboard( VirtualGymDetailsOfAppointments.this );
                // The text read here is whatever the field holds at that moment, edited or not,
                // and the status is the "1" or "2" chosen by the button that opened the dialog.
                updateStatus(idTarefas, status, input.getText().toString());

            }

        });
        // Cancel only closes the keyboard, and nothing is sent.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard( VirtualGymDetailsOfAppointments.this );
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();

    }


    /**
     * Method that set notification as readed
     */
    private void setNotificationAsReaded(final String idTarefa) {

        // Marks the task's notification as read by sending fk_idTarefa as a GET parameter.
        RequestParams params = new RequestParams();
        params.put("fk_idTarefa", idTarefa);

        //send access token with request
        SharedPreferences pref = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
        RestClient.currentToken = pref.getString("accessToken", "accessToken");

        // The result is mostly ignored: success 0 returns early, any other value does nothing, and
        // HTTP failure is silent.
        RestClient.get("apiTasks.php?method=setNotificationAsReadedTasks", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res = "";

                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //token expired
                try {
                    JSONObject obj = new JSONObject(res);
                    // The same expired-token check as in updateStatus. This request is saved as
                    // number 2 together with the task id.
                    if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                        //token expired
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsOfAppointments.this);

                        requestToReload = 2;
                        fk_idTarefaToReload = idTarefa;

                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsOfAppointments.this, getApplicationContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(res);

                    // If the success key is missing, the JSONException is only printed, with no
                    // other effect.
                    int success = Integer.parseInt(obj.getString("successsetNotificationAsReadedTasks"));
                    if (success == 0) {
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    private void setMargins (View v, int l, int t, int r, int b) {
        // Margins are set only when the view's layout params support them; otherwise the call does
        // nothing.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics and truncates the result. For example, 20 dp at density
        // 1.33 gives 26.6, which becomes 26 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Method used to get all notification details of the task
     */
    private void getAllDetailsOfNotificationBySubject() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show( VirtualGymDetailsOfAppointments.this, "", getString(R.string.send_response_progress_dialog));
        }
        if (!progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show( VirtualGymDetailsOfAppointments.this, "", getString(R.string.send_response_progress_dialog));
        }

        // The list is replaced before the request is sent. Until a successful response arrives,
        // buttonOb sees it empty while the list view still shows the rows of the previous adapter.
        notificacoes = new ArrayList<>();

        RequestParams params = new RequestParams();
        //numSocio

        SharedPreferences pref = getSharedPreferences("com.virtualgym", MODE_PRIVATE);

        params.put("fk_idTarefa", idTarefas);
        // Sends the task id and the client number stored in preferences, which defaults to an
        // empty string.
        params.put("fk_numSocio", pref.getString("numSocio", ""));

        RestClient.currentToken = getSharedPreferences("com.virtualgym", MODE_PRIVATE).getString("accessToken", "accessToken");
        //get method to request all notification details of the client for this task
        RestClient.get("apiTasks.php?method=getAllNotificationDetailsOfClientByTask",params,
                new AsyncHttpResponseHandler() {
                    // When the response returned by REST has Http response code
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String res = "";

                        try {
                            res = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject obj = new JSONObject(res);
                            // An expired token saves request 3. No arguments are needed because
                            // the replay reads idTarefas and preferences again.
                            if (obj.has("status") && (obj.getInt("status") < 200 || obj.getInt("status") > 299)) {
                                //token expired
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymDetailsOfAppointments.this);

                                // onTokenChange reads this number to choose which request to
                                // replay.
                                requestToReload = 3;

                                ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsOfAppointments.this, getApplicationContext(), progressDialog);

                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {


                            JSONObject obj = new JSONObject(res);
                            // A success of 0 only dismisses the spinner, and the previously shown
                            // rows stay on screen.
                            int success = Integer.parseInt(obj.getString("successGetAllNotificationDetailsOfClientByTask"));
                            if(success==0){

                                progressDialog.dismiss();

                            }else{


                                JSONObject obj2 = new JSONObject(res);
                                JSONArray responseObject = obj2.getJSONArray("getAllNotificationDetailsOfClientByTask");

                                // Each element must have all fifteen keys. One missing key throws,
                                // which ends the loop, so no adapter is set from this response and
                                // the spinner is dismissed in the catch.
                                for (int f = 0; f < responseObject.length(); f++) {
                                    JSONObject subObject = responseObject.getJSONObject(f);
                                    NotificationDetails cnvs=null;
                                    cnvs = new NotificationDetails(subObject.getString("id_funcionarios_mensagens"),subObject.getString("data_registo"),subObject.getString("mensagem"),subObject.getString("numFuncionarioRemetente")
                                            ,subObject.getString("nicknameRemetente"),subObject.getString("numFuncionarioDestino"),subObject.getString("nicknameDestino"),subObject.getString("numSocioRemetente"),subObject.getString("nomeSocioRemetente"),
                                            subObject.getString("numSocioDestino"),subObject.getString("nomeSocioDestino"),subObject.getString("statusLeitura"),subObject.getString("fk_idFuncionarioMensagensAssunto"),
                                            subObject.getString("deletedByRemetente"),subObject.getString("deletedByDestino"));

                                    notificacoes.add(cnvs);
                                }
                                // A new adapter is built over the freshly filled list on every
                                // successful load.
                                adapter = new CustomListViewNotificationsDetailsOfAppointmentsAdapter(VirtualGymDetailsOfAppointments.this, notificacoes);
                                listNotifications.setAdapter(adapter);
                                // The scroll is posted so that it runs after the list view has
                                // laid out the new adapter. It then moves to the last row, the
                                // newest message in the returned order.
                                listNotifications.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Select the last row so it will scroll into view...
                                        listNotifications.smoothScrollToPosition(notificacoes.size() - 1);

                                    }
                                });

                                progressDialog.dismiss();

                            }
                        } catch (JSONException e1) {
                            progressDialog.dismiss();
                            e1.printStackTrace();
                        }

                    }

                    // When the response returned by REST has Http response code other than '200'
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressDialog.dismiss();
                    }
                });

    }



    /**
     * Method used to close keayboard
     */
    public static void hideKeyboard(Activity ctx) {
        //Use the content view to grab a window token from it.
        View view = ctx.findViewById(android.R.id.content);
        // The keyboard is hidden through the content view's window token, and if there is no
        // content view nothing happens.
        if(view != null) {
            InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * onTokenChange is called from the access token subject class when TokenAcess is changed so observer can do some actions
     * Token generation was made successfully and we can reload expired request or error at token generate, so we need to logout
     */
    @Override
    public void onTokenChange(Integer mTokenState) {

        // State 1 means a new token was generated. Any other value is treated as a failed
        // regeneration and forces a new login.
        if (mTokenState == 1) {
            //token regenerated with success

            if (requestToReload != null) {
                if (requestToReload == 1) {
                    // The saved arguments are replayed only when all three are present, and they
                    // are then cleared so that a later token change cannot send them again.
                    if (idTarefaToReload != null && idStatusConfirmacaoToReload != null && mensagemNotiToReload != null) {
                        updateStatus(idTarefaToReload, idStatusConfirmacaoToReload, mensagemNotiToReload);
                        idTarefaToReload = null;
                        idStatusConfirmacaoToReload = null;
                        mensagemNotiToReload = null;
                    }

                } else if (requestToReload == 2) {
                    if (fk_idTarefaToReload != null ) {

                        setNotificationAsReaded(fk_idTarefaToReload);

                        fk_idTarefaToReload = null;
                    }

                } else if (requestToReload == 3) {
                    getAllDetailsOfNotificationBySubject();

                }

            }
            // Cleared whether or not a replay happened, so a later token change does not repeat
            // anything.
            requestToReload = null;

        } else {

            //error at token generation. Must restart app and make a new login
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            // On token failure, the saved password and title are removed, the first-time menu flag
            // is set, and login starts with CLEAR_TOP while this screen finishes.
            SharedPreferences prefs = getSharedPreferences("com.virtualgym", MODE_PRIVATE);
            prefs.edit().remove("password").apply();
            prefs.edit().remove("mTitle").apply();
            ConstantsNew.firstTimeMenu= true;

            //make new login
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes the activities above an existing login instance instead of
            // stacking another login on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }
    }

    /**
     * This class store all information received from request that retrieve notification details of a subject
     */
    public class NotificationDetails {

        /**
         * One thread message, with every field kept exactly as the JSON string returned, including
         * "null" text.
         */
        public String id_funcionarios_mensagens, data_registo, mensagem, numFuncionarioRemetente , nicknameRemetente,
                numFuncionarioDestino, nicknameDestino, numSocioRemetente, nomeSocioRemetente,numSocioDestino, nomeSocioDestino,
                statusLeitura, fk_idFuncionarioMensagensAssunto, deletedByRemetente,deletedByDestino;

        /**
         * The parameter order matches the key order read in getAllDetailsOfNotificationBySubject,
         * so swapping two arguments of the same type would silently mislabel fields.
         */
        public NotificationDetails(String id_funcionarios_mensagens, String data_registo, String mensagem, String numFuncionarioRemetente, String nicknameRemetente, String numFuncionarioDestino, String nicknameDestino,
                                   String numSocioRemetente, String nomeSocioRemetente, String numSocioDestino, String nomeSocioDestino, String statusLeitura,
                                   String fk_idFuncionarioMensagensAssunto,String deletedByRemetente,String deletedByDestino) {
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.mensagem = mensagem;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino=nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.deletedByRemetente = deletedByRemetente;
            this.deletedByDestino = deletedByDestino;

        }
    }

}
