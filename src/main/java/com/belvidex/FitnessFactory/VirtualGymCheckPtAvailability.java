/*
 * Shows, in a one-day calendar, the training slots a client can request for a chosen task type,
 * staff member and gym, and lets the client open, request or cancel them. A configuration request
 * first loads the task types, gyms and date limits. After that, each day the calendar loader asks
 * for triggers an availability request. That response's reservations and availability blocks are
 * cut into per-duration slots and stored in events under a year-plus-day key. filterEvents then
 * narrows each day to the durations in the current window, overlays the client's own reservations
 * and puts the result in eventsFiltered, which the loader returns. Changing a filter or gym,
 * cancelling, or a successful return from the details screen clears the shared state through
 * clearDataSets and reloads.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the availability calendar; most state lives in fields shared between the
 * loader, the network callbacks and filterEvents, so those methods must be read together.
 */
public class VirtualGymCheckPtAvailability extends Fragment {

    /**
     * Lets setDurationIcons run without an override only until its first run; clearDataSets sets
     * it back to true.
     */
    private boolean firstTime = true;
    /**
     * configurationComplete becomes true once the configuration response lists at least one task
     * type, and until then onLoad fetches nothing. durationsComplete becomes true after the first
     * successful availability response.
     */
    private Boolean configurationComplete = false, durationsComplete = false;
    /**
     * lastID is incremented for every WeekViewEvent built here. nDaysVisibleToClient and
     * modoPreReserva keep these defaults unless the configuration response carries a "limites"
     * object.
     */
    private int lastID = 0,  nDaysVisibleToClient = 7, modoPreReserva = 0;
    /**
     * While true, the next availability request sends getFilters=1; getEmployeeAvailability sets
     * it to false and clearDataSets sets it back to true.
     */
    private boolean getFilters = true;
    private SharedPreferences prefs;
    private String numSocio, numFuncionario;
    /**
     * Stays null until the server returns a gym or the user picks one; the configuration request
     * sends it only when it is non-null.
     */
    private Integer fk_idGinasio;
    /**
     * Both maps use the day key built from year and day of year. events holds every generated
     * event for a day; eventsFiltered holds the narrowed copy the loader returns.
     */
    private HashMap<String, List<WeekViewEvent>> events, eventsFiltered;
    /**
     * Blank events grouped by the reservation id they were cut around, so the same gap is not
     * added twice for that reservation.
     */
    private HashMap<Integer, List<WeekViewEvent>> blankEvents;
    /**
     * Keyed by the same per-day key as events, not by week; each list holds every reservation
     * parsed for that day.
     */
    private HashMap<String, List<Reservation>> reservationsPerWeek;
    /**
     * Per-calendar counter of all-day duration entries already emitted, capped at the number of
     * durations.
     */
    private HashMap<Calendar, Integer> allDayEvents;
    /**
     * Static so other classes can read them; they are recreated in onCreateView and otherwise only
     * emptied by clearDataSets, so reservations from every day loaded so far accumulate in them.
     */
    public static List<Reservation> acceptedReservations, pendingReservations, pendingReservationsOfClient, rejectedReservations, canceledReservations;
    private CustomWeekView mWeekView;
    private RecyclerView listViewFilterTasks, listViewFilterEmp;
    private ImageButton imageViewHideExpand;
    private ImageView previousButton, previousButtonDurations, nextButton, nextButtonDurations;
    private TextView textViewGymAtual;
    private List<Filter> allTasks;
    private Calendar minDateToReserve, todayAtMN, maxDateToReserve;
    /**
     * gyms is rebuilt by each configuration response; durations and employees are filled only
     * while empty, by the first availability response after a clear.
     */
    public static List<Filter> gyms, durations, employees;
    /**
     * Availability blocks of the loaded days, keyed by their schedule id.
     */
    public static HashMap<Integer, Reservation> disp;
    private ProgressDialog progressDialog;
    Calendar currentDay;
    SimpleDateFormat simpleDateFormatDisplay, simpleDateFormatDataBase, simpleDateFormatHour;
    private View viewCorrectLayout;
    /**
     * If set, it is shown once in a dialog the next time filterEvents reaches its final refresh,
     * and then reset to null.
     */
    public static String messageDialogNotificacao;

    /**
     * Countdown of filterEvents calls before the calendar is refreshed; see the decrement in
     * filterEvents.
     */
    int n;

    CustomHorizontalFilterAdapter customAdapterFilterForTasks, customAdapterFilterForEmp;

    /**
     * Binds the views, prepares the shared date formats and preferences, and wires the header
     * buttons; onCreateView must call it before reading prefs or configuring mWeekView.
     */
    private void importAssets(View view) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.check_pt_avail_1));
        mWeekView = (CustomWeekView) view.findViewById(R.id.weekView);
        viewCorrectLayout = view.findViewById(R.id.viewCorrectLayout);
        listViewFilterTasks = (RecyclerView) view.findViewById(R.id.listViewFilterTasks);
        listViewFilterEmp = (RecyclerView) view.findViewById(R.id.listViewFilterEmp);
        imageViewHideExpand = (ImageButton) view.findViewById(R.id.imageViewHideExpand);
        textViewGymAtual = (TextView) view.findViewById(R.id.textViewGymAtual);
        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        previousButtonDurations = (ImageView) view.findViewById(R.id.previousButtonDurations);
        nextButtonDurations = (ImageView) view.findViewById(R.id.nextButtonDurations);

        LayoutUtilities.setLeftDrawable(getContext(),textViewGymAtual,R.drawable.location_square,50);
        // Starts the countdown at 2, the same value clearDataSets restores.
        n = 2;
        // The same preferences file supplies numSocio here and the access token before each
        // request.
        prefs = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd");
        // Matches the server's date-time strings, used both to parse the configuration's server
        // date and to send dataInicio to the details screen.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");

        // Toggles the employee filter row and the gym label together, swapping the arrow icon to
        // match.
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listViewFilterEmp.getVisibility()==View.GONE){
                    listViewFilterEmp.setVisibility(View.VISIBLE);
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                }
                else{
                    listViewFilterEmp.setVisibility(View.GONE);
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }

            }
        });
        previousButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from currentDay, which toWeekViewPeriodIndex updates each time the
                // calendar resolves a date, so the buttons follow whatever day the view last
                // touched.
                Calendar prevDate = Calendar.getInstance();
                prevDate.setTime(currentDay.getTime());
                prevDate.add(Calendar.DATE, -1);
                mWeekView.goToDate(prevDate);
            }
        } );
        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar nextDate = Calendar.getInstance();
                nextDate.setTime(currentDay.getTime());
                nextDate.add(Calendar.DATE, 1);
                mWeekView.goToDate(nextDate);
            }
        } );
        previousButtonDurations.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while the window moves and every stored day is
                // re-filtered synchronously.
                v.setEnabled(false);
                goToPrevDurations();
                v.setEnabled(true);
            }
        } );
        nextButtonDurations.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                goToNextDurations();
                v.setEnabled(true);
            }
        } );

    }
    /**
     * Inclusive window over positions in durations; with the defaults, positions 0, 1 and 2 are
     * shown, matching maxVisibleDurations.
     */
    int minDurationIndex = 0;
    int maxDurationIndex = 2;
    int maxVisibleDurations = 3;

    /**
     * Has no bounds check of its own; setDurationIcons hides nextButtonDurations once
     * maxDurationIndex reaches the last position.
     */
    public void goToNextDurations(){
        minDurationIndex++;
        maxDurationIndex++;
        setDurationIcons(true);
        filterAllDays();
    }

    public void goToPrevDurations(){
        minDurationIndex--;
        maxDurationIndex--;
        setDurationIcons(true);
        filterAllDays();
    }

    /**
     * Runs only while firstTime is set, so the icons are computed once per load and afterwards
     * only when the window moves.
     */
    private void setDurationIcons(){
        setDurationIcons(false);
    }

    private void setDurationIcons(Boolean override) {
        // Does nothing while durations is empty, and then leaves firstTime set so the next call
        // tries again.
        if((firstTime || override) && durations.size()!=0){
            // Example with five durations: window 0..2 hides previous and shows next; after one
            // step (1..3) both show; after two (2..4) next hides because maxDurationIndex equals
            // 4.
            if(durations.size() > maxVisibleDurations){
                if(maxDurationIndex==durations.size()-1)
                    nextButtonDurations.setVisibility(View.GONE);
                if(minDurationIndex>0)
                    previousButtonDurations.setVisibility(View.VISIBLE);
                if(minDurationIndex==0)
                    previousButtonDurations.setVisibility(View.GONE);
                if(maxDurationIndex<durations.size()-1)
                    nextButtonDurations.setVisibility(View.VISIBLE);
            }else{
                nextButtonDurations.setVisibility(View.GONE);
                previousButtonDurations.setVisibility(View.GONE);
            }
            firstTime = false;
        }

    }

    /**
     * Re-filters every loaded day after the window moves; each filterEvents call also counts down
     * n and may refresh the view.
     */
    public void filterAllDays(){
        for (String key : events.keySet()) {
            filterEvents(key);
        }
    }

    // Events are keyed by the year followed by the day of the year
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // Side effect: records the last date the calendar asked about, which the previous and
            // next buttons step from.
            currentDay = instance;
            int dayOfYear = instance.get(Calendar.DAY_OF_YEAR) ;
            // The year and day of year are joined with three zeros and parsed; for example year
            // 2024 and day 45 give "2024000" + "45", which is 202400045.
            double period = Integer.parseInt( instance.get(Calendar.YEAR) + "000"+ dayOfYear);

            return period;
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex) {
            List<WeekViewEvent> list = null;
            String yearDoyString = String.valueOf(periodIndex);

            // For 202400045 the first four characters give year 2024, and removing "2024" from the
            // string leaves "00045", which parses to day 45.
            int year = Integer.parseInt(yearDoyString.substring(0,4));
            int dayOfYear = Integer.parseInt(yearDoyString.replace(year+"",""));

            // Sets the default locale for the whole process, which the SimpleDateFormat instances
            // created afterwards use for day and month names.
            Locale.setDefault(new Locale("pt","PT"));


            // The key uses the unpadded day, so day 45 of 2024 becomes "202445", the same form
            // getEmployeeAvailability and filterEvents use.
            if(eventsFiltered.containsKey(""+year+dayOfYear)  ) {
                list = eventsFiltered.get(""+year+dayOfYear);
            }
            else{
                list = new ArrayList<>();
                // The window runs from now to 23:59:59.999 of the day nDaysVisibleToClient-1 days
                // ahead; with 7 that is today plus the next six days.
                Calendar hoje = Calendar.getInstance();
                Calendar ultimoDia = Calendar.getInstance();
                ultimoDia.add(Calendar.DAY_OF_MONTH,nDaysVisibleToClient-1);
                ultimoDia.set(Calendar.HOUR_OF_DAY, 23);
                ultimoDia.set(Calendar.MINUTE, 59);
                ultimoDia.set(Calendar.SECOND, 59);
                ultimoDia.set(Calendar.MILLISECOND, 999);

                // eventAux keeps the current time of day, so today compares as not before now and
                // still gets fetched.
                Calendar eventAux = Calendar.getInstance();
                eventAux.set(Calendar.YEAR, year);
                eventAux.set(Calendar.DAY_OF_YEAR, dayOfYear);
                // Days outside the window, and every day before the configuration completes, get
                // no network request.
                if(eventAux.before(hoje) || eventAux.after(ultimoDia) || !configurationComplete){
                    list = new ArrayList<>();

                    // All-day entries need the duration list, which only an availability response
                    // fills; before that these days stay empty.
                    if(durationsComplete == true) {
                        eventAux = Calendar.getInstance();
                        eventAux.set(Calendar.YEAR, year);
                        eventAux.set(Calendar.DAY_OF_YEAR, dayOfYear);
                        eventAux.set(Calendar.HOUR, 0);
                        eventAux.set(Calendar.MINUTE, 0);
                        eventAux.set(Calendar.SECOND, 0);
                        List<WeekViewEvent> allDayList = new ArrayList<>();
                        setAllDayEvents(eventAux.getTime(), allDayList);

                        // Stores the day so later onLoad calls hit the cache; filterEvents also
                        // counts down n and may refresh the view.
                        events.put(""+year+dayOfYear, allDayList);
                        filterEvents("" + year + dayOfYear);
                    }
                }
                else{
                    // The list returned below stays empty; the response handler fills events and
                    // eventsFiltered and refreshes the calendar, which calls onLoad again and
                    // finds the key.
                    getEmployeeAvailability(year, dayOfYear);
                }

            }

            return list;
        }


    };

    /**
     * Chooses the action from the state of the reservation attached to the tapped event.
     */
    CustomWeekView.EventClickListener mEventClickListener = new CustomWeekView.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            // State -2 marks the merged view of the client's own pending reservations built in
            // filterEvents, so the user picks one of them or a new request.
            if(event.getReservation().state==-2)
                chooseReservationToOpen(event.getReservation().start, event.getReservation().end,event.getReservation().idDuration);
            else{
                // With modoPreReserva 1 an accepted reservation (state 1) opens the details
                // screen; otherwise these states go to showConfirmedMessage, which shows a dialog
                // only for states 1 and -4.
                if( event.getReservation().state == 1 || event.getReservation().state == -1 || event.getReservation().state == -3 || event.getReservation().state == -4){
                    if(modoPreReserva == 1 && event.getReservation().state == 1) {
                        startDetailsActivity(event.getReservation());
                    }else {
                        showConfirmedMessage(event.getReservation());
                    }
                }else{
                    // Remaining states, such as the free slots built with state 0, open the
                    // details screen to request or view the slot.
                    startDetailsActivity(event.getReservation());
                }
            }

        }
    };


    /**
     * Recreates every collection, including the static ones, before importAssets, so each new view
     * starts with empty shared state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rView = inflater.inflate(R.layout.pt_availability_calendar, container, false);

        events = new HashMap<>();
        eventsFiltered = new HashMap<>();
        blankEvents = new HashMap<>();
        reservationsPerWeek = new HashMap<>();
        acceptedReservations = new ArrayList<>();
        pendingReservations = new ArrayList<>();
        pendingReservationsOfClient = new ArrayList<>();
        rejectedReservations = new ArrayList<>();
        canceledReservations = new ArrayList<>();

        allDayEvents = new HashMap<>();
        durations = new ArrayList<>();
        employees = new ArrayList<>();
        disp = new HashMap<>();

        importAssets(rView);

        // numSocio is parsed as an integer wherever reservations are matched to this client.
        numSocio = prefs.getString("numSocio", "");
        configWeekView();
        // Shows the progress dialog and loads the configuration; calendar loads stay empty until
        // it succeeds.
        getCalendarAvailabilityConfigurationsForClients();

        setHasOptionsMenu(true);

        return rView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.check_availability_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The change-gym menu item opens the gym chooser; other items go to the default handling.
        if (item.getItemId() == R.id.changeGym) {
            chooseOtherGym();
            return true;
        }else
            return super.onOptionsItemSelected(item);
    }

    /**
     * After the details screen reports success, repositions the duration window on the returned
     * duration and reloads everything.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstantsNew.PRE_RESERVES_REQUEST_CODE &&
                (resultCode == ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS)){

            if(data.hasExtra("duration")) {
                minDurationIndex = 0;
                maxDurationIndex = 2;
                // Scans from position 0, sliding the window forward one step each time the scan
                // passes its end; with durations of 30, 45, 60 and 90 and a returned 90, the
                // window becomes 1..3 and the scan stops at position 3.
                for(int i=0; i<=maxDurationIndex;){
                    Filter fil = durations.get(i);
                    if(data.getExtras().getInt("duration")==fil.idFiltro) break;
                    i++;
                    if(i>maxDurationIndex){
                        minDurationIndex++;
                        maxDurationIndex++;
                    }
                }
            }
            // Clearing empties the cache so the refresh below makes onLoad fetch the visible day
            // again.
            Locale.setDefault(new Locale("pt","PT"));
            clearDataSets();
            mWeekView.notifyDatasetChanged();

        }
    }

    /**
     * Configures the calendar for a single day, wires the loader and click listener, scrolls to
     * the current hour and sizes the spacer view.
     */
    public void configWeekView(){
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setOnEventClickListener(mEventClickListener);
        // One visible day per period matches the loader, which treats one day as one period.
        mWeekView.setNumberOfVisibleDays(1);
        // Spacing and text sizes are given in dp and sp and converted to pixels for the current
        // screen density.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        Date nowDate = new Date();
        Double hoursNow = (double) nowDate.getHours();
        // Scrolls to the current hour of the device clock, not of the server.
        mWeekView.goToHour(hoursNow);
        setupDateTimeInterpreter(false,1);

        // Match the spacer view height to the week view header
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();
        params1.height = mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();
        // These start as the device's current time and are replaced when the configuration
        // response carries a "limites" object.
        todayAtMN = Calendar.getInstance();
        minDateToReserve = Calendar.getInstance();
        maxDateToReserve = Calendar.getInstance();
    }

    /**
     * shortDate keeps only the first character of the weekday; nDays picks the long single-day
     * format or the short multi-day one.
     */
    private void setupDateTimeInterpreter(final boolean shortDate,final int nDays) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                Locale.setDefault(new Locale("pt","PT"));
                SimpleDateFormat weekdayNameFormat = null;
                SimpleDateFormat monthFormat = null;
                String dayWithNumber = null;

                // The single-day form gives the full weekday with a comma and a spelled-out date
                // with the month name; otherwise an abbreviated weekday and day/month.
                if(nDays==1) {
                    weekdayNameFormat = new SimpleDateFormat("EEEE','");
                    monthFormat = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");
                    dayWithNumber = weekdayNameFormat.format(date.getTime());
                }
                else{
                    weekdayNameFormat = new SimpleDateFormat("EEE,");
                    monthFormat = new SimpleDateFormat(" d/M");
                    dayWithNumber = weekdayNameFormat.format(date.getTime());
                }

                String weekday = shortDate ? String.valueOf(dayWithNumber.charAt(0)) : dayWithNumber;
                return weekday + monthFormat.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Zero-pads single-digit hours, so 9 becomes "09:00" and 14 becomes "14:00".
                if( hour<=9 ) return "0" + hour + ":00";
                else return hour + ":00";
            }
        });
    }

    /**
     * Generic list entry for task types, gyms, durations and employees: idFiltro identifies it,
     * descInt is the sort value, descString is the label, and extraCond is only set for task
     * types.
     */
    public static class Filter implements Comparable<Filter> {

        int idFiltro;
        Integer descInt;
        String descString;
        String extraCond;

        /**
         * Task-type entries pass tiposHorario here, which is later sent back with each
         * availability request and to the details screen.
         */
        Filter(int idFiltro, int descInt, String descString, String extraCond){
            this.idFiltro = idFiltro;
            this.descInt = descInt;
            this.descString = descString;
            this.extraCond = extraCond;
        }

        /**
         * Leaves extraCond null; gyms, durations and employees are built this way.
         */
        Filter(int idFiltro, int descInt, String descString){
            this.idFiltro = idFiltro;
            this.descInt = descInt;
            this.descString = descString;
        }

        @Override
        public int compareTo(Filter o) {
            if (Integer.valueOf(this.descInt) < Integer.valueOf(o.descInt)) {
                return - 1;
            } else if (this.descInt == o.descInt) {
                return 0;
            } else {
                return 1;
            }
        }
    }


    /**
     * Requests task types, gyms and reservation limits for this client and, when any task type
     * comes back, builds the task filter and lets the calendar start loading days.
     */
    private void getCalendarAvailabilityConfigurationsForClients() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // The server is left to pick the gym on the first call; after a gym is chosen the request
        // is narrowed to it.
        if(fk_idGinasio!=null) params.put("fk_idGinasio",fk_idGinasio);
        // Falls back to the literal "accessToken" when no token is stored.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForClients", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String alert = "";
                try {
                    alert = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject alertsJsonObject = new JSONObject(alert);

                    // Only a value of 1 is treated as success; anything else shows the server's
                    // title and message.
                    Integer successGetEmployeeAvailability = Integer.valueOf(alertsJsonObject.getInt("successGetCalendarAvailabilityConfigurationsForClients"));

                    if(successGetEmployeeAvailability==1) {
                        allTasks = new ArrayList<>();
                        JSONArray allAvTasks = new JSONArray();

                        if (alertsJsonObject.has("availableTasks"))
                            allAvTasks = alertsJsonObject.getJSONArray("availableTasks");

                        for (int i = 0; i < allAvTasks.length(); i++) {
                            JSONObject obj = allAvTasks.getJSONObject(i);
                            // Task type entries use the task type id both as the key and as the
                            // sort value.
                            allTasks.add(new Filter(obj.getInt("fk_idTipoTarefa"),
                                    obj.getInt("fk_idTipoTarefa"),
                                    obj.getString("descricao"),
                                    obj.getString("tiposHorario")));

                        }

                        // Adopts the gym the server reports, which later availability requests
                        // must send.
                        if (alertsJsonObject.has("fk_idGinasio"))
                            fk_idGinasio = alertsJsonObject.getInt("fk_idGinasio");

                        gyms = new ArrayList<>();
                        JSONArray gymArray = new JSONArray();

                        if (alertsJsonObject.has("allGyms"))
                            gymArray = alertsJsonObject.getJSONArray("allGyms");

                        for (int i = 0; i < gymArray.length(); i++) {
                            JSONObject obj = gymArray.getJSONObject(i);
                            gyms.add(new Filter(obj.getInt("idGinasio"),
                                    obj.getInt("idGinasio"),
                                    obj.getString("descricao")));

                            // Shows the current gym's name in the header label while listing the
                            // gyms.
                            if(fk_idGinasio!=null && obj.getInt("idGinasio")==fk_idGinasio){
                                textViewGymAtual.setText(obj.getString("descricao"));
                            }

                        }

                        try {
                            // Example: server time 10:00, limiteMinutosPreReservas 120 and
                            // limiteHorasPreReservas 48 give a reservable range from 12:00 today
                            // to 10:00 two days later; slots outside it get state -3.
                            if (alertsJsonObject.has("limites")) {
                                JSONObject limitesObj = alertsJsonObject.getJSONObject("limites");
                                String dataServidor = limitesObj.getString("dataServidor");
                                Date date = simpleDateFormatDataBase.parse(dataServidor);
                                todayAtMN.setTime(date);
                                // Hour, minute and millisecond are zeroed; availability blocks
                                // ending before this value are skipped.
                                todayAtMN.set(Calendar.HOUR_OF_DAY,0);
                                todayAtMN.set(Calendar.MINUTE,0);
                                todayAtMN.set(Calendar.MILLISECOND,0);
                                minDateToReserve.setTime(date);
                                minDateToReserve.add(Calendar.MINUTE, limitesObj.getInt("limiteMinutosPreReservas"));
                                maxDateToReserve.setTime(date);
                                maxDateToReserve.add(Calendar.HOUR_OF_DAY, limitesObj.getInt("limiteHorasPreReservas"));
                                nDaysVisibleToClient = limitesObj.getInt("maxVisibleDaysForClient");
                                modoPreReserva = limitesObj.getInt("modoPreReserva");

                            }
                        } catch (ParseException e) {e.printStackTrace();}

                        // The task adapter reads its first item, so it is built only when the list
                        // is non-empty; the refresh then lets onLoad fetch the visible day.
                        if (allAvTasks.length()!=0) {
                            configHorizontalTaskFilters();
                            mWeekView.notifyDatasetChanged();
                            configurationComplete=true;
                        }
                        progressDialog.dismiss();

                    }else{
                        progressDialog.dismiss();
                        showAlertDialogMessage(alertsJsonObject.getString("title"), alertsJsonObject.getString("message"), true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),true);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),true);
            }
        });
    }



    /**
     * Fetches one day's reservations and availability for the selected task type, staff member and
     * gym, then slices each availability block into slots per duration and stores the day.
     */
    public void getEmployeeAvailability(final int year,final int day) {
        progressDialog.show();
        // Lists are cleared in place, so a list already handed to the calendar becomes empty too
        // while the request runs.
        if(events.containsKey(""+year+day) ) {
            List<WeekViewEvent> list = events.get("" + year + day);
            list.clear();
        }
        if(eventsFiltered.containsKey(""+year+day) ) {
            List<WeekViewEvent> list = eventsFiltered.get(""+year+day);
            list.clear();
        }

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar dateAux = GregorianCalendar.getInstance();
        dateAux.set(Calendar.DAY_OF_YEAR,day);
        dateAux.set(Calendar.YEAR,year);

        // Start and end are the same date, so each request covers exactly one day.
        String dataString = simpleDateFormatDisplay.format(dateAux.getTime());

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idGinasio", fk_idGinasio);
        // Relies on the task adapter existing, which holds because onLoad calls this only after
        // configurationComplete is set alongside that adapter.
        params.put("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        params.put("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        params.put("inicio", dataString);
        params.put("fim", dataString);
        if(numFuncionario!=null) params.put("numFuncionario", numFuncionario);
        // Sends getFilters=1 on the first request after a clear, and again while no response has
        // completed; later requests send 0.
        if(getFilters==false && durationsComplete==true) params.put("getFilters", 0);
        else params.put("getFilters", 1);

        getFilters=false;

        RestClient.currentToken = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskAndClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String alert = "";
                String key = "" + year + day;

                // Reuses the day's reservation list, emptied before it is refilled from this
                // response.
                if(!reservationsPerWeek.containsKey(key)) {
                    reservationsPerWeek.put(key, new ArrayList<Reservation>());
                }

                List<Reservation> lr = reservationsPerWeek.get(key);
                lr.clear();

                try {
                    alert = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject alertsJsonObject = new JSONObject(alert);

                    Integer successGetEmployeeAvailability = Integer.valueOf(alertsJsonObject.getInt("successGetEmployeeAvailabilityForTaskAndClient"));

                    if(successGetEmployeeAvailability==1) {

                        // This local list shadows the events field; the day is stored through the
                        // outer-class reference near the end.
                        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
                        JSONArray durationsInt = new JSONArray();

                        // Durations are taken from the response only while the list is empty, so
                        // the first response after a clear defines them.
                        if (alertsJsonObject.has("durations") && durations.isEmpty())
                            durationsInt = alertsJsonObject.getJSONArray("durations");

                        for (int i = 0; i < durationsInt.length(); i++) {
                            JSONObject obj = durationsInt.getJSONObject(i);
                            durations.add(new Filter(obj.getInt("duracao"),obj.getInt("duracao"),obj.getString("descricao")));
                        }
                        // Sorting by minutes fixes the positions used by the duration window and
                        // by the millisecond offsets below.
                        Collections.sort(durations);

                        JSONArray employeesGet = new JSONArray();

                        if (alertsJsonObject.has("getEmployees") && employees.isEmpty())
                            employeesGet = alertsJsonObject.getJSONArray("getEmployees");

                        for (int i = 0; i < employeesGet.length(); i++) {
                            JSONObject obj = employeesGet.getJSONObject(i);
                            employees.add(new Filter(obj.getInt("numFuncionario"),obj.getInt("numFuncionario"),obj.getString("nickname")));
                        }

                        // From here on, days outside the visible range still get all-day duration
                        // entries.
                        durationsComplete=true;

                        // The server sends the text "null" when it names no staff member; the
                        // first employee, or "0", is used instead.
                        if(!alertsJsonObject.getString("numFuncionario").equals("null"))
                            numFuncionario = alertsJsonObject.getString("numFuncionario");
                        else if(!employees.isEmpty())
                            numFuncionario = String.valueOf(employees.get(0).idFiltro);
                        else
                            numFuncionario = "0";

                        // Rebuilt on each response so the active chip follows numFuncionario.
                        if(!employees.isEmpty())
                            configHorizontalTaskFEmp();

                        JSONArray reservations = new JSONArray();

                        if (alertsJsonObject.has("reservations"))
                            reservations = alertsJsonObject.getJSONArray("reservations");

                        for (int i = 0; i < reservations.length(); i++) {
                            JSONObject obj = reservations.getJSONObject(i);

                            Date dInicio = dateFormat.parse(obj.getString("dataInicio"));
                            Date dInicioOriginal = null;

                            if (!obj.getString("dataOriginal").equals("null"))
                                dInicioOriginal  = dateFormat.parse(obj.getString("dataOriginal"));

                            Date dAtivacao = dateFormat.parse(obj.getString("dataAtivacao"));
                            Integer idduration = obj.getInt("idDuracao");
                            Integer duracao = obj.getInt("duracao");
                            Integer state = obj.getInt("state");
                            Integer id = obj.getInt("id");
                            Integer fk_numSocio = obj.getInt("fk_numSocio");
                            Integer fk_numFuncionario = obj.getInt("fk_numFuncionario");
                            String nickname = obj.getString("nickname");

                            Calendar inicio = Calendar.getInstance();
                            inicio.setTime(dInicio);
                            Calendar regist = Calendar.getInstance();
                            regist.setTime(dAtivacao);
                            Calendar fim = Calendar.getInstance();
                            fim.setTime(dInicio);
                            // A reservation ends duracao minutes after its start; for example
                            // 10:00 and 45 give 10:45.
                            fim.add(Calendar.MINUTE, duracao);
                            Reservation r = new Reservation(id, regist, inicio, fim, idduration, duracao, state, fk_numSocio, fk_numFuncionario);

                            // For state -4 the original interval is kept so showConfirmedMessage
                            // can show the earlier times.
                            if(dInicioOriginal!=null && state == -4){
                                Calendar inicioOriginal = Calendar.getInstance();
                                inicioOriginal.setTime(dInicioOriginal);
                                Calendar fimOriginal = Calendar.getInstance();
                                fimOriginal.setTime(dInicioOriginal);
                                fimOriginal.add(Calendar.MINUTE, duracao);

                                r.startOriginal = inicioOriginal;
                                r.endOriginal = fimOriginal;
                            }

                            r.nickname = nickname;

                            // fk_idTarefas stays unset when absent or the text "null".
                            if (obj.has("fk_idTarefas")&& !obj.getString("fk_idTarefas").equals("null") )
                                r.fk_idTarefas = obj.getInt("fk_idTarefas");

                            // States 1 and -4 block slots for everyone. State 2 counts as
                            // concurrency, and the client's own state 2 is kept apart. States 4
                            // and 3 are kept only for this client.
                            if(state==1 || state ==-4)
                                acceptedReservations.add(r);
                            else if(state ==2) {
                                pendingReservations.add(r);
                                if( Integer.parseInt(numSocio) == r.fk_numSocio) pendingReservationsOfClient.add(r);
                            }
                            else if(state ==4 && Integer.parseInt(numSocio)==r.fk_numSocio)
                                canceledReservations.add(r);
                            else if(state ==3 && Integer.parseInt(numSocio)==r.fk_numSocio)
                                rejectedReservations.add(r);
                            // Every parsed reservation, whatever its state, is added to the day's
                            // list for filterEvents.
                            reservationsPerWeek.get(key).add(r);
                        }


                        JSONArray availability = new JSONArray();

                        if (alertsJsonObject.has("getAvailability"))
                            availability = alertsJsonObject.getJSONArray("getAvailability");

                        for (int i = 0; i < availability.length(); i++) {
                            JSONObject obj = availability.getJSONObject(i);
                            String inicioString = obj.getString("start");
                            String fimString = obj.getString("end");
                            Integer idDisp = obj.getInt("idHorarioFuncionarios");

                            Calendar inicioDisp = Calendar.getInstance();
                            Date d2 = dateFormat.parse(inicioString);
                            // Through the slicing loop, d is the cursor where the next slot starts
                            // and d2 holds the start of the last overlapping reservation.
                            Date d = dateFormat.parse(inicioString);
                            inicioDisp.setTime(d2);

                            Calendar fimDisp = Calendar.getInstance();
                            Date d3 = dateFormat.parse(fimString);
                            fimDisp.setTime(d3);

                            // Skip blocks that lie entirely before today
                            Boolean todoIntercetado = inicioDisp.before(todayAtMN) && fimDisp.before(todayAtMN);

                            if(!todoIntercetado) {
                                // Position of the duration, used as a millisecond offset of the event start
                                int durationIndex = 0;
                                for (Filter filter : durations) {
                                    // Every duration restarts slicing from the block start.
                                    d = dateFormat.parse(inicioString);
                                    Calendar inicioAux = Calendar.getInstance();
                                    inicioAux.setTime(d);
                                    Calendar fimAux = Calendar.getInstance();
                                    fimAux.setTime(d);
                                    fimAux.add(Calendar.MINUTE, filter.descInt);
                                    boolean primeiro = true;

                                    // Runs while the slot end is not after the block end; for a
                                    // 09:00-10:30 block and 30 minutes it yields 09:00, 09:30 and
                                    // 10:00, then stops when the slot would end at 11:00.
                                    while (fimDisp.before(fimAux) == false) {
                                        inicioAux = Calendar.getInstance();
                                        inicioAux.setTime(d);
                                        fimAux = Calendar.getInstance();
                                        fimAux.setTime(d);
                                        fimAux.add(Calendar.MINUTE, filter.descInt);

                                        Calendar inicioBlank = null, fimBlank = null;

                                        boolean aceitePrereserva = false;

                                        // The five-clause test is true when one interval strictly
                                        // contains an endpoint of the other or both match exactly;
                                        // intervals that only touch, such as 09:00-09:30 and
                                        // 09:30-10:00, do not count.
                                        for (Reservation r : acceptedReservations) {
                                            Calendar inicioAux2 = r.start;
                                            Calendar fimAux2 = r.end;
                                            aceitePrereserva = inicioAux2.before(inicioAux) && fimAux2.after(inicioAux)
                                                    || inicioAux2.before(fimAux) && fimAux2.after(fimAux)
                                                    || inicioAux.before(inicioAux2) && fimAux.after(inicioAux2)
                                                    || inicioAux.before(fimAux2) && fimAux.after(fimAux2)
                                                    || inicioAux2.equals(inicioAux) && fimAux2.equals(fimAux);

                                            // The cursor jumps past the accepted reservation, and
                                            // d2 records its start so the gap before it can be
                                            // kept as a blank.
                                            if (aceitePrereserva) {
                                                d = r.end.getTime();
                                                d2 = r.start.getTime();
                                                // An accepted reservation of another duration blocks
                                                // this column too, so its span is remembered for the
                                                // gap handling below.
                                                if(filter.idFiltro != r.idDuration) {
                                                    inicioBlank = Calendar.getInstance();
                                                    inicioBlank.setTime(r.start.getTime());
                                                    fimBlank = Calendar.getInstance();
                                                    fimBlank.setTime(r.end.getTime());
                                                }
                                                break;
                                            }
                                        }

                                        // For accepted reservations of this duration inside that
                                        // span, blanks fill the parts before and after them; for
                                        // example span 10:00-11:00 with a 10:15-10:45 reservation
                                        // gives 10:00-10:15 and 10:45-11:00.
                                        if (inicioBlank !=null ){
                                            for (Reservation r : acceptedReservations) {

                                                if(filter.idFiltro == r.idDuration){

                                                        Calendar inicioAux2 = r.start;
                                                        Calendar fimAux2 = r.end;

                                                        Boolean temIntersecao2 = inicioAux2.before(inicioBlank) && fimAux2.after(inicioBlank)
                                                            || inicioAux2.before(fimBlank) && fimAux2.after(fimBlank)
                                                            || inicioBlank.before(inicioAux2) && fimBlank.after(inicioAux2)
                                                            || inicioBlank.before(fimAux2) && fimBlank.after(fimAux2)
                                                            || inicioAux2.equals(inicioBlank) && fimAux2.equals(fimBlank);

                                                    if (temIntersecao2){
                                                        Calendar inicioBlank2 = Calendar.getInstance();
                                                        inicioBlank2.setTime(inicioBlank.getTime());
                                                        Calendar fimBlank2 = Calendar.getInstance();
                                                        fimBlank2.setTime(r.start.getTime());
                                                        WeekViewEvent blank = createBlank(inicioBlank2, fimBlank2, false, durationIndex, r.idReservation,filter.descInt);
                                                        if(blank!=null)
                                                            events.add(blank);

                                                        Calendar inicioBlank3 = Calendar.getInstance();
                                                        inicioBlank3.setTime(r.end.getTime());
                                                        Calendar fimBlank3 = Calendar.getInstance();
                                                        fimBlank3.setTime(fimBlank.getTime());
                                                        WeekViewEvent blank2 = createBlank(inicioBlank3, fimBlank3, false, durationIndex, r.idReservation,filter.descInt);
                                                        if(blank2!=null)
                                                            events.add(blank2);
                                                    }
                                                }
                                            }
                                        }

                                        // Only the client's own pending reservations of this same
                                        // duration move the cursor; other clients' pending ones
                                        // only count as concurrency.
                                        boolean aceitePrereservaProprioCliente = false;

                                        for (Reservation r :pendingReservationsOfClient) {
                                            if(r.idDuration!=filter.idFiltro)
                                                continue;
                                            Calendar inicioAux2 = r.start;
                                            Calendar fimAux2 = r.end;
                                            aceitePrereservaProprioCliente = inicioAux2.before(inicioAux) && fimAux2.after(inicioAux)
                                                    || inicioAux2.before(fimAux) && fimAux2.after(fimAux)
                                                    || inicioAux.before(inicioAux2) && fimAux.after(inicioAux2)
                                                    || inicioAux.before(fimAux2) && fimAux.after(fimAux2)
                                                    || inicioAux2.equals(inicioAux) && fimAux2.equals(fimAux);

                                            if (aceitePrereservaProprioCliente){
                                                d = r.end.getTime();
                                                d2 = r.start.getTime();
                                                break;
                                            }

                                        }


                                        // Counts pending reservations of other clients overlapping
                                        // the slot, which marks the slot as contested.
                                        int countConcurrentEvents = countConcurrentEvent(inicioAux, fimAux, false, null, null);

                                        // Adds a selectable slot only when it fits in the block
                                        // and overlaps neither an accepted reservation nor the
                                        // client's own pending one.
                                        if ((fimDisp.after(fimAux) || fimDisp.equals(fimAux)) && aceitePrereserva==false && aceitePrereservaProprioCliente==false) {


                                            // Shifting the start by the duration's position in
                                            // milliseconds keeps events of different durations
                                            // from sharing an identical start time.
                                            Calendar startDateWithOffset = Calendar.getInstance();
                                            startDateWithOffset.setTime(inicioAux.getTime());
                                            startDateWithOffset.add(Calendar.MILLISECOND, durationIndex);

                                            WeekViewEvent blankEvent = new WeekViewEvent(lastID++, "", startDateWithOffset, fimAux);
                                            Reservation res = new Reservation(inicioAux, fimAux, filter.descInt, 0, filter.idFiltro);
                                            res.setFrequency(String.valueOf(countConcurrentEvents));
                                            // A contested slot shows the number of competing
                                            // requests; a free one shows its length in minutes
                                            // followed by an apostrophe.
                                            if(countConcurrentEvents > 0) {
                                                blankEvent.setColor(ContextCompat.getColor(getContext(), R.color.conflict_event));
                                                blankEvent.setName(String.valueOf(countConcurrentEvents));
                                            } else {
                                                blankEvent.setColor(ContextCompat.getColor(getContext(), R.color.available_event));
                                                blankEvent.setName(res.duration + "'");
                                            }

                                            // Uncontested slots outside the server's reservable
                                            // range get state -3 and the past colour; filterEvents
                                            // still keeps them.
                                            if( (inicioAux.before(minDateToReserve) || fimAux.after(maxDateToReserve) ) && countConcurrentEvents == 0 ){
                                                res.state = -3;
                                                blankEvent.setColor(ContextCompat.getColor(getContext(), R.color.past_event));

                                            }

                                            blankEvent.setReservation(res);
                                            events.add(blankEvent);
                                            primeiro = false;
                                            // The next slot starts where this one ends, so slots
                                            // of one duration tile the block with no gaps.
                                            d = fimAux.getTime();
                                        }


                                        if (aceitePrereservaProprioCliente){

                                            // Fills the gap between the slot start and the
                                            // overlapping reservation's start with a transparent
                                            // blank.
                                            fimAux.setTime(d2);
                                            WeekViewEvent blank = createBlank(inicioAux, fimAux, primeiro, durationIndex, null, filter.descInt);
                                            if (blank != null)
                                                events.add(blank);
                                        }


                                        if (aceitePrereserva){
                                            fimAux.setTime(d2);

                                            WeekViewEvent blank = createBlank(inicioAux, fimAux, primeiro, durationIndex, null, filter.descInt);
                                            if (blank != null)
                                                events.add(blank);
                                        }

                                        primeiro = false;

                                    }

                                    // Whatever remains between the cursor and the block end
                                    // becomes a trailing blank; a 09:00-10:30 block sliced at 60
                                    // minutes leaves 10:00-10:30.
                                    inicioAux.setTime(d);
                                    if (inicioAux.equals(fimDisp) == false) {
                                        WeekViewEvent blank = createBlank(inicioAux, fimDisp, primeiro, durationIndex, null, filter.descInt);
                                        if (blank != null)
                                            events.add(blank);
                                    }
                                    // The next duration gets an offset one millisecond larger.
                                    durationIndex++;
                                }


                                Reservation resDisp = new Reservation(idDisp, inicioDisp, fimDisp, 0, 9999);
                                disp.put(idDisp, resDisp);
                            }
                        }

                        // Adds the all-day duration entries for this date to the same list before
                        // it is stored.
                        Calendar eventAux = Calendar.getInstance();
                        eventAux.set(Calendar.YEAR, year);
                        eventAux.set(Calendar.DAY_OF_YEAR, day);
                        eventAux.set(Calendar.HOUR, 0);
                        eventAux.set(Calendar.MINUTE, 0);
                        eventAux.set(Calendar.SECOND, 0);
                        setAllDayEvents(eventAux.getTime(), events);

                        // Writes to the field, not the shadowing local, then filters the day,
                        // which may refresh the calendar.
                        VirtualGymCheckPtAvailability.this.events.put(key,events);
                        filterEvents(key);
                    }else{
                        // An unsuccessful response shows the server message when present,
                        // otherwise the generic error.
                        progressDialog.dismiss();
                        if(alertsJsonObject.has("message"))
                            showAlertDialogMessage(getString(R.string.check_pt_avail_2),alertsJsonObject.getString("message"),false);
                        else
                            showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),false);
                } catch (ParseException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),false);
            }
        });
    }

    /**
     * Asks the server to set the reservation's status to 4 and, on success, reloads all data.
     */
    private void cancel(Reservation r) {
        progressDialog.setMessage(getString(R.string.wait_progress_dialog_message));
        progressDialog.show();
        JSONObject res = new JSONObject();
        try {
            res.put("idSugestion", r.idReservation);
            // Status 4 is the value getEmployeeAvailability files into canceledReservations.
            res.put("fk_idStatusSugestaoTarefa", 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(res.toString(), "UTF-8");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=changeSugestionState", entity ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String alert = "";
                try {
                    alert = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject alertsJsonObject = new JSONObject(alert);

                    // The success flag is read as a string and parsed; any failure in this block
                    // falls to the generic error below.
                    Integer numero = Integer.parseInt( alertsJsonObject.getString("successChangeSugestionState"));

                    if(numero==1){
                        // On success a dialog appears only when the server sends a non-empty
                        // message.
                        if(alertsJsonObject.has("message")){
                            if(!alertsJsonObject.getString("message").equals("")){
                                showAlertDialogMessage(alertsJsonObject.getString("title"),alertsJsonObject.getString("message"),true);
                            }
                        }

                        Locale.setDefault(new Locale("pt","PT"));
                        // Clearing and refreshing makes the calendar fetch the visible day again.
                        clearDataSets();
                        mWeekView.notifyDatasetChanged();
                    }else{
                        showAlertDialogMessage(alertsJsonObject.getString("title"),alertsJsonObject.getString("message"),false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),false);
                }
                // Dismissed after either branch, including the error path.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message),false);
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Adds one one-minute all-day entry per duration, labelled with its minutes, so the header
     * lists the durations; with one duration or none nothing is added.
     */
    public void setAllDayEvents(Date date, List<WeekViewEvent> events) {
        if(durations.size()>1) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.HOUR, 0);
            c.set(Calendar.MINUTE, 0);
            Calendar c2 = Calendar.getInstance();
            c2.setTime(date);
            c2.set(Calendar.HOUR, 0);
            c2.set(Calendar.MINUTE, 1);

            // The counter keyed by this calendar caps entries at durations.size(), so repeated
            // calls with an equal calendar add nothing more.
            if (allDayEvents.containsKey(c) == false) allDayEvents.put(c, 0);

            int durationNumbers = durations.size();
            for (Filter duration : durations) {
                if (allDayEvents.get(c) < durationNumbers) {
                    WeekViewEvent event = new WeekViewEvent(lastID++, duration.descInt + " min", c, c2);
                    // Each entry carries the duration's id, so getDurationIDOfReservation can hide
                    // it when that duration leaves the window.
                    event.setReservation(new Reservation(c, c2, 0, -1, duration.idFiltro));
                    event.setAllDay(true);
                    events.add(event);
                    allDayEvents.put(c, allDayEvents.get(c) + 1);
                }
            }
        }
    }

    /**
     * Counts pending reservations overlapping the interval; without includeOwnReservations the
     * client's own are skipped.
     */
    public int countConcurrentEvent(Calendar inicioAux, Calendar fimAux, Boolean includeOwnReservations, List<Reservation> reservas, Integer idDurationSelected) {
        int eventsNumber = 0;

        for (Reservation r : pendingReservations) {
            if(Integer.parseInt(numSocio) != r.fk_numSocio || includeOwnReservations) {
                Calendar inicioAux2 = r.start;
                Calendar fimAux2 = r.end;
                Boolean aceitePrereserva2r = inicioAux2.before(inicioAux) && fimAux2.after(inicioAux)
                        || inicioAux2.before(fimAux) && fimAux2.after(fimAux)
                        || inicioAux.before(inicioAux2) && fimAux.after(inicioAux2)
                        || inicioAux.before(fimAux2) && fimAux.after(fimAux2)
                        || inicioAux2.equals(inicioAux) && fimAux2.equals(fimAux);

                if (aceitePrereserva2r) {
                    eventsNumber++;
                        // When a list is given, it collects matches that are the client's own (if
                        // includeOwnReservations) and have the selected duration, or any duration
                        // if none is given.
                        if(reservas!=null && (!includeOwnReservations || r.fk_numSocio == Integer.parseInt(numSocio))
                                && (r.idDuration == idDurationSelected || idDurationSelected==null))
                            reservas.add(r);
                }
            }
        }
        return eventsNumber;
    }

    /**
     * Merges a new own pending reservation into an existing overlapping own pending event (state
     * -2) of the same duration, widening it to the union of both intervals.
     */
    public WeekViewEvent checkIfExistsOwnConcurrentEvent(Reservation selectedReservation, ArrayList<WeekViewEvent> eventsAux){
        Calendar inicioAux = Calendar.getInstance();
        inicioAux.setTime(selectedReservation.start.getTime());
        Calendar fimAux = Calendar.getInstance();
        fimAux.setTime(selectedReservation.end.getTime());

        // Position of the reservation's duration in durations, used as the millisecond offset; an
        // unknown duration falls back to 0.
        int posicao = 0;
        for(Filter f : durations){
            if(selectedReservation.idDuration == f.idFiltro){
                break;
            }
            posicao++;
        }
        if(posicao == durations.size()) posicao = 0;

        for(WeekViewEvent w : eventsAux) {
            // Only the client's own merged events, with state -2 and the same duration, are
            // candidates.
            if (w.getReservation().fk_numSocio == Integer.parseInt(numSocio)) {
                if (w.getReservation().state == -2) {
                    if(w.getReservation().idDuration == selectedReservation.idDuration) {
                        Calendar inicioAux2 = Calendar.getInstance();
                        inicioAux2.setTime(w.getReservation().start.getTime());
                        Calendar fimAux2 = Calendar.getInstance();
                        fimAux2.setTime(w.getReservation().end.getTime());
                        Boolean aceitePrereserva2r = inicioAux2.before(inicioAux) && fimAux2.after(inicioAux)
                                || inicioAux2.before(fimAux) && fimAux2.after(fimAux)
                                || inicioAux.before(inicioAux2) && fimAux.after(inicioAux2)
                                || inicioAux.before(fimAux2) && fimAux.after(fimAux2)
                                || inicioAux2.equals(inicioAux) && fimAux2.equals(fimAux);

                        // Example: an existing 10:00-10:30 event and a new 10:15-10:45 reservation
                        // become one 10:00-10:45 event of 45 minutes.
                        if (aceitePrereserva2r) {
                            Calendar inicio = Calendar.getInstance();
                            if(inicioAux.before(inicioAux2))
                                inicio.setTime(inicioAux.getTime());
                            else inicio.setTime(inicioAux2.getTime());

                            Calendar inicioOffset = Calendar.getInstance();
                            if(inicioAux.before(inicioAux2))
                                inicioOffset.setTime(inicioAux.getTime());
                            else inicioOffset.setTime(inicioAux2.getTime());

                            // Only the displayed start carries the offset; the reservation keeps
                            // the unshifted start.
                            inicioOffset.add(Calendar.MILLISECOND, posicao);

                            Calendar fim = Calendar.getInstance();
                            if(fimAux.after(fimAux2))
                                fim.setTime(fimAux.getTime());
                            else fim.setTime(fimAux2.getTime());

                            // Total minutes of the merged span, from the millisecond difference
                            // divided by 60000.
                            int duracaoTotal = (int) ((fim.getTime().getTime() - inicio.getTime().getTime()) / (1000 * 60));

                            w.setStartTime(inicioOffset);
                            w.setEndTime(fim);
                            w.getReservation().start = inicio;
                            w.getReservation().end = fim;
                            w.getReservation().duration = duracaoTotal;
                            // Counts how many reservations were merged into this event.
                            w.getReservation().nReservations++;
                            return w;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the reservation's position in durations when it lies inside the window, otherwise
     * null; callers use null to hide the event.
     */
    public Integer getDurationIDOfReservation(Reservation reservation) {
        // Clamps the window's end to the last position, so with only two durations the window
        // becomes 0..1.
        if(maxDurationIndex>durations.size()-1) maxDurationIndex = durations.size()-1;

        for (int i = minDurationIndex; i <=maxDurationIndex; i++) {
            Filter filter = durations.get(i);

            if(reservation.idDuration == filter.idFiltro)
                return i;
        }
        return null;

    }

    /**
     * Rebuilds the displayed list for one day from events and the day's reservations, then counts
     * n down and refreshes the calendar when it reaches zero.
     */
    private void filterEvents(String key) {
        eventsFiltered.put(key,new ArrayList<WeekViewEvent>());

        for(WeekViewEvent w  : events.get(key)) {
            Integer idDu = getDurationIDOfReservation(w.getReservation());

            // Events whose duration lies outside the window are dropped.
            if(idDu==null){
                // duration not in the visible range
            }
            else if (w.isAllDay()) {
                eventsFiltered.get(key).add(w);
            }
            else{
                // Timed events are kept only with state 0 (free slot), -1 (blank) or -3 (out of
                // range).
                Boolean error = w.getReservation().state == 0
                        || w.getReservation().state == -1
                        || w.getReservation().state == -3;

                if(error)
                    eventsFiltered.get(key).add(w);
            }
        }

        // Working copy: own reservation events are added to it and merged against it.
        ArrayList<WeekViewEvent> eventsAux = new ArrayList<>(eventsFiltered.get(key));


        if(!reservationsPerWeek.containsKey(key))
            reservationsPerWeek.put(key,new ArrayList<Reservation>());

        // Sorting by start lets each own pending reservation merge into the event built from the
        // earlier ones.
        Collections.sort(reservationsPerWeek.get(key), Reservation.orderByStart);

        for (Reservation ad : reservationsPerWeek.get(key)) {
            Integer idDu = getDurationIDOfReservation(ad);

            if(idDu==null)
                continue;

            WeekViewEvent Event = null;
            // The client's accepted reservations are shown in the available colour with the
            // reservation itself attached.
            if (ad.fk_numSocio == Integer.parseInt(numSocio) && (ad.state == 1 || ad.state == -4)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(ad.start.getTime());
                cal.add(Calendar.MILLISECOND, idDu);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(ad.end.getTime());
                String eventstr = ad.duration + "'";
                Event = new WeekViewEvent(lastID++, eventstr, cal, cal2);
                Event.setColor( ContextCompat.getColor(getContext(), R.color.available_event));
            }


            // Own pending reservations either start a new state -2 event or widen an existing one,
            // whose count is recomputed including the client's own.
            if (ad.fk_numSocio == Integer.parseInt(numSocio) && ad.state == 2) {

                WeekViewEvent eventExists = checkIfExistsOwnConcurrentEvent(ad, eventsAux);

                if(eventExists==null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(ad.start.getTime());
                    cal.add(Calendar.MILLISECOND, idDu);
                    Event = new WeekViewEvent(lastID++, ad.duration + "'", cal, ad.end);
                    Reservation res = new Reservation(ad.start, ad.end, ad.duration, -2, ad.idDuration);
                    res.fk_numSocio = ad.fk_numSocio;
                    Event.setReservation(res);
                    Event.setColor(ContextCompat.getColor(getContext(), R.color.own_pending_event));
                }else{
                    String frequency = String.valueOf(countConcurrentEvent(eventExists.getReservation().start, eventExists.getReservation().end, true, null, null));
                    eventExists.getReservation().setFrequency(frequency) ;
                    eventExists.setName(frequency);
                }
            }

            // For accepted reservations the reservation must be attached before its interval is
            // read below; pending ones had it attached when built.
            if(Event!=null){
                if(ad.fk_numSocio == Integer.parseInt(numSocio) && (ad.state == 1 || ad.state == -4) )
                    Event.setReservation(ad);

                // Counts all pending reservations, the client's own included, overlapping the
                // event.
                int f = countConcurrentEvent(Event.getReservation().start, Event.getReservation().end,true, null, null);
                String frequency = String.valueOf(f);

                Event.getReservation().setFrequency(frequency) ;

                // Accepted reservations keep their minutes label; pending ones show the count.
                if(ad.state != 1 && ad.state != -4)
                    Event.setName(frequency);

                eventsAux.add(Event);
            }
        }

        eventsFiltered.put(key,eventsAux);
        Log.d("TESTE2", "idWeek -> " + n);
        // With n at 2 the first filterEvents call only counts down; the second and every later
        // call refresh the view, set the duration icons and dismiss the progress dialog.
        if (n != 0)
            n = n - 1;

        if (n == 0) {
            setDurationIcons();
            mWeekView.notifyDatasetChanged();

            // Shows a pending notification message once and clears it.
            if(messageDialogNotificacao!=null){
                showAlertDialogMessage("",messageDialogNotificacao,false);
                messageDialogNotificacao=null;
            }

            if(progressDialog!=null)
                progressDialog.dismiss();
        }
    }

    /**
     * Builds a transparent filler event for a gap, or returns null when it is under a minute
     * (unless primeiro is set) or overlaps a blank already recorded for the same reservation.
     */
    public WeekViewEvent createBlank(Calendar inicioAux, Calendar fimAux, boolean primeiro, int i,Integer idReservation, Integer descInt) {

        int duracaoTotal = (int) ((fimAux.getTime().getTime()  - inicioAux.getTime().getTime()) / (1000*60));

        if(duracaoTotal < 1 && !primeiro)
            return null;

        // Shifts the caller's calendar in place: by 2*i milliseconds when primeiro is set,
        // otherwise by i; for position 1 with primeiro set the start moves 2 ms.
        if(primeiro)
           inicioAux.add(Calendar.MILLISECOND, i);

        inicioAux.add(Calendar.MILLISECOND, i);

        // A null reservation id is checked as 0, which checkForConcorrentBlankEvents treats as no
        // conflict.
        if( idReservation!=null) {
            if (checkForConcorrentBlankEvents(inicioAux, fimAux, idReservation))
                return null;
        }else if (checkForConcorrentBlankEvents(inicioAux, fimAux, 0))
            return null;
        String eventstr = "";
        WeekViewEvent blankEvent = new WeekViewEvent(lastID++, eventstr, inicioAux, fimAux);
        blankEvent.setColor(ContextCompat.getColor(getContext(), R.color.transparent_event));
        Reservation res = new Reservation(inicioAux, fimAux, 0, -1, descInt );
        blankEvent.setReservation(res);
        // Recording the blank under its reservation id lets later blanks for the same reservation
        // be checked against it.
        if(idReservation!=null){
            if (!blankEvents.containsKey(idReservation))
                blankEvents.put(idReservation, new ArrayList<WeekViewEvent>());
            blankEvents.get(idReservation).add(blankEvent);
        }
        return blankEvent;
    }

    /**
     * True when the interval overlaps or equals any blank recorded for the reservation id; id 0
     * and unknown ids give false.
     */
    public boolean checkForConcorrentBlankEvents(Calendar inicioAux, Calendar fimAux, int idReservation) {
        if (idReservation == 0)
            return false;
        if (blankEvents.containsKey(idReservation) == false){
            return false;
        }

        Boolean aceitePrereserva2r = false;

        for (WeekViewEvent w : blankEvents.get(idReservation)) {
            Calendar inicioAux2 = w.getStartTime();
            Calendar fimAux2 = w.getEndTime();
            aceitePrereserva2r = inicioAux.before(inicioAux2) && fimAux.after(inicioAux2)
                    || inicioAux.before(fimAux2) && fimAux.after(fimAux2)
                    || inicioAux2.before(inicioAux) && fimAux2.after(inicioAux)
                    || inicioAux2.before(fimAux) && fimAux2.after(fimAux)
                    || inicioAux2.equals(inicioAux) && fimAux2.equals(fimAux);
            if(aceitePrereserva2r)
                return aceitePrereserva2r;
        }

        return aceitePrereserva2r;
    }

    /**
     * Builds the horizontal task type chooser, starting with the first task type selected.
     */
    public void configHorizontalTaskFilters(){

        LinearLayoutManager layoutManagerAux = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilterForTasks = new CustomHorizontalFilterAdapter(layoutManagerAux, allTasks,1);
        listViewFilterTasks.setAdapter(customAdapterFilterForTasks);
        listViewFilterTasks.setLayoutManager(layoutManagerAux);

    }

    /**
     * Builds the employee chooser and selects the employee matching numFuncionario, which must
     * hold a number.
     */
    public void configHorizontalTaskFEmp(){

        LinearLayoutManager layoutManagerAux = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilterForEmp = new CustomHorizontalFilterAdapter(layoutManagerAux, employees,2);
        listViewFilterEmp.setAdapter(customAdapterFilterForEmp);
        listViewFilterEmp.setLayoutManager(layoutManagerAux);

        for (Filter f : employees) {
            if(f.idFiltro==Integer.parseInt(numFuncionario)) {
                customAdapterFilterForEmp.activeID = f.idFiltro;
                customAdapterFilterForEmp.activeFilter = f;
                customAdapterFilterForEmp.notifyDataSetChanged();
            }
        }

    }


    /**
     * Horizontal chooser shared by task types (action 1) and employees (action 2); picking another
     * item resets the duration window and reloads all data.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        int activeID;
        Filter activeFilter;
        int action;
        LinearLayoutManager linearLayoutManager;
        List<Filter> filterItems;

        /**
         * Selects the first item, so the list must not be empty.
         */
        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, List<Filter> itemList,int action) {
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = itemList;
            this.action=action;

            activeFilter = filterItems.get(0);
            activeID = activeFilter.idFiltro;
        }


        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.multimedia_horizontal_filter_item, parent, false);

            ViewHolderFilters listHolder = new ViewHolderFilters(view);

            return listHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder,final int position) {

            final Filter item = filterItems.get(position);

            holder.textViewDesc.setText(item.descString);

            // The selected item is shown bold on the highlighted background.
            if(item.idFiltro == activeID){
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            }else{
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // Task type labels are drawn at 60 px and employee labels at 40 px.
            if(action==1)
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            else
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);

            holder.rowView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the item already selected does nothing.
                    if(activeID != item.idFiltro){
                        activeID = item.idFiltro;
                        activeFilter = item;

                        if(action==1) {
                            minDurationIndex = 0;
                            maxDurationIndex = 2;
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        }

                        else if(action==2){
                            // The new employee is sent with the next availability request after
                            // the data is cleared.
                            numFuncionario = String.valueOf(item.idFiltro);
                            minDurationIndex = 0;
                            maxDurationIndex = 2;
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        }

                        // Rebinds the rows so the highlight moves to the new selection.
                        notifyDataSetChanged();

                        // When the tapped item sits at either visible edge, the list scrolls so it
                        // stays in view.
                        if( linearLayoutManager.findFirstVisibleItemPosition() == position)
                            linearLayoutManager.scrollToPosition(position);
                        else if( linearLayoutManager.findLastVisibleItemPosition() == position)
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }

    }

    /**
     * Holds the row view for the click listener and the label text.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View rowView;
        TextView textViewDesc;

        public ViewHolderFilters(View v)
        {
            super(v);
            this.rowView = v;
            textViewDesc = (TextView)v.findViewById(R.id.textViewDesc);
        }

    }

    /**
     * State 1 shows a confirmation; state -4 also shows the original times when they were parsed;
     * other states show nothing.
     */
    public void showConfirmedMessage(Reservation reservation) {
        if(reservation.state==1){
            showAlertDialogMessage(getString(R.string.check_pt_avail_3),getString(R.string.check_pt_avail_4),true);
        }
        else if(reservation.state == -4){
            String oldReservationInfo;

            if(reservation.startOriginal!=null){
                String horaInicial = simpleDateFormatHour.format(reservation.startOriginal.getTime());
                String horaFinal = simpleDateFormatHour.format(reservation.endOriginal.getTime());
                oldReservationInfo = String.format(getString(R.string.check_pt_avail_5),horaInicial,horaFinal);
            }
            else oldReservationInfo = getString(R.string.check_pt_avail_6);

            showAlertDialogMessage(getString(R.string.check_pt_avail_7),oldReservationInfo,true);
        }
    }

    /**
     * showButton only sets whether the dialog can be cancelled; the OK button is added in both
     * cases.
     */
    private void showAlertDialogMessage(String title, String message, boolean showButton) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(showButton);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });



        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create().show();
    }

    /**
     * Lists the client's own pending reservations of this duration overlapping the tapped span,
     * after a first entry that opens the details screen for a new request.
     */
    private void chooseReservationToOpen(final Calendar inicio, final Calendar fim, final int idDuration) {
        final List<Reservation> reservationsAux = new ArrayList<>();
        final List<String> horas = new ArrayList<>();
        horas.add(getString(R.string.check_pt_avail_8));

        // The last argument limits the list to the tapped duration.
        countConcurrentEvent(inicio,fim, true, reservationsAux, idDuration);

        for (Reservation res : reservationsAux) {
            horas.add(String.format(getString(R.string.check_pt_avail_11), simpleDateFormatHour.format(res.start.getTime()),simpleDateFormatHour.format(res.end.getTime())));
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        builder.setTitle(R.string.check_pt_avail_9)
                .setItems(horas.toArray(new CharSequence[horas.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing a reservation asks whether to cancel it; which-1 maps the
                        // choice to the list because entry 0 is the new-request option.
                        if(which != 0){

                            Reservation reser = reservationsAux.get(which-1);
                            showAlertRemoveDialog(getString(R.string.check_pt_avail_7), String.format(getString(R.string.check_pt_avail_12), simpleDateFormatHour.format(reser.start.getTime()),simpleDateFormatHour.format(reser.end.getTime())),reser);
                        }
                        else{
                            // Takes the duration from the first listed reservation, so this entry
                            // relies on the list having at least one.
                            Reservation reservation = new Reservation(inicio, fim, reservationsAux.get(0).duration, 0, reservationsAux.get(0).idDuration);
                            startDetailsActivity(reservation);
                        }
                    }
                });
        builder.create().show();
    }

    private void showAlertRemoveDialog(String title, String message, final Reservation r) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming sends the status change, after which the data reloads.
                        cancel(r);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.create().show();
    }

    /**
     * Lets the user pick another gym, then clears the data and reloads the configuration for it.
     */
    private void chooseOtherGym() {
        final List<String> gymsString = new ArrayList<>();
        for (Filter f : gyms) {
            gymsString.add(f.descString);
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());

        builder.setTitle(R.string.check_pt_avail_10)
                .setItems(gymsString.toArray(new CharSequence[gymsString.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        textViewGymAtual.setText(gyms.get(which).descString);
                        // The new gym is sent with the configuration request and every later
                        // availability request.
                        fk_idGinasio = gyms.get(which).idFiltro;
                        minDurationIndex = 0;
                        maxDurationIndex = 2;
                        clearDataSets();
                        getCalendarAvailabilityConfigurationsForClients();
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the details screen with the slot, staff member, gym and task type; its successful
     * result comes back through onActivityResult.
     */
    private void startDetailsActivity(Reservation reservation) {
        Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);
        Date date = reservation.start.getTime();
        intent.putExtra("dataInicio", simpleDateFormatDataBase.format(date));
        intent.putExtra("fk_numFuncionario", numFuncionario);
        intent.putExtra("idDuration", reservation.idDuration);
        intent.putExtra("duracao", reservation.duration);
        intent.putExtra("fk_idGinasio", fk_idGinasio);
        intent.putExtra("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        intent.putExtra("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);

        // Only states 1, 2 and 4 pass the reservation id, status and activation date.
        if(reservation.state==1 || reservation.state == 2 || reservation.state == 4){
            intent.putExtra("idReservation", reservation.idReservation);
            intent.putExtra("fk_idStatusSugestaoTarefa", reservation.state);
            intent.putExtra("dataAtivacao", reservation.regist);
            if(reservation.fk_idTarefas!=null)
                intent.putExtra("fk_idTarefas", reservation.fk_idTarefas);
        }
        // Passes the concurrency count set through setFrequency, where one was set.
        intent.putExtra("freq",reservation.getFrequency());
        startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
    }

    /**
     * Empties every per-load collection and restores the counters and flags, so the next refresh
     * fetches from scratch; callers reset the duration window themselves.
     */
    public void clearDataSets(){
        previousButtonDurations.setVisibility(View.GONE);
        nextButtonDurations.setVisibility(View.GONE);
        events.clear();
        eventsFiltered.clear();
        blankEvents.clear();
        reservationsPerWeek.clear();
        acceptedReservations.clear();
        pendingReservations.clear();
        pendingReservationsOfClient.clear();
        rejectedReservations.clear();
        canceledReservations.clear();
        disp.clear();
        durations.clear();
        allDayEvents.clear();
        employees.clear();

        // Restores getFilters and durationsComplete, so the next availability request asks for
        // durations and employees again and refills the now empty lists.
        getFilters = true;
        n = 2;
        firstTime = true;
        durationsComplete = false;
    }

}
