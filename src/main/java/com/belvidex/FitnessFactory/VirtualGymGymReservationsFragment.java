/*
 * Shows one day of a gym's reservation calendar, where a member books a duration option on a free
 * time block or cancels an own booking, alongside the gym's live occupancy.
 * getCalendarConfigurations loads gyms and labels and sets configsDone. After that,
 * mWeekViewLoader serves each day from the eventsFiltered cache or calls getData for days inside
 * the visible window. getData builds colored events, clips room blocks around own bookings, and
 * caches them under a year-plus-day key. Booking and cancelling drop that day's key so it is
 * fetched again, and failed-status replies trigger a token refresh that onTokenChange replays.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a token refresh started by any request here calls back
 * onTokenChange. All loaded state lives in fields, which outlive the fragment's view, so
 * onCreateView can reuse the gyms, caches, scroll position and live occupancy when the view is
 * rebuilt instead of asking the server again.
 */
public class VirtualGymGymReservationsFragment extends Fragment implements TokenObserver {

    private final static int TYPE_DAY_VIEW = 1;
    private final static int TYPE_THREE_DAY_VIEW = 2;
    private final static int TYPE_WEEK_VIEW = 3;
    /**
     * Fraction from the server that separates low from medium occupancy. A booked fraction below
     * it is state 1, from it up to but not including 1.0 is state 2, and 1.0 or more is state 3.
     * It is used for room blocks in getData and for the live occupancy bar.
     */
    float calPercentage;
    /**
     * Legend labels from the configuration reply, one per color: own bookings, then low, medium
     * and high occupancy, matching event states 0 to 3.
     */
    String gym_reservation_state_0;
    String gym_reservation_state_1;
    String gym_reservation_state_2;
    String gym_reservation_state_3;
    private CustomWeekViewGymReservations mWeekView;
    private ProgressDialog progressDialog;
    /**
     * Every event built for a day, keyed by the year followed by the day of year with no padding,
     * so day 45 of 2024 is "202445". The year always has four digits, so keys cannot collide.
     */
    private HashMap<String, List<WeekViewEvent>> events;
    /**
     * What the loader returns. filterEvents rebuilds it from events. A key present here means the
     * day counts as loaded and no request is sent for it.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;
    /**
     * Own bookings and pre-bookings gathered from every getData reply since the last clear. Room
     * blocks of any later reply are clipped against all of them, and it is cleared after a booking
     * or cancellation so the reply that follows rebuilds it.
     */
    private ArrayList<Reservation> ownReservations;
    private TextView textView0;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private ImageButton imageViewHideExpand;
    private TextView textViewLotation;
    private TextView textViewLastUpdate;
    private TextView textViewMaxLotation;
    private TextView textViewGymAtual;
    private ImageView imageViewUpdate;
    private View viewCorrectLayout;
    private LinearLayout mainContent;
    private LinearLayout linearLayoutEmpty;
    private ImageView imageViewIcon;
    private TextView textViewDescricao;
    private RelativeLayout relativeLayoutLiveLotation;
    private ProgressBar progressBar;
    private ProgressBar progressBarAux;
    /**
     * Token refresh subject, taken from AccessTokenUtilities only when a reply reports a failed
     * status.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Index into gymIds and gymDescs for the gym being shown. It is set from the saved preference
     * lastOpenReservesGym or from the gym picker, and every request sends gymIds at this index.
     */
    private int currentGymIndex = 0;
    /**
     * Per-day settings copied from the last getData reply and shared by all days. maxLotation is
     * the default capacity for blocks without their own. inicioReserva and fimReserva are the
     * minute offsets getMessage uses for a pre-booking's check-in window. periodDuration is passed
     * to each Reservation built from a block.
     */
    int maxLotation = 0;
    int inicioReserva = 0;
    int fimReserva = 0;
    int periodDuration = 0;
    /**
     * Number of days, counting today, that the loader will fetch. It is 7 until the configuration
     * reply sets it.
     */
    int nDaysVisibleToClient = 7;
    private int mWeekViewType = TYPE_DAY_VIEW;
    JSONObject jsonResponse;
    /**
     * Live occupancy count and capacity. setUpLiveLotations(JSONObject, boolean) fills them, and
     * the no-argument overload hides the panel while either is null.
     */
    Integer lotacaoTempoReal = null;
    Integer lotacaoMaximaTempoReal = null;
    Date lastUpdateDateDate = null;
    /**
     * Day last handed to toWeekViewPeriodIndex. The previous and next buttons step from it, and
     * configWeekView reopens it when the view is rebuilt.
     */
    Calendar currentDay;
    /**
     * Flags from the live occupancy data: asPercentage 1 shows the count as a percentage, and
     * hideTotal 1 keeps the capacity label hidden.
     */
    int asPercentage = 0;
    int hideTotal = 0;
    Button buttomGymName;
    /**
     * Booking window computed on each successful getData reply. A block whose start is not
     * strictly inside it becomes state -1, gets a fixed color and ignores clicks.
     */
    Calendar preReservationStart;
    Calendar preReservationEnd;
    private SharedPreferences prefs;
    private ImageView previousButton;
    private ImageView nextButton;
    /**
     *
     * Settings Variables
     */
    private int idTiposReserva = 0;
    /**
     * Reservation type from the fragment arguments. descricaoTiposReserva names it in dialog
     * titles and messages, and percentagem and esconderLotacaoCinza are handed to the week view in
     * configWeekView.
     */
    private String descricaoTiposReserva ="";
    private int percentagem = 0;
    private int esconderLotacaoCinza =0;
    /**
     * Formats
     */
    SimpleDateFormat simpleDateFormatDate;
    /**
     * Created in importAssets. simpleDateFormatDataBase parses lastUpdateDate and formats the
     * booking times sent to the server. The display and hour formats produce the dd-MM-yyyy and
     * HH:mm text shown to the member.
     */
    SimpleDateFormat simpleDateFormatDateDisplay;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatHour;

    /**
     * Three lists filled together from opcoesReserva, in the same order, so one index
     * (choosenIndex) selects an option id, its length in minutes and its label.
     */
    private ArrayList<Integer> idOpcoesReservaList;
    private ArrayList<Integer> durationsList;
    private ArrayList<String> opcoesDuracaoList;
    /**
     * Defaults used until a getData reply overrides them. preReservationStart is now minus
     * limiteMinutosPreReservas minutes, so -60 puts it one hour ahead. preReservationEnd is now
     * plus limiteHorasPreReservas hours, so 72 puts it three days ahead.
     */
    int limiteMinutosPreReservas = -60;
    int limiteHorasPreReservas = 72;
    /**
     * Gyms
     */
    private ArrayList<Integer> gymIds;
    /**
     * Null until the first getCalendarConfigurations call. onCreateView uses that to tell a first
     * creation from a rebuilt view.
     */
    private ArrayList<String> gymDescs;
    String numSocio;
    /**
     * First visible hour, recorded on every touch of the week view and restored by configWeekView.
     * Null means the view scrolls to the current hour.
     */
    public Double currentScroledHour;
    /**
     * Stays false until the configuration reply is handled. Until then the loader returns empty
     * lists and sends no day requests.
     */
    boolean configsDone = false;
    /**
     * Maps each day to its own period. The index packs the year and the day of year into one
     * number, and onLoad unpacks it.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        // Also records the day in currentDay. For year 2024 and day 45, the string is "2024" +
        // "000" + "45" = "202400045", which parses to 202400045, well inside int range even for
        // day 366.
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            currentDay = instance;
            int day = instance.get(Calendar.DAY_OF_YEAR);
            String daystr = instance.get(Calendar.YEAR) + "000" + day;
            return Integer.parseInt(daystr);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex) {

            // Undoes the packing. For 202400045 the first four characters give 2024, and removing
            // "2024" from the string leaves "00045", which parses to day 45.
            String dayAndDate = String.valueOf(periodIndex);
            int year = Integer.parseInt(dayAndDate.substring(0, 4));
            int day = Integer.parseInt(dayAndDate.replace(year + "", ""));
            // Sets the process-wide default locale to Portuguese (Portugal) before any date work
            // on this path. The header formats in setupDateTimeInterpreter rely on that default.
            Locale.setDefault(new Locale("pt","PT"));
            if(configsDone) {
                // The cache key drops the zero padding, so it matches the keys getData writes, for
                // example "202445".
                if (eventsFiltered.containsKey(year + "" +day)) {
                    return eventsFiltered.get(year + "" +day);
                }
                else {
                    List<WeekViewEvent> events = new ArrayList<>();
                    Calendar today = Calendar.getInstance();
                    Calendar dayCalendar = Calendar.getInstance();
                    dayCalendar.set(Calendar.YEAR, year);
                    dayCalendar.set(Calendar.DAY_OF_YEAR, day);
                    Calendar maxFutureDay = Calendar.getInstance();
                    maxFutureDay.add(Calendar.DATE, nDaysVisibleToClient - 1);
                    // Days outside the window from now to nDaysVisibleToClient - 1 days ahead get
                    // an empty list and no request. Both sides of the comparison are full
                    // timestamps, each carrying the time of day at which its Calendar was created;
                    // dayCalendar is made between the two limits, so the first and last days count.
                    if (dayCalendar.before(today) || dayCalendar.after(maxFutureDay)) {
                        return new ArrayList<>();
                    } else {
                        // getData answers asynchronously. The empty list returned now stands until
                        // filterEvents stores the day and schedules a refresh; from then on, a
                        // load of this day is served from the cache check above.
                        getData(year, day);
                        return events;
                    }
                }
            }
            else{
                List<WeekViewEvent> events = new ArrayList<>();
                return events;
            }

        }
    };

    /**
     * Hides every live occupancy widget. The surrounding panel's own visibility is left to the
     * expand button.
     */
    private void hideLiveLotation(){
        progressBar.setVisibility(View.GONE);
        progressBarAux.setVisibility(View.GONE);
        textViewLotation.setVisibility(View.GONE);
        textViewLastUpdate.setVisibility(View.GONE);
        textViewMaxLotation.setVisibility(View.GONE);
        imageViewUpdate.setVisibility(View.GONE);
    }

    /**
     * The capacity label follows hideTotal, while the bar, count, date and update button always
     * become visible.
     */
    private void showLiveLotation(){
        progressBar.setVisibility(View.VISIBLE);
        progressBarAux.setVisibility(View.VISIBLE);
        textViewLotation.setVisibility(View.VISIBLE);
        textViewLastUpdate.setVisibility(View.VISIBLE);
        if (hideTotal == 1) {
            textViewMaxLotation.setVisibility(View.GONE);
        } else {
            textViewMaxLotation.setVisibility(View.VISIBLE);
        }
        imageViewUpdate.setVisibility(View.VISIBLE);
    }

    /**
     * Last error text shown. It is kept in the fragment so a rebuilt view can show the same error
     * again.
     */
    String savedMessage;
    /**
     * Swaps the calendar for the empty-state panel. A null message reuses savedMessage, which is
     * how onCreateView repeats an earlier error when the stored gym list is empty.
     */
    private void showErrorLayout(String message){
        mainContent.setVisibility(View.GONE);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        imageViewIcon.setImageResource(R.drawable.no_regist);
        if(message != null) {
            textViewDescricao.setText(message);
            savedMessage = message;
        }
        else if(savedMessage != null){
            textViewDescricao.setText(savedMessage);
        }
    }

    /**
     * Binds the views and creates the progress dialog, preferences and date formats. onCreateView
     * calls it before anything else that touches these fields.
     */
    private void importAssets(View view){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.reservation_fragment_1));
        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        mWeekView = (CustomWeekViewGymReservations) view.findViewById(R.id.weekView);
        textView0 = (TextView) view.findViewById(R.id.textView0);
        textView1 = (TextView) view.findViewById(R.id.textView1);
        textView2 = (TextView) view.findViewById(R.id.textView2);
        textView3 = (TextView) view.findViewById(R.id.textView3);
        relativeLayoutLiveLotation = (RelativeLayout) view.findViewById(R.id.relativeLayoutLiveLotation);
        imageViewHideExpand = (ImageButton) view.findViewById(R.id.imageViewHideExpand);
        textViewLotation = (TextView) view.findViewById(R.id.textViewLotation);
        textViewLastUpdate = (TextView) view.findViewById(R.id.textViewLastUpdate);
        textViewMaxLotation = (TextView) view.findViewById(R.id.textViewMaxLotation);
        textViewGymAtual = (TextView) view.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(getContext(),textViewGymAtual,R.drawable.location_square,50);
        imageViewUpdate = (ImageView) view.findViewById(R.id.imageViewUpdate);
        viewCorrectLayout = view.findViewById(R.id.viewCorrectLayout);
        // Preferences file holding numSocio, accessToken, lastOpenReservesGym and
        // idTiposReservaForReload, all read or written by this fragment.
        prefs = getContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBarAux = (ProgressBar) view.findViewById(R.id.progressBarAux);
        // Toggles the live occupancy panel and swaps the arrow icon to match. The panel's state is
        // read from its current visibility, so no flag is kept.
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(relativeLayoutLiveLotation.getVisibility() == View.GONE){
                    relativeLayoutLiveLotation.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                }
                else{
                    relativeLayoutLiveLotation.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });
        mainContent = (LinearLayout) view.findViewById(R.id.mainContent);
        linearLayoutEmpty = (LinearLayout) view.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) view.findViewById(R.id.textViewDescricao);
        // Steps one day back from currentDay. currentDay must already have been set by
        // toWeekViewPeriodIndex when the button is pressed.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A copy is moved so that currentDay itself is not changed by the arithmetic.
                Calendar newCal = Calendar.getInstance();
                newCal.setTime(currentDay.getTime());
                newCal.add(Calendar.DATE,-1);
                mWeekView.goToDate(newCal);
            }
        });
        // Steps one day forward. It has the same dependency on currentDay as the previous button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar newCal = Calendar.getInstance();
                newCal.setTime(currentDay.getTime());
                newCal.add(Calendar.DATE,1);
                mWeekView.goToDate(newCal);
            }
        });

    }


    /**
     * Builds the view and then either starts the first configuration request or rebuilds
     * everything from the state kept in fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gym_reservation_layout, container, false);


        // Arguments are read only while idTiposReserva is still 0, which is the case on the first
        // creation. Later rebuilds keep the stored values.
        if(idTiposReserva == 0){
            idTiposReserva = getArguments().getInt("idTiposReserva");
            descricaoTiposReserva = getArguments().getString("descricaoTiposReserva");
            percentagem = getArguments().getInt("percentagem");
            esconderLotacaoCinza =  getArguments().getInt("esconderLotacaoCinza");
        }

        // All six collections are created together when any of the four checked is null, which
        // happens on the first creation.
        if(events == null || eventsFiltered == null || ownReservations == null || idOpcoesReservaList == null) {
            events = new HashMap<String, List<WeekViewEvent>>();
            eventsFiltered = new HashMap<String, List<WeekViewEvent>>();
            ownReservations = new ArrayList<>();
            idOpcoesReservaList = new ArrayList<>();
            durationsList = new ArrayList<>();
            opcoesDuracaoList = new ArrayList<>();
        }
        importAssets(rootView);
        // Member number read once per view. Each request still reads it from preferences again.
        numSocio = prefs.getString("numSocio","");
        setHasOptionsMenu(true);


        // Both lists are null only before the first getCalendarConfigurations, which assigns empty
        // lists before sending its request.
        if(gymIds == null && gymDescs == null) {
            getCalendarConfigurations();
        }
        else{

            // An empty gym list from an earlier reply shows the saved error and marks configs
            // done. After that the loader calls getData, which returns at once because there is no
            // gym.
            if(gymIds.size() == 0){
                showErrorLayout(null);
                this.configsDone = true;
            }
            else{
                // Reapplies the labels, threshold and gym name from the stored jsonResponse. A
                // failure is only logged, and configsDone is set either way.
                try {
                    setCalendarConfigurations();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                configsDone = true;

                // When the saved preference names a gym other than the current one, the fragment
                // switches to it. It then drops all cached days, options and own bookings so they
                // are fetched again for that gym. Integer and int are compared here by unboxing,
                // so the ids are compared by value.
                if(gymIds.get(currentGymIndex) != prefs.getInt("lastOpenReservesGym",0)){
                    for(int i = 0; i < gymIds.size(); i++){
                        if(gymIds.get(i) == prefs.getInt("lastOpenReservesGym",0)){
                            currentGymIndex = i;
                            textViewGymAtual.setText(gymDescs.get(i));
                            prefs.edit().putInt("lastOpenReservesGym",gymIds.get(currentGymIndex)).apply();
                            //Limpar tudo
                            events.clear();
                            eventsFiltered.clear();
                            idOpcoesReservaList.clear();
                            durationsList.clear();
                            opcoesDuracaoList.clear();
                            ownReservations.clear();
                            mWeekView.notifyDatasetChanged();
                            break;
                        }
                    }
                }
            }

        }

        // Runs after the state above is settled, because it reads currentDay, currentScroledHour
        // and the week view settings.
        configWeekView();

        // Redraws the live panel from stored values. With lotacaoTempoReal still null, it hides
        // the panel.
        if(events != null && eventsFiltered != null && ownReservations != null && idOpcoesReservaList != null)
            setUpLiveLotations();

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Called when the options menu is built for this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file.
        inflater.inflate(R.menu.gym_reservations_menu, menu);
        // The gym picker only appears when there is more than one gym. getCalendarConfigurations
        // invalidates the menu once the list is filled, so this is evaluated again.
        menu.findItem(R.id.calendartype_filter).setVisible(gymIds.size()>1);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Saves the picked gym id and the reservation type in preferences, then asks
            // MainActivity to reload. When the view is built again, onCreateView compares
            // lastOpenReservesGym with the current gym.
            case R.id.calendartype_filter:


                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choose_gym_label)+getString(R.string.choose_gym_label_2));
                builder.setItems(gymDescs.toArray(new CharSequence[gymDescs.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        currentGymIndex = item;
                        textViewGymAtual.setText(gymDescs.get(currentGymIndex));
                        prefs.edit().putInt("lastOpenReservesGym",gymIds.get(currentGymIndex)).apply();
                        prefs.edit().putInt("idTiposReservaForReload",idTiposReserva).apply();
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).reloadOnlineReservs();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

                return true;
            // Refresh empties every cache, including the duration options. The next load of each
            // day therefore calls getData again and reads opcoesReserva afresh.
            case R.id.refresh:

                events.clear();
                eventsFiltered.clear();
                idOpcoesReservaList.clear();
                durationsList.clear();
                opcoesDuracaoList.clear();
                ownReservations.clear();
                mWeekView.notifyDatasetChanged();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Loads the gym list and calendar settings and shows the progress dialog, which stays up on
     * the token refresh path. gymIds and gymDescs are replaced with empty lists before the
     * request, so they are non-null from here on even if the request fails.
     */
    public void getCalendarConfigurations(){

        progressDialog.show();
        gymIds = new ArrayList<>();
        gymDescs = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.put("numSocio",prefs.getString("numSocio",""));
        params.put("idTiposReserva",idTiposReserva);
        // The access token is read from preferences before every request, so the most recently
        // stored token is the one sent.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {


                String serverReply = "";
                try {
                    serverReply = new String(bytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(serverReply);
                    // Any JSON status outside 200–299 starts a token refresh instead of parsing
                    // the reply. The fragment registers as an observer, remembers request 1 and
                    // hands the progress dialog to the refresh, returning without dismissing it. A
                    // reply with no status field, or one that is not JSON, falls through to the
                    // parsing below.
                    if(jsonObject.has("status")){
                        if(jsonObject.getInt("status") <200 || jsonObject.getInt("status") >299){
                            /**
                             * Init Token Observer
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);


                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                try {
                    JSONObject jsonObject = new JSONObject(serverReply);
                    // The success flag is read as an int. A missing or non-numeric field throws
                    // JSONException and ends in the communication-error layout.
                    String successAddGenericReservation = jsonObject.getInt("successGetAllCalendarConfigurationsForClientApp") + "";
                    Integer successInt = Integer.valueOf(successAddGenericReservation);
                    if(successInt == 1) {
                        JSONArray jsonArray = new JSONArray();
                        if(jsonObject.has("allGyms"))
                            jsonArray = jsonObject.getJSONArray("allGyms");
                        // The gym whose id matches lastOpenReservesGym becomes current. With no
                        // match, currentGymIndex keeps its previous value, which is 0 on first
                        // creation.
                        for(int i1=0; i1 < jsonArray.length(); i1++){
                            JSONObject current = jsonArray.getJSONObject(i1);
                            gymIds.add(current.getInt("idGinasio"));
                            gymDescs.add(current.getString("descricao"));
                            if(current.getInt("idGinasio") == prefs.getInt("lastOpenReservesGym",0))
                                currentGymIndex = i1;
                        }

                        // Rebuilds the menu so the gym picker's visibility reflects the list just
                        // loaded.
                        getActivity().invalidateOptionsMenu();
                        // Order matters. jsonResponse must be set before setCalendarConfigurations
                        // reads it, and configsDone and the refresh come last so the loader only
                        // starts fetching days once labels, threshold and gym are in place.
                        jsonResponse = jsonObject;
                        setCalendarConfigurations();
                        configsDone = true;
                        mWeekView.notifyDatasetChanged();

                    }
                    else{
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showErrorLayout(message);
                    }
                }
                catch (JSONException | IndexOutOfBoundsException e) {
                    showErrorLayout(getString(R.string.no_comunication_message));
                    e.printStackTrace();
                }
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showErrorLayout(getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }

        });
    }


    /**
     * Requires jsonResponse and a currentGymIndex valid for gymDescs. Any missing key throws
     * JSONException to the caller.
     */
    public void setCalendarConfigurations() throws JSONException {

        nDaysVisibleToClient = jsonResponse.getInt("nDaysVisibleToClient");
        gym_reservation_state_0 = jsonResponse.getString("myReservesLabel");
        gym_reservation_state_1 = jsonResponse.getString("lowLabel");
        gym_reservation_state_2 = jsonResponse.getString("mediumLabel");
        gym_reservation_state_3 = jsonResponse.getString("highLabel");
        textView0.setText(gym_reservation_state_0);
        textView1.setText(gym_reservation_state_1);
        textView2.setText(gym_reservation_state_2);
        textView3.setText(gym_reservation_state_3);
        // The threshold arrives as a string, so "0.5" becomes 0.5.
        calPercentage = Float.parseFloat(jsonResponse.getString("calPercentage"));
        // Wires the refresh icon only once settings exist, so updateLiveLotations runs with a
        // known gym list.
        imageViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateLiveLotations();
            }
        });
        textViewGymAtual.setText(gymDescs.get(currentGymIndex));
    }

    /**
     * Fetches live occupancy for the current gym only, and does nothing when there are no gyms.
     */
    public void updateLiveLotations(){
        if(gymIds.size() == 0)
            return;
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("fk_idGinasio",gymIds.get(currentGymIndex));
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getLiveGymLotation", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The dialog is dismissed before the status check, so the token refresh receives a
                // dialog that is already closed.
                progressDialog.dismiss();

                String serverReply = "";
                try {
                    serverReply = new String(bytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(serverReply);
                    if(jsonObject.has("status")){
                        if(jsonObject.getInt("status") <200 || jsonObject.getInt("status") >299){
                            /**
                             * Init Token Observer
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Takes the same token path as the configuration request, but
                            // remembers request 2 so onTokenChange calls updateLiveLotations
                            // again.
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);


                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }
                try {
                    JSONObject jsonObject = new JSONObject(serverReply);
                    Integer successInt = jsonObject.getInt("successGetLiveGymLotation");
                    // Any flag other than 1, a parse error or a network failure hides the panel by
                    // passing an empty object with shouldShow false.
                    if(successInt == 1){
                        setUpLiveLotations(jsonObject,true);
                    }
                    else{
                        setUpLiveLotations(new JSONObject(),false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        setUpLiveLotations(new JSONObject(),false);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                try {
                    setUpLiveLotations(new JSONObject(),false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }



    /**
     * Must run after importAssets and after fields are restored, since it reads currentDay,
     * currentScroledHour, percentagem and esconderLotacaoCinza.
     */
    public void configWeekView(){
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        // Set listeners.
        mWeekView.setOnEventClickListener(mEventClickListener);

        // One visible day, which matches the one-day header format chosen in
        // setupDateTimeInterpreter.
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.percentagem = percentagem;
        mWeekView.esconderLotacaoCinza =  esconderLotacaoCinza;
        // Converts 8 dp and 12 sp to pixels for the current screen. With a density of 2.0, for
        // example, the gap is 16 px.
        mWeekView.setColumnGap((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
                        .getDisplayMetrics()));


        mWeekView.setTextSize((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
                        .getDisplayMetrics()));


        mWeekView.setEventTextSize(((int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources()
                        .getDisplayMetrics())));


        Date now = new Date();
        Double hoursDouble = Double.valueOf(now.getHours());
        // A rebuilt view reopens the day it last showed. The hour scroll restores
        // currentScroledHour or, the first time, the current hour, for example 14 at 14:35.
        if(currentDay != null)
            mWeekView.goToDate(currentDay);
        if(currentScroledHour == null)
            mWeekView.goToHour(hoursDouble);
        else
            mWeekView.goToHour(currentScroledHour);
        mWeekView.setOnTouchListener(new View.OnTouchListener() {

            // Records the first visible hour on each touch and returns false so the week view
            // still handles the gesture itself.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                currentScroledHour = mWeekView.getFirstVisibleHour();
                return false;
            }
        });

        // Uses long headers for a single day.
        setupDateTimeInterpreter(false,1);


        // Sizes the spacer view to the week view's header text height, so it follows the text size
        // set above.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();
        layoutParams.height = mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();


    }
    /**
     * nDays 1 gives the long header and any other value gives a compact one. shortDate keeps only
     * the first letter of the weekday.
     */
    private void setupDateTimeInterpreter(final boolean shortDate,final int nDays) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Resets the default locale on each call, so the weekday and month names come out
                // in Portuguese.
                Locale.setDefault(new Locale("pt","PT"));
                SimpleDateFormat weekdayNameFormat;
                SimpleDateFormat restInfoFormat;
                if(nDays == 1){
                    // With the pt-PT default, 5 March 2024 becomes "terça-feira," followed by " 05
                    // de março de 2024".
                    weekdayNameFormat = new SimpleDateFormat("EEEE','");
                    restInfoFormat = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");
                }
                else{
                    weekdayNameFormat = new SimpleDateFormat("EEE,");
                    restInfoFormat = new SimpleDateFormat(" d/M");
                }
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = restInfoFormat;

                // Short form keeps only the first letter of the week day name.
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                String g =  weekday + format.format(date.getTime());
                return g;
            }

            @Override
            public String interpretTime(int hour) {
                // Pads single-digit hours with a zero, so 7 gives "07:00" and 14 gives "14:00".
                // Hours are whole, so minutes are always "00".
                if(hour <= 9)
                    return "0"+hour+":00";
                else
                    return hour+":00";
            }
        });
    }


    /**
     * Fetches one day for the current gym and rebuilds that day's events, returning at once when
     * there are no gyms. Per-day settings, own bookings and events are updated from the reply, and
     * the day is published through filterEvents.
     */
    public void getData(final int year, final int day){
        if(gymIds.size() == 0)
            return;
        String str = "" + year + "" +day;

        // Existing lists are emptied in place rather than removed. The key therefore stays present
        // while the request runs, and the loader returns the emptied list for that day instead of
        // sending another request.
        if(events.containsKey(str)){
            events.get(str).clear();
        }

        if(eventsFiltered.containsKey(str)){
            eventsFiltered.get(str).clear();
        }

        // Local parser for the server's timestamps in bookings and blocks.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Builds the requested date on a copy of now. Only yyyy-MM-dd is sent, so the time of day
        // does not matter.
        Calendar rightNow = GregorianCalendar.getInstance();
        rightNow.set(Calendar.DAY_OF_YEAR, day);
        rightNow.set(Calendar.YEAR, year);
        final String dataInicio = simpleDateFormatDate.format(rightNow.getTime());


        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("fk_idGinasio",gymIds.get(currentGymIndex));
        params.put("numSocio",prefs.getString("numSocio",""));
        params.put("dataInicio",dataInicio);
        // Start and end are the same date, so the reply covers only that day.
        params.put("dataFim",dataInicio);
        params.put("dataFim",dataInicio);
        params.put("fk_idTiposReserva",idTiposReserva);
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE)
                .getString("accessToken","accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getRoomBlocksToClientApp", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String responseString = "";
                try {
                    responseString = new String(bytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if(jsonObject.has("status")){
                        if(jsonObject.getInt("status") <200 || jsonObject.getInt("status") >299){
                            /**
                             * Init Token Observer
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                            // Remembers request 3 with its year and day so onTokenChange can
                            // repeat this exact day.
                            requestToReload = 3;
                            yearToReload = year;
                            dayToReload = day;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);


                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String successAddGenericReservation = jsonObject.getInt("successGetRoomBlocks") + "";
                    Integer successInt = Integer.valueOf(successAddGenericReservation);
                    if(successInt == 1){

                        // These values replace those of any earlier day, since the fields are
                        // shared across days.
                        maxLotation = jsonObject.getInt("maxLotation");
                        inicioReserva = jsonObject.getInt("inicioReserva");
                        fimReserva = jsonObject.getInt("fimReserva");
                        periodDuration = jsonObject.getInt("periodDuration");

                        // The booking window is measured from the moment the reply arrives. With
                        // limiteMinutosPreReservas 30 it starts 30 minutes ago, and with -60 one
                        // hour from now. With limiteHorasPreReservas 72 it ends three days from
                        // now.
                        limiteMinutosPreReservas = jsonObject.getInt("limiteMinutosPreReservas");
                        preReservationStart = Calendar.getInstance();
                        preReservationStart.add(Calendar.MINUTE, -limiteMinutosPreReservas);
                        limiteHorasPreReservas = jsonObject.getInt("limiteHorasPreReservas");
                        preReservationEnd = Calendar.getInstance();
                        preReservationEnd.add(Calendar.HOUR , limiteHorasPreReservas);

                        // The day reply may also carry live occupancy. The panel shows when both
                        // counts are present and is hidden otherwise.
                        setUpLiveLotations(jsonObject,true);
                        /**
                         * Opcoes
                         */
                        if(idOpcoesReservaList.size() == 0) {
                            // Options are parsed only while the list is empty, that is, from the
                            // first reply after creation or a clear. They are appended to the
                            // three lists in the same order.
                            JSONArray jsonArray = new JSONArray();
                            if (jsonObject.has("opcoesReserva"))
                                jsonArray = jsonObject.getJSONArray("opcoesReserva");
                            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                                JSONObject current = jsonArray.getJSONObject(i1);
                                idOpcoesReservaList.add(current.getInt("idOpcoesReserva"));
                                /**
                                 * parametroValidacao corresponde ao tempo especificado na base de dados
                                 */
                                durationsList.add(current.getInt("parametroValidacao"));
                                opcoesDuracaoList.add(current.getString("descricao"));

                            }
                        }
                        // Collects pre-bookings, bookings and room blocks for this day, in that
                        // order. Own bookings are added to ownReservations before the blocks are
                        // clipped against them.
                        JSONArray jsonArray = new JSONArray();
                        /**
                         * Construir Pre Reservas
                         */
                        ArrayList<WeekViewEvent> eventsTemp = new ArrayList<>();
                        if(jsonObject.has("clientPreReservations"))
                            jsonArray = jsonObject.getJSONArray("clientPreReservations");
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            JSONObject current = jsonArray.getJSONObject(i1);
                            // idInt is a fragment-wide counter, so event ids keep increasing
                            // across days and replies.
                            idInt++;
                            Integer id = current.getInt("id");
                            Date dateStart = null;
                            Date dateEnd = null;
                            try {
                                dateStart = dateFormat.parse(current.getString("data_reserva"));
                                dateEnd = dateFormat.parse(current.getString("dataFimReserva"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Integer state = 0;
                            if (dateStart != null && dateEnd != null) {
                                // The length in whole minutes becomes the event title, so 10:00 to
                                // 11:30 is 90 minutes, shown as "90'". An entry whose dates fail
                                // to parse is skipped.
                                int duration = (int) ((dateEnd.getTime() - dateStart.getTime()) / 60000);
                                Calendar startTime = new GregorianCalendar();
                                startTime.setTime(dateStart);
                                Calendar endTime = new GregorianCalendar();
                                endTime.setTime(dateEnd);
                                // Pre-bookings are state 0 and not definitive. deleteReservation
                                // sends modoReserva 1 for them, and getMessage shows their
                                // check-in window.
                                Reservation reservation = new Reservation(startTime,endTime, periodDuration,state,maxLotation,0);
                                ownReservations.add(reservation);
                                WeekViewEvent event = new WeekViewEvent(idInt, duration + "'", startTime, endTime);
                                reservation.definitive = false;
                                reservation.id = id;
                                event.setReservation(reservation);
                                event.setColor(ContextCompat.getColor(getContext(),  R.color.gym_reservation_state_0));
                                eventsTemp.add(event);

                            }

                        }
                        /**
                         * Construir Reservas
                         */
                        jsonArray = new JSONArray();
                        // Confirmed bookings are built the same way, except that their own length
                        // is passed in place of periodDuration and definitive is true.
                        if(jsonObject.has("clientReservations"))
                            jsonArray = jsonObject.getJSONArray("clientReservations");
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            JSONObject current = jsonArray.getJSONObject(i1);
                            idInt++;
                            Integer id = current.getInt("id");
                            Date dateStart = null;
                            Date dateEnd = null;
                            try {
                                dateStart = dateFormat.parse(current.getString("data_reserva"));
                                dateEnd = dateFormat.parse(current.getString("dataFimReserva"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Integer state = 0;
                            if (dateStart != null && dateEnd != null) {
                                int duration = (int) ((dateEnd.getTime() - dateStart.getTime()) / 60000);
                                Calendar startTime = new GregorianCalendar();
                                startTime.setTime(dateStart);
                                Calendar endTime = new GregorianCalendar();
                                endTime.setTime(dateEnd);
                                Reservation reservation = new Reservation(startTime,endTime, duration,state,maxLotation,0);
                                ownReservations.add(reservation);
                                WeekViewEvent event = new WeekViewEvent(idInt, duration + "'", startTime, endTime);
                                reservation.definitive = true;
                                reservation.id = id;
                                event.setReservation(reservation);
                                event.setColor(ContextCompat.getColor(getContext(),  R.color.gym_reservation_state_0));
                                eventsTemp.add(event);

                            }

                        }
                        /**
                         * Construir estados lotação
                         */
                        jsonArray = new JSONArray();
                        // Room blocks carry the number of bookings and, optionally, their own
                        // capacity. A block missing start, end or totalReservations throws
                        // JSONException for the whole reply.
                        if(jsonObject.has("getRoomBlocks"))
                            jsonArray = jsonObject.getJSONArray("getRoomBlocks");
                        for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                            JSONObject current = jsonArray.getJSONObject(i1);
                            // A block's lotacaoTotalBloco wins. When it is absent or not an int,
                            // maxLotation from the same reply is used.
                            int lotacaoTotalGinasio = maxLotation;
                            try {
                                lotacaoTotalGinasio = current.getInt("lotacaoTotalBloco");
                            } catch (Exception e) {

                            }
                            idInt++;
                            Integer nReservationsBloco = current.getInt("totalReservations");
                            Date dateStart = null;
                            Date dateEnd = null;
                            try {
                                dateStart = dateFormat.parse(current.getString("start"));
                                dateEnd = dateFormat.parse(current.getString("end"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Integer state = 0;
                            if (dateStart != null && dateEnd != null) {
                                Calendar startTimeevent = new GregorianCalendar();
                                startTimeevent.setTime(dateStart);
                                Calendar endTimeevent = new GregorianCalendar();
                                endTimeevent.setTime(dateEnd);
                                Calendar startTimeAux = null;
                                Calendar endTimeAux = null;
                                boolean ok = true;
                                // Compares the block's original start and end, not the clipped
                                // values, against each own booking, so a later match can overwrite
                                // an earlier clip. A block that only touches a booking, such as
                                // 11:00-12:00 next to 10:00-11:00, matches no case and is kept
                                // whole.
                                for(Reservation reservation : ownReservations){
                                    /**
                                     * event e o ownreservation iguais
                                     */
                                    if(dateStart.equals(reservation.start.getTime()) && dateEnd.equals(reservation.end.getTime()) ){
                                        // A block identical to an own booking is dropped, because
                                        // the booking's own event already covers that time.
                                        ok = false;
                                        break;
                                    }
                                    /**
                                     * event começa dentro do ownreservation
                                     */
                                    else if(dateEnd.after(reservation.end.getTime()) && dateStart.equals(reservation.start.getTime())
                                            || dateEnd.after(reservation.end.getTime()) && dateStart.before(reservation.end.getTime()) && dateStart.after(reservation.start.getTime())) {
                                        // Block 10:00-11:00 with booking 09:30-10:30: the block
                                        // starts inside the booking and ends after it, so it now
                                        // starts at 10:30.
                                        startTimeevent.setTime(reservation.end.getTime());

                                    }
                                    /**
                                     * event acaba dentro do ownreservation
                                     */
                                    else if(dateStart.before(reservation.start.getTime()) && dateEnd.equals(reservation.end.getTime())
                                            || dateStart.before(reservation.start.getTime()) && dateEnd.before(reservation.end.getTime()) && dateEnd.after(reservation.start.getTime())) {
                                        // Block 10:00-11:00 with booking 10:30-11:30: the block
                                        // ends inside the booking, so it now ends at 10:30.
                                        endTimeevent.setTime(reservation.start.getTime());

                                    }
                                    /**
                                     * Ownreservation está dentro de event
                                     */
                                    else if(dateStart.before(reservation.start.getTime()) && dateEnd.after(reservation.end.getTime())){
                                        // Booking 10:15-10:45 inside block 10:00-11:00 splits the
                                        // block. The first piece ends at 10:15, and the range from
                                        // startTimeAux to endTimeAux, 10:45-11:00, becomes a
                                        // second event further down.
                                        endTimeevent.setTime(reservation.start.getTime());
                                        startTimeAux = new GregorianCalendar();
                                        startTimeAux.setTime(dateStart);
                                        endTimeAux = new GregorianCalendar();
                                        endTimeAux.setTime(dateEnd);
                                        startTimeAux.setTime(reservation.end.getTime());
                                    }
                                    /**
                                     * caso para o qual nenhum dos outros funciona começar no mesmo sitio
                                     * terminar no mesmo sitio
                                     */
                                    else if(dateStart.equals(reservation.start.getTime())
                                            || dateEnd.equals(reservation.end.getTime())
                                            || dateStart.after(reservation.start.getTime()) && dateStart.before(reservation.end.getTime())
                                            || dateEnd.after(reservation.start.getTime()) && dateEnd.before(reservation.end.getTime())){
                                        // The remaining overlaps drop the block. Examples are a
                                        // shorter block with the same start (10:00-10:30 against
                                        // booking 10:00-11:00) and a block lying entirely inside a
                                        // booking.
                                        ok =false;
                                        break;
                                    }
                                }
                                if(!ok)
                                    continue;

                                /**
                                 * Logica para saber o estado
                                 */
                                int numberOfOccurences = nReservationsBloco;

                                // The state is derived from booked over capacity for the block.
                                int colorRes=-1;
                                int lotacao = lotacaoTotalGinasio;
                                // With calPercentage 0.5: 6 of 20 gives 0.3 and state 1, 12 of 20
                                // gives 0.6 and state 2, and 20 of 20 gives 1.0 and state 3. A
                                // capacity of 0 gives Infinity or NaN; both fail the first two
                                // tests and become state 3.
                                float percentage = (float)numberOfOccurences/(float)lotacao;
                                if (percentage >= 0.0f && percentage < calPercentage) {
                                    colorRes = R.color.gym_reservation_state_1;
                                    state = 1;
                                } else if (percentage >= calPercentage && percentage < 1.0f) {
                                    colorRes = R.color.gym_reservation_state_2;
                                    state = 2;
                                } else {
                                    colorRes = R.color.gym_reservation_state_3;
                                    state = 3;
                                }
                                int color = ContextCompat.getColor(getContext(), colorRes);
                                // The block's event carries its booking count, capacity and state
                                // in a Reservation, which the click handler reads.
                                Reservation reservation = new Reservation(startTimeevent,endTimeevent, periodDuration,nReservationsBloco,lotacaoTotalGinasio,state);
                                WeekViewEvent event = new WeekViewEvent(idInt, "", startTimeevent, endTimeevent);
                                event.setReservation(reservation);
                                event.setColor(color);
                                // Outside the booking window the block becomes state -1 with a
                                // fixed color, overwriting the state set above. This covers a
                                // start at or before preReservationStart and a start exactly at
                                // preReservationEnd.
                                if(!startTimeevent.after(preReservationStart) || !startTimeevent.before(preReservationEnd)) {
                                    reservation.state = -1;
                                    event.setColor(Color.parseColor("#3c3c3c"));
                                }
                                eventsTemp.add(event);

                                // Second piece of a split block. It gets the same counts, state,
                                // color and id as the first, and the same window check on its own
                                // start.
                                if (startTimeAux != null) {
                                    int clr = color;
                                    Reservation reservation2 = new Reservation(startTimeAux,endTimeAux, periodDuration,nReservationsBloco,lotacaoTotalGinasio,state);
                                    WeekViewEvent event2 = new WeekViewEvent(idInt, "", startTimeAux, endTimeAux);
                                    event2.setReservation(reservation2);
                                    event2.setColor(clr);
                                    if(!startTimeAux.after(preReservationStart) || !startTimeAux.before(preReservationEnd)) {
                                        reservation2.state = -1;
                                        event2.setColor(Color.parseColor("#3c3c3c"));
                                    }
                                    eventsTemp.add(event2);
                                }

                            }

                        }
                        // events keeps the raw list for the key. filterEvents then publishes it to
                        // eventsFiltered and schedules the refresh.
                        events.put(str, eventsTemp);
                        filterEvents(str);
                    }
                    else{
                        // A reply whose flag is not 1 shows the server's title and message. If the
                        // day was loaded before, its emptied lists stay cached.
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title,message);
                        progressDialog.dismiss();
                    }
                }
                catch (JSONException e) {
                    // Also reached when any block or booking lacks a required field, since the
                    // whole reply is abandoned.
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                    e.printStackTrace();
                }


            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }

        });



    }

    /**
     * Resets lotacaoTempoReal first, so that after a hide here the no-argument overload also
     * hides. With both counts present and shouldShow true, asPercentage, hideTotal and
     * lastUpdateDate are also read. A missing flag throws JSONException to the caller.
     */
    public void setUpLiveLotations(JSONObject jsonObject,boolean shouldShow) throws JSONException {
        lotacaoTempoReal = null;
        if(jsonObject.has("lotacaoTempoReal") &&  jsonObject.has("lotacaoMaximaTempoReal") && shouldShow){
            lotacaoTempoReal = jsonObject.getInt("lotacaoTempoReal");
            lotacaoMaximaTempoReal =  jsonObject.getInt("lotacaoMaximaTempoReal");
            asPercentage = jsonObject.getInt("asPercentage");
            hideTotal = jsonObject.getInt("hideTotal");
            try {
                // An unparseable date leaves lastUpdateDateDate null, so the label shows the text
                // without a date and time.
                lastUpdateDateDate = simpleDateFormatDataBase.parse(jsonObject.getString("lastUpdateDate"));
            } catch (ParseException e) {
                lastUpdateDateDate = null;
                e.printStackTrace();
            }
            setUpLiveLotations();
        }
        else{
            hideLiveLotation();
        }
    }

    /**
     * Redraws from stored values only, which lets onCreateView restore a rebuilt view without a
     * request.
     */
    public void setUpLiveLotations(){
        if(lotacaoTempoReal != null && lotacaoMaximaTempoReal != null && lastUpdateDateDate != null){
            String date = simpleDateFormatDateDisplay.format(lastUpdateDateDate);
            String time = simpleDateFormatHour.format(lastUpdateDateDate);

            textViewLastUpdate.setText(String.format(getString(R.string.reservation_fragment_2),date,time));


        }
        else if(lotacaoTempoReal != null && lotacaoMaximaTempoReal != null){
            textViewLastUpdate.setText(R.string.reservation_fragment_3);

        }

        if(lotacaoTempoReal != null && lotacaoMaximaTempoReal != null) {
            // 45 of 150 gives 0.3 and an int of 30, which is state 1's color when calPercentage is
            // 0.5. A capacity of 0 gives Infinity, which casts to Integer.MAX_VALUE, or NaN, which
            // casts to 0; both use state 3's color.
            float percentage = ((float) lotacaoTempoReal.intValue() / (float) lotacaoMaximaTempoReal.intValue());
            int asPercentageInt = (int) (percentage*100.0f);
            int color = 0;
            if (percentage >= 0.0f && percentage < calPercentage) {
                color = R.color.gym_reservation_state_1;
            } else if (percentage >= calPercentage && percentage < 1.0f) {
                color = R.color.gym_reservation_state_2;
            } else {
                color = R.color.gym_reservation_state_3;
            }
            int clr = ContextCompat.getColor(getContext(), color);
            Drawable progress = progressBar.getProgressDrawable();
            // MULTIPLY tints the existing progress drawable with the state color, and the same
            // drawable is set back on the bar.
            progress.setColorFilter(clr, PorterDuff.Mode.MULTIPLY);
            progressBar.setProgressDrawable(progress); // set the drawable

            // asPercentage 1 shows "30%", and otherwise the raw count "45" is shown. The bar
            // always receives the percentage.
            if (asPercentage == 1) {
                textViewLotation.setText(asPercentageInt + "%");
            } else {
                textViewLotation.setText(lotacaoTempoReal + "");
            }
            textViewMaxLotation.setText(String.format(getString(R.string.reservation_fragment_4),lotacaoMaximaTempoReal));
            progressBar.setProgress(asPercentageInt);
            showLiveLotation();

        }
        else{
            hideLiveLotation();
        }
    }



    /**
     * Copies the day's events into a fresh list under the same key. All-day and timed events are
     * both kept, so the copy holds every event in order. The key is replaced before
     * checkIfComplete schedules the refresh.
     */
    private void filterEvents(String str) {
        List<WeekViewEvent> events2 = new ArrayList<>();
        eventsFiltered.put(str, events2);
        for(WeekViewEvent event : events.get(str)){
            if(event.isAllDay()){
                eventsFiltered.get(str).add(event);
            }
            else{
                eventsFiltered.get(str).add(event);
            }
        }
        checkIfComplete();

    }
    /**
     * Countdown shared by all checkIfComplete calls. It starts at 2 and stays at 0 once reached.
     */
    int n = 2;
    /**
     * Posts to a Handler on the calling thread's looper, so the count and refresh run after the
     * current callback returns. The first completed day only lowers n to 1. From the second on,
     * each call refreshes the week view and dismisses the progress dialog.
     */
    public void checkIfComplete(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                if(n!=0)
                    n--;
                if (n == 0)
                {
                    mWeekView.notifyDatasetChanged();
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Event id counter, increased once per booking entry and once per block.
     */
    Integer idInt = 0;


    /**
     * Listeners
     */
    /**
     * Event click listener: opens the reservation dialog
     */
    int choosenIndex = 0;
    /**
     * Full blocks (state 3) and blocks outside the booking window (state -1) ignore clicks. State
     * 0, an own booking, offers cancellation. Any other state offers a booking with a choice of
     * duration.
     */
    CustomWeekViewGymReservations.EventClickListener mEventClickListener = new CustomWeekViewGymReservations.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {



            final Reservation reservation = event.getReservation();

            if(reservation.state != 3 && reservation.state != -1) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogView = inflater.inflate(R.layout.dialog_spinner, null);

                dialogBuilder.setTitle(String.format(getString(R.string.reservation_fragment_5),descricaoTiposReserva));

                final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
                final TextView textView = (TextView) dialogView.findViewById(R.id.textView);

                String positiveMessage;
                // For a booking with a single option, the spinner is hidden and choosenIndex keeps
                // its current value, which getMessage and addGenericReservation read. With several
                // options, each selection updates choosenIndex and the message.
                if(reservation.state != 0){
                    textView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                    if (opcoesDuracaoList.size() == 1) {
                        spinner.setVisibility(View.GONE);
                    } else {
                        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, opcoesDuracaoList);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(arrayAdapter);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                // choosenIndex is a field that is not reset per dialog, so the
                                // last selection carries over to the next dialog and to
                                // deleteReservation.
                                choosenIndex = position;
                                textView.setText(getMessage(reservation));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }

                        });
                    }
                    textView.setText(getMessage(reservation));
                    positiveMessage = getString(R.string.reservation_fragment_6);
                }
                else{

                    // An own booking shows its details without a duration choice.
                    textView.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    textView.setText(getMessage(reservation));
                    positiveMessage = getString(R.string.reservation_fragment_7);
                }


                dialogBuilder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The state is tested again when the button is pressed. A booking goes
                        // straight to the server, while a cancellation goes through a second
                        // confirmation in deleteReservation.
                        if (reservation.state != 0) {
                            addGenericReservation(reservation);
                        } else
                            deleteReservation(reservation);
                    }
                });

                dialogBuilder.setNegativeButton(R.string.reservation_fragment_8, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int wich) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setView(dialogView);
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        }
    };

    /**
     * Builds the dialog text from the reservation's state. Any exception, for example from an
     * empty durationsList, yields an empty string.
     */
    public String getMessage(final Reservation reservation){
        try {
            if (reservation.state != 0) {
                String date = simpleDateFormatDateDisplay.format(reservation.start.getTime());
                String startTime = simpleDateFormatHour.format(reservation.start.getTime());
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(reservation.start.getTime());
                // A booking ends at the start plus the selected option's minutes, so 18:00 with 45
                // gives 18:45.
                endCal.add(Calendar.MINUTE, durationsList.get(choosenIndex));
                String endTime = simpleDateFormatHour.format(endCal.getTime());

                return String.format(getString(R.string.reservation_fragment_9), descricaoTiposReserva.toLowerCase(), date, startTime, endTime);
            } else {
                // For an own booking, the check-in window runs from inicioReserva to fimReserva
                // minutes after the start. With a start of 18:00, -15 and 10, it is 17:45 to
                // 18:10. Only pre-bookings show it.
                Calendar startInCal = Calendar.getInstance();
                startInCal.setTime(reservation.start.getTime());
                startInCal.add(Calendar.MINUTE, inicioReserva);
                Calendar endInCal = Calendar.getInstance();
                endInCal.setTime(reservation.start.getTime());
                endInCal.add(Calendar.MINUTE, fimReserva);


                String dateReal = simpleDateFormatDateDisplay.format(reservation.start.getTime());
                String startTimeReal = simpleDateFormatHour.format(reservation.start.getTime());
                String endTimeReal = simpleDateFormatHour.format(reservation.end.getTime());
                String dateInConf = simpleDateFormatDateDisplay.format(startInCal.getTime());
                String startTimeInConf = simpleDateFormatHour.format(startInCal.getTime());
                String endTimeInConf = simpleDateFormatHour.format(endInCal.getTime());

                StringBuilder message = new StringBuilder();

                message.append(getString(R.string.reservation_fragment_10));
                // The status label depends on definitive. It comes before the date and times, and
                // the ending text depends on definitive too.
                if (reservation.definitive) {
                    message.append(getString(R.string.reservation_fragment_11));
                } else {
                    message.append(getString(R.string.reservation_fragment_12));
                }

                message.append(getString(R.string.reservation_fragment_13));
                message.append(dateReal);
                message.append(getString(R.string.reservation_fragment_14));
                message.append(startTimeReal);
                message.append(getString(R.string.reservation_fragment_15));
                message.append(endTimeReal);
                if (reservation.definitive) {
                    message.append(getString(R.string.reservation_fragment_16));
                } else {
                    message.append(getString(R.string.reservation_fragment_17));
                    message.append(startTimeInConf);
                    message.append(getString(R.string.reservation_fragment_18));
                    message.append(endTimeInConf);

                }

                return message.toString();
            }
        }
        catch (Exception e){
            return "";
        }
    }

    /**
     * Books from the block's start for the selected option's length. It returns without a request
     * when there are no gyms or choosenIndex is past the options, for example index 0 against an
     * empty list.
     */
    public void addGenericReservation(final Reservation reservation){
        if(gymIds.size() == 0 || choosenIndex >= durationsList.size())
            return;
        progressDialog.show();
        // Times are sent as yyyy-MM-dd HH:mm:ss. The end comes from the option, not from the
        // block, so a 60-minute option on a 30-minute block still ends 60 minutes after the start.
        String start = simpleDateFormatDataBase.format(reservation.start.getTime());
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(reservation.start.getTime());
        endCal.add(Calendar.MINUTE,durationsList.get(choosenIndex));
        String end = simpleDateFormatDataBase.format(endCal.getTime());
        // A JSON error while filling the body is only logged, and whatever was filled is still
        // sent.
        JSONObject reservationDataJsonObject = new JSONObject();
        try {
            reservationDataJsonObject.put("fk_numSocio",prefs.getString("numSocio",""));
            reservationDataJsonObject.put("data_reserva",start);
            reservationDataJsonObject.put("dataFimReserva",end);
            reservationDataJsonObject.put("fk_idGinasio",gymIds.get(currentGymIndex));
            reservationDataJsonObject.put("fk_idTiposReserva",idTiposReserva);
            reservationDataJsonObject.put("fk_idOpcoesReserva",idOpcoesReservaList.get(choosenIndex));
            reservationDataJsonObject.put("modoReserva",1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is the JSON text encoded as UTF-8 and posted against Constants.BASE_URL.
        StringEntity params  = new StringEntity(reservationDataJsonObject.toString(),"UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL,"apiCalendarAndSchedule.php?method=addGenericReservation",params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String responseString = "";
                try {
                    responseString = new String(bytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if(jsonObject.has("status")){
                        if(jsonObject.getInt("status") <200 || jsonObject.getInt("status") >299){
                            /**
                             * Init Token Observer
                             */
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                            // Remembers request 4 with the reservation, so the same booking is
                            // sent again after the token refresh.
                            requestToReload = 4;
                            reservationToReload = reservation;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);


                            return;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // The flag is only parsed, so a non-integer value jumps to the
                    // communication-error dialog. Otherwise the server's title and message are
                    // shown whatever the flag is.
                    String successAddGenericReservation = jsonObject.getString("successAddGenericReservation");
                    Integer successAddGenericReservationInt = Integer.parseInt(successAddGenericReservation);

                    String title = jsonObject.getString("title");
                    String message = jsonObject.getString("message");
                    showAlertDialogMessage(title,message);

                    // Removing the day's keys, rather than clearing their lists, makes the next
                    // load of that day call getData. ownReservations is cleared so its bookings
                    // are rebuilt from that reply.
                    String str = "" + reservation.start.get(Calendar.YEAR) + "" +reservation.start.get(Calendar.DAY_OF_YEAR);

                    events.remove(str);
                    eventsFiltered.remove(str);
                    ownReservations.clear();
                    mWeekView.notifyDatasetChanged();
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Asks for confirmation first and sends the request only from the Yes button.
     * setCancelable(false) means the back key or an outside touch cannot dismiss it.
     */
    public void deleteReservation(final Reservation reservation) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(String.format(getString(R.string.reservation_fragment_5),descricaoTiposReserva));
        String preInfo ="";
        if(reservation.definitive)
            preInfo = getString(R.string.reservation_fragment_11);
        else
            preInfo = getString(R.string.reservation_fragment_12);
        String date = simpleDateFormatDateDisplay.format(reservation.start.getTime());
        String startTime = simpleDateFormatHour.format(reservation.start.getTime());
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(reservation.start.getTime());
        // The end time shown comes from the current duration option when one exists, otherwise
        // from reservation.end.
        if (choosenIndex < durationsList.size())
            endCal.add(Calendar.MINUTE,durationsList.get(choosenIndex));
        else
            endCal.setTime(reservation.end.getTime());
        String endTime = simpleDateFormatHour.format(endCal.getTime());


        // Shows the status label and the time range computed above.
        builder.setMessage(String.format(getString(R.string.reservation_fragment_19),preInfo,startTime,endTime));

        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject reservationDataJsonObject = new JSONObject();
                try {
                    JSONObject reservationDataInnerJsonObject = new JSONObject();
                    reservationDataInnerJsonObject.put("id",reservation.id);
                    reservationDataJsonObject.put("reservationData",reservationDataInnerJsonObject);
                    // modoReserva is 2 for a confirmed booking and 1 for a pre-booking. Only the
                    // id is sent inside reservationData.
                    if(reservation.definitive)
                        reservationDataJsonObject.put("modoReserva",2);
                    else
                        reservationDataJsonObject.put("modoReserva",1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringEntity params  = new StringEntity(reservationDataJsonObject.toString(),"UTF-8");

                progressDialog.show();
                RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)
                        .getString("accessToken", "accessToken");
                RestClient.postJson(getContext(), Constants.BASE_URL,"apiCalendarAndSchedule.php?method=deleteRoomReservation",params,new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {

                        String responseString = "";
                        try {
                            responseString = new String(bytes,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if(jsonObject.has("status")){
                                if(jsonObject.getInt("status") <200 || jsonObject.getInt("status") >299){
                                    /**
                                     * Init Token Observer
                                     */
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                                    // Request 5 is replayed through deleteReservation, so the
                                    // member is asked to confirm again after the token refresh.
                                    requestToReload = 5;
                                    reservationToReload = reservation;
                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);


                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            String successDeleteReservation =  jsonObject.getString("successDeleteRoomReservation");
                            int successDeleteReservationInt = Integer.parseInt(successDeleteReservation) ;
                            // This branch removes the day's keys but does not dismiss the progress
                            // dialog; a later checkIfComplete with n at 0 does.
                            if(successDeleteReservationInt == 1){
                                String str = "" + reservation.start.get(Calendar.YEAR) + "" +reservation.start.get(Calendar.DAY_OF_YEAR);

                                events.remove(str);
                                eventsFiltered.remove(str);
                                ownReservations.clear();
                                mWeekView.notifyDatasetChanged();
                            }
                            else{
                                String title = jsonObject.getString("title");
                                String message = jsonObject.getString("message");
                                showAlertDialogMessage(title,message);
                                progressDialog.dismiss();
                            }
                            
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                            progressDialog.dismiss();
                        }

                    }
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                        progressDialog.dismiss();
                    }
                });
                // The confirmation closes as soon as the request is started, and the progress
                // dialog takes its place.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Plain alert used for server messages and communication errors. The OK listener is empty
     * because the button closes the dialog on its own.
     */
    public void showAlertDialogMessage(String title,String message){
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Token Observer
     */
    private Integer requestToReload = null;
    /**
     * Pending replay after a token refresh. requestToReload codes are 1 for configuration, 2 for
     * live occupancy, 3 for one day (with yearToReload and dayToReload), 4 for a booking and 5 for
     * a cancellation (with reservationToReload). Only one is held, so a later failure overwrites
     * an earlier one.
     */
    private Integer yearToReload = null;
    private Integer dayToReload = null;
    private Reservation reservationToReload = null;
    /**
     * State 1 replays the recorded request; any other state logs out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer tokenObserverState) {

        if(tokenObserverState == 1) {
            if(requestToReload != null) {
                if (requestToReload == 1) {
                    getCalendarConfigurations();
                }
                else if (requestToReload == 2) {
                    updateLiveLotations();
                }
                else if (requestToReload == 3 && yearToReload != null && dayToReload != null) {
                    getData(yearToReload, dayToReload);
                    yearToReload = null;
                    dayToReload = null;
                }
                else if (requestToReload == 4 && reservationToReload != null) {
                    addGenericReservation(reservationToReload);
                    reservationToReload = null;
                }
                else if (requestToReload == 5) {
                    if (reservationToReload != null) {
                        deleteReservation(reservationToReload);
                        reservationToReload = null;
                    }
                }
            }
            // Cleared after the replay call returns. A replayed request that fails again sets it
            // anew from its own callback.
            requestToReload = null;

        }
        else{
            ((MainActivity)getActivity()).logout();
        }
    }
}
