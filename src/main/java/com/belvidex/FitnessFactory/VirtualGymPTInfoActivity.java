/*
 * Loads one member's session periods, payments and reservations from a REST endpoint and shows,
 * for one chosen reservation type at a time, a count of reservations and a sorted list of that
 * type's periods. onCreateView binds the views and starts getClientPaymentsData, whose success
 * callback fills the periods map, the shared payment list and the shared reservation list, then
 * calls configChooseTypeButton and configLayout to draw the screen. A response status outside
 * 200–299 starts a token renewal instead, and onTokenChange repeats the load once it succeeds. The
 * options menu opens a filter dialog whose saved choices are handed to the current list adapter.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.ptInfo.CustomListPeriodsAdapter;
import com.belvidex.FitnessFactory.library.ptInfo.ListLooseReservations;
import com.belvidex.FitnessFactory.library.ptInfo.ListPayments;
import com.belvidex.FitnessFactory.library.ptInfo.PtPayment;
import com.belvidex.FitnessFactory.library.ptInfo.PtPeriod;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periods and reservations are only drawn after a successful load, since configLayout and
 * setAdapter read the type lists and the periods map that the load fills.
 */
public class VirtualGymPTInfoActivity extends Fragment implements TokenObserver{
    /**
     * The year picker in the filter dialog is limited to this range.
     */
    private static final int MIN_YEAR = 2016;
    private static final int MAX_YEAR = 2030;

    private CustomListPeriodsAdapter adapter;

    /**
     * The filter choices live on the fragment, so reopening the dialog shows the last confirmed
     * state; by default both active and inactive periods are shown and the date filter is off.
     */
    private Boolean fitroAtive = true;
    private Boolean fitroInative = true;
    private Boolean filterDate = false;

    /**
     * -1 means no month or year chosen yet; filter() replaces it with the current month and year
     * before filling the pickers.
     */
    private Integer filterMounth = -1;
    private Integer filterYear = -1;

    private TextView textViewVagas;
    private TextView textViewState;
    private LinearLayout linearLayoutLooseReservations;
    private ListView listViewPeriods;
    private TextView textViewChooseType;
    private ImageView imageViewChooseType;
    private ImageButton imageViewInfo;
    private RelativeLayout relativeLayoutChooseType;
    private ImageView imageViewLooseReservationArrow;

    private View rootView;
    /**
     * Keyed by idClientesPeriodosSessoes and rebuilt on each load; payments find their period here
     * to update its totals and to read its dates.
     */
    private HashMap<Integer,PtPeriod> periods;
    private String numSocio;
    private SharedPreferences prefs;

    /**
     * Index into both reservationTypesIds and reservationTypesDescs, which are filled in the same
     * order; null until the first load, then kept across reloads so the chosen type survives a
     * retry.
     */
    Integer selectedIndex = null;

    /**
     * Set only when a token renewal has been started, which tells onDestroy whether there is an
     * observer to remove.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Non-null while a load is waiting for a token renewal; onTokenChange reloads only in that
     * case.
     */
    private Integer requestToReload = null;

    /**
     * Parallel lists: the id and the description at the same position belong to the same
     * reservation type.
     */
    private ArrayList<Integer> reservationTypesIds;
    private ArrayList<String> reservationTypesDescs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.pt_periods_info, container, false);
        // Without this call the fragment's options menu, and so the filter item, is not created.
        setHasOptionsMenu(true);

        // The member number comes from the same preferences file that holds the access token; a
        // missing value gives an empty string.
        prefs = VirtualGymPTInfoActivity.this.getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio", "");

        // Views must be bound before the load starts, because the request's callback writes into
        // them.
        importarAssets(rootView);

        getClientPaymentsData();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pt_info_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.itemFilter){
            filter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches all data for the member in one GET request and rebuilds every local structure from
     * the response; also the retry action of the failure dialog and the reload step after a token
     * renewal.
     */
    public void getClientPaymentsData() {

        // A fresh map on each call, so a reload does not keep periods from an earlier response.
        periods = new HashMap<>();

        // Each shared list is removed and then taken again, so the rows added in the callback go
        // into the instance obtained here.
        ListPayments.removeSingletonInstance();
        final ListPayments listSingleton = ListPayments.getSingletonInstance();

        ListLooseReservations.removeSingletonInstance();
        final ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();

        RequestParams getParameters = new RequestParams();
        getParameters.put("fk_numSocio", numSocio);
        getParameters.put("newVersion",1);

        // The stored token is placed on RestClient before the call; with no stored token the
        // literal "accessToken" is sent.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiPTServices.php?method=getClientPaymentsDataMobile", getParameters, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseDetails) {
                // The member left the screen while the request ran.
                if (getActivity() == null) return;

                // If decoding fails this stays empty, both parses below throw, and the second
                // catch shows the retry dialog.
                String responseString = "";

                try {
                    responseString = new String(responseDetails, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response = new JSONObject(responseString);
                    // A status field such as 401 counts as an expired token; a response without a
                    // status field goes on to normal parsing.
                    if ( response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299) ) {

                        // The fragment registers for the renewal result, marks a reload as pending
                        // and stops here without parsing the rest of the response.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPTInfoActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),null);
                        return;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject response = new JSONObject(responseString);

                    // Anything but 1 shows the retry dialog; a missing flag throws JSONException
                    // and ends in the same dialog.
                    if(Integer.valueOf(response.getInt("successGetClientPaymentsData")) == 1){

                        reservationTypesIds = new ArrayList<>();
                        reservationTypesDescs = new ArrayList<>();

                        // Each absent array is left empty so its loop runs zero times.
                        JSONArray reservationTypesJson = new JSONArray();
                        if(response.has("typeOfReservation"))
                            reservationTypesJson = response.getJSONArray("typeOfReservation");

                        for (int i = 0; i < reservationTypesJson.length(); i++) {
                            JSONObject currentReservationType = reservationTypesJson.getJSONObject(i);

                            // Ids and descriptions are added together so their positions stay
                            // matched for selectedIndex.
                            reservationTypesIds.add(currentReservationType.getInt("idTipoPeriodoReserva"));
                            reservationTypesDescs.add(currentReservationType.getString("descricao"));
                        }


                        //Periods
                        JSONArray periodsJson = new JSONArray();
                        if(response.has("clientPeriods"))
                            periodsJson = response.getJSONArray("clientPeriods");

                        // Every period is stored both in the local map and, by id, in the shared
                        // payment list, so payments can be attached to it below.
                        for (int i = 0; i < periodsJson.length(); i++) {

                            JSONObject currentPeriod = periodsJson.getJSONObject(i);

                            Integer idClientesPeriodosSessoes = currentPeriod.getInt("idClientesPeriodosSessoes");
                            periods.put(idClientesPeriodosSessoes, new PtPeriod( idClientesPeriodosSessoes,
                                    currentPeriod.getString("dataInicial"),
                                    currentPeriod.getString("dataFinal"),
                                    currentPeriod.getInt("active"),
                                    currentPeriod.getInt("fk_idTipoPeriodoReserva"),
                                    currentPeriod.getInt("numTotalPagamentos")
                                    ));
                            // The period id is registered with the shared list before any payment
                            // for it is added in the next loop.
                            listSingleton.addPeriod(currentPeriod.getInt("idClientesPeriodosSessoes"));
                        }

                        //Payments
                        JSONArray payments = new JSONArray();
                        if(response.has("clientPayments"))
                            payments = response.getJSONArray("clientPayments");

                        // Each payment updates the totals of the period named by
                        // fk_idClientesPeriodosSessoes, which the period loop above must already
                        // have stored.
                        for (int i = 0; i < payments.length(); i++) {
                            JSONObject currentJSONPayment = payments.getJSONObject(i);

                            Integer idClientesPeriodosSessoes = currentJSONPayment.getInt("fk_idClientesPeriodosSessoes");
                            Integer idPagamentoSessoes = currentJSONPayment.getInt("idPagamentoSessoes");
                            Integer duracao = currentJSONPayment.getInt("duracao");
                            Integer numFuncionarioAtribuidor = currentJSONPayment.getInt("numFuncionarioAtribuidorSessao");
                            String dataRegisto =  currentJSONPayment.getString("dataRegisto");

                            // Three cases: inactive payments add only to totalInactive; active
                            // ones tied to a reservation id above 0 add to both totalReservations
                            // and totalSessions; other active ones add only to totalSessions.
                            // Example: one reserved, one unreserved and one inactive payment give
                            // 2 sessions, 1 reservation and 1 inactive.
                            String status;
                            if(currentJSONPayment.getInt("active") == 0) {
                                status = getString(R.string.inativated);
                                periods.get(idClientesPeriodosSessoes).totalInactive++;
                            }
                            else if(currentJSONPayment.getInt("fk_idReservasSessoesPT") > 0) {
                                status = getString(R.string.reserved);
                                periods.get(idClientesPeriodosSessoes).totalReservations++;
                                periods.get(idClientesPeriodosSessoes).totalSessions++;
                            }
                            else {
                                status = getString(R.string.not_reserved);
                                periods.get(idClientesPeriodosSessoes).totalSessions++;
                            }

                            String dataSessao = currentJSONPayment.getString("dataSessao");
                            String dataInativacao = currentJSONPayment.getString("dataInativacao");
                            String nicknameFuncSessao = currentJSONPayment.getString("nicknameFuncSessao");
                            Integer numFuncionarioSessao = 0;

                            // org.json returns the text "null" from getString for a JSON null, so
                            // such a value leaves the employee number at 0 instead of failing
                            // getInt.
                            if (!currentJSONPayment.getString("numFuncionarioSessao").equals("null"))
                                numFuncionarioSessao = currentJSONPayment.getInt("numFuncionarioSessao");


                            // A non-zero periodoAnterior is read here as a payment moved from an
                            // earlier period: it is stored twice, under the earlier period with
                            // kind 1 and the current period's dates, and under the current period
                            // with kind 2 and the earlier period's dates. Plain payments are
                            // stored once with kind 0.
                            if(currentJSONPayment.getInt("periodoAnterior") != 0){

                                String dataActual = null;
                                String dataAnterior = null;
                                // Dates are turned from server order into day-first order, so
                                // "2017-03-01" and "2017-03-31" become the label "01-03-2017 /
                                // 31-03-2017".
                                SimpleDateFormat oldDf = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat newDf = new SimpleDateFormat("dd-MM-yyyy");

                                try {
                                    // Both the current and the earlier period must be in the map,
                                    // since their start and end dates are read here.
                                    dataActual = newDf.format(oldDf.parse(periods.get(idClientesPeriodosSessoes).dataInicial))
                                            + " / "
                                            + newDf.format(oldDf.parse(periods.get(idClientesPeriodosSessoes).dataFinal));
                                    dataAnterior = newDf.format(oldDf.parse(periods.get(currentJSONPayment.getInt("periodoAnterior")).dataInicial))
                                            + " / "
                                            + newDf.format(oldDf.parse(periods.get(currentJSONPayment.getInt("periodoAnterior")).dataFinal));

                                }
                                catch (ParseException e) {
                                    // unparsable dates fall back to the raw values below
                                }
                                // A label left null by a parse failure is built from the raw
                                // server strings instead.
                                if(dataActual == null)
                                    dataActual = periods.get(idClientesPeriodosSessoes).dataInicial + " / " + periods.get(idClientesPeriodosSessoes).dataFinal;

                                if(dataAnterior == null)
                                    dataAnterior = periods.get(currentJSONPayment.getInt("periodoAnterior")).dataInicial + " - " + periods.get(currentJSONPayment.getInt("periodoAnterior")).dataFinal;

                                // The earlier period's copy carries the current period's dates as
                                // its last argument and null for the earlier-period dates.
                                listSingleton.addPayment(currentJSONPayment.getInt("periodoAnterior"),
                                        new PtPayment(  idPagamentoSessoes,
                                                currentJSONPayment.getInt("periodoAnterior"),
                                                duracao,
                                                numFuncionarioAtribuidor,
                                                dataRegisto,
                                                status,
                                                dataSessao,
                                                numFuncionarioSessao,
                                                nicknameFuncSessao,
                                                dataInativacao,
                                                1,
                                                null,
                                                dataActual
                                        ));

                                // The current period's copy carries the earlier period's dates and
                                // null in the last argument, the mirror of the copy above.
                                listSingleton.addPayment(idClientesPeriodosSessoes,
                                        new PtPayment(  idPagamentoSessoes,
                                                idClientesPeriodosSessoes,
                                                duracao,
                                                numFuncionarioAtribuidor,
                                                dataRegisto,
                                                status,
                                                dataSessao,
                                                numFuncionarioSessao,
                                                nicknameFuncSessao,
                                                dataInativacao,
                                                2,
                                                dataAnterior,
                                                null
                                        ));
                            }
                            else listSingleton.addPayment(idClientesPeriodosSessoes,
                                    new PtPayment(  idPagamentoSessoes,
                                            idClientesPeriodosSessoes,
                                            duracao,
                                            numFuncionarioAtribuidor,
                                            dataRegisto,
                                            status,
                                            dataSessao,
                                            numFuncionarioSessao,
                                            nicknameFuncSessao,
                                            dataInativacao,
                                            0,
                                            null,
                                            null
                                    ));
                        }

                        //Loose Reservations
                        JSONArray looseReservations = new JSONArray();
                        if(response.has("looseReservations"))
                            looseReservations = response.getJSONArray("looseReservations");

                        // Loose reservations are always shown as reserved, and they go into a
                        // single list not tied to any period.
                        for (int i = 0; i < looseReservations.length(); i++) {

                            JSONObject currentJSONReservation = looseReservations.getJSONObject(i);

                            String status = getString(R.string.reserved);

                            PtPayment currentReservation = new PtPayment(currentJSONReservation.getInt("duracao"),
                                    currentJSONReservation.getInt("fk_numFuncionarioAtribuidor"),
                                    currentJSONReservation.getInt("fk_numFuncionario"),
                                    status,
                                    currentJSONReservation.getString("nickname"),
                                    currentJSONReservation.getString("dataSessao"));

                            listLooseReservations.addLooseReservation(currentReservation);
                        }


                        //Other Reservations
                        JSONArray otherReservations = new JSONArray();
                        if(response.has("otherReservation"))
                            otherReservations = response.getJSONArray("otherReservation");

                        for (int i = 0; i < otherReservations.length(); i++) {

                            JSONObject currentJSONReservation = otherReservations.getJSONObject(i);
                            String status = getString(R.string.reserved);
                            Integer fk_numFuncionario;
                            fk_numFuncionario = 0;

                            // Same JSON null handling as above: a null employee number becomes 0.
                            if (!currentJSONReservation.getString("fk_numFuncionario").equals("null"))
                                fk_numFuncionario = currentJSONReservation.getInt("fk_numFuncionario");

                            PtPayment currentReservation = new PtPayment(currentJSONReservation.getString("descricaoOpcaoReserva"),
                                    currentJSONReservation.getInt("fk_numFuncionarioAtribuidor"),
                                    fk_numFuncionario,
                                    status,
                                    currentJSONReservation.getString("nickname"),
                                    currentJSONReservation.getString("data_reserva"));

                            // Other reservations are grouped by their reservation type id, which
                            // configLooseReservation uses to count them for the chosen type.
                            listLooseReservations.addOtherReservation(currentJSONReservation.getInt("idTipoPeriodoReserva"),currentReservation);
                        }

                        // Drawing happens only after every array is parsed; configChooseTypeButton
                        // sets selectedIndex before configLayout reads it.
                        configChooseTypeButton();
                        configLayout();

                    }
                    else{
                        showAlertDialogGetFailure(getString(R.string.warning), getString(R.string.request_not_completed));
                    }

                } catch (JSONException e) {
                    // Malformed JSON, or a missing field inside any array, drops the whole result
                    // and offers the same retry as a failed flag.
                    showAlertDialogGetFailure(getString(R.string.warning), getString(R.string.request_not_completed));
                    return;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorDetails, Throwable e) {
                // The callback may arrive after the fragment has left its activity; drawing is
                // skipped then.
                if (getActivity() == null) return;
                showAlertDialogGetFailure(getString(R.string.warning), getString(R.string.server_comunication_error_message));
            }
        });
    }

    /**
     * Picks the first type on the first load and keeps the current choice on reloads; with a
     * single type the chooser is not clickable and its arrow is hidden. Expects at least one
     * reservation type in the response.
     */
    public void configChooseTypeButton(){

        if (selectedIndex == null) {
            selectedIndex = 0;
            changeSpinnerText();
        }

        if(reservationTypesDescs.size() > 1) {

            relativeLayoutChooseType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Escolha um tipo de pagamento")

                            .setItems(reservationTypesDescs.toArray(new CharSequence[reservationTypesDescs.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the tapped row's position, which equals the index
                                    // in both parallel lists, so it can be used directly as
                                    // selectedIndex.
                                    selectedIndex = which;
                                    changeSpinnerText();
                                    configLayout();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        else imageViewChooseType.setVisibility(View.GONE);

    }

    /**
     * Shows the chosen type's description and, below Android O, shrinks the text until it fits the
     * screen width minus 20dp on each side; on O and later the text keeps its size.
     */
    public void changeSpinnerText(){
        textViewChooseType.setText(reservationTypesDescs.get(selectedIndex));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Example: a 1080-pixel-wide screen at density 3 gives dp2px(20) = 60, so allowedWidth
            // = 1080 - 120 = 960 pixels.
            int allowedWidth = metrics.widthPixels - (dp2px(20) * 2);
            float tempMedium = 11f;

            textViewChooseType.setTextSize(TypedValue.COMPLEX_UNIT_SP, tempMedium);
            // min is the pixel size of 11sp, read back after setting it, and serves as the lower
            // bound of the loop.
            float min = textViewChooseType.getTextSize();
            textViewChooseType.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            // measure(0, 0) measures with unspecified limits, giving the width the text wants on
            // one line.
            textViewChooseType.measure(0, 0);
            int max = textViewChooseType.getMeasuredWidth();
            float med = textViewChooseType.getTextSize();


            // Each pass lowers the size by 0.1 and measures again; if the size drops to the 11sp
            // bound first, the text is set to 11sp and the method returns even if it still does
            // not fit.
            while (max > allowedWidth) {

                med = med - 0.1f;

                if (med <= min) {
                    textViewChooseType.setTextSize(TypedValue.COMPLEX_UNIT_SP, tempMedium);
                    return;
                }
                textViewChooseType.setTextSize(med);
                textViewChooseType.measure(0, 0);
                max = textViewChooseType.getMeasuredWidth();
            }

        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel; for
     * example 20dp at density 2.625 gives 52.5 + 0.5 = 53.
     */
    protected int dp2px(int dp) {
        return (int) (dp * this.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Redraws the count and the list for the type at selectedIndex; called after a load and after
     * each choice in the type dialog.
     */
    public void configLayout() {
        configLooseReservation();
        setAdapter();
    }

    /**
     * Type id 1 gets the loose-session label, the info button and the count of loose reservations;
     * every other id gets the reserved label and the count of that type's other reservations.
     */
    public void configLooseReservation(){
        int fk_idTipoPeriodoReserva = reservationTypesIds.get(selectedIndex);


        if(fk_idTipoPeriodoReserva == 1){
            textViewState.setText(R.string.sessoes_soltas_label);
            imageViewInfo.setVisibility(View.VISIBLE);

            List reservations = ListLooseReservations.getSingletonInstance().getLooseReservations();

            //Bloco de Reservas Soltas
            textViewVagas.setText(String.valueOf(reservations.size()));
            // The arrow and the tap action appear only when there is something to open; the
            // listener is cleared otherwise so one set for an earlier type does not stay active.
            if (reservations.size() > 0) {
                imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The details screen opens without extras here, unlike the other branch
                        // and the list rows.
                        Intent i = new Intent(getContext(),VirtualGymPeriodDetailsActivity.class);
                        startActivity(i);
                    }
                });
            }
            else{
                linearLayoutLooseReservations.setOnClickListener(null);
                imageViewLooseReservationArrow.setVisibility(View.GONE);
            }
        }
        else{

            textViewState.setText(R.string.sessoes_reservadas_label);
            imageViewInfo.setVisibility(View.INVISIBLE);

            // temp stays 0 when the type has no grouped reservations, which then shows a count of
            // 0 and no tap action.
            int temp = 0;

            List reservations = ListLooseReservations.getSingletonInstance().getOtherReservations(fk_idTipoPeriodoReserva);
            if(reservations != null){
                textViewVagas.setText(String.valueOf(reservations.size()));
                temp = reservations.size();
            }
            else{
                textViewVagas.setText(String.valueOf(0));
            }
            if (temp > 0) {
                imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getContext(),VirtualGymPeriodDetailsActivity.class);
                        // The type id goes along so the details screen can show that type's
                        // reservations.
                        i.putExtra("fk_idTipoPeriodoReserva", fk_idTipoPeriodoReserva);
                        startActivity(i);
                    }
                });
            }
            else{
                linearLayoutLooseReservations.setOnClickListener(null);
                imageViewLooseReservationArrow.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Builds a new adapter from the periods of the chosen type, sorted by PtPeriod's own ordering;
     * only type 1 rows open the details screen.
     */
    public void setAdapter() {

        final int fk_idTipoPeriodoReserva = reservationTypesIds.get(selectedIndex);

        List<PtPeriod> listPeriods = new ArrayList<>(periods.values());
        final ArrayList<PtPeriod> itemsFiltered = new ArrayList<>();

        for (PtPeriod currentPeriod: listPeriods) {
            // Periods of every other type are left out, so switching type changes the rows without
            // reloading.
            if(currentPeriod.fk_idTipoPeriodoReserva == fk_idTipoPeriodoReserva) itemsFiltered.add(currentPeriod);
        }

        Collections.sort(itemsFiltered);

        adapter = new CustomListPeriodsAdapter(getContext(), itemsFiltered);
        listViewPeriods.setAdapter(adapter);

        if(fk_idTipoPeriodoReserva == 1){
            listViewPeriods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    Intent intent = new Intent(getContext(),VirtualGymPeriodDetailsActivity.class);
                    // itemsFiltered is the same list given to the adapter, so a tapped position
                    // indexes it directly.
                    intent.putExtra("idClientesPeriodosSessoes", itemsFiltered.get(position).idClientesPeriodosSessoes);
                    intent.putExtra("dataInicial", itemsFiltered.get(position).dataInicial);
                    intent.putExtra("dataFinal", itemsFiltered.get(position).dataFinal);
                    startActivity(intent);

                }
            });
        }
        else{
            // The row listener is cleared so rows of other types do nothing after a switch from
            // type 1.
            listViewPeriods.setOnItemClickListener(null);
        }
    }




    /**
     * Looks up every view the fragment updates and wires the info button, which shows the
     * loose-session explanation in a dialog.
     */
    private void importarAssets(View view) {
        listViewPeriods = (ListView) view.findViewById(R.id.listViewPeriods);
        textViewVagas = (TextView) view.findViewById(R.id.textViewVagas);
        textViewState = (TextView) view.findViewById(R.id.textViewState);
        linearLayoutLooseReservations = (LinearLayout) view.findViewById(R.id.linearLayoutLooseReservations);
        relativeLayoutChooseType = (RelativeLayout) view.findViewById(R.id.relativeLayoutChooseType);
        textViewChooseType = (TextView) view.findViewById(R.id.textViewChooseType);
        imageViewChooseType = (ImageView) view.findViewById(R.id.imageViewChooseType);
        imageViewLooseReservationArrow = (ImageView) view.findViewById(R.id.imageViewLooseReservationArrow);
        imageViewInfo = (ImageButton) view.findViewById(R.id.imageViewInfo);

        this.imageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

                builder.setTitle("Informa\u00e7\u00e3o");
                builder.setMessage(getString(R.string.loose_sessions_explanation));
                builder.setIcon(R.drawable.icon_info);
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }


    /**
     * The dialog cannot be dismissed by tapping outside; the yes button repeats the whole load and
     * the no button only closes it, leaving the screen as it was.
     */
    private void showAlertDialogGetFailure(String title, String message){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getClientPaymentsData();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Builds the filter dialog from the saved filter fields; the active and inactive choices and
     * the picked date are stored only on confirm.
     */
    private void filter() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        final View alertLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_period_filter_list, null);

        builder.setTitle("Escolha o(s) filtro(s) a aplicar:");

        final CheckBox checkboxAtive = (CheckBox) alertLayout.findViewById(R.id.checkboxAtive);
        checkboxAtive.setText(R.string.ative_period_filter_label);
        checkboxAtive.setChecked(fitroAtive);

        final CheckBox checkboxInative = (CheckBox) alertLayout.findViewById(R.id.checkboxInative);
        checkboxInative.setText(R.string.inative_period_filter_label);
        checkboxInative.setChecked(fitroInative);

        final CheckBox checkboxDateFilter = (CheckBox) alertLayout.findViewById(R.id.checkboxDateFiter);
        checkboxDateFilter.setText(R.string.period_date_filter_label);

        // The second call decides the date checkbox's starting state, which follows filterDate.
        checkboxDateFilter.setChecked(fitroInative);
        checkboxDateFilter.setChecked(filterDate);

        final NumberPicker picker_month = (NumberPicker) alertLayout.findViewById(R.id.picker_month);
        final NumberPicker picker_year = (NumberPicker) alertLayout.findViewById(R.id.picker_year);

        final LinearLayout linearLayoutDateFilter = (LinearLayout) alertLayout.findViewById(R.id.linearLayoutDateFilter);

        if(filterDate) linearLayoutDateFilter.setVisibility(View.VISIBLE);
        else linearLayoutDateFilter.setVisibility(View.GONE);

        // Toggling the date checkbox writes filterDate at once, before confirm or cancel.
        checkboxDateFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterDate = isChecked;

                if(isChecked){
                    linearLayoutDateFilter.setVisibility(View.VISIBLE);

                    Calendar calendar = Calendar.getInstance();
                    // Calendar months start at 0, so in March this gives 3; each time the box is
                    // ticked again the pickers reset to the current month and year.
                    filterMounth = calendar.get(Calendar.MONTH) + 1;
                    filterYear = calendar.get(Calendar.YEAR);

                    picker_month.setMinValue(1);
                    picker_month.setMaxValue(12);
                    picker_month.setValue(filterMounth);
                    picker_year.setMinValue(MIN_YEAR);
                    picker_year.setMaxValue(MAX_YEAR);
                    picker_year.setValue(filterYear);
                }
                else linearLayoutDateFilter.setVisibility(View.GONE);
            }
        });

        Calendar calendar = Calendar.getInstance();

        if(filterMounth == -1) filterMounth = calendar.get(Calendar.MONTH) + 1; //Mês começa no zero
        if(filterYear == -1) filterYear = calendar.get(Calendar.YEAR);



        // The pickers get their ranges and values even while hidden, so they hold valid values as
        // soon as the date box is ticked.
        picker_month.setMinValue(1);
        picker_month.setMaxValue(12);
        picker_month.setValue(filterMounth);
        picker_year.setMinValue(MIN_YEAR);
        picker_year.setMaxValue(MAX_YEAR);
        picker_year.setValue(filterYear);


        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Before the periods have loaded there is no list to filter.
                if (adapter == null) return;

                // The checkbox states are saved so the next dialog opens with them.
                fitroAtive = checkboxAtive.isChecked();
                fitroInative = checkboxInative.isChecked();

                // With the date filter on, the chosen month (1 to 12) and year are saved and
                // passed along; otherwise only the active and inactive flags are.
                if(filterDate) {
                    filterMounth = picker_month.getValue();
                    filterYear = picker_year.getValue();
                    adapter.filter(fitroAtive, fitroInative, filterMounth, filterYear);
                }
                else adapter.filter(fitroAtive, fitroInative);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(alertLayout);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onTokenChange(Integer tag) {

        if(tag == 1){
            if( requestToReload != null) getClientPaymentsData();
            // Clearing the flag makes later token notifications not reload again.
            requestToReload = null;

        }
        else ((MainActivity)getActivity()).logout();
    }

    // A token renewal still under way answers no screen that is gone.
    @Override
    public void onDestroy() {
        // The observer is registered only when a renewal was started, so there is nothing to
        // remove otherwise.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
        super.onDestroy();
    }
}
