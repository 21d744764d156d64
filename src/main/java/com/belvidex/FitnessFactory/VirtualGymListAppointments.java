/*
 * Shows a calendar and a day-filtered list built from one month of server data at a time.
 * onCreateView wires the calendar, list and touch handling, then getAllAppointments requests the
 * month held in currentYear/currentMounth (0-based, -1 meaning today's month). The response holds
 * four JSON arrays, and each row becomes an AppointmentItem with a tipo from 1 to 6 that is
 * appended to arrayOfAppointments. From those items, updateArrayOfEvents derives per-date status
 * codes, updateEvents rebuilds the list adapter, and loadMounthEvents tags the calendar. Months
 * already requested are redrawn from the cached items instead of being fetched again, and the
 * filter dialog redraws from the same cache. A non-2xx status in a response starts a token refresh
 * whose outcome reaches onTokenChange, which either repeats the request or logs out.
 */
package com.belvidex.FitnessFactory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.AppointmentItem;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewAppointmentsAdapter;
import com.belvidex.FitnessFactory.library.CustomSubOptionsMenuApdater;
import com.belvidex.FitnessFactory.library.DatesUtilities;
import com.belvidex.FitnessFactory.library.EvolucaosPlanoTreino;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only after a response carries a non-2xx status; from then on
 * onTokenChange drives the retry.
 */
public class VirtualGymListAppointments extends Fragment implements TokenObserver{

    /**
     * Keyed by data_tarefa plus a space plus hora_tarefa, for example "2024-03-05 18:30". Each
     * value is a list of status codes (0, 2, or a parsed idStatusConfirmacao) that
     * loadMounthEvents turns into calendar tags. updateArrayOfEvents rebuilds it from scratch.
     */
    private HashMap<String, ArrayList<Integer>> arrayOfEvents;
    /**
     * Holds every item parsed from every month fetched so far. getAllAppointments only appends and
     * only onActivityResult clears it, so months visited earlier stay available for filtering and
     * tagging.
     */
    private ArrayList<AppointmentItem> arrayOfAppointments;
    /**
     * Subset of arrayOfAppointments whose tipo flag is on, rebuilt by filterArray before events
     * and list are derived from it.
     */
    private ArrayList<AppointmentItem> arrayOfAppointmentsFiltered;
    /**
     * One-item list holding a tipo 0 placeholder. It is passed to adapter2.filter with each date,
     * and it is the whole list when the server reports no appointments.
     */
    private ArrayList<AppointmentItem> arrayOfAppointmentsNull;
    private ProgressDialog progressDialog;
    SharedPreferences prefs;
    private FlexibleCalendar viewCalendar;
    private ListView listOfAppointments;
    public CustomListViewAppointmentsAdapter adapter2;
    /**
     * Month keys already requested, built by concatenating the year and the 0-based month digits:
     * March 2024 is "2024"+"2" = 20242, and December 2024 is 202411. onMonthChange checks it to
     * skip a fetch.
     */
    private ArrayList<Integer> loadedMounthOnMounthChange = new ArrayList<Integer>();
    /**
     * Maps a 1-based month to the years whose events are already tagged on the calendar, so
     * loadMounthEvents tags each month/year pair at most once until onActivityResult clears it.
     */
    private HashMap<Integer , HashMap<Integer, Boolean>> loadMounth = new HashMap<Integer, HashMap<Integer, Boolean>>();
    private SimpleDateFormat simpleDateFormatDateTimeDataBase, simpleDateFormatDateDisplay, simpleDateFormatDateDataBase;
    /**
     * 0-based month and the year of the month being loaded. -1 means not chosen yet, and
     * getFirstDayOfMonth then replaces both with today's month and year.
     */
    int currentMounth = -1, currentYear=-1;

    //eventos no swipe
    private float x1,x2;

    //Filtros post api
    private Boolean filtroMarc = true, filtroPlanos = true, filtroAulas = true, filtroPT = true, filtroEntrances = true, filtroKioske = true;
    /**
     * Set to the AccessTokenUtilities instance only after a response carries a non-2xx status.
     */
    private Subject mAccessTokenUtilities;

    //get token updates
    @Override
    public void onTokenChange(Integer tokenState) {
        // A state of 1 repeats the request for the same month; any other state logs out through
        // the host activity, which is cast to MainActivity.
        if (tokenState == 1){
            getAllAppointments();
        }else{
            ((MainActivity)getActivity()).logout();
        }
    }
    //select all...5 options + kiosk
    public int nSelected = 6;
    /**
     * Recreated with each filter dialog. nSelected, the count of checked type boxes out of six,
     * decides its checked state and label when the dialog opens and again in
     * onCheckedChangeListenerFilter.
     */
    CheckBox checkboxSelectAll = null;
    /**
     * True while the user toggles select-all. Programmatic updates set it to false first so the
     * select-all listener skips setting the six boxes, and that listener sets it back to true at
     * the end of each call.
     */
    Boolean manualSelectAll = true;
    /**
     * Training days taken off the calendar while the entrances filter is off, kept so they can be
     * put back when it is turned on again; null when nothing is stashed.
     */
    ArrayList<Calendar> trainningDays;

    /**
     * The framework recreates fragments through a public no-argument constructor, so all setup
     * happens in onCreateView.
     */
    public VirtualGymListAppointments() {
    }

    /**
     * Must run before getAllAppointments, getFirstDayOfMonth or getLastDayOfMonth, which all
     * format through simpleDateFormatDateDataBase, and before anything touches viewCalendar or
     * listOfAppointments.
     */
    public void importarAssets(View v) {
        simpleDateFormatDateTimeDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
        viewCalendar = (FlexibleCalendar) v.findViewById(R.id.calendar);
        listOfAppointments = (ListView) v.findViewById(R.id.listOfAppointments);
    }

    /**
     * The first fetch starts before the list and calendar listeners are attached and before today
     * is selected. Its response is handled asynchronously and reads viewCalendar.getSelectedDay()
     * only at that point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Phones are locked to portrait; tablets keep the default orientation.
        if (!ConstantsNew.tablet){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.list_appointments, container, false);
        // Without this, onCreateOptionsMenu is not called and the filter action never appears.
        setHasOptionsMenu(true);

        arrayOfAppointmentsNull = new ArrayList<AppointmentItem>();
        // tipo 0 keeps the placeholder out of filterArray, which only passes tipo 1 to 6. The
        // no-events text goes in the descricaoTipoTarefa position of the same constructor used for
        // task rows.
        AppointmentItem emptyArrayAppointments = new AppointmentItem(0, "0", "0", "0", "0", "0", "0", "0", "0", getString(R.string.no_events_label), "0", "0", "0", "0", "0", "0");
        arrayOfAppointmentsNull.add(emptyArrayAppointments);

        // Formatters and view references are created here; the notification date parsing just
        // below already needs simpleDateFormatDateDataBase.
        importarAssets(v);
        // creates a teh calendar
        Calendar calendar = Calendar.getInstance();

        // Preference file that holds numSocio, accessToken and the messageToReadAppointments_<id>
        // dates read in this fragment.
        prefs = getActivity().getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);


        //verificar se chegou uma notificacao
        String messageToReadAppointments = ((MainActivity)getActivity()).messageToReadAppointments;
        // When MainActivity carries a pending task id from a notification, the date stored under
        // messageToReadAppointments_<id> sets the calendar's start month and the first month
        // fetched. If the stored value does not parse as yyyy-MM-dd, today is kept.
        if (messageToReadAppointments != null) {
            String data = prefs.getString("messageToReadAppointments_" + messageToReadAppointments, "");
            Date formatDataDisplay = null;
            try {
                formatDataDisplay = simpleDateFormatDateDataBase.parse(data);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (formatDataDisplay != null) {
                calendar.setTime(formatDataDisplay);
                // Stored 0-based, as Calendar.MONTH returns it, so 2024-03-05 gives currentMounth
                // 2.
                currentMounth = calendar.get(Calendar.MONTH);
                currentYear = calendar.get(Calendar.YEAR);
            }
        }

        // The calendar starts at the notification's date when one was found, otherwise at today.
        CalendarAdapter adapter = new CalendarAdapter(getActivity(), calendar);
        viewCalendar.setAdapter(adapter);

        //swipe to all months
        viewCalendar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Recognises a horizontal swipe by comparing the x positions of the down and up
                // events.
                switch (event.getAction()) {

                    // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP
                    // is delivered here.
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        return true;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        // Moving the finger left gives a negative delta: down at x=300 and up at
                        // x=200 gives -100, which advances. A movement of 50 pixels or less in
                        // either direction does nothing.
                        float deltaX = x2 - x1;

                        // state 0 is the month view
                        if (deltaX < -50)
                        {
                            // State 0 is the month view, where a swipe moves by a month; any other
                            // state moves by a week.
                            if (viewCalendar.getState() == 0) {
                                viewCalendar.nextMonth();
                            }
                            else {
                                viewCalendar.nextWeek();
                            }
                        }

                        else if (deltaX > 50) {
                            if (viewCalendar.getState() == 0) {
                                viewCalendar.prevMonth();
                            }
                            else {
                                viewCalendar.prevWeek();
                            }
                        }

                        break;
                }
                // Returning false for ACTION_UP and other actions lets the calendar's own touch
                // handling process them as well.
                return false;
            }
        });


        // initializes and assign the array
        arrayOfEvents = new HashMap<String, ArrayList<Integer>>();
        // Both collections are reset here; the response handler appends to arrayOfAppointments and
        // replaces arrayOfEvents.
        arrayOfAppointments = new ArrayList<AppointmentItem>();

        //init load first
        getAllAppointments();


        listOfAppointments.setClickable(true);
        listOfAppointments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Any exception while reading the row or starting an activity is swallowed, so a
                // malformed row does nothing when tapped.
                try{
                    //getting values
                    final AppointmentItem item = (AppointmentItem) listOfAppointments.getItemAtPosition(position);

                    // Rows built without an id get "0", so the parseInt checks below treat them as
                    // having no link instead of throwing.
                    if (item.idTarefas == null) { item.idTarefas = "0";}
                    if (item.idHistorico == null) { item.idHistorico = "0";}

                    // Only tipo 1 rows with a non-zero task id open the details screen. It is
                    // started for a result so onActivityResult can reload when the task was
                    // changed.
                    if(Integer.parseInt(item.idTarefas) != 0 && item.tipo == 1) {
                        Intent intentDetails = new Intent(getActivity() ,VirtualGymDetailsOfAppointments.class);

                        intentDetails.putExtra("tipo", item.tipo);
                        intentDetails.putExtra("idTarefas", item.idTarefas);
                        intentDetails.putExtra("idStatusConfirmacao", item.idStatusConfirmacao);
                        intentDetails.putExtra("descricaoStatusConfirmacao", item.descricaoStatusConfirmacao);
                        intentDetails.putExtra("data_tarefa", item.data_tarefa);
                        intentDetails.putExtra("hora_tarefa", item.hora_tarefa);
                        intentDetails.putExtra("dataFimTarefa", item.dataFimTarefa);
                        intentDetails.putExtra("data_conclusao", item.data_conclusao);
                        intentDetails.putExtra("observacoes", item.observacoes);
                        intentDetails.putExtra("descricaoTipoTarefa", item.descricaoTipoTarefa);
                        intentDetails.putExtra("funcionarioResponsavel", item.funcionarioResponsavel);
                        intentDetails.putExtra("funcionarioFinalizou", item.funcionarioFinalizou);
                        intentDetails.putExtra("color", item.corTarefa);
                        intentDetails.putExtra("dataUltimaAlteracao", item.dataUltimaAlteracao);
                        intentDetails.putExtra("numFuncionario", item.numFuncionario);
                        intentDetails.putExtra("fk_idStatusTarefa", item.fk_idStatusTarefa);

                        startActivityForResult(intentDetails, ConstantsNew.DETAILS_REQUEST_CODE.intValue());

                    }
                    //class details
                    if(Integer.parseInt(item.idHistorico) != 0 && item.tipo == 2) {

                        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymDetailsGroupClass.class );
                        intent.putExtra("fk_idClientesHistoricoTreinosAtividadesGrupo", item.idHistorico);

                        // dataParaExt expects "yyyy-MM-dd HH:mm:ss" and returns an empty string
                        // when the value does not parse.
                        String formatted = dataParaExt(item.dataFimTarefa);
                        intent.putExtra("data", formatted);
                        startActivity(intent);

                    }
                    //plano details
                    else if(Integer.parseInt(item.idHistorico) != 0 && item.tipo == 3) {

                        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymHistoryTrainingPlan.class );
                        intent.putExtra("fk_idClientesHistoricoTreinosAtividadesGrupo", item.idHistorico);

                        // The title reads "descricaoPlano | <scheme label>numEsquema | <exercises
                        // label>nome", or leaves out the scheme part when numEsquema is "0". For
                        // example, numEsquema "2" inserts the scheme label followed by 2.
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(item.descricaoPlano).append(" | ");
                        if (!item.numEsquema.equals("0")) {
                            stringBuilder.append( getString(R.string.title_scheme_label_1) ).append(item.numEsquema).append(" | ");
                            stringBuilder.append( getString(R.string.training_plan_list_exercicses_label) ).append(item.nome);
                        } else {
                            stringBuilder.append( getString(R.string.training_plan_list_exercicses_label) ).append(item.nome);
                        }

                        String title = stringBuilder.toString();
                        intent.putExtra("title", title);

                        String formatted = dataParaExt(item.dataFimTarefa);
                        intent.putExtra("data", formatted);
                        startActivity(intent);

                    }
                }catch(Exception ex){}
            }
        });

        // The callbacks below that filter the list all build the same yyyy-MM-dd string from the
        // selected Day.
        viewCalendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {

            @Override
            public void onItemClick(View v) {
                Day day = viewCalendar.getSelectedDay();

                // Day months are 0-based, so Day(2024, 2, 5) becomes "2024-03-05". Month and day
                // are zero-padded to match the data_tarefa format.
                String dataFiltrar = day.getYear() + "-";
                dataFiltrar += (day.getMonth()+1)<10 ? "0" + (day.getMonth()+1) + "-" : (day.getMonth()+1) + "-";
                dataFiltrar += day.getDay()<10 ? "0" + day.getDay() : day.getDay()+"";

                //carrega os dados do mes para listar
                if (adapter2 != null) {
                    // adapter2 stays null until the first response builds an adapter, so taps made
                    // before then only select the day.
                    adapter2.filter(dataFiltrar, arrayOfAppointmentsNull);
                }

            }

            @Override
            public void onWeekChange(int position) {
            }

            @Override
            public void onDaySelect() {
            }

            @Override
            public void onDataUpdate() {
                Day day = viewCalendar.getSelectedDay();

                String dataFiltrar = day.getYear() + "-";
                dataFiltrar += (day.getMonth()+1)<10 ? "0" + (day.getMonth()+1) + "-" : (day.getMonth()+1) + "-";
                dataFiltrar += day.getDay()<10 ? "0" + day.getDay() : day.getDay()+"";

                // There is no null check here; any exception, for example when adapter2 is not set
                // yet, is caught and ignored.
                try {
                    //carrega os dados do mes para listar
                    adapter2.filter(dataFiltrar, arrayOfAppointmentsNull);

                }catch(Exception ex){}
            }

            @Override
            public void onMonthChange() {
                // Months already fetched are redrawn from the cached items; other months go to the
                // server. currentMounth and currentYear are updated first because
                // getAllAppointments reads them.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_all_events_progress_dialog_message));

                // mounth is 1-based because loadMounthEvents compares it with the month parsed
                // from the event keys.
                Integer mounth = (viewCalendar.getMonth() + 1);
                Integer frontYear = viewCalendar.getYear();

                currentMounth = viewCalendar.getMonth();
                currentYear = viewCalendar.getYear();

                // numero mounth+year para usar como key pro mounth id
                Integer mounthID = Integer.parseInt(viewCalendar.getYear() +""+  viewCalendar.getMonth() +"");

                // Uses the same year-plus-month concatenation as mounthKey in getAllAppointments:
                // year 2024 with 0-based month 10 gives 202410.
                if (loadedMounthOnMounthChange.contains(mounthID)) {
                    loadMounthEvents(mounth, frontYear);
                    progressDialog.dismiss();
                } else {
                    // This dialog is closed before getAllAppointments opens its own.
                    progressDialog.dismiss();
                    getAllAppointments();
                }

            }

        });

        // Selects today's day number within the calendar's current month and year; "dd" gives, for
        // example, "07", which is parsed to 7.
        String fomartDay = (String) DateFormat.format("dd", Calendar.getInstance().getTime()); //01
        viewCalendar.select(new Day(viewCalendar.getYear(), viewCalendar.getMonth(), Integer.parseInt(fomartDay)));

        // Passes the host activity and the sub_option_marcacoes label to the shared sub-menu
        // helper.
        CustomSubOptionsMenuApdater.configSubMenu( (MainActivity) getActivity() , getString(R.string.sub_option_marcacoes));

        return v;
    }

    /**
     * Requests one month for currentYear/currentMounth and shows a progress dialog while it waits.
     * On success it appends the parsed rows, rebuilds events and list, stores the evolution types
     * and tags the month on the calendar.
     */
    public void getAllAppointments() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_all_events_progress_dialog_message));
        // getFirstDayOfMonth must be called first: when the fields are -1 it writes today's month
        // and year into them, and both getLastDayOfMonth and mounthKey then see real values.
        String firstDayOfMonth = getFirstDayOfMonth(currentYear, currentMounth);
        String lastDayOfMonth = getLastDayOfMonth(currentYear, currentMounth);


        // The key is recorded before the request is sent, so another change to the same month does
        // not fetch it again; onFailure removes the key.
        final Integer mounthKey = Integer.parseInt(currentYear + ""+ currentMounth +"");
        loadedMounthOnMounthChange.add(mounthKey);

        // The range runs from the first to the last day inclusive, for example dataInicio
        // 2024-02-01 and dataFim 2024-02-29, and the client number comes from the numSocio
        // preference.
        RequestParams params = new RequestParams();
        params.put("fk_numSocio",prefs.getString("numSocio",""));
        params.put("dataInicio", firstDayOfMonth);
        params.put("dataFim", lastDayOfMonth);
        params.put("newVersion", 1);

        // The token is read from preferences again on every call of this method and copied into
        // RestClient's static currentToken, rather than kept in a field here.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php?method=getAllAppointmentsByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String str;
                //retrieve result
                try {
                    str = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    str = "";
                }

                JSONArray getAllAppointmentsByClient = null;

                try{
                    JSONObject jsonObj = new JSONObject(str);
                    // A status field outside 200 to 299 ends the handling: the fragment registers
                    // as observer, asks AccessTokenUtilities to generate a token with the open
                    // progress dialog, and returns. A response without a status field, or one that
                    // is not JSON, falls through to the parsing below.
                    if(jsonObj.has("status")){
                        if((jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299)){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListAppointments.this);
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(str);

                    // successGetAllAppointmentsByClient is read as a string and then parsed. "0"
                    // leads to the placeholder-only list; "1" carries the data arrays.
                    if (Integer.parseInt(jsonObj.getString("successGetAllAppointmentsByClient")) == 0) {
                        progressDialog.dismiss();

                        //and stop load ....
                        Day day = viewCalendar.getSelectedDay();

                        String dataFiltrar = day.getYear() + "-";
                        dataFiltrar += (day.getMonth()+1)<10 ? "0" + (day.getMonth()+1) + "-" : (day.getMonth()+1) + "-";
                        dataFiltrar += day.getDay()<10 ? "0" + day.getDay() : day.getDay()+"";

                        // The adapter is built over the placeholder list alone. Nothing is added
                        // to arrayOfAppointments and the month is not tagged.
                        adapter2 = new CustomListViewAppointmentsAdapter(getActivity(), arrayOfAppointmentsNull);
                        listOfAppointments.setAdapter(adapter2);
                        //carrega os dados do mes para listar
                        adapter2.filter(dataFiltrar, arrayOfAppointmentsNull);

                        return;

                    } else if (Integer.parseInt(jsonObj.getString("successGetAllAppointmentsByClient")) == 1) {

                        try {
                            // All four arrays are looked up before any row is parsed. If one is
                            // missing, every row is skipped and the handling continues with the
                            // evolution types.
                            getAllAppointmentsByClient = new JSONObject(str).getJSONArray("getAllAppointmentsByClient");
                            // ler dados classes e planos
                            JSONArray getAllHistoricTrainingPlansGroupClassesOfClient = new JSONObject(str).getJSONArray("getAllHistoricTrainingPlansGroupClassesOfClient");
                            JSONArray getAllHistoricPtSession = new JSONObject(str).getJSONArray("getAllHistoricPtSession");
                            JSONArray entryRegistry = new JSONObject(str).getJSONArray("entryRegistry");

                            //add values to array
                            for (int i = 0; i < getAllAppointmentsByClient.length(); i++) {
                                JSONObject jsonObject = getAllAppointmentsByClient.getJSONObject(i);
                                String hora_tarefa = "";
                                // Android's org.json getString returns a JSON null as the text
                                // "null", so that value is treated as having no time.
                                if (!jsonObject.getString("hora_tarefa").equals("null")) {
                                    hora_tarefa = jsonObject.getString("hora_tarefa");
                                }
                                String dataFimTarefa = "";
                                if (!jsonObject.getString("dataFimTarefa").equals("null")) {
                                    // Keeps only the HH:mm of a "yyyy-MM-dd HH:mm:ss" value, so
                                    // "2024-03-05 18:30:00" becomes "18:30".
                                    String[] timeFim = jsonObject.getString("dataFimTarefa").split(" ")[1].split(":");
                                    dataFimTarefa = timeFim[0] + ":" + timeFim[1];
                                }

                                // Every row from getAllAppointmentsByClient is tipo 1.
                                Integer tipo = 1;
                                String idTarefas = jsonObject.getString("idTarefas");
                                String idStatusConfirmacao = jsonObject.getString("idStatusConfirmacao");
                                String descricaoStatusConfirmacao = jsonObject.getString("descricaoStatusConfirmacao");
                                String data_tarefa = jsonObject.getString("data_tarefa");
                                String data_conclusao = jsonObject.getString("data_conclusao");
                                String observacoes = jsonObject.getString("observacoes");
                                String descricaoTipoTarefa = jsonObject.getString("descricaoTipoTarefa");
                                String funcionarioResponsavel = jsonObject.getString("funcionarioResponsavel");
                                String funcionarioFinalizou = jsonObject.getString("funcionarioFinalizou");
                                String corTarefa = jsonObject.getString("color");
                                String dataUltimaAlteracao = jsonObject.getString("dataUltimaAlteracao");
                                String numFuncionario = jsonObject.getString("numFuncionario");
                                String fk_idStatusTarefa = jsonObject.getString("fk_idStatusTarefa");

                                AppointmentItem model = new AppointmentItem(tipo, idTarefas, idStatusConfirmacao, descricaoStatusConfirmacao,
                                        data_tarefa, hora_tarefa,dataFimTarefa, data_conclusao, observacoes, descricaoTipoTarefa,
                                        funcionarioResponsavel, funcionarioFinalizou, corTarefa, dataUltimaAlteracao, numFuncionario, fk_idStatusTarefa);
                                                        // Rows are appended and never replaced, so each
                                                        // month fetched adds to the items already held.
                                                        arrayOfAppointments.add(model); //adiciona no listview do calendario
                            }

                            //add values to array
                            for (int i = 0; i < getAllHistoricTrainingPlansGroupClassesOfClient.length(); i++) {
                                JSONObject jsonObject = getAllHistoricTrainingPlansGroupClassesOfClient.getJSONObject(i);
                                AppointmentItem model = null;

                                Integer tipo = 0;
                                // type "AG" maps to tipo 2 and "PT" to tipo 3. Any other type
                                // leaves tipo 0, and that row is dropped because only tipo 2 and 3
                                // are added.
                                if (jsonObject.getString("type") .equals("AG") ) {
                                    tipo = 2;
                                } else if (jsonObject.getString("type") .equals("PT")) {
                                    tipo = 3;
                                }

                                if (tipo == 2) {
                                    String idHistorico = jsonObject.getString("idClientesHistoricoTreinosAtividadesGrupo");
                                    String data_finalizacao = jsonObject.getString("data_finalizacao");
                                    String numEsquema = jsonObject.getString("numEsquema");
                                    String nome = jsonObject.getString("nome");
                                    String data_finalizacao2 = jsonObject.getString("data_finalizacao2");
                                    String descricaoPlano = jsonObject.getString("descricaoPlano");

                                    model = new AppointmentItem(tipo, idHistorico, data_finalizacao, numEsquema, nome, data_finalizacao2, descricaoPlano);
                                    arrayOfAppointments.add(model); //adiciona no listview do calendario
                                }
                                //PLANOSSSSS
                                if (tipo == 3) {
                                    String idHistorico = jsonObject.getString("idClientesHistoricoTreinosAtividadesGrupo");
                                    String data_finalizacao = jsonObject.getString("data_finalizacao");
                                    String numEsquema = jsonObject.getString("numEsquema");
                                    String nome = jsonObject.getString("nome");
                                    String data_finalizacao2 = jsonObject.getString("data_finalizacao2");
                                    String descricaoPlano = jsonObject.getString("descricaoPlano");

                                    model = new AppointmentItem(tipo, idHistorico, data_finalizacao, numEsquema, nome, data_finalizacao2, descricaoPlano);
                                    arrayOfAppointments.add(model); //adiciona no listview do calendario
                                }

                            }

                            //add values to array
                            for (int i = 0; i < getAllHistoricPtSession.length(); i++) {
                                JSONObject jsonObject = getAllHistoricPtSession.getJSONObject(i);

                                //tipo dinamic type
                                Integer tipo = 4;
                                // An empty fk_idSessoesPT makes the row tipo 6, which the filter
                                // dialog controls through filtroKioske; otherwise the row is tipo
                                // 4.
                                if (jsonObject.getString("fk_idSessoesPT").equals("")) {
                                    tipo = 6;
                                }

                                String idReservasSessoesPT = jsonObject.getString("idReservasSessoesPT");
                                String nickname = jsonObject.getString("nickname");
                                String dataSessao = jsonObject.getString("dataSessao");
                                String duracao = jsonObject.getString("duracao");
                                String descricaoReserva = jsonObject.getString("descricaoReserva");

                                AppointmentItem model = new AppointmentItem(tipo, idReservasSessoesPT, nickname, dataSessao, duracao, descricaoReserva);
                                arrayOfAppointments.add(model); //adiciona no listview do calendario
                            }
                            //add values to array
                            ArrayList<Calendar> entryDays = new ArrayList<Calendar>();
                            for (int i = 0; i < entryRegistry.length(); i++) {
                                JSONObject jsonObject = entryRegistry.getJSONObject(i);

                                Calendar day = Calendar.getInstance();
                                try {
                                    // dataEntrada must parse as yyyy-MM-dd HH:mm:ss. A row that
                                    // fails to parse is left out of both the calendar's training
                                    // days and the list.
                                    day.setTime(simpleDateFormatDateTimeDataBase.parse(jsonObject.getString("dataEntrada")));
                                    entryDays.add(day);
                                    Integer tipo = 5;
                                    String dataEntrada = jsonObject.getString("dataEntrada");

                                    AppointmentItem model = new AppointmentItem(tipo, null, null, dataEntrada, null, null);
                                    arrayOfAppointments.add(model); //adiciona no listview do calendario
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Entry dates are passed to the calendar separately from the status
                            // tags built from arrayOfEvents.
                            viewCalendar.addTrainningDays(entryDays);

                            // Attach the adapter to a ListView
                            updateArrayOfEvents();
                            // updateArrayOfEvents must run first, because the loadMounthEvents
                            // call after the evolution types reads the arrayOfEvents it rebuilds.
                            // updateEvents then rebuilds the list adapter and filters it to the
                            // selected day.
                            updateEvents();

                            //ver se chegou uma notificacao
                            String messageToReadAppointments = ((MainActivity)getActivity()).messageToReadAppointments;
                            // Opens the task named by a pending notification once its month is
                            // loaded. On a match the pending id in MainActivity is cleared, so
                            // later loads do not open it again.
                            if (messageToReadAppointments != null) {

                                for (AppointmentItem iterator : arrayOfAppointments) {
                                    // Closes the progress dialog on each pass of the loop,
                                    // including passes that do not match.
                                    progressDialog.dismiss();

                                    if (iterator.idTarefas == null) { continue; }
                                    if (iterator.idTarefas.equals(messageToReadAppointments)) {
                                        if(Integer.parseInt(iterator.idTarefas) != 0 ) {
                                            // data_tarefa is yyyy-MM-dd, so "2024-03-05" selects
                                            // Day(2024, 2, 5) because Day months are 0-based.
                                            String[] datePartsCurr = iterator.data_tarefa.split("-");
                                            int thisYear = Integer.parseInt(datePartsCurr[0]);
                                            int thisMonth = Integer.parseInt(iterator.data_tarefa.split("-")[1]);
                                            int thisDay = Integer.parseInt(iterator.data_tarefa.split("-")[2]);
                                            Day day = new Day(thisYear, thisMonth - 1, thisDay);

                                            viewCalendar.select(day);

                                            Intent intentDetails = new Intent(getActivity(), VirtualGymDetailsOfAppointments.class);
                                            intentDetails.putExtra("idTarefas", iterator.idTarefas);
                                            intentDetails.putExtra("idStatusConfirmacao", iterator.idStatusConfirmacao);
                                            intentDetails.putExtra("descricaoStatusConfirmacao", iterator.descricaoStatusConfirmacao);
                                            intentDetails.putExtra("data_tarefa", iterator.data_tarefa);
                                            intentDetails.putExtra("hora_tarefa", iterator.hora_tarefa);
                                            intentDetails.putExtra("dataFimTarefa", iterator.dataFimTarefa);
                                            intentDetails.putExtra("data_conclusao", iterator.data_conclusao);
                                            intentDetails.putExtra("observacoes", iterator.observacoes);
                                            intentDetails.putExtra("descricaoTipoTarefa", iterator.descricaoTipoTarefa);
                                            intentDetails.putExtra("funcionarioResponsavel", iterator.funcionarioResponsavel);
                                            intentDetails.putExtra("funcionarioFinalizou", iterator.funcionarioFinalizou);
                                            intentDetails.putExtra("color", iterator.corTarefa);
                                            intentDetails.putExtra("dataUltimaAlteracao", iterator.dataUltimaAlteracao);
                                            intentDetails.putExtra("numFuncionario", iterator.numFuncionario);
                                            intentDetails.putExtra("fk_idStatusTarefa", iterator.fk_idStatusTarefa);
                                            //read noti
                                            intentDetails.putExtra("lerNoti", "SIM");

                                            // Carries the same extras as a list tap plus lerNoti
                                            // "SIM", but no tipo extra. It uses the same request
                                            // code, so onActivityResult handles the result as it
                                            // does for a tap.
                                            startActivityForResult(intentDetails, ConstantsNew.DETAILS_REQUEST_CODE.intValue());
                                        }
                                        //////////done
                                        ((MainActivity) getActivity()).messageToReadAppointments = null;
                                    }


                                }
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }//try get aray

                        /////////////////////////evolucoes//////////////////////
                        JSONArray evolutions = null;

                        // evolutionsTypes is read from the original jsonObj, separately from the
                        // appointment arrays, so a failure in those arrays still reaches this
                        // block.
                        try {
                            evolutions = jsonObj.getJSONArray("evolutionsTypes");

                            //HashMap<idGruposPlanoTreino, ArrayList<EvolucoesPlanoTreino>>
                            HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> hashMapGroupTraining = new HashMap<Integer, ArrayList<EvolucaosPlanoTreino>>();
                            //add values to array
                            for (int i = 0; i < evolutions.length(); i++) {
                                JSONObject jsonObject = evolutions.getJSONObject(i);

                                Integer idGruposPlanoTreino = jsonObject.getInt("idGruposPlanoTreino");
                                Integer idRelacaoEvolucaoGruposTreino = jsonObject.getInt("idRelacaoEvolucaoGruposTreino");
                                String descricaoGrupoTreino = jsonObject.getString("descricaoGrupoTreino");
                                String chartIndex = jsonObject.getString("chartIndex");
                                Integer idEvolucoesTreino = jsonObject.getInt("idEvolucoesTreino");
                                String descricao = jsonObject.getString("descricao");
                                String iconName = jsonObject.getString("iconName");
                                String abreviatura = jsonObject.getString("abreviatura");
                                String tipoResposta = jsonObject.getString("tipoResposta");
                                String regex = jsonObject.getString("regex");

                                EvolucaosPlanoTreino inEvolutions = new EvolucaosPlanoTreino(idRelacaoEvolucaoGruposTreino, idGruposPlanoTreino, descricaoGrupoTreino, chartIndex, idEvolucoesTreino, descricao, iconName, abreviatura, tipoResposta, regex );
                                //agrupei por plano
                                if (hashMapGroupTraining.containsKey(idGruposPlanoTreino)) {
                                    // Rows are grouped by idGruposPlanoTreino, and each group's
                                    // list keeps the order in which its rows arrived.
                                    hashMapGroupTraining.get(idGruposPlanoTreino).add(inEvolutions);
                                } else {
                                    hashMapGroupTraining.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                                    hashMapGroupTraining.get(idGruposPlanoTreino).add(inEvolutions);
                                }
                            }
                            // The grouping is handed to the ListaPlanoTreino singleton on each
                            // load that reaches this point.
                            ListaPlanoTreino.getSingletonInstance().setEvolucoesPlanoTreino(hashMapGroupTraining);
                            progressDialog.dismiss();

                            //mounth loaded
                            if (currentMounth != -1 && currentYear != -1) {
                                // Converts the 0-based currentMounth to the 1-based month that
                                // loadMounthEvents expects; for example 2 becomes 3 for March.
                                loadMounthEvents(currentMounth + 1, currentYear);
                            }

                        } catch (JSONException e) {
                            // A missing or malformed evolutionsTypes ends the handling here, so no
                            // calendar tags are drawn for this response.
                            e.printStackTrace();
                            progressDialog.dismiss();
                            return;
                        }
                        ////////////////////////////////////////////////

                    }//se existe plano ativo

                } catch (JSONException e) {
                    // Reached when the body is not JSON or has no success flag; the dialog is
                    // closed and the cached data stays as it was.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    return;
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request closes the dialog and removes the month from
                // loadedMounthOnMounthChange, so returning to it fetches it again.
                loadedMounthOnMounthChange.remove(mounthKey);
                progressDialog.dismiss();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Returns the first day of the given 0-based month as yyyy-MM-dd. A month or year of -1 is
     * replaced by today's and written back into currentMounth or currentYear. For example, (2024,
     * 1) gives "2024-02-01".
     */
    public String getFirstDayOfMonth(int year, int mounth) {
        Calendar cal;
        cal = Calendar.getInstance();
        if (mounth==-1) {
            mounth=cal.get(Calendar.MONTH);
            currentMounth = mounth;
        }
        if (year==-1) {
            year=cal.get(Calendar.YEAR);
            currentYear = year;
        }
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);

        Calendar c;
        c = Calendar.getInstance();
        c.set(year, mounth, 1, 0,0,0);
        Date dateToFormat = c.getTime();
        String res = simpleDateFormatDateDataBase.format(dateToFormat);

        return res;
    }

    /**
     * Returns the last day of the given 0-based month as yyyy-MM-dd. It replaces -1 with today's
     * month or year but, unlike getFirstDayOfMonth, leaves currentMounth and currentYear
     * unchanged.
     */
    public String getLastDayOfMonth(int year, int mounth) {
        Calendar cal;
        cal = Calendar.getInstance();
        if (mounth==-1) {
            mounth=cal.get(Calendar.MONTH);
        }
        if (year==-1) {
            year=cal.get(Calendar.YEAR);
        }
        // Day 1 plus one month minus one day lands on the month's last day. For (2024, 1), 1 Mar
        // 2024 steps back to 29 Feb, so lastDay is 29 and the result is "2024-02-29".
        cal.set(year, mounth, 1);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        int lastDay = cal.get(Calendar.DATE);

        Calendar c;
        c = Calendar.getInstance();
        c.set(year, mounth, lastDay, 0,0,0);
        Date dateToFormat = c.getTime();
        String res = simpleDateFormatDateDataBase.format(dateToFormat);

        return res;
    }

    //array selecionado dos checkbox
    public void filterArray() {
        // Rebuilds the filtered list from every cached item across all fetched months. Each tipo
        // from 1 to 6 passes only when its flag is on, and tipo 0 never passes.
        arrayOfAppointmentsFiltered = new ArrayList<AppointmentItem>();
        for (AppointmentItem a : arrayOfAppointments) {
            Integer tipo = a.tipo;
            if (filtroMarc && tipo == 1) {
                arrayOfAppointmentsFiltered.add(a);
            } else if (filtroAulas  && tipo == 2) {
                arrayOfAppointmentsFiltered.add(a);
            } else if (filtroPlanos && tipo == 3) {
                arrayOfAppointmentsFiltered.add(a);
            } else if (filtroPT && tipo == 4) {
                arrayOfAppointmentsFiltered.add(a);
            } else if (filtroEntrances && tipo == 5) {
                arrayOfAppointmentsFiltered.add(a);
            } else if (filtroKioske && tipo == 6) {
                arrayOfAppointmentsFiltered.add(a);
            }
        }

    }

    //arrayOfEvents(mensagens para o calendario)
    //com data e hora mas apenas para data futura
    //1- idStatusConfirmacao == null aparece como confirmado
    //vermelho apenas para marcações e datas futuras OK
    public void updateArrayOfEvents() {
        //agr joga com o array filtrado
        filterArray();

        // Built from scratch each time, so turning a flag off removes that tipo's events; only
        // tipo 1 items produce entries.
        arrayOfEvents = new HashMap<String, ArrayList<Integer>>();

        // eventTime lives across loop passes. When the date already has a key, the new status is
        // appended to that key's list, and that same list is also stored under this
        // task's key.
        ArrayList<Integer> eventTime = new ArrayList<Integer>();
        for (AppointmentItem a : arrayOfAppointmentsFiltered) {

            //apenas marcações
            if (a.tipo == 1) {
                // hora_tarefa holds "HH:mm" here, or is empty and the start of the day is used,
                // because both parts are parsed as integers.
                String[] items = (a.hora_tarefa.isEmpty() ? "00:00" : a.hora_tarefa).split(":");
                String hour = items[0];
                String minutes = items[1];

                // Taken as "now"; a task counts as future when its date plus hora_tarefa is after
                // this moment.
                Date date = Calendar.getInstance().getTime();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                Date myDateinmillis = cal.getTime();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                Date data_atualizda = null;

                try {
                    // data_tarefa must be yyyy-MM-dd. The hour and minutes are then set on that
                    // date, so "2024-03-05" with "18:30" gives 5 Mar 2024 18:30.
                    data_atualizda = sdf.parse(a.data_tarefa);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data_atualizda);
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                calendar.set(Calendar.MINUTE, Integer.parseInt(minutes));

                // A JSON-null idStatusConfirmacao arrives as the text "null". It gets status 0 in
                // a fresh list under this task's key, whatever the task's date.
                if (a.idStatusConfirmacao.equals("null")) {
                    ArrayList<Integer> doneTime = new ArrayList<Integer>();//reset cada vez
                    doneTime.add(Integer.parseInt("0"));
                    arrayOfEvents.put(a.data_tarefa+ " " + a.hora_tarefa, doneTime);
                } else if (calendar.getTime().after(myDateinmillis)) {
                    //verificar se existe + de uma tarefa no mesmo dia e mostrar a pior ou seja no array vou ter ID ou
                    //ou uma lista de integers

                    if (arrayOfEvents.size()>0) {
                        boolean dentro = false;
                        //verifica-se se chave ja existe
                        for (Map.Entry<String, ArrayList<Integer>> entry : arrayOfEvents.entrySet()) {
                            String[] datehour = entry.getKey().split(" ");

                            // A key matches when its date part, before the space, equals
                            // data_tarefa. When several keys share that date, the new status is
                            // appended to the list of whichever one the map's iteration reaches
                            // last.
                            if (datehour[0].equals(a.data_tarefa)) {
                                dentro = true;
                                eventTime = entry.getValue();
                            }
                        }
                        if (dentro) {
                            // fk_idStatusTarefa 6 or 7 becomes status 2 when data_conclusao is
                            // "null" and status 0 when it is set. Any other value uses
                            // idStatusConfirmacao parsed as an integer.
                            if (Integer.parseInt(a.fk_idStatusTarefa) == 6 || Integer.parseInt(a.fk_idStatusTarefa) == 7) {
                                if (a.data_conclusao.equals("null")) {
                                    eventTime.add(Integer.parseInt("2")); //atrasado
                                } else {
                                    eventTime.add(Integer.parseInt("0"));//feito
                                }
                            } else {
                                eventTime.add(Integer.parseInt(a.idStatusConfirmacao));
                            }

                            //substitui array de dentro
                            arrayOfEvents.put(a.data_tarefa + " " + a.hora_tarefa, eventTime);
                        } else {
                            // A future task on a date with no key yet starts a new list, so its
                            // statuses are not mixed into a list shared with another date.
                            eventTime = new ArrayList<Integer>();//novo array porque posso ter mais que 1 evento por inteiro e ter estados diferentes
                            arrayOfEvents.put(a.data_tarefa + " " + a.hora_tarefa, eventTime);
                            //substitui array de dentro
                            if (Integer.parseInt(a.fk_idStatusTarefa) == 6 || Integer.parseInt(a.fk_idStatusTarefa) == 7) {
                                if (a.data_conclusao.equals("null")) {
                                    eventTime.add(Integer.parseInt("2")); //atrasado
                                } else {
                                    eventTime.add(Integer.parseInt("0"));//feito
                                }
                            } else {
                                eventTime.add(Integer.parseInt(a.idStatusConfirmacao));
                            }
                        }
                    } else {
                        // Only the first task put into an empty map reaches this branch, and
                        // eventTime is then still the list created before the loop.
                        if (Integer.parseInt(a.fk_idStatusTarefa) == 6 || Integer.parseInt(a.fk_idStatusTarefa) == 7) {
                            if (a.data_conclusao.equals("null")) {
                                eventTime.add(Integer.parseInt("2")); //atrasado
                            } else {
                                eventTime.add(Integer.parseInt("0"));//feito
                            }
                        } else {
                            eventTime.add(Integer.parseInt(a.idStatusConfirmacao));
                        }
                        arrayOfEvents.put(a.data_tarefa+ " " + a.hora_tarefa, eventTime);
                    }

                } else {
                    // A past task always gets status 0 in a list of its own.
                    ArrayList<Integer> doneTime = new ArrayList<Integer>();//reset cada vez
                    doneTime.add(Integer.parseInt("0")); //feito

                    arrayOfEvents.put(a.data_tarefa+ " " + a.hora_tarefa, doneTime);
                }

            }
        }
    }

    //load all events
    public void updateEvents() {
        //filter array antes de mostrar
        filterArray();

        //sort array by data
        try {
            // Collections.sort uses AppointmentItem's natural ordering. An exception from it is
            // printed, and the list is shown in the order it already had.
            if (arrayOfAppointmentsFiltered != null && arrayOfAppointmentsFiltered.size() >0) {
                Collections.sort(arrayOfAppointmentsFiltered);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //carregar todos os dados para o listView
        adapter2 = new CustomListViewAppointmentsAdapter(getActivity(), arrayOfAppointmentsFiltered);
        // Each call replaces the adapter with a new one over the filtered items, then filters it
        // to the selected day's date string.
        listOfAppointments.setAdapter(adapter2);


        Day day = viewCalendar.getSelectedDay();

        String dataFiltrar = day.getYear() + "-";
        dataFiltrar += (day.getMonth()+1)<10 ? "0" + (day.getMonth()+1) + "-" : (day.getMonth()+1) + "-";
        dataFiltrar += day.getDay()<10 ? "0" + day.getDay() : day.getDay()+"";

        //carrega os dados do mes para listar
        adapter2.filter(dataFiltrar, arrayOfAppointmentsNull);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a details result that reports changes triggers a reload. Every cache is cleared, so
        // each month is fetched and tagged again, starting with the current one.
        if (requestCode == ConstantsNew.DETAILS_REQUEST_CODE.intValue() && resultCode == ConstantsNew.DETAILS_REQUEST_SUCCESS_WITH_CHANGES.intValue()) {
            arrayOfAppointments.clear();
            arrayOfEvents.clear();
            loadedMounthOnMounthChange.clear();
            loadMounth.clear();
            getAllAppointments();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu that holds the calendartype_filter item handled below.
        inflater.inflate(R.menu.calendar_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The filter item opens the type dialog; other items go to the default handling.
        if (id == R.id.calendartype_filter) {
            filterEventType();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog with six type checkboxes plus select-all. Changes apply only on confirm;
     * cancel keeps the old flags and recounts nSelected from them.
     */
    public void filterEventType() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_checkbox_list,null);
        builder.setTitle(R.string.filter_events_spinner_dialog_title); //title

        final CheckBox checkboxEventos = (CheckBox) layout.findViewById(R.id.checkboxEventos);
        final CheckBox checkboxPlanos = (CheckBox) layout.findViewById(R.id.checkboxPlanos);
        final CheckBox checkboxAulas = (CheckBox) layout.findViewById(R.id.checkboxAulas);
        final CheckBox checkboxPT = (CheckBox) layout.findViewById(R.id.checkboxPT);
        final CheckBox checkboxEntrances = (CheckBox) layout.findViewById(R.id.checkboxEntrances);
        final CheckBox checkboxKioske = (CheckBox) layout.findViewById(R.id.checkboxKioske);

        checkboxSelectAll = (CheckBox) layout.findViewById(R.id.checkboxSelectAll);

        // Any count above zero, including a partial selection, shows select-all as checked with
        // the remove-all label.
        if (nSelected == 0) {
            checkboxSelectAll.setText(R.string.select_all_checkbox);
            checkboxSelectAll.setChecked(false);
        } else if (nSelected == 6) {
            checkboxSelectAll.setText(R.string.remove_all_checkbox);
            checkboxSelectAll.setChecked(true);
        } else {
            checkboxSelectAll.setText(R.string.remove_all_checkbox);
            checkboxSelectAll.setChecked(true);
        }

        // When the user toggles select-all, all six boxes are set to match and the box relabels
        // itself. Each of those changes also runs onCheckedChangeListenerFilter, which adjusts
        // nSelected.
        checkboxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (manualSelectAll) {
                    checkboxEventos.setChecked(isChecked);
                    checkboxPlanos.setChecked(isChecked);
                    checkboxAulas.setChecked(isChecked);
                    checkboxPT.setChecked(isChecked);
                    checkboxEntrances.setChecked(isChecked);
                    checkboxKioske.setChecked(isChecked);

                    checkboxSelectAll.setText( isChecked == true ? getString(R.string.remove_all_checkbox) : getString(R.string.select_all_checkbox) );

                }
                manualSelectAll = true;
            }
        });


        // The boxes are set from the flags before their listener is attached, so setting them here
        // leaves nSelected unchanged.
        checkboxEventos.setChecked(filtroMarc);
        checkboxPlanos.setChecked(filtroPlanos);
        checkboxAulas.setChecked(filtroAulas);
        checkboxPT.setChecked(filtroPT);
        checkboxEntrances.setChecked(filtroEntrances);
        checkboxKioske.setChecked(filtroKioske);

        // From here on, each toggle of a box moves nSelected up or down by one.
        checkboxEventos.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxPlanos.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxAulas.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxPT.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxEntrances.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxKioske.setOnCheckedChangeListener(onCheckedChangeListenerFilter);

        // botao ok
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            // Copies the box states into the flags, moves training days off or back onto the
            // calendar for the entrances flag, and rebuilds events and list while keeping the
            // calendar on the same month, year and week.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //checkbox verificados caso erro
                filtroMarc = checkboxEventos.isChecked() ? true : false;
                filtroPlanos = checkboxPlanos.isChecked() ? true : false;
                filtroAulas = checkboxAulas.isChecked() ? true : false;
                filtroPT = checkboxPT.isChecked() ? true : false;
                filtroEntrances = checkboxEntrances.isChecked() ? true : false;
                filtroKioske = checkboxKioske.isChecked() ? true : false;


                // With entrances on, the stashed training days go back onto the calendar and the
                // stash is emptied. With entrances off, the calendar's days are added to the stash
                // and cleared from the calendar, so repeated confirms with entrances off keep
                // every day collected.
                if(filtroEntrances) {
                    if(trainningDays != null) {
                        viewCalendar.addTrainningDays(trainningDays);
                    }
                    trainningDays = null;

                } else {
                    if (trainningDays == null) {
                        trainningDays = viewCalendar.getTrainningDays();
                    } else {
                        trainningDays.addAll(viewCalendar.getTrainningDays());
                    }
                    viewCalendar.clearTrainningDays();
                }

                // Month, year and week are read before the rebuild and set back afterwards, so the
                // calendar stays where the user was.
                Integer mounth = (viewCalendar.getMonth() );
                Integer frontYear = viewCalendar.getYear();
                Integer week = viewCalendar.getCurrentWeek();

                // Same order as after a fetch: events are rebuilt first, then the list.
                updateArrayOfEvents();
                updateEvents();

                dialog.dismiss();

                viewCalendar.setMonth(mounth);
                viewCalendar.setYear(frontYear);
                viewCalendar.setWeek(week);

            }

        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //checkbox verificados
                nSelected=0;
                // The box toggles changed nSelected as they happened, so cancelling recounts it
                // from the flags, which still hold the last confirmed choice; for example, four
                // flags on gives 4.
                if(filtroMarc) { nSelected++; }
                if(filtroPlanos) { nSelected++; }
                if(filtroAulas) { nSelected++; }
                if(filtroPT) { nSelected++; }
                if(filtroEntrances) { nSelected++; }
                if(filtroKioske) { nSelected++; }

                dialog.dismiss();
            }
        });

        builder.setView(layout);
        builder.create().show();

    }

    /**
     * Shared by the six type boxes to keep nSelected in step with them. At 0 or 6 it updates the
     * select-all box with manualSelectAll cleared, so that box does not push its state back to the
     * six.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListenerFilter = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                nSelected++;
            } else {
                nSelected--;
            }

            if (checkboxSelectAll != null) {
                // Counts from 1 to 5 leave select-all as it is.
                if (nSelected == 0) {
                    manualSelectAll = false;
                    checkboxSelectAll.setText(R.string.select_all_checkbox);
                    checkboxSelectAll.setChecked(false);
                } else if (nSelected == 6) {
                    manualSelectAll = false;
                    checkboxSelectAll.setText(R.string.remove_all_checkbox);
                    checkboxSelectAll.setChecked(true);
                }
            }
        }

    };

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" value into long-form date text in the default locale. For
     * English, the mask goes through DatesUtilities.convertFormatToEnglishFormat together with the
     * day of the month. A value that does not parse gives an empty string.
     */
    private String dataParaExt(String data) {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("EEEE '-' dd 'de' MMMM 'de' yyyy");

        String formatted = "";
        Date date;
        try {
            date = inputDateFormat.parse(data);

            Calendar now = Calendar.getInstance();
            now.setTime(date);

            int dia = now.get(Calendar.DAY_OF_MONTH);

                // Only a default language of "en" replaces the pattern set at the top of the
                // method.
                String language = Locale.getDefault().getLanguage();

                String mask = "EEEE '-' d'##' 'of' MMMM yyyy";

                if (language.equals("en")) {
                    mask = DatesUtilities.convertFormatToEnglishFormat(mask, dia);
                    outputDateFormat = new SimpleDateFormat(mask);
                }

            formatted = outputDateFormat.format(date);

        } catch (ParseException e) {
            formatted = "";
            e.printStackTrace();

        }
        return formatted;
    }

    /**
     * Tags the calendar with the arrayOfEvents statuses of one 1-based month and year, once per
     * pair until loadMounth is cleared. Keys from other months are skipped.
     */
    private void loadMounthEvents(Integer mounthFront, Integer frontYear) {

        // The pair is recorded before tagging, so a second call for the same month and year
        // returns at once.
        if (!loadMounth.containsKey(mounthFront)) {
            loadMounth.put(mounthFront, new HashMap<Integer,Boolean>());
        }
        if (loadMounth.get(mounthFront).containsKey(frontYear)) {
            return;
        } else {
            loadMounth.get(mounthFront).put(frontYear, true);
        }

        for (Map.Entry<String, ArrayList<Integer>> entry : arrayOfEvents.entrySet()) {
            String dateEvent = entry.getKey();

            String[] date_event = dateEvent.split("-"); //[0]-2015 [1]-02 [2]-17 10:55:00

            // "2024-03-05 18:30" splits on "-" into "2024", "03" and "05 18:30"; the day is the
            // part before the space, which gives 5.
            String year = date_event[0];
            String month = date_event[1];
            String day = date_event[2].split(" ")[0];

            // Both sides are compared as numbers, so the leading zero in "03" does not matter.
            // Calendar months are 0-based, hence month - 1 in the calls below.
            if (Integer.parseInt(month) == mounthFront && Integer.parseInt(year) == frontYear) {

                for(Integer ieach : entry.getValue()) {
                    // A status of 0 adds a tag holding just [0]; any other status adds a tag
                    // holding the key's whole list, so a day's list is tagged once for each
                    // non-zero entry in it.
                    if (ieach == 0) {
                        ArrayList <Integer> dentroarray = new ArrayList <Integer>();
                        dentroarray.add(0);
                        viewCalendar.addEventTagNoReload(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), new ArrayList <Integer>(dentroarray));
                        continue;
                    }
                    viewCalendar.addEventTagNoReload(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), entry.getValue());
                }
            }
        }

        // Tags are added with addEventTagNoReload inside the loop, and reloadEvents is called once
        // after canChangeCalendar is set.
        viewCalendar.canChangeCalendar = true;
        viewCalendar.reloadEvents();

    }
}
