/*
 * Lists one gym's group classes over a seven-day window starting today and lets the member book a
 * class, join or leave its waiting list and toggle favourites. onCreateView builds the date window
 * and calls getAllGym; that response picks the gym and calls getAllClasses, which fills
 * aulasDaSemana with one list per day offset, skips classes outside a holiday's hours and feeds
 * CustomListViewClassesAdapter. The field position is the day index that navigation, filtering and
 * booking payloads share. When a response carries a status outside 200–299, a request code is
 * stored, a new token is requested, and onTokenChange replays the call.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderImageGroupClass;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.CustomListViewClassesAdapter;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can report a token refresh through
 * onTokenChange. The fragment also passes itself to the CustomListViewClassesAdapter constructor.
 * Most state lives in fields that the asynchronous response handlers read and overwrite, so a
 * handler works with the values current when it runs, not the values current when its request was
 * sent.
 */
public class VirtualGymListClassesActivity extends Fragment implements TokenObserver {

    public String clientManager;
    /**
     * Created on first creation only. At the end of each successful class response it gets one
     * DisplayImage call per distinct image name, together with aulasDaSemana, so the image can be
     * matched back to the classes that use it.
     */
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    View rootView;
    /**
     * Static, so the value from the latest class response is shared by every instance of this
     * fragment. 0 selects the pre-reservation wording for makePreReserve's progress dialog and
     * success toast, and any other value selects the reservation wording.
     * showAlertDialogMessageReserve checks it against 1 to pick its positive button label.
     */
    public static int modoPreReserva;
    private LinearLayout BarraPrincipal;
    /**
     * Shows the classes of the selected day. It is set INVISIBLE when a response has no classes
     * and VISIBLE again by the next response that has some.
     */
    private ListView listViewHistory;
    /**
     * Distinct image names from the latest class response. It is recreated at the start of every
     * response handler, before the classes are parsed.
     */
    private ArrayList<String> arrayImagens;
    private ImageView previousButton, nextButton;
    /**
     * anoActual shows the selected date with DATE_FORMAT_ANO and mesActual its weekday with
     * DATE_FORMAT_MES. mostrarMensagemGinasioFechado parses the date back out of anoActual's text,
     * so that label must keep the DATE_FORMAT_ANO pattern.
     */
    private TextView anoActual, mesActual;
    /**
     * One slot for the current progress dialog. Each request replaces it, and each handler
     * dismisses whichever dialog is stored when the handler runs.
     */
    private ProgressDialog progressDialog;
    public CustomListViewClassesAdapter adapter;
    /**
     * Index of the displayed day in datasDisponiveis, where 0 is today. The same number, as a
     * string, is the key into aulasDaSemana. makePreReserve and addToWaitingList send the date at
     * this index. The navigation buttons keep it between 0 and datasDisponiveis.size() - 1.
     */
    private int position;
    /**
     * Member number read from preferences on first creation and sent as numSocio or fk_numSocio in
     * every request body or query built here.
     */
    private String numSocio;
    /**
     * This field and the three below are filled only when verificarPreReserva finds a reserved
     * class too close in time to the one being checked.
     */
    private String aulaPreReservada;
    private String horaPreReservaConsecutivasFrenteMinutos;
    private String horaPreReservaConsecutivasAtrasMinutos;
    private String horasAulaPreReserva;
    private ImageButton imageViewHideExpand;

    /**
     * Favourites-only flag passed to every adapter.filter call. The menu item and
     * startFavFilter/stopFavFilter change it.
     */
    private boolean favoritos = false;
    /**
     * Id of the selected gym. While getAllGym's loop runs it temporarily holds each listed gym's
     * id, and afterwards it is reset from currentGymIndex.
     */
    private int idGinasio = 0;
    private String nomeGinasio = "";

    /**
     * spinnerArray and spinnerArrayId are parallel lists: the name at index i belongs to the id at
     * index i. currentGymIndex and the gym dialog's `which` index into both.
     */
    private HashMap<Integer, String> spinnerGymMap = new HashMap<>();
    private ArrayList<String> spinnerArray = new ArrayList<>();
    private ArrayList<Integer> spinnerArrayId = new ArrayList<>();


    /**
     * Sorted ascending by TreeSet, so index 0 is the earliest date. It is indexed by copying it to
     * an array with toArray() on each access. configBarraInicial rebuilds it with seven entries.
     */
    public TreeSet<Date> datasDisponiveis;
    /**
     * Holidays from the latest class response, replaced with a new empty list at the start of each
     * getAllClasses call.
     */
    private ArrayList<HolidaysItem> arrayHolidays = new ArrayList<>();
    /**
     * limiteDiasPreRes is written to preferences from the class response.
     * limiteMinutosPreReservasConsecutivas keeps its previous value when a response does not set
     * it, and is null before any response sets it.
     */
    private int limiteDiasPreRes;
    private String limiteMinutosPreReservasConsecutivas, dataBloqueioPreReservasMobile;
    private Spinner spinnerGymName;

    /**
     * Pending-replay state for a token refresh. requestToReload holds 1 for getAllGym, 2 for
     * getAllClasses, 3 for makePreReserve, 4 for removeFromFav and 5 for add2Fav. The fields below
     * keep the arguments onTokenChange needs for that replay.
     */
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    private String idGinasioToReload = null;
    private ArrayList<ClassesItem> itemsToReload = null;
    private ClassesItem itemToReload = null;
    View viewToReload;
    /**
     * Position of the selected gym in spinnerArray and spinnerArrayId. It is kept across reloads
     * and chosen in getAllGym from the lastOpenReservesGym preference.
     */
    int currentGymIndex = 0;
    /**
     * Waiting-list labels reset from string resources at the start of each getAllClasses call and
     * replaced by the server's waitingListLabels when present. They are passed to the adapter only
     * when the adapter is first constructed.
     */
    String enterWaitingList;
    String leaveWaitingList;

    String waitingListIn;
    String waitingListOut;

    /**
     * Preferences file "com.virtualgym", holding numSocio, accessToken, lastOpenReservesGym and
     * the reservation limits written by getAllClasses.
     */
    SharedPreferences prefs;

    private RecyclerView listViewFilterCategories;
    /**
     * Rebuilt by each getAllClasses call: three fixed entries with ids 0, 1 and 2, then one entry
     * per distinct activity from ids 3 upward. configHorizontalFilter creates a new adapter over
     * it.
     */
    private ArrayList<Filter> filterArrayList;
    CustomHorizontalFilterAdapter customAdapterFilter;
    private TextView textViewGymAtual;

    /**
     * Both formats use the default locale. DATE_FORMAT_MES prints the weekday name followed by a
     * comma. DATE_FORMAT_ANO has the same pattern that mostrarMensagemGinasioFechado uses to parse
     * the label back, so the two must change together.
     */
    SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
    SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    private ArrayList<Integer> idAtividadesGrupoList;

    /**
     * True until the first class response is handled. onCreateView uses it to tell first creation
     * from a later call, in which it returns the saved rootView instead of setting up again. Each
     * handler that clears it also refreshes the options menu once.
     */
    boolean firsTime = true;

    /**
     * Day offsets already requested since the last revertArray. The navigation methods treat a day
     * as loaded if its offset is here or its list is non-empty, and they request only days that
     * are neither.
     */
    ArrayList<Integer> loadedPosition = new ArrayList<>();

    /**
     * yyyy-MM-dd date of the previous getAllClasses call, null before the first one. When the
     * current date differs, the day lists and the date window are rebuilt so that offset 0 is
     * today again.
     */
    String today = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated on every call, but on later calls the saved rootView is returned instead of
        // this view.
        View view = inflater.inflate(R.layout.list_classes, container, false);

        if (firsTime) {
            prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

            clientManager = null;
            position = 0;
            // MainActivity carries a class chosen on another screen when all three fields are set.
            // The start day index is then the whole-day distance from today to that class's date,
            // and the class is looked up after the first load.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null &&
                    mainActivity.fk_idFuncionariosAtividadesGrupo != null &&
                    mainActivity.data_atividade != null &&
                    mainActivity.Message != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dateFormatToWork = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDate;
                try {
                    currentDate = dateFormat.format(new Date());
                    Calendar today = Calendar.getInstance();
                    today.setTime(dateFormat.parse(currentDate));

                    today.set(Calendar.MILLISECOND, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.HOUR, 0);

                    Calendar otherDay = Calendar.getInstance();
                    otherDay.setTime(dateFormat.parse(mainActivity.data_atividade));

                    otherDay.set(Calendar.MILLISECOND, 0);
                    otherDay.set(Calendar.SECOND, 0);
                    otherDay.set(Calendar.MINUTE, 0);
                    otherDay.set(Calendar.HOUR, 0);

                    // Both calendars come from date-only strings, so their difference is a whole
                    // number of days. For example, two days ahead gives 172800000 / 86400000 =
                    // 2.0, cast to position 2. A past date gives a negative index.
                    position = (int) ((otherDay.getTimeInMillis() - today.getTimeInMillis()) / (1000F * 60 * 60 * 24));

                } catch (ParseException e) {
                    // An unparsable date leaves position at 0, so the list opens on today.
                    e.printStackTrace();
                }


            }

            // Importar Assets do layout inicial
            importarAssets(view);

            // Configurar a barra inicial
            configBarraInicial();

            // Instanciar LazyLoadday Imagens
            imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getActivity().getApplicationContext());

            //Obtemos o numSocio da preferencia
            numSocio = prefs.getString("numSocio", "");

            // Boolean para o filtro dos favoritos
            favoritos = false;

            // Hidden only briefly: getAllGym makes the bar visible at the start of its call.
            BarraPrincipal.setVisibility(View.GONE);

            // Starts the load chain. The gym list arrives asynchronously and its handler calls
            // getAllClasses, so nothing below may rely on classes being loaded.
            getAllGym();

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButton();
                }
            });

            // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this
            // fragment.
            setHasOptionsMenu(true);

            // Kept so later calls can return the same hierarchy, with the bound fields and
            // adapters still attached.
            rootView = view;
            return view;

        } else {
            // On re-entry, another screen may have changed lastOpenReservesGym. When the stored id
            // differs and is one of the listed gyms, the fragment switches to it and does a full
            // reload. A stored id not in spinnerArrayId leaves the current gym unchanged.
            if (idGinasio != prefs.getInt("lastOpenReservesGym", 0)) {
                for (int i = 0; i < spinnerArrayId.size(); i++) {
                    if (spinnerArrayId.get(i) == prefs.getInt("lastOpenReservesGym", 0)) {
                        currentGymIndex = i;
                        idGinasio = spinnerArrayId.get(currentGymIndex);
                        prefs.edit().putInt("lastOpenReservesGym", idGinasio).apply();
                        textViewGymAtual.setText(spinnerArray.get(currentGymIndex));
                        getAllClasses(String.valueOf(idGinasio));
                        break;
                    }
                }
            }
            return rootView;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.classes_menu, menu);
        // The gym chooser appears only when there are at least two gyms. getAllGym calls
        // invalidateOptionsMenu after filling spinnerArrayId, so this runs again with the real
        // count.
        menu.findItem(R.id.calendartype_filter).setVisible(spinnerArrayId.size() > 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Picking a gym updates the index, the id, the preference and the label. The reload is
        // left to MainActivity.reloadOnlineReservs rather than calling getAllClasses here.
        if (id == R.id.calendartype_filter) {
            AlertDialog.Builder builderDialogType = new AlertDialog.Builder(getActivity());
            builderDialogType.setTitle(getString(R.string.choose_gym_label) + getString(R.string.choose_gym_label_1));

            builderDialogType.setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentGymIndex = which;
                    idGinasio = spinnerArrayId.get(currentGymIndex);
                    prefs.edit().putInt("lastOpenReservesGym", idGinasio).apply();
                    textViewGymAtual.setText(spinnerArray.get(currentGymIndex));
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).reloadOnlineReservs();
                    }
                }
            });

            AlertDialog alertDialogType = builderDialogType.create();
            alertDialogType.show();
            return true;
        } else if (id == R.id.classes_favoritos) {
            // The flag is flipped before startFavFilter or stopFavFilter sets it again, so both
            // paths end with favoritos matching the icon just set.
            favoritos = !favoritos;

            if (favoritos) {
                item.setIcon(R.drawable.favorite_bar_button);
                startFavFilter();
            } else {
                item.setIcon(R.drawable.not_favorite_bar_button);
                stopFavFilter();
            }

            return true;

        } else if (id == R.id.refresh) {
            // A full reload: all day lists are cleared and the current day is fetched again. This
            // branch falls through to super instead of returning true.
            getAllClasses(String.valueOf(idGinasio));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every view field used by the other methods, so it must run before configBarraInicial's
     * users, getAllGym and the click listeners touch those fields.
     */
    public void importarAssets(View view) {
        BarraPrincipal = (LinearLayout) view.findViewById(R.id.BarraPrincipal);
        listViewHistory = (ListView) view.findViewById(R.id.listHistory);
        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        anoActual = (TextView) view.findViewById(R.id.anoActual);
        mesActual = (TextView) view.findViewById(R.id.mesActual);
        listViewFilterCategories = (RecyclerView) view.findViewById(R.id.listViewFilterCategories);
        textViewGymAtual = (TextView) view.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(getContext(), textViewGymAtual, R.drawable.location_square, 50);

        imageViewHideExpand = (ImageButton) view.findViewById(R.id.imageViewHideExpand);

        // Expands only when both the filter strip and the gym label are GONE. Any other
        // combination collapses both, so a mixed state resolves to collapsed on the first tap.
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listViewFilterCategories.getVisibility() == View.GONE && textViewGymAtual.getVisibility() == View.GONE) {
                    listViewFilterCategories.setVisibility(View.VISIBLE);
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                } else {
                    listViewFilterCategories.setVisibility(View.GONE);
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to 0 for Monday through 6 for Sunday; Wednesday, for example,
     * gives 2. getAllClasses subtracts this from each class's dia_semana to get the day offset
     * used as the key into aulasDaSemana.
     */
    private int getWeekDay() {
        Calendar cal = Calendar.getInstance();
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Moves one day back. The day is shown from its cached list when it was requested before or
     * already has classes; otherwise it is fetched, and the response redraws the labels. At index
     * 0 the button does nothing.
     */
    private void previousButton() {

        if (position != 0) {
            position--;
            if (loadedPosition.contains(position) || aulasDaSemana.get(String.valueOf(position)).size() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date) datasDisponiveis.toArray()[position]);
                int dayofMonth = cal.get(Calendar.DAY_OF_MONTH);

                // The labels, adapter filter and closure dialog all take their date from the new
                // position, so position must be updated before these lines.
                anoActual.setText(DATE_FORMAT_ANO.format(datasDisponiveis.toArray()[position]));
                mesActual.setText(DATE_FORMAT_MES.format(datasDisponiveis.toArray()[position]));

                if (adapter != null) {
                    adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);
                }

                // At the first day the back arrow turns grey. Stepping back to index size - 2
                // restores the forward arrow that reaching the last day had greyed.
                if (position == 0) {
                    previousButton.setImageResource(R.drawable.bt_previous_grey);
                }
                if (position == datasDisponiveis.size() - 2) {
                    nextButton.setImageResource(R.drawable.bt_next_musc);
                }

                mostrarMensagemGinasioFechado();

            } else {
                getAllClasses(String.valueOf(idGinasio), String.valueOf(position));
            }
        }
    }

    /**
     * Mirror of previousButton: moves one day forward unless already on the last index, which is 6
     * for the seven-day window. Unloaded days are fetched instead of shown.
     */
    private void nextButton() {
        if (position != (datasDisponiveis.size() - 1)) {
            position++;
            if (loadedPosition.contains(position) || aulasDaSemana.get(String.valueOf(position)).size() != 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date) datasDisponiveis.toArray()[position]);

                int dayofMonth = cal.get(Calendar.DAY_OF_MONTH);

                anoActual.setText(DATE_FORMAT_ANO.format(datasDisponiveis.toArray()[position]));
                mesActual.setText(DATE_FORMAT_MES.format(datasDisponiveis.toArray()[position]));

                if (adapter != null) {
                    adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);
                }

                // Reaching the last day greys the forward arrow. Arriving at index 1 from 0
                // restores the back arrow.
                if (position == datasDisponiveis.size() - 1) {
                    nextButton.setImageResource(R.drawable.bt_next_grey);
                }

                if (position == 1) {
                    previousButton.setImageResource(R.drawable.bt_previous_musc);
                }

                mostrarMensagemGinasioFechado();
            } else {
                getAllClasses(String.valueOf(idGinasio), String.valueOf(position));
            }
        }
    }

    /**
     * Jumps straight to day pos, then scrolls the class list to s, which is the matched class's
     * 1-based place in its day list as counted by the search in getAllClasses. It is called only
     * from the dialog opened after the adapter exists, so adapter is non-null here.
     */
    private void goToDay(int pos, final int s) {
        position = pos;
        if (loadedPosition.contains(position) || aulasDaSemana.get(String.valueOf(position)).size() != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) datasDisponiveis.toArray()[position]);

            int dayofMonth = cal.get(Calendar.DAY_OF_MONTH);

            anoActual.setText(DATE_FORMAT_ANO.format(datasDisponiveis.toArray()[position]));
            mesActual.setText(DATE_FORMAT_MES.format(datasDisponiveis.toArray()[position]));

            adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);

            if (position == datasDisponiveis.size() - 1) {
                nextButton.setImageResource(R.drawable.bt_next_grey);
            }

            if (position == 1) {
                previousButton.setImageResource(R.drawable.bt_previous_musc);
            }

            // Smooth scrolling runs after filter has switched the adapter to the new day, so s
            // refers to the filtered list of that day.
            listViewHistory.smoothScrollToPosition(s);

            mostrarMensagemGinasioFechado();
        } else {
            getAllClasses(String.valueOf(idGinasio), String.valueOf(position));
        }
    }

    /**
     * Reads the displayed date back from anoActual and compares it with each holiday of the gym. A
     * holiday with an empty opening hour shows a closed-all-day dialog, dismisses the progress
     * dialog and stops. A holiday with opening hours shows those hours and the loop continues, so
     * several matches each produce a dialog.
     */
    public void mostrarMensagemGinasioFechado() {
        String dia = anoActual.getText().toString();
        SimpleDateFormat formatter = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

        Integer dia_Actual;

        try {

            dia_Actual = Integer.parseInt(dia.substring(0, 2));

        } catch (Exception erro) {
            try {

                dia_Actual = Integer.parseInt(dia.substring(0, 1));

            } catch (Exception erro1) {

            }
        }
        SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date formattedCurrent;
        try {
            // Parsing the label and then formatting and re-parsing it as yyyy-MM-dd gives a
            // midnight Date, so compareTo against the holiday dates, which are also midnight,
            // returns 0 on the same day.
            formattedCurrent = requiredFormat.parse(requiredFormat.format(formatter.parse(dia)));

        } catch (ParseException e) {
            e.printStackTrace();
            formattedCurrent = null;
        }


        for (HolidaysItem item : arrayHolidays) {
            Date formattedItem;
            try {
                formattedItem = requiredFormat.parse(item.getDiaFeriado());
            } catch (ParseException e) {
                e.printStackTrace();
                formattedItem = null;
            }

            // An empty horaAbertura marks the gym as closed that whole day. The same convention
            // makes getAllClasses drop every class on such a day, because the empty hour fails to
            // parse.
            if (formattedItem.compareTo(formattedCurrent) == 0 && item.horaAbertura.length() == 0) {
                showAlertDialogMessage(getString(R.string.gym_closed_dialog_title), getString(R.string.gym_closed_dialog_message_1) + item.getDiaFeriado() + getString(R.string.gym_closed_dialog_message_2));
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            } else if (formattedItem.compareTo(formattedCurrent) == 0 && item.horaAbertura.length() > 0) {
                showAlertDialogMessage(getString(R.string.gym_closed_dialog_title), getString(R.string.gym_closed_dialog_message_3) + item.getDiaFeriado()
                        + getString(R.string.gym_closed_dialog_message_4) + item.getHoraAbertura() + getString(R.string.gym_closed_dialog_message_5) + item.getHoraEncerramento() + ".");
            }
        }
    }

    //Configuração Inicial dos componentes da barra principal
    public void configBarraInicial() {
        // Seven entries: now and each of the next six days, all keeping the current time of day.
        // Index i is therefore i days from now, which is why the day offsets and the aulasDaSemana
        // keys match indices here.
        Calendar c = Calendar.getInstance();

        datasDisponiveis = new TreeSet<>();
        datasDisponiveis.add(c.getTime());

        for (int i = 0; i < 6; i++) {
            c.add(Calendar.DATE, 1);
            datasDisponiveis.add(c.getTime());
        }
    }

    /**
     * Fetches the gyms of the member's profile, fills the parallel gym lists, restores the last
     * opened gym from preferences and then loads its classes. On a network failure the member can
     * retry the whole call.
     */
    private void getAllGym() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_group_classes_progress_dialog_message));

        //Em relação ao layout
        BarraPrincipal.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);

        // The stored token, or the literal "accessToken" when none is stored, is placed in the
        // static RestClient.currentToken before each request.
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=getAllGymsOfClientProfile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();
                try {
                    response = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject stateJson = new JSONObject(response);
                    // A JSON status outside 200–299 means the token must be renewed. Code 1 is
                    // stored so onTokenChange calls getAllGym again. The progress dialog is handed
                    // to the refresh, and the early return skips both the parsing and
                    // invalidateOptionsMenu.
                    if (stateJson.has("status") && (stateJson.getInt("status") < 200 || stateJson.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        ((AccessTokenUtilities) mAccessTokenUtilities).registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject statusJson = new JSONObject(response);

                    // 0 means there are no gyms: only the dialog is dismissed and the lists stay
                    // as they are. 1 builds the lists. Any other value does nothing beyond
                    // refreshing the menu.
                    if (Integer.parseInt(statusJson.getString("successGetAllGymsOfClientProfile")) == 0) {
                        progressDialog.dismiss();
                    } else if (Integer.parseInt(statusJson.getString("successGetAllGymsOfClientProfile")) == 1) {
                        progressDialog.dismiss();

                        JSONObject jsonResponse = new JSONObject(response);
                        JSONArray jsonArray = jsonResponse.getJSONArray("getAllGymsOfClientProfile");
                        boolean removeLastGym = true;
                        // Every gym is appended, and currentGymIndex follows the one matching
                        // lastOpenReservesGym. If none matches, the stale preference is removed
                        // and the index keeps its earlier value, which is 0 on first load.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonParentInfo = jsonArray.getJSONObject(i);
                            idGinasio = Integer.parseInt(jsonParentInfo.getString("idGinasio"));
                            if (idGinasio == prefs.getInt("lastOpenReservesGym", 0)) {
                                currentGymIndex = i;
                                removeLastGym = false;
                            }
                            nomeGinasio = jsonParentInfo.getString("nomeGinasio");
                            spinnerGymMap.put(idGinasio, nomeGinasio);
                            spinnerArray.add(nomeGinasio);
                            spinnerArrayId.add(idGinasio);
                        }

                        if (removeLastGym) {
                            prefs.edit().remove("lastOpenReservesGym").apply();
                        }

                        // The loop leaves idGinasio at the last gym's id, so it is set again from
                        // the chosen index before the classes are requested.
                        idGinasio = spinnerArrayId.get(currentGymIndex);

                        textViewGymAtual.setText(spinnerArray.get(currentGymIndex));

                        getAllClasses(String.valueOf(idGinasio));
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

                // Rebuilds the menu so that onCreateOptionsMenu can show or hide the gym chooser
                // by gym count.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                // A network failure offers a retry. "Yes" runs getAllGym again, with a new
                // progress dialog; "No" just closes the dialog.
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getAllGym();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Resets aulasDaSemana to seven empty lists keyed "0" to "6" in order, and forgets which days
     * were requested. After this every day counts as unloaded and is fetched again on navigation.
     */
    public void revertArray() {
        // Adiciona a map aulasDaSemana um array para cada um dos 7 dias disponíveis, a contar de hoje
        aulasDaSemana = new LinkedHashMap<>();
        aulasDaSemana.put("0", new ArrayList<ClassesItem>());
        aulasDaSemana.put("1", new ArrayList<ClassesItem>());
        aulasDaSemana.put("2", new ArrayList<ClassesItem>());
        aulasDaSemana.put("3", new ArrayList<ClassesItem>());
        aulasDaSemana.put("4", new ArrayList<ClassesItem>());
        aulasDaSemana.put("5", new ArrayList<ClassesItem>());
        aulasDaSemana.put("6", new ArrayList<ClassesItem>());
        loadedPosition.clear();
    }

    /**
     * Map from day offset string to that day's classes. It is null until the first revertArray,
     * which the first getAllClasses(String) call triggers.
     */
    LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;

    /**
     * Full reload for a gym: clears every day and fetches only the current position. Other days
     * load as the member navigates to them.
     */
    public void getAllClasses(String idGin) {
        revertArray();

        getAllClasses(idGin, String.valueOf(position));
    }

    /**
     * Fetches the classes for the day liveDate days from today, given as a decimal string such as
     * "3", and merges them into aulasDaSemana. It also refreshes the holidays, the reservation
     * limits, the filter list and the adapter.
     */
    public void getAllClasses(final String idGin, String liveDate) {
        enterWaitingList = getString(R.string.list_pt_reservations_6);
        leaveWaitingList = getString(R.string.list_pt_reservations_7);
        waitingListIn = getString(R.string.waiting_list_in);
        waitingListOut = getString(R.string.waiting_list_out);

        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd");

        // If the calendar day changed since the last call, the lists and the date window are
        // rebuilt. Without this, offset 0 would still mean yesterday and dates would shift by one.
        if (today == null) {
            today = currentFormat.format(new Date());
        } else {
            String newOnlineMaxDate = currentFormat.format(new Date());
            if (!today.equals(newOnlineMaxDate)) {
                today = currentFormat.format(new Date());
                revertArray();
                configBarraInicial();
            }
        }

        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.load_group_classes_progress_dialog_message));

        arrayHolidays = new ArrayList<>();
        filterArrayList = new ArrayList<>();
        // The fixed filters are always the first three entries, with ids 0 to 2 and idAux 0.
        // Per-activity filters are appended by the parsing loop.
        filterArrayList.add(new Filter(0, "Todos", 0));
        filterArrayList.add(new Filter(1, "Presencial", 0));
        filterArrayList.add(new Filter(2, "Online", 0));
        idAtividadesGrupoList = new ArrayList<>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idGinasio", idGin);

        // selectedDate is today plus liveDate days. With liveDate "3", a request made today asks
        // for the date three days ahead, formatted yyyy-MM-dd.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, Integer.parseInt(liveDate));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        params.put("selectedDate", sdf.format(cal.getTime()));
        // The offset is marked as requested before the response arrives; only revertArray removes
        // it again.
        loadedPosition.add(Integer.parseInt(liveDate));

        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=getAllGroupClassesMap", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                arrayImagens = new ArrayList<>();

                try {
                    JSONObject stateJson = new JSONObject(response);
                    // Token renewal replays through code 2, with the gym id stored. onTokenChange
                    // then calls getAllClasses(String), which is a full reload rather than this
                    // single day. The early return keeps idGinasioToReload set for that replay.
                    if (stateJson.has("status") && (stateJson.getInt("status") < 200 || stateJson.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        ((AccessTokenUtilities) mAccessTokenUtilities).registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 2;
                        idGinasioToReload = idGin;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(response);

                    // 0 means no classes. The server's message is shown if present; otherwise the
                    // text depends on whether the member has two or more gyms. The labels and the
                    // adapter are still updated with the current lists before returning.
                    if (Integer.parseInt(json.getString("successGetAllGroupClassesMap")) == 0) {
                        progressDialog.dismiss();
                        String message = null;
                        String title = null;
                        if (json.has("message")) {
                            if (json.has("title")) {
                                title = json.getString("title");
                            } else {
                                title = getString(R.string.group_classes_dialog_title);
                            }
                            message = json.getString("message");
                            showAlertDialogMessage(title, message);
                        } else if (spinnerArray.size() != 0 && spinnerArray.size() != 1) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title),
                                    getString(R.string.group_classes_dialog_message1) + "\n" + getString(R.string.group_classes_dialog_message2));
                        } else {
                            showAlertDialogMessage(getString(R.string.no_group_classes_dialog_title), getString(R.string.no_group_classes_dialog_message));
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTime((Date) datasDisponiveis.toArray()[position]);

                        anoActual.setText(DATE_FORMAT_ANO.format(datasDisponiveis.toArray()[position]));
                        mesActual.setText(DATE_FORMAT_MES.format(datasDisponiveis.toArray()[position]));

                        if (adapter != null) {
                            adapter.updateAdapter(getActivity(), aulasDaSemana, idGin);
                            adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);
                        }

                        if (firsTime) {
                            getActivity().invalidateOptionsMenu();
                        }
                        firsTime = false;
                        return;

                    } else if (Integer.parseInt(json.getString("successGetAllGroupClassesMap")) == 1) {
                        BarraPrincipal.setVisibility(View.VISIBLE);
                        listViewHistory.setVisibility(View.VISIBLE);

                        JSONObject jsonResponse = new JSONObject(response);
                        // Required key: if it is missing, getInt throws and the outer catch hides
                        // the bar. Its value then applies to all later booking dialogs and toasts.
                        modoPreReserva = jsonResponse.getInt("modoPreReserva");

                        if (jsonResponse.has("message")) {
                            String message, title;
                            message = jsonResponse.getString("message");

                            if (jsonResponse.has("title")) {
                                title = jsonResponse.getString("title");
                            } else {
                                title = getString(R.string.group_classes_dialog_title);
                            }
                            showAlertDialogMessage(title, message);
                        }
                        // The server may replace the waiting-list labels. The replacements reach
                        // the adapter only when this response is the one that constructs it, since
                        // updateAdapter does not receive them.
                        if (jsonResponse.has("waitingListLabels")) {
                            JSONObject waitingListLabels = jsonResponse.getJSONObject("waitingListLabels");
                            enterWaitingList = waitingListLabels.getString("enter");
                            leaveWaitingList = waitingListLabels.getString("leave");
                            waitingListIn = waitingListLabels.getString("in");
                            waitingListOut = waitingListLabels.getString("out");
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTime((Date) datasDisponiveis.toArray()[position]);

                        anoActual.setText(DATE_FORMAT_ANO.format(datasDisponiveis.toArray()[position]));
                        mesActual.setText(DATE_FORMAT_MES.format(datasDisponiveis.toArray()[position]));

                        // getString returns "null" for a JSON null. With no hour limit,
                        // limiteDiasPreRes becomes 168. With an hour limit but no minute limit,
                        // only limiteMinutosPreReservas is stored, as 60 * -3 = -180. With no
                        // consecutive limit it is set to "0". Otherwise all values come from the
                        // response.
                        if (jsonResponse.getString("limiteHorasPreReservas").equals("null")) {
                            limiteDiasPreRes = 168; // 24*7 = 1 semana
                            dataBloqueioPreReservasMobile = jsonResponse.getString("dataBloqueioPreReservasMobile");
                            prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();

                        } else {
                            if (jsonResponse.getString("limiteMinutosPreReservas").equals("null")) {
                                prefs.edit().putInt("limiteMinutosPreReservas", 60 * -3).apply();// Default value in minutes
                                dataBloqueioPreReservasMobile = jsonResponse.getString("dataBloqueioPreReservasMobile");
                            } else if (jsonResponse.getString("limiteMinutosPreReservasConsecutivas").equals("null")) {
                                limiteDiasPreRes = jsonResponse.getInt("limiteHorasPreReservas");
                                prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();
                                prefs.edit().putInt("limiteMinutosPreReservas", jsonResponse.getInt("limiteMinutosPreReservas")).apply();
                                limiteMinutosPreReservasConsecutivas = "0";
                                dataBloqueioPreReservasMobile = jsonResponse.getString("dataBloqueioPreReservasMobile");
                            } else {

                                limiteDiasPreRes = jsonResponse.getInt("limiteHorasPreReservas");
                                prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();
                                prefs.edit().putInt("limiteMinutosPreReservas", jsonResponse.getInt("limiteMinutosPreReservas")).apply();
                                dataBloqueioPreReservasMobile = jsonResponse.getString("dataBloqueioPreReservasMobile");
                                limiteMinutosPreReservasConsecutivas = jsonResponse.getString("limiteMinutosPreReservasConsecutivas");
                            }
                        }

                        // Holidays are optional. A missing array or field stops parsing silently
                        // and keeps the holidays read so far, so the closure checks below use
                        // whatever was parsed.
                        try {
                            jsonResponse = new JSONObject(response);
                            JSONArray jsonArrayHos = jsonResponse.getJSONArray("getAllHolidaysInGym");

                            for (int i = 0; i < jsonArrayHos.length(); i++) {

                                JSONObject jsonChildNode = jsonArrayHos.getJSONObject(i);
                                String dia = jsonChildNode.getString("dia");
                                String desc = jsonChildNode.getString("descricao");
                                String horaAbertura = jsonChildNode.getString("horaAbertura");
                                String horaEncerramiento = jsonChildNode.getString("horaEncerramento");

                                HolidaysItem invitesItem = new HolidaysItem(dia, desc, horaAbertura, horaEncerramiento);
                                arrayHolidays.add(invitesItem);
                            }
                        } catch (JSONException e) {
                        }

                        //Parseamos os items do JSON e os vamos adicionando ao arraylist
                        jsonResponse = new JSONObject(response);
                        // Each entry is one weekly class slot. Parsing it adds a filter for its
                        // activity, builds a ClassesItem, places it in a day list and records its
                        // image name.
                        JSONArray jsonArray = jsonResponse.getJSONArray("getAllGroupClassesMap");
                        // Activity filters get ids 3, 4 and so on in the order each
                        // id_AtividadesGrupo is first seen. Duplicates are skipped, so filter ids
                        // stay unique for the highlighting in onBindViewHolder.
                        int numButton = 3;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonParentInfo = jsonArray.getJSONObject(i);
                            if (!idAtividadesGrupoList.contains(jsonParentInfo.getInt("id_AtividadesGrupo"))) {
                                idAtividadesGrupoList.add(jsonParentInfo.getInt("id_AtividadesGrupo"));
                                Filter filter = new Filter(numButton, jsonParentInfo.getString("nomeAtividade"), jsonParentInfo.getInt("id_AtividadesGrupo"));
                                filterArrayList.add(filter);
                                numButton++;
                            }

                            // Most fields are copied as strings from the JSON. The two Bitmap
                            // arguments are null here. The date-lock and consecutive-limit values
                            // come from the fields just set from the response, and getString or
                            // getBoolean on a missing key throws to the outer catch.
                            ClassesItem ci = new ClassesItem(jsonParentInfo.getString("id_funcionariosAtividadesGrupo"),
                                    jsonParentInfo.getString("dia_semana"), jsonParentInfo.getString("hora"), jsonParentInfo.getString("localAtividade"),
                                    jsonParentInfo.getString("professorResponsavel"), jsonParentInfo.getString("nomeAtividade"), jsonParentInfo.getString("duracao"),
                                    jsonParentInfo.getString("nome_imagem"), jsonParentInfo.getString("gasto_calorico"), jsonParentInfo.getString("descricao_breve"), jsonParentInfo.getString("descricao_longa"),
                                    jsonParentInfo.getString("intensidadeAula"), jsonParentInfo.getString("code"), jsonParentInfo.getString("lotacaoPreReservas"), jsonParentInfo.getString("data_atividade"), jsonParentInfo.getString("dataRegistoReserva"),
                                    jsonParentInfo.getString("totalPreReservas"), jsonParentInfo.getString("favoritos"), jsonParentInfo.getString("inicioPreReserva"), jsonParentInfo.getString("inicioReserva"), jsonParentInfo.getString("fimPreReserva"),
                                    jsonParentInfo.getString("numFuncionario"), jsonParentInfo.getString("lotacaoTotal"), dataBloqueioPreReservasMobile, limiteMinutosPreReservasConsecutivas, null, null, jsonParentInfo.getBoolean("canPreReservateGroupClassNow")
                                    , jsonParentInfo.getString("canPreReservateGroupClassNowMessage"), jsonParentInfo.getInt("idPreReservasListaEspera")
                                    , jsonParentInfo.getString("totalReservas"), jsonParentInfo.getString("totalReservasOnline"));

                            // When the key is absent, showWaitingListButton keeps its default of
                            // true.
                            if (jsonParentInfo.has("showWaitingListButton")) {
                                ci.showWaitingListButton = jsonParentInfo.getBoolean("showWaitingListButton");
                            }
                            ci.lotacaoTotalOnline = jsonParentInfo.getString("lotacaoTotalOnline");
                            ci.id_AtividadesGrupo = jsonParentInfo.getInt("id_AtividadesGrupo");

                            // 0 stands for "no reservation id" when the key is absent.
                            if (jsonParentInfo.has("fk_idReservasAtividadeGrupo")) {

                                ci.fk_idReservasAtividadeGrupo = jsonParentInfo.getInt("fk_idReservasAtividadeGrupo");
                            } else {
                                ci.fk_idReservasAtividadeGrupo = 0;
                            }

                            // Chaves "platform##<nome>" trazem os links das aulas online
                            Iterator<String> keys = jsonParentInfo.keys();
                            // Each key containing the marker becomes a link, with the marker
                            // removed to form its label. For example, "platform##Video" with a
                            // non-empty value becomes label "Video". Keys come in JSONObject
                            // order, and addLink keeps labels and links index-aligned.
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = jsonParentInfo.getString(key);
                                if (key.contains("platform##") && !value.equals("")) {
                                    ci.addLink(key.replace("platform##", ""), value);
                                }
                            }

                            //GETTING POSITION
                            int queryDaySemana = jsonParentInfo.getInt("dia_semana");
                            int currentWeekDay = getWeekDay();

                            // The class falls on the next occurrence of its weekday. For example,
                            // a Monday class (0) seen on a Wednesday (2) gives (0 - 2) % 7 = -2,
                            // which the next step turns into 5, five days ahead.
                            int diff = (queryDaySemana - currentWeekDay) % 7;

                            // O resto em Java pode ser negativo
                            if (diff < 0) {
                                diff += 7;
                            }
                            // Either flag set keeps the class out of the day lists. erro also
                            // covers unparsable holiday hours.
                            boolean ghareted = false;
                            boolean erro = false;
                            Calendar mCal = Calendar.getInstance();
                            SimpleDateFormat simFormat = new SimpleDateFormat("yyyy-MM-dd");
                            SimpleDateFormat simFormatHour = new SimpleDateFormat("HH:mm");

                            // For each holiday, checks whether it falls on this class's day offset
                            // and is also the exact date at that index. Weekday alone would match
                            // the same weekday in other weeks.
                            for (HolidaysItem item : arrayHolidays) {
                                Date date = new Date();
                                try {
                                    date = simFormat.parse(item.getDiaFeriado());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                mCal.setTime(date);
                                // Extrair o dia
                                int daydifferent = (((mCal.get(Calendar.DAY_OF_WEEK) + 5) % 7) - getWeekDay()) % 7; // Monday-based, as getWeekDay()
                                if (daydifferent < 0)
                                    daydifferent += 7;

                                if (daydifferent == diff && simFormat.format(date).equals(simFormat.format((Date) datasDisponiveis.toArray()[diff]))) {
                                    Date formattedCurrent;
                                    try {
                                        // Only the leading HH:mm is read, because parse(String)
                                        // ignores text after a successful match. All parsed times
                                        // share the same epoch day, so they compare by time of day
                                        // alone.
                                        formattedCurrent = simFormatHour.parse(ci.hora);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        formattedCurrent = null;
                                    }


                                    //Gaurdar as horas de abertura e encerramentos numa variavel para consoante a duração da aula ver se o ginasio esta aberto
                                    Date horaAbertura;
                                    try {
                                        // An empty or unparsable opening hour sets erro, so the
                                        // class is excluded. This matches treating a holiday
                                        // without hours as closed all day.
                                        horaAbertura = simFormatHour.parse(item.getHoraAbertura());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        horaAbertura = null;
                                        erro = true;
                                    }
                                    //Calcula a hora de encerramento consoante a duração da aula
                                    Calendar mCal2 = Calendar.getInstance();
                                    mCal2.setTime(formattedCurrent);
                                    // End time is start plus duracao minutes, formatted and parsed
                                    // again so it lands on the same epoch day as the other times.
                                    // For example, 18:30 with 60 minutes gives 19:30.
                                    mCal2.add(Calendar.MINUTE, Integer.parseInt(ci.duracao));
                                    String novaAula = simFormatHour.format(mCal2.getTime());
                                    Date horaNovaAula;
                                    try {
                                        horaNovaAula = simFormatHour.parse(novaAula);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        horaNovaAula = null;
                                    }
                                    //Gaurdar as horas de abertura e encerramentos numa variavel
                                    Date horaEncerramento;
                                    try {
                                        horaEncerramento = simFormatHour.parse(item.getHoraEncerramento());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        horaEncerramento = null;
                                        erro = true;
                                    }

                                    // The class is dropped if it starts before opening or ends
                                    // after closing. For example, on a holiday open 09:00–13:00, a
                                    // 12:30 class of 45 minutes ends at 13:15 and is excluded.
                                    // break stops at the first holiday that excludes it.
                                    if (erro == true || (formattedCurrent.before(horaAbertura)) || (horaNovaAula.after(horaEncerramento))) {
                                        ghareted = true;
                                        erro = true;
                                        break;
                                    }
                                }
                            }
                            // The class goes into the list of its weekday offset, not necessarily
                            // the requested day, since the key comes from dia_semana.
                            if (!erro && !ghareted) {
                                // Adiciona a aula ao dia correspondente
                                aulasDaSemana.get("" + diff).add(ci);
                            }

                            // Builds the distinct set of image names for this response by linear
                            // search, so each image is requested once even when many classes share
                            // it.
                            if (arrayImagens.size() > 0) {
                                boolean existe = false;
                                for (String item : arrayImagens) {
                                    if (item.equals(jsonParentInfo.getString("nome_imagem"))) {
                                        existe = true;
                                    }
                                }
                                if (!existe) {
                                    arrayImagens.add(jsonParentInfo.getString("nome_imagem"));
                                }
                            } else {
                                arrayImagens.add(jsonParentInfo.getString("nome_imagem"));
                            }
                        }

                        // The image address is built from the name with a .jpg suffix. Loading
                        // runs through the lazy loader with the whole aulasDaSemana map.
                        for (String nomeImagem : arrayImagens) {
                            String urlImagem = "https://cdn.gymapp.example/images/group_classes/mobile/" + nomeImagem + ".jpg";
                            imageLoaderGroupClasses.DisplayImage(urlImagem, aulasDaSemana, nomeImagem);
                        }

                        // An empty class list shows a dialog, hides the bar and list, and returns
                        // before the adapter update and before configHorizontalFilter at the end
                        // of the handler.
                        if (jsonArray.length() == 0) {
                            progressDialog.dismiss();
                            if (spinnerArray.size() != 0 && spinnerArray.size() != 1) {
                                showAlertDialogMessage(getString(R.string.group_classes_dialog_title),
                                        getString(R.string.group_classes_dialog_message1) + "\n" + getString(R.string.group_classes_dialog_message2));
                            } else {
                                showAlertDialogMessage(getString(R.string.no_group_classes_dialog_title), getString(R.string.no_group_classes_dialog_message));
                            }

                            BarraPrincipal.setVisibility(View.GONE);
                            listViewHistory.setVisibility(View.INVISIBLE);

                            if (firsTime) {
                                getActivity().invalidateOptionsMenu();
                            }
                            firsTime = false;
                            return;
                        } else {
                            BarraPrincipal.setVisibility(View.VISIBLE);
                            listViewHistory.setVisibility(View.VISIBLE);
                        }
                        //Fazer "setVisible" do mes e na ListView

                        BarraPrincipal.setVisibility(View.VISIBLE);
                        listViewHistory.setVisibility(View.VISIBLE);

                        // Posting with zero delay defers the block until this handler has
                        // returned. By then configHorizontalFilter, at the end of the handler, has
                        // rebuilt customAdapterFilter, whose choosenFilter the block passes to
                        // adapter.filter.
                        try {
                            progressDialog.setMessage(getString(R.string.load_classes_images_progress_dialog));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    mostrarMensagemGinasioFechado();

                                    // The adapter is constructed once, with the waiting-list
                                    // labels current at that time. Later responses only push new
                                    // lists with updateAdapter.
                                    if (adapter == null) {
                                        adapter = new CustomListViewClassesAdapter(getActivity(), aulasDaSemana, idGin,
                                                VirtualGymListClassesActivity.this, enterWaitingList, leaveWaitingList,
                                                waitingListIn, waitingListOut);
                                        listViewHistory.setAdapter(adapter);
                                    } else {
                                        adapter.updateAdapter(getActivity(), aulasDaSemana, idGin);
                                    }
                                    adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);

                                    // Aula pedida a partir de outro ecrã: procurar a aula e propor a reserva
                                    MainActivity mainActivity = (MainActivity) getActivity();
                                    if (mainActivity != null && mainActivity.fk_idFuncionariosAtividadesGrupo != null
                                            && mainActivity.data_atividade != null && mainActivity.Message != null) {
                                        DateFormat activityDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        try {
                                            Date dataAtividade = activityDateFormat.parse(mainActivity.data_atividade);
                                            Calendar calAtividade = Calendar.getInstance();
                                            // setFirstDayOfWeek does not change DAY_OF_WEEK.
                                            // Subtracting 2 maps Monday (2) to 0 through Saturday
                                            // (7) to 5, and Sunday gives -1, which is replaced
                                            // with 6, matching getWeekDay's scale.
                                            calAtividade.setFirstDayOfWeek(Calendar.TUESDAY);
                                            calAtividade.setTime(dataAtividade);
                                            int diaSemanaAtividade = calAtividade.get(Calendar.DAY_OF_WEEK) - 2;
                                            if (diaSemanaAtividade < 0) {
                                                diaSemanaAtividade = 6;
                                            }

                                            ArrayList<ClassesItem> aulasDoDia = null;
                                            ClassesItem aulaEncontrada = null;
                                            int posicaoNaLista = 0;
                                            int diaEncontrado = 0;
                                            // Searches the seven day lists for the requested class
                                            // id on the requested weekday. posicaoNaLista ends as
                                            // the 1-based place of the match. With no match,
                                            // aulaEncontrada stays null and aulasDoDia is day 6's
                                            // list, so the dialog's buttons do nothing.
                                            for (int d = 0; d < 7; d++) {
                                                aulasDoDia = aulasDaSemana.get(String.valueOf(d));
                                                if (aulasDoDia != null) {
                                                    posicaoNaLista = 0;
                                                    for (ClassesItem aula : aulasDoDia) {
                                                        posicaoNaLista++;
                                                        if (aula.id_funcionariosAtividadesGrupo.equals(mainActivity.fk_idFuncionariosAtividadesGrupo)
                                                                && aula.dia_semana.equals(String.valueOf(diaSemanaAtividade))) {
                                                            diaEncontrado = d;
                                                            aulaEncontrada = aula;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (aulaEncontrada != null) {
                                                    break;
                                                }
                                            }

                                            // The request fields in MainActivity are cleared right
                                            // after the dialog opens, so each request from another
                                            // screen triggers the dialog once.
                                            showAlertDialogMessageReserve(mainActivity.Message, aulasDoDia, aulaEncontrada, diaEncontrado, posicaoNaLista);
                                            mainActivity.Message = null;
                                            mainActivity.fk_idFuncionariosAtividadesGrupo = null;
                                            mainActivity.data_atividade = null;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, 0);
                        } catch (Exception e) {
                            // Any exception while scheduling the block only closes the progress
                            // dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                        // Grey arrows at the two ends. 6 is the last index of the seven-day
                        // window.
                        if (position == 0) {
                            previousButton.setImageResource(R.drawable.bt_previous_grey);
                        }
                        if (position == 6) {
                            nextButton.setImageResource(R.drawable.bt_next_grey);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparsable or incomplete JSON closes the progress dialog and hides the bar.
                    // Execution still continues to the menu refresh and the filter rebuild below.
                    progressDialog.dismiss();

                    BarraPrincipal.setVisibility(View.INVISIBLE);
                }


                // Reached after a successful or unparsable response that did not return early. The
                // filter strip is rebuilt, which resets the selection to its first entry, and the
                // pending gym id is cleared now that no replay is due.
                if (firsTime) {
                    getActivity().invalidateOptionsMenu();
                }
                firsTime = false;
                configHorizontalFilter();
                idGinasioToReload = null;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                // A network failure offers a retry that runs the full reload
                // getAllClasses(String), not just this day. The pending gym id is cleared in
                // either case.
                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getAllClasses(idGin);

                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                idGinasioToReload = null;
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPostProcessResponse(instance, response);
            }
        });

    }

    //Função para mostrar uma "Dialog" com uma mensagem especifica
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The listener does nothing itself; pressing the button closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Confirms a class requested from another screen. Both buttons first jump to the class's day
     * with goToDay; the positive one then books it. That order matters because makePreReserve
     * sends the date at position. The booking passes no view, so no button is re-enabled.
     */
    private void showAlertDialogMessageReserve(String message, final ArrayList<ClassesItem> aulasDoDia, final ClassesItem ci, final int pos, final int s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // The positive button shows the list_pt_reservations_8 label when modoPreReserva is 1, and
        // list_pt_reservations_3 otherwise.
        builder.setPositiveButton(modoPreReserva == 1 ? R.string.list_pt_reservations_8 : R.string.list_pt_reservations_3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (aulasDoDia != null && ci != null) {
                    goToDay(pos, s);
                    makePreReserve(ci, null);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (aulasDoDia != null && ci != null) {
                    goToDay(pos, s);
                }
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Returns true if classeItem starts strictly within the consecutive-booking limit of a class
     * already reserved in listPreReservas, that is, one whose dataRegistoReserva is not the string
     * "null". The limit comes from classeItem. For example, with limit 60 and a reserved 10:00
     * class, 10:30 is inside (09:00 to 11:00, bounds excluded) and 11:00 is not.
     */
    public boolean verificarPreReserva(ArrayList<ClassesItem> listPreReservas, ClassesItem classeItem) {

        for (ClassesItem item : listPreReservas) {
            if (!item.dataRegistoReserva.equals("null")) {
                SimpleDateFormat mySdf = new SimpleDateFormat("HH:mm:ss");
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
                Date horaItem;
                try {
                    horaItem = mySdf.parse(item.hora);
                } catch (ParseException e) {
                    e.printStackTrace();
                    horaItem = null;
                }

                Date hora1;
                try {
                    hora1 = mySdf.parse(classeItem.hora);
                } catch (ParseException e) {
                    e.printStackTrace();
                    hora1 = null;
                }

                // The window is symmetric: the same number of minutes is added after and
                // subtracted before the reserved start. With "0" both bounds equal the start, so
                // no time is strictly inside.
                int minutosAtras = -1 * Integer.parseInt(classeItem.limiteMinutosPreReservasConsecutivas);

                Calendar mCal = Calendar.getInstance();
                mCal.setTime(horaItem);
                mCal.add(Calendar.MINUTE, Integer.parseInt(classeItem.limiteMinutosPreReservasConsecutivas));
                Date newDate = mCal.getTime();

                Calendar mCal2 = Calendar.getInstance();
                mCal2.setTime(horaItem);
                mCal2.add(Calendar.MINUTE, minutosAtras);
                Date newDate2 = mCal2.getTime();


                // On the first conflict, the conflicting class's name, the window bounds and its
                // start time are stored in fields as HH:mm, and the search stops.
                if (hora1.before(newDate) && hora1.after(newDate2)) {
                    aulaPreReservada = item.nomeAtividade;
                    horaPreReservaConsecutivasFrenteMinutos = hourFormat.format(newDate);
                    horaPreReservaConsecutivasAtrasMinutos = hourFormat.format(newDate2);

                    SimpleDateFormat mySdfHour = new SimpleDateFormat("HH:mm:ss");
                    try {
                        Date c = mySdfHour.parse(item.hora);
                        horasAulaPreReserva = hourFormat.format(c);
                    } catch (ParseException e) {
                        // If the reserved time cannot be parsed as HH:mm:ss, the raw string is
                        // kept instead.
                        horasAulaPreReserva = item.hora;
                        e.printStackTrace();
                    }

                    return true;
                }
            }
        }


        return false;
    }

    /**
     * Books ci on the displayed day. On a parsed response it reloads all classes, re-enables v if
     * one was given, and reports the result code: 1 for success, and 0, 2, 3, 4 or any other value
     * with a server or fallback message. A network failure restores the view and the list without
     * reloading.
     */
    public void makePreReserve(final ClassesItem ci, final View v) {
        if (modoPreReserva == 0) {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.making_pre_reserve_progress_dialog_message));
        } else {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.making_reserve_progress_dialog_message));
        }

        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;

        try {
            jsonObject.put("fk_numSocio", numSocio);
            SimpleDateFormat mySdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat clientDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
            // The date sent is the one at position, not ci.data_atividade, so position must
            // already point at the class's day.
            jsonObject.put("data_atividade", mySdf.format(datasDisponiveis.toArray()[position]));
            // Client time is sent to the hour only, in the pattern yyyy-MM-dd HH.
            jsonObject.put("clientDateTime", clientDateFormat.format(Calendar.getInstance().getTime()));

            jsonObject.put("idFuncionariosAtividadesGrupo", ci.id_funcionariosAtividadesGrupo);

            // If the body cannot be built, entity stays null and the request is still sent.
            entity = new StringEntity(jsonObject.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Requisitar ao servidor o efeito requerido neste caso para acrescentar uma pre-reserva
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject stateJson = new JSONObject(response);
                    if (stateJson.has("status") && (stateJson.getInt("status") < 200 || stateJson.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        ((AccessTokenUtilities) mAccessTokenUtilities).registerObserver(VirtualGymListClassesActivity.this);
                        // Code 3 stores both the item and the view. onTokenChange replays only
                        // when both are non-null.
                        requestToReload = 3;
                        itemToReload = ci;
                        viewToReload = v;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject statusJson = new JSONObject(response);

                    //Pegar no progressDialog e desliga-lo quando o request terminar
                    progressDialog.dismiss();
                    if (v != null)
                        v.setEnabled(true);

                    // The reload runs before the result code is read. Any response that parses as
                    // JSON refreshes the lists, even if the result key is missing.
                    getAllClasses(String.valueOf(idGinasio));


                    //Consoante a resposta do texto fazer o que e requerido

                    if (Integer.parseInt(statusJson.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 0) {
                        // Message precedence, repeated for every code: server title and message,
                        // then the server message under the default title, then a local fallback
                        // built from the class name.
                        if (statusJson.has("message") && statusJson.has("title")) {
                            showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        } else if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.pre_reserve_failure_dialog_title),
                                    getString(R.string.pre_reserve_failure_dialog_message1) + ci.nomeAtividade + ".\n" + getString(R.string.pre_reserve_failure_dialog_message2));
                        }
                        adapter.notifyDataSetChanged();

                    } else if (Integer.parseInt(statusJson.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 2) {
                        if (statusJson.has("message") && statusJson.has("title")) {
                            showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        } else if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.pre_reserve_failure_dialog_title),
                                    getString(R.string.pre_reserve_failure_dialog_message3) + ci.nomeAtividade + ".");
                        }
                        adapter.notifyDataSetChanged();

                    } else if (Integer.parseInt(statusJson.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 3) {
                        if (statusJson.has("message") && statusJson.has("title")) {
                            showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        } else if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.pre_reserve_failure_dialog_title),
                                    getString(R.string.pre_reserve_failure_dialog_message4) + ci.nomeAtividade + ".\n\n"
                                            + getString(R.string.pre_reserve_failure_dialog_message5));
                        }
                        adapter.notifyDataSetChanged();

                    } else if (Integer.parseInt(statusJson.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 4) {
                        if (statusJson.has("message") && statusJson.has("title")) {
                            showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        } else if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.pre_reserve_failure_dialog_title),
                                    getString(R.string.pre_reserve_failure_dialog_message6) + ci.nomeAtividade + ".");
                        }
                        adapter.notifyDataSetChanged();

                    } else if (Integer.parseInt(statusJson.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 1) {
                        // Success shows a toast when the server sends no message. Its wording
                        // follows modoPreReserva: 0 for a pre-reservation, anything else for a
                        // reservation.
                        if (statusJson.has("message") && statusJson.has("title")) {
                            showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        } else if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            if (modoPreReserva == 0) {
                                Toast.makeText(getActivity().getBaseContext(), R.string.pre_reserve_sucess_toast, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity().getBaseContext(), R.string.reserve_sucess_toast, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (statusJson.has("message") && statusJson.has("title")) {
                            showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        } else if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.pre_reserve_failure_dialog_title),
                                    getString(R.string.pre_reserve_failure_dialog_message7) + ci.nomeAtividade + ".");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                // The failure dialog names the class. Only the adapter is refreshed, with no
                // reload, so the lists keep their state from before the attempt.
                showAlertDialogMessage(getString(R.string.warning), getString(R.string.pre_reserver_server_failure_message) + ci.nomeAtividade + ".\n" + getString(R.string.pre_reserver_server_failure_message2));
                progressDialog.dismiss();

                if (v != null)
                    v.setEnabled(true);

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Joins classeItem's waiting list for the displayed day, with the same body as makePreReserve.
     * Result 1 triggers a full reload. Any other result shows the server's title and message; if
     * either key is missing, the generic catch shows the communication-error dialog instead. No
     * token renewal is attempted here.
     */
    public void addToWaitingList(ArrayList<ClassesItem> listPreReservas, ClassesItem classeItem) {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait));

        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;

        try {
            jsonObject.put("fk_numSocio", numSocio);
            SimpleDateFormat mySdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat clientDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
            jsonObject.put("data_atividade", mySdf.format(datasDisponiveis.toArray()[position]));
            jsonObject.put("clientDateTime", clientDateFormat.format(Calendar.getInstance().getTime()));

            jsonObject.put("idFuncionariosAtividadesGrupo", classeItem.id_funcionariosAtividadesGrupo);

            entity = new StringEntity(jsonObject.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Requisitar ao servidor a entrada do cliente na lista de espera
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject statusJson = new JSONObject(response);

                    // Dismissing before getAllClasses matters because the reload stores its own
                    // progress dialog in the same field.
                    if (Integer.parseInt(statusJson.getString("successAddClientToWaitingListOfGroupClass")) == 1) {
                        progressDialog.dismiss();
                        getAllClasses(String.valueOf(idGinasio));

                    } else {
                        showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Leaves a waiting list using only the entry id the class response supplied in
     * idPreReservasListaEspera. Results are handled as in addToWaitingList: 1 reloads everything,
     * and other results or parse errors show a dialog.
     */
    public void removeFromWaitingList(ArrayList<ClassesItem> listPreReservas, ClassesItem classeItem) {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait));

        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;

        try {
            jsonObject.put("idPreReservasListaEspera", classeItem.idPreReservasListaEspera);
            entity = new StringEntity(jsonObject.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Requisitar ao servidor a saída do cliente da lista de espera
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject statusJson = new JSONObject(response);

                    if (Integer.parseInt(statusJson.getString("successRemoveClientFromWaitingListOfGroupClass")) == 1) {
                        progressDialog.dismiss();
                        getAllClasses(String.valueOf(idGinasio));

                    } else {
                        showAlertDialogMessage(statusJson.getString("title"), statusJson.getString("message"));
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Asks the server to remove ci from favourites. Token renewal replays through code 4. Result 0
     * or a network failure shows a message and sets ci.favoritos to "1" before redrawing. Other
     * result codes leave the item unchanged here.
     */
    public void removeFromFav(final ClassesItem ci) {
        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;

        try {

            jsonObject.put("fk_numSocio", numSocio);
            jsonObject.put("fk_idFuncionariosAtividadesGrupo", ci.id_funcionariosAtividadesGrupo);

            entity = new StringEntity(jsonObject.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiGroupClasses.php?method=removeGroupClassFromFavorites", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();

                try {
                    response = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject stateJson = new JSONObject(response);
                    if (stateJson.has("status") && (stateJson.getInt("status") < 200 || stateJson.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        ((AccessTokenUtilities) mAccessTokenUtilities).registerObserver(VirtualGymListClassesActivity.this);
                        // Code 4 keeps only the item. onTokenChange calls removeFromFav with it
                        // and clears it.
                        requestToReload = 4;
                        itemToReload = ci;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject statusJson = new JSONObject(response);

                    if (Integer.parseInt(statusJson.getString("successRemoveGroupClassFromFavorites")) == 0) {
                        if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.failure_remove_favorites_dialog_title),
                                    getString(R.string.failure_remove_favorites_dialog_message1) + ci.nomeAtividade + getString(R.string.failure_remove_favorites_dialog_message2) + "\n" + getString(R.string.failure_remove_favorites_dialog_message3));
                        }

                        ci.favoritos = "1";
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                showAlertDialogMessage(getString(R.string.failure_remove_favorites_dialog_title),
                        getString(R.string.failure_remove_favorites_dialog_message1) + ci.nomeAtividade + getString(R.string.failure_remove_favorites_dialog_message2) + "\n" + getString(R.string.failure_remove_favorites_dialog_message3));
                ci.favoritos = "1";
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirror of removeFromFav for adding a favourite. Token renewal replays through code 5. Result
     * 0 or a network failure sets ci.favoritos to "0" and redraws the list.
     */
    public void add2Fav(final ClassesItem ci) {
        JSONObject jsonObject = new JSONObject();
        StringEntity entity = null;

        try {

            jsonObject.put("fk_numSocio", numSocio);
            jsonObject.put("fk_idFuncionariosAtividadesGrupo", ci.id_funcionariosAtividadesGrupo);

            entity = new StringEntity(jsonObject.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiGroupClasses.php?method=addGroupClassToFavorites", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String();

                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject stateJson = new JSONObject(response);
                    if (stateJson.has("status") && (stateJson.getInt("status") < 200 || stateJson.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        ((AccessTokenUtilities) mAccessTokenUtilities).registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 5;
                        itemToReload = ci;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject statusJson = new JSONObject(response);

                    if (Integer.parseInt(statusJson.getString("successAddGroupClassToFavorites")) == 0) {
                        if (statusJson.has("message")) {
                            showAlertDialogMessage(getString(R.string.group_classes_dialog_title), statusJson.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.failure_adding_favorites_dialog_title),
                                    getString(R.string.failure_adding_favorites_dialog_message1) + ci.nomeAtividade + getString(R.string.failure_adding_favorites_dialog_message2) + "\n" + getString(R.string.failure_adding_favorites_dialog_message3));
                        }

                        ci.favoritos = "0";
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                showAlertDialogMessage(getString(R.string.failure_adding_favorites_dialog_title),
                        getString(R.string.failure_adding_favorites_dialog_message1) + ci.nomeAtividade + getString(R.string.failure_adding_favorites_dialog_message2) + "\n" + getString(R.string.failure_adding_favorites_dialog_message3));
                ci.favoritos = "0";
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Opens the class detail screen with the class fields as extras. horario must contain a "|"
     * because the part after the first one is sent; "a|b" gives "b", and a string without "|"
     * throws. The date is the displayed day's date, in DATE_FORMAT_ANO's pattern.
     */
    public void startInfo(ClassesItem ci, String horario) {
        Intent i = new Intent(getActivity().getApplicationContext(), VirtualGymDetailsGroupClasses_ClassesSector.class);
        i.putExtra("local", ci.localAtividade);
        i.putExtra("duracao", ci.duracao);
        i.putExtra("horario", horario.split("\\|")[1]);
        i.putExtra("nome", ci.nomeAtividade);
        i.putExtra("nome_imagem", ci.nome_imagem);
        i.putExtra("descricao_breve", ci.descricao_breve);
        i.putExtra("code", ci.code);
        i.putExtra("intensidadeAula", ci.intensidadeAula);
        i.putExtra("gasto_calorico", ci.gasto_calorico);

        i.putExtra("professor", ci.professorResponsavel);
        i.putExtra("numProfessor", ci.numFuncionario);

        i.putExtra("lotacaoTotal", ci.lotacaoTotal);
        i.putExtra("totalReservas", ci.totalReservas);

        i.putExtra("lotacaoTotalPreReservas", ci.lotacaoTotalPreReservas);
        i.putExtra("totalPreReservas", ci.totalPreReservas);

        SimpleDateFormat sdf = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTime((Date) datasDisponiveis.toArray()[position]);

        int dayofMonth = cal.get(Calendar.DAY_OF_MONTH);

        i.putExtra("data", sdf.format(datasDisponiveis.toArray()[position]));

        ByteArrayOutputStream streamByteImage = new ByteArrayOutputStream();

        // When the class has a bitmap, it is sent as PNG bytes. PNG is lossless, so the quality
        // argument of 100 has no effect on the output.
        if (ci.imagem != null) {
            ci.imagem.compress(Bitmap.CompressFormat.PNG, 100, streamByteImage);
            i.putExtra("imagemBitMap", streamByteImage.toByteArray());
        }
        startActivity(i);
    }

    /**
     * Shared by the menu toggle and any other caller. Setting the flag here makes the call correct
     * regardless of its previous value, and the filter is skipped until the adapter exists.
     */
    public void startFavFilter() {
        favoritos = true;
        //Dar efeito ao resultado do filtro dos favoritos
        if (adapter != null) {
            adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);
        }
    }

    public void stopFavFilter() {
        favoritos = false;
        //Dar efeito ao resultado do filtro dos favoritos
        if (adapter != null) {
            adapter.filter(position, favoritos, customAdapterFilter.choosenFilter);
        }
    }

    /**
     * state 1 means the token was renewed: the request matching the stored code is repeated with
     * the arguments kept for it, then the code is cleared. Any other state logs out through
     * MainActivity.
     */
    @Override
    public void onTokenChange(Integer state) {
        // The pending code is cleared after any successful renewal, even when the stored arguments
        // were missing and nothing was replayed.
        if (state == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllGym();
                }
                if (requestToReload == 2 && idGinasioToReload != null) {
                    getAllClasses(idGinasioToReload);
                }
                if (requestToReload == 3 && itemToReload != null && viewToReload != null) {
                    makePreReserve(itemToReload, viewToReload);
                    viewToReload = null;
                    itemToReload = null;
                }
                if (requestToReload == 4 && itemToReload != null) {
                    removeFromFav(itemToReload);
                    itemToReload = null;
                }
                if (requestToReload == 5 && itemToReload != null) {
                    add2Fav(itemToReload);
                    itemToReload = null;
                }
            }
            requestToReload = null;
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }

    /**
     * One holiday of the gym as received. diaFeriado is parsed as yyyy-MM-dd and the hours as
     * HH:mm. An empty horaAbertura means the gym is closed that whole day.
     */
    public class HolidaysItem {
        String diaFeriado;
        String descricaoFeriado;
        String horaAbertura;
        String horaEncerramento;

        HolidaysItem(String diaFeriado, String descricaoFeriado, String horaAbertura, String horaEncerramento) {
            this.diaFeriado = diaFeriado;
            this.descricaoFeriado = descricaoFeriado;
            this.horaAbertura = horaAbertura;
            this.horaEncerramento = horaEncerramento;
        }

        public String getDiaFeriado() {
            return diaFeriado;
        }

        public String getHoraAbertura() {
            return horaAbertura;
        }

        public String getHoraEncerramento() {
            return horaEncerramento;
        }
    }

    /**
     * One weekly class slot built from a class response entry. Most values are the raw JSON
     * strings: for example, favoritos is "0" or "1", and dataRegistoReserva is "null" when the
     * member has no reservation for it.
     */
    public class ClassesItem {
        public String id_funcionariosAtividadesGrupo, dia_semana, hora, localAtividade, professorResponsavel, nomeAtividade, duracao,
                nome_imagem, lotacaoTotalPreReservas, data_atividade, dataRegistoReserva,
                totalPreReservas, favoritos, inicioPreReserva, inicioReserva, fimPreReserva,
                numFuncionario, lotacaoTotal, dataBloqueioPreReservasMobile;
        public Bitmap imagem;
        Bitmap imagemProf;
        public String totalReservas;
        public String totalReservasOnline;
        public Boolean canPreReservateGroupClassNow;
        public String canPreReservateGroupClassNowMessage;
        public Integer idPreReservasListaEspera;
        /**
         * Defaults to true; the parser overwrites it only when the response has
         * showWaitingListButton.
         */
        public Boolean showWaitingListButton = true;
        /**
         * Parallel lists filled by addLink: liveDescs.get(i) is the label for liveLinks.get(i).
         */
        public ArrayList<String> liveLinks;
        public ArrayList<String> liveDescs;
        public String lotacaoTotalOnline;
        public Integer id_AtividadesGrupo;
        public Integer fk_idReservasAtividadeGrupo;
        String gasto_calorico;
        String descricao_breve;
        String descricao_longa;
        String intensidadeAula;
        public String code;
        String limiteMinutosPreReservasConsecutivas;


        ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade, String
                professorResponsavel, String nomeAtividade, String duracao, String nome_imagem, String gasto_calorico, String
                            descricao_breve, String descricao_longa, String intensidadeAula, String code, String lotacaoTotalPreReservas,
                    String data_atividade, String dataRegistoReserva, String totalPreReservas, String favoritos,
                    String inicioPreReserva, String inicioReserva, String fimPreReserva, String numFuncionario,
                    String lotacaoTotal, String dataBloqueioPreReservasMobile, String limiteMinutosPreReservasConsecutivas,
                    Bitmap imagem, Bitmap imagemProf, Boolean canPreReservateGroupClassNow, String canPreReservateGroupClassNowMessage, Integer idPreReservasListaEspera
                    , String totalReservas, String totalReservasOnline) {

            // Created first so addLink can be called right after construction, as the parser does.
            liveLinks = new ArrayList<>();
            liveDescs = new ArrayList<>();

            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.descricao_breve = descricao_breve;
            this.descricao_longa = descricao_longa;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.data_atividade = data_atividade;
            this.dataRegistoReserva = dataRegistoReserva;
            this.totalPreReservas = totalPreReservas;
            this.favoritos = favoritos;
            this.inicioPreReserva = inicioPreReserva;
            this.inicioReserva = inicioReserva;
            this.fimPreReserva = fimPreReserva;
            this.numFuncionario = numFuncionario;
            this.lotacaoTotal = lotacaoTotal;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.limiteMinutosPreReservasConsecutivas = limiteMinutosPreReservasConsecutivas;
            this.imagem = imagem;
            this.imagemProf = imagemProf;
            this.canPreReservateGroupClassNow = canPreReservateGroupClassNow;
            this.canPreReservateGroupClassNowMessage = canPreReservateGroupClassNowMessage;
            this.idPreReservasListaEspera = idPreReservasListaEspera;
            this.totalReservas = totalReservas;
            this.totalReservasOnline = totalReservasOnline;
        }

        public void setDataRegistoReserva(String dataRegistoReserva) {
            this.dataRegistoReserva = dataRegistoReserva;
        }

        /**
         * Adds to both lists together so their indices stay aligned.
         */
        public void addLink(String platform, String link) {
            liveDescs.add(platform);
            liveLinks.add(link);
        }

        public void setImagem(Bitmap imagem) {
            this.imagem = imagem;
        }

    }

    /* HORIZONTAL FILTER RecyclerView */
    public void configHorizontalFilter() {

        // Builds a new filter adapter over the current filterArrayList each time. Because a new
        // adapter starts with activeID 0 and the first filter chosen, every rebuild resets the
        // selection to the fixed first entry.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(linearLayoutManager);
        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);
    }

    /**
     * Holds the row view, for the click listener, and its label.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * Horizontal category strip. It keeps the filterArrayList reference taken at construction, so
     * a list that getAllClasses creates later needs a new adapter from configHorizontalFilter. The
     * fragment reads choosenFilter whenever it calls adapter.filter.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        ArrayList<Filter> filterItems;
        int activeID = 0;
        Filter choosenFilter;
        LinearLayoutManager linearLayoutManager;

        /**
         * The list must be non-empty, because the first item becomes the chosen filter.
         * getAllClasses adds the three fixed filters before configHorizontalFilter can run.
         */
        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {
            this.filterItems = filterArrayList;
            this.linearLayoutManager = linearLayoutManager;
            this.choosenFilter = filterItems.get(0);
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            ViewHolderFilters evh = new ViewHolderFilters(v);
            return evh;
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {
            final Filter item = filterItems.get(position);
            holder.textViewDesc.setText(item.descricao);
            // The highlight is matched by filter id, not row position. This works because ids are
            // unique: 0 to 2 for the fixed filters, then 3 upward.
            if (item.id == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }
            // The size is 40 raw pixels, so it does not scale with screen density.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the active filter are ignored. Otherwise every row is rebound to
                    // move the highlight, and the class list is filtered again. The fragment's
                    // position is qualified because the bind parameter position shadows it.
                    if (activeID != item.id) {
                        activeID = item.id;
                        choosenFilter = item;
                        notifyDataSetChanged();
                        adapter.filter(VirtualGymListClassesActivity.this.position, favoritos, customAdapterFilter.choosenFilter);
                        // A tapped row at either visible edge is scrolled into full view. A
                        // last-visible row is brought to 1 px from the start of the strip.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPosition(position);
                        } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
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

    /**
     * Filter entry. id drives selection and highlighting, descricao is the label, and idAux is the
     * activity id, or 0 for the three fixed filters.
     */
    public static class Filter {
        public int id;
        public String descricao;
        public int idAux;

        Filter(int id, String descricao, int idAux) {
            this.id = id;
            this.descricao = descricao;
            this.idAux = idAux;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
