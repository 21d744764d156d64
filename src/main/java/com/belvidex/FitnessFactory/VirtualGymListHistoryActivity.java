/*
 * Shows a member's history one month at a time in a list, fetching each month from the server on
 * first visit and filtering it locally afterwards. The arrow buttons move currentYear and
 * currentMonth; a month already in listDatasDisponiveis is shown by asking adapter2 to filter the
 * accumulated historico, while a new month goes through getAllHistory, which appends its items,
 * re-sorts, rebuilds the adapter and then filters. A server status outside 2xx starts a token
 * renewal through AccessTokenUtilities, and onTokenChange repeats the fetch. A filter dialog edits
 * six type flags that the adapter reads, with nSelected kept in step with how many are ticked.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.AppointmentItem;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewHistoryItemAdapter;
import com.belvidex.FitnessFactory.library.CustomRecyclerViewHistoryAdapter;
import com.belvidex.FitnessFactory.library.CustomSubOptionsMenuApdater;
import com.belvidex.FitnessFactory.library.DatesUtilities;
import com.belvidex.FitnessFactory.library.EvolucaosPlanoTreino;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.belvidex.LayoutRes.SwipeController;
import com.belvidex.LayoutRes.SwipeControllerButtonHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListHistoryActivity extends Fragment implements TokenObserver
{
    private TextView anoActual, mesActual;
    private RecyclerView recyclerViewHistory;
    /**
     * Items from every month fetched so far, not just the one on screen; getAllHistory only
     * appends to it, and only the reload result in onActivityResult clears it.
     */
    public ArrayList<HistoryItem> historico;
    private CustomListViewHistoryItemAdapter adapter;
    private CustomRecyclerViewHistoryAdapter adapter2;
    private LinearLayout linearLayoutEmpty;
    private ImageView imageViewIcon;
    private TextView textViewDescricao;
    private ImageView nextButton, previousButton;
    private String numSocio;
    private int position;
    private LinearLayout BarraPrincipal;
    /**
     * Set to 1 just before a token renewal starts.
     */
    private Integer requestToReload = null;
    private Date newDate;
    private Subject mAccessTokenUtilities;
    private ProgressDialog progressDialog;
    public String clientManager;

    /**
     * Calendar.MONTH numbering, so 0 is January; -1 in either field means no month chosen yet, and
     * getAllHistory then takes the current month.
     */
    private int currentMonth = -1;
    private int currentYear = -1;
    /**
     * Adapter position recorded by setPositionToDelete, consumed by the OPEN_PT_DELETE result and
     * reset to null after every activity result.
     */
    Integer positionToDelete = null;
    private ItemTouchHelper itemTouchhelper;

    /**
     * Months already requested, each as the value from getDateMonthFormat. A month is added before
     * its request runs and removed again if the request fails, so the arrows fetch it afresh next
     * time.
     */
    public ArrayList<Date> listDatasDisponiveis;

    /**
     * Which item types the adapter shows; they change only when the filter dialog is confirmed.
     */
    public Boolean filtroMarc = true, filtroPlanos = true, filtroAulas = true, filtroPT = true, filtroEntrances = true, filtroKioske = true;
    /**
     * Number of the six filter checkboxes currently ticked. It starts at 6 to match the six true
     * flags and moves by one on each checkbox toggle.
     */
    public int nSelected = 6;
    CheckBox checkboxSelectAll = null;
    /**
     * When false, the next change to the select-all box updates only that box and leaves the six
     * type boxes alone; the select-all listener sets it back to true after each change.
     */
    Boolean manualSelectAll = true;

    /**
     * Shared by the six type checkboxes. When every box is ticked or none is, it brings the
     * select-all box into line.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListenerFilter = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                nSelected++;
            }
            else {
                nSelected--;
            }

            if (checkboxSelectAll != null) {
                // Clearing manualSelectAll first means the setChecked call below, if it fires the
                // select-all listener, does not push its state back onto the six boxes.
                if (nSelected == 0) {
                    manualSelectAll = false;
                    checkboxSelectAll.setText(R.string.select_all_checkbox);
                    checkboxSelectAll.setChecked(false);
                } else if (nSelected == 6) {
                    // If select-all is unticked here, manualSelectAll becomes false, so the
                    // setChecked(true) below only changes that box; the listener then resets the
                    // flag. If select-all is already ticked, setChecked does not fire it, so the
                    // flag is left true.
                    manualSelectAll = checkboxSelectAll.isChecked();
                    checkboxSelectAll.setText(R.string.remove_all_checkbox);
                    checkboxSelectAll.setChecked(true);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.list_history, container, false);
        clientManager = null;

        //importar assets
        importarAssets(view);

        // numSocio identifies the member in every history request.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio","");

        historico = new ArrayList<HistoryItem>();
        listDatasDisponiveis = new ArrayList<Date>();

        // The first fetch runs while currentYear and currentMonth are still -1, so it loads the
        // current month.
        getAllHistory();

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

        setHasOptionsMenu(true);

        // The host activity must be a MainActivity, or this cast fails.
        CustomSubOptionsMenuApdater.configSubMenu((MainActivity) getActivity(), getString(R.string.sub_option_historico));

        return view;
    }

    public void importarAssets(View view) {
        BarraPrincipal = (LinearLayout)view.findViewById(R.id.BarraPrincipal);
        recyclerViewHistory = (RecyclerView) view.findViewById(R.id.listHistory);
        linearLayoutEmpty = (LinearLayout) view.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) view.findViewById(R.id.textViewDescricao);

        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        anoActual = (TextView) view.findViewById(R.id.anoActual);
        mesActual = (TextView) view.findViewById(R.id.mesActual);
    }

    /**
     * Steps back one month. The month is either shown from cached items or fetched, and both
     * arrows stay disabled until the fetch ends so currentYear and currentMonth cannot move while
     * it runs.
     */
    private void previousButton() {
        // The helper returns the month at index 0 and the year at index 1, the reverse order of
        // its arguments.
        int[] data = DatesUtilities.getPreviousMonth(currentYear, currentMonth);
        currentMonth = data[0];
        currentYear = data[1];

        Date newDate = DatesUtilities.getDateMonthFormat(currentYear, currentMonth);

        if (listDatasDisponiveis.contains(newDate)) {
            position = position - 1;

            // "MMMM" gives the full month name in the default locale, and "yyyy" gives the
            // four-digit year.
            SimpleDateFormat format2 = new SimpleDateFormat("MMMM");
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            anoActual.setText(format.format(newDate));
            mesActual.setText(format2.format(newDate));

            this.newDate = newDate;
            boolean isEmpty = adapter2.filter(newDate);
            hideList(isEmpty);
        } else {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);

            getAllHistory();
        }
    }

    /**
     * Steps forward one month. It works like previousButton, with the same use of the cache and
     * the same lock on the arrows, and leaves position unchanged.
     */
    private void nextButton() {
        int[] data = DatesUtilities.getNextMonth(currentYear, currentMonth);
        currentMonth = data[0];
        currentYear = data[1];

        Date newDate = DatesUtilities.getDateMonthFormat(currentYear, currentMonth);

        if (listDatasDisponiveis.contains(newDate)) {
            SimpleDateFormat format2 = new SimpleDateFormat("MMMM");
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            anoActual.setText(format.format(newDate));
            mesActual.setText(format2.format(newDate));

            this.newDate = newDate;
            boolean isEmpty = adapter2.filter(newDate);
            hideList(isEmpty);
        } else {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);

            getAllHistory();
        }
    }

    /**
     * Loads one month of history for numSocio and shows it. It covers two kinds of items,
     * training-plan and group-class records and appointments, and also stores the evolution types
     * in the shared ListaPlanoTreino. Each call opens a new progress dialog and stores it in
     * progressDialog, which is why the token renewal is handed that dialog.
     */
    private void getAllHistory() {
        progressDialog = ProgressDialog.show(this.getActivity(), "",getString(R.string.loading_historic_progress_dialog));

        if (currentYear == -1 || currentMonth == -1) {
            Calendar cal = Calendar.getInstance();
            currentYear = cal.get(Calendar.YEAR);
            currentMonth = cal.get(Calendar.MONTH);
        }

        // The server gets the first and last day of the month as its range.
        final String data_inicio = DatesUtilities.getFirstDayOfMonth(currentYear, currentMonth);
        final String data_fim = DatesUtilities.getLastDayOfMonth(currentYear, currentMonth);
        // Captured as final so the callback shows the month that was requested, not whatever
        // currentYear and currentMonth hold later.
        final Date newDate = DatesUtilities.getDateMonthFormat(currentYear, currentMonth);

        if (listDatasDisponiveis.contains(newDate) == false) {
            listDatasDisponiveis.add(newDate);
        }

        RequestParams params = new RequestParams();
        params.put("fk_numSocio",numSocio);
        params.put("dataInicio",data_inicio);
        params.put("dataFim",data_fim);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // When no token has been stored, the literal text "accessToken" is sent.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getAllHistoricOfClientAppByDate", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The member left the screen while the request ran.
                if (getActivity() == null) {
                    progressDialog.dismiss();
                    return;
                }
                String output = "";
                try {
                    output = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                //TOKEN
                try {
                    JSONObject jsonObj = new JSONObject(output);
                    if (jsonObj.has("status")) {
                        // A status outside 200 to 299 is taken as an expired token. This fragment
                        // registers for the result, renewal starts, and the method returns before
                        // parsing anything, so the arrows stay disabled until onTokenChange
                        // fetches again.
                        if (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListHistoryActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //fim de token

                try {
                    JSONObject jsonObj = new JSONObject(output);

                    // A flag of 0 closes the dialog, but parsing goes on; if the arrays are
                    // absent, the loops below run zero times.
                    if (Integer.parseInt(jsonObj.getString("successGetAllHistoricOfClientAppByDate")) == 0) {
                        progressDialog.dismiss();
                    }

                    // An empty array is the default, so a reply without this key adds no plan or
                    // class items.
                    JSONArray array = new JSONArray();

                    if (new JSONObject(output).has("getAllHistoricTrainingPlansGroupClassesOfClient")) {
                        JSONObject obj6 = new JSONObject(output);
                        array = obj6.getJSONArray("getAllHistoricTrainingPlansGroupClassesOfClient");
                    }

                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject obj = array.getJSONObject(i);

                        HistoryItem h = new HistoryItem(obj.getString("idClientesHistoricoTreinosAtividadesGrupo"),
                                obj.getString("data_finalizacao"), obj.getString("numEsquema"), obj.getString("nome"),
                                obj.getString("type"), obj.getString("data_finalizacao2"), obj.getString("descricaoPlano"), obj.getString("nickname"));
                        VirtualGymListHistoryActivity.this.historico.add(h);
                    }

                    JSONArray array2 = new JSONArray();
                    if (new JSONObject(output).has("getAllAppointmentsByClient")) {
                        JSONObject obj6 = new JSONObject(output);
                        array2 = obj6.getJSONArray("getAllAppointmentsByClient");
                    }

                    for (int i = 0; i < array2.length(); i++)
                    {
                        JSONObject obj = array2.getJSONObject(i);

                        // A task gets "0" as numEsquema and "TASK" as type. Its sortable date is
                        // data_tarefa plus hora_tarefa, so when hora_tarefa is JSON null the text
                        // "null" is appended, the date fails to parse, and the task sorts after
                        // dated items.
                        HistoryItem itemAtual = new HistoryItem(obj.getString("idTarefas"), DatesUtilities.convertDate(obj.getString("data_tarefa")), "0", obj.getString("descricaoTipoTarefa"), "TASK", obj.getString("data_tarefa")+" "+obj.getString("hora_tarefa"), "", obj.getString("funcionarioResponsavel"));
                        String horaInicio = "";
                        // org.json returns a JSON null through getString as the text "null", hence
                        // the string comparison.
                        if (!obj.getString("hora_tarefa").equals("null")) {
                            horaInicio = obj.getString("hora_tarefa");
                        }
                        String horaFim = "";
                        if (!obj.getString("dataFimTarefa").equals("null")) {
                            // Keeps only hours and minutes of the end timestamp: a time part of
                            // 18:30:00 becomes 18:30.
                            horaFim = obj.getString("dataFimTarefa").split(" ")[1];
                            String[] partes = horaFim.split(":");
                            horaFim = partes[0] + ":" + partes[1];
                        }
                        itemAtual.task = new AppointmentItem(1, obj.getString("idTarefas"), obj.getString("idStatusConfirmacao"), obj.getString("descricaoStatusConfirmacao"), obj.getString("data_tarefa"), horaInicio, horaFim, obj.getString("data_conclusao"), obj.getString("observacoes"), obj.getString("descricaoTipoTarefa"), obj.getString("funcionarioResponsavel"), obj.getString("funcionarioFinalizou"), obj.getString("color"), obj.getString("dataUltimaAlteracao"), obj.getString("numFuncionario"), obj.getString("fk_idStatusTarefa"));
                        VirtualGymListHistoryActivity.this.historico.add(itemAtual);
                    }

                    // Sorts the whole accumulated list, not only the new month, newest first by
                    // HistoryItem.compareTo.
                    Collections.sort(historico);

                    BarraPrincipal.setVisibility(View.VISIBLE);
                    recyclerViewHistory.setVisibility(View.VISIBLE);

                    // A new adapter is built over the full list on every successful fetch, and
                    // filter then narrows it to the requested month.
                    setAdapter();
                    VirtualGymListHistoryActivity.this.newDate = newDate;
                    boolean isEmpty = adapter2.filter(newDate);
                    hideList(isEmpty);
                    SimpleDateFormat format2 = new SimpleDateFormat("MMMM");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy");
                    anoActual.setText(format.format(newDate));
                    mesActual.setText(format2.format(newDate));

                    if (jsonObj.has("clientManager")) {
                        clientManager = jsonObj.getString("clientManager");
                    }

                    // This key is required. If it is missing, the JSONException lands in the catch
                    // after the month is already on screen, so the list still shows and only the
                    // evolution map is skipped.
                    JSONArray arrayEvolucoes = jsonObj.getJSONArray("evolutionsTypes");
                    HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> mapEvoPlanoTreino = new HashMap<>();
                    for (int i = 0; i < arrayEvolucoes.length(); i++) {
                        JSONObject objJSON = arrayEvolucoes.getJSONObject(i);

                        Integer idGruposPlanoTreino = objJSON.getInt("idGruposPlanoTreino");
                        EvolucaosPlanoTreino evolucaosPlanoTreino = new EvolucaosPlanoTreino(objJSON.getInt("idRelacaoEvolucaoGruposTreino"), idGruposPlanoTreino, objJSON.getString("descricaoGrupoTreino"), objJSON.getString("chartIndex"), objJSON.getInt("idEvolucoesTreino"), objJSON.getString("descricao"),
                                objJSON.getString("iconName"), objJSON.getString("abreviatura"), objJSON.getString("tipoResposta"),
                                objJSON.getString("regex"));

                        // Groups evolution types by idGruposPlanoTreino, one list per group, in
                        // the order the server sends them.
                        if (mapEvoPlanoTreino.containsKey(idGruposPlanoTreino)) {
                            ArrayList<EvolucaosPlanoTreino> listaAux = mapEvoPlanoTreino.get(idGruposPlanoTreino);
                            listaAux.add(evolucaosPlanoTreino);
                        }
                        else {
                            ArrayList<EvolucaosPlanoTreino> listaAux = new ArrayList<>();
                            listaAux.add(evolucaosPlanoTreino);
                            mapEvoPlanoTreino.put(idGruposPlanoTreino, listaAux);
                        }
                    }

                    ListaPlanoTreino.getSingletonInstance().setEvolucoesPlanoTreino(mapEvoPlanoTreino);

                    progressDialog.dismiss();
                }
                catch (JSONException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

                // Reached after a parsing error as well, so the arrows are enabled again even when
                // the reply could not be read.
                getActivity().invalidateOptionsMenu();

                previousButton.setEnabled(true);
                nextButton.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                progressDialog.dismiss();
                if (getActivity() == null) return;
                // Forgetting the month means a later arrow press fetches it instead of filtering
                // an empty cache.
                listDatasDisponiveis.remove(newDate);
                //no response
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.no_comunication);
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                // Add the buttons
                builder.setMessage(R.string.no_comunication_message).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retries the same month, because currentYear and currentMonth still point
                        // at the one that failed.
                        getAllHistory();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The arrows move on from the month still shown, not from the one that
                        // failed to load.
                        if (VirtualGymListHistoryActivity.this.newDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(VirtualGymListHistoryActivity.this.newDate);
                            currentYear = cal.get(Calendar.YEAR);
                            currentMonth = cal.get(Calendar.MONTH);
                        }
                        previousButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * A true result from adapter2.filter shows the list; false hides it and shows the empty-state
     * panel with its icon and text.
     */
    public void hideList(boolean isEmpty) {
        if (isEmpty) {
            linearLayoutEmpty.setVisibility(View.GONE);
            recyclerViewHistory.setVisibility(View.VISIBLE);
        }
        else {
            linearLayoutEmpty.setVisibility(View.VISIBLE);
            recyclerViewHistory.setVisibility(View.GONE);
            textViewDescricao.setText(R.string.list_history_1);
            imageViewIcon.setImageResource(R.drawable.no_regist);
        }
    }

    /**
     * Rebuilds the adapter and the swipe-to-delete support over historico. The swipe reveals one
     * trash button of type 1, and a tap on it goes to HiddenMenuButton.onButtonClick.
     */
    public void setAdapter() {
        adapter2 = new CustomRecyclerViewHistoryAdapter(this.getActivity(), historico, this);
        recyclerViewHistory.setAdapter(adapter2);
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(getContext()));

        Bitmap icon;

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
        icon = Bitmap.createScaledBitmap(icon, 80, 80, false);
        HiddenMenuButton hiddenMenuButton = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), icon, 1);


        ArrayList<SwipeControllerButtonHandler> buttonsList = new ArrayList<>();
        buttonsList.add(hiddenMenuButton);

        SwipeController swipeController = new SwipeController(buttonsList, 150);
        // The previous helper is detached first so that, after repeated fetches, only one
        // ItemTouchHelper handles swipes on the list.
        if (itemTouchhelper != null) {
            itemTouchhelper.attachToRecyclerView(null);
        }
        itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerViewHistory);
    }

    private void showAlertDialogMessage(String titulo, String mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titulo);
        builder.setMessage(mensagem);
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantsNew.OPEN_PT_HISTORY) {
            if (resultCode == ConstantsNew.OPEN_PT_RELOAD) {
                historico.clear();
                listDatasDisponiveis.clear();
                getAllHistory();
            }
            if (resultCode == ConstantsNew.OPEN_PT_DELETE) {
                if (positionToDelete != null) {
                    adapter2.deleteElement(positionToDelete);
                }
            }
        }
        positionToDelete = null;
    }

    /**
     * One history row, either a plan or class record from the server or an appointment with task
     * filled in. Rows sort by data_finalizacao2.
     */
    public class HistoryItem implements Comparable<HistoryItem>{
        public String idClientesHistoricoTreinosAtividadesGrupo;
        public String data_finalizacao;
        public String numEsquema;
        public String nome;
        public String type;
        public String data_finalizacao2;
        public String descricaoPlano;
        public String nickname;
        public AppointmentItem task;


        public HistoryItem(String idClientesHistoricoTreinosAtividadesGrupo, String data_finalizacao,
                           String numEsquema, String nome, String type, String data_finalizacao2, String descricaoPlano, String nickname)
        {
            this.idClientesHistoricoTreinosAtividadesGrupo = idClientesHistoricoTreinosAtividadesGrupo;
            this.data_finalizacao = data_finalizacao;
            this.numEsquema = numEsquema;
            this.nome = nome;
            this.type = type;
            this.data_finalizacao2 = data_finalizacao2;
            this.descricaoPlano = descricaoPlano;
            this.nickname = nickname;
        }

        @Override
        public int compareTo(HistoryItem h2) {
            // Items with a null or unparseable date sort after every dated item.
            Date date1 = parseData(data_finalizacao2);
            Date date2 = parseData(h2.data_finalizacao2);
            if (date1 == null || date2 == null) {
                return (date1 == null ? 1 : 0) - (date2 == null ? 1 : 0);
            }
            return date2.compareTo(date1);
        }

        /**
         * Returns null both for a null string and for text that does not fit "yyyy-MM-dd
         * HH:mm:ss", so compareTo treats both alike.
         */
        private Date parseData(String data) {
            if (data == null) {
                return null;
            }
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data);
            } catch (ParseException e) {
                return null;
            }
        }
    }


    /**
     * Opens the training-plan screen for one record and waits for its result, which
     * onActivityResult receives under OPEN_PT_HISTORY.
     */
    public void loadPlanoTreino(HistoryItem itemAsItemHistory, String descTitle, String dataTitle) {
        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymHistoryTrainingPlan.class);
        intent.putExtra("fk_idClientesHistoricoTreinosAtividadesGrupo" , itemAsItemHistory.idClientesHistoricoTreinosAtividadesGrupo);
        intent.putExtra("title" , descTitle);
        intent.putExtra("data" , dataTitle);
        startActivityForResult(intent, ConstantsNew.OPEN_PT_HISTORY);
    }

    public void setPositionToDelete(int positionC) {
        positionToDelete = positionC;
    }

    /**
     * Opens the group-class details, which return no result.
     */
    public void loadAulaGrupo(HistoryItem itemAsItemHistory, String dataTitle) {
        Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymDetailsGroupClass.class);
        intent.putExtra("fk_idClientesHistoricoTreinosAtividadesGrupo" , itemAsItemHistory.idClientesHistoricoTreinosAtividadesGrupo);
        intent.putExtra("data" , dataTitle);
        startActivity(intent);
    }

    class HiddenMenuButton extends com.belvidex.LayoutRes.HiddenMenuButton {
        public HiddenMenuButton(Integer color, Bitmap icon, Integer type) {
            super(color, icon, type);
        }

        @Override
        public void onButtonClick(int position) {
            // Only type 1, the trash button set up in setAdapter, removes a row.
            if (getType() == 1) {
                adapter2.deleteElement(position);
            }
        }
    }

    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            getAllHistory();
        }
        else {
            ((MainActivity)getActivity()).logout();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.calendar_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.calendartype_filter) {
            filterEventType();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the six type checkboxes and a select-all box, starting from the saved flags.
     * Confirming copies the boxes into the flags and filters the shown month again; cancelling
     * keeps the flags and recounts nSelected.
     */
    public void filterEventType() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        LayoutInflater li = LayoutInflater.from(getActivity());
        View dialogLayout = li.inflate(R.layout.dialog_checkbox_list, null);

        builder.setTitle(R.string.filter_events_spinner_dialog_title);

        final CheckBox checkboxEventos = (CheckBox) dialogLayout.findViewById(R.id.checkboxEventos);
        final CheckBox checkboxPlanos = (CheckBox) dialogLayout.findViewById(R.id.checkboxPlanos);
        final CheckBox checkboxAulas = (CheckBox) dialogLayout.findViewById(R.id.checkboxAulas);
        final CheckBox checkboxPT = (CheckBox) dialogLayout.findViewById(R.id.checkboxPT);
        final CheckBox checkboxEntrances = (CheckBox) dialogLayout.findViewById(R.id.checkboxEntrances);
        final CheckBox checkboxKioske = (CheckBox) dialogLayout.findViewById(R.id.checkboxKioske);

        checkboxSelectAll = (CheckBox) dialogLayout.findViewById(R.id.checkboxSelectAll);
        // This setChecked call runs before the select-all listener is attached, so it cannot alter
        // the six type boxes.
        if (nSelected == 0) {
            checkboxSelectAll.setText(R.string.select_all_checkbox);
            checkboxSelectAll.setChecked(false);
        }
        else if (nSelected == 6) {
            checkboxSelectAll.setText(R.string.remove_all_checkbox);
            checkboxSelectAll.setChecked(true);
        }
        else {
            checkboxSelectAll.setText(R.string.remove_all_checkbox);
            checkboxSelectAll.setChecked(true);
        }

        checkboxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When set, a user change here ticks or unticks all six boxes. Each box that
                // actually changes also passes through onCheckedChangeListenerFilter, so nSelected
                // moves with it.
                if (manualSelectAll) {
                    checkboxEventos.setChecked(isChecked);
                    checkboxPlanos.setChecked(isChecked);
                    checkboxAulas.setChecked(isChecked);
                    checkboxPT.setChecked(isChecked);
                    checkboxEntrances.setChecked(isChecked);
                    checkboxKioske.setChecked(isChecked);
                    checkboxSelectAll.setText((isChecked)?getString(R.string.remove_all_checkbox):getString(R.string.select_all_checkbox));
                }
                manualSelectAll = true;
            }
        });

        // These setChecked calls run before the counting listener is attached, so nSelected is not
        // changed by loading the saved state.
        checkboxEventos.setChecked(filtroMarc);
        checkboxPlanos.setChecked(filtroPlanos);
        checkboxAulas.setChecked(filtroAulas);
        checkboxPT.setChecked(filtroPT);
        checkboxEntrances.setChecked(filtroEntrances);
        checkboxKioske.setChecked(filtroKioske);

        checkboxEventos.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxPlanos.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxAulas.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxPT.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxEntrances.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        checkboxKioske.setOnCheckedChangeListener(onCheckedChangeListenerFilter);
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                filtroMarc = checkboxEventos.isChecked();
                filtroPlanos = checkboxPlanos.isChecked();
                filtroAulas = checkboxAulas.isChecked();
                filtroPT = checkboxPT.isChecked();
                filtroEntrances = checkboxEntrances.isChecked();
                filtroKioske = checkboxKioske.isChecked();

                // adapter2 reads the flags set above and filters newDate, the month now on screen.
                boolean hiddenList = adapter2.filter(newDate);
                hideList(hiddenList);
                dialog.dismiss();
            }
        });
        // The boxes changed nSelected while the dialog was open, so a cancel counts it again from
        // the saved flags. With all six flags true, unticking two boxes leaves 4, and cancelling
        // brings it back to 6.
        final DialogInterface.OnClickListener restoreCount = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nSelected = 0;
                if (filtroMarc) {
                    nSelected++;
                }
                if (filtroPlanos) {
                    nSelected++;
                }
                if (filtroAulas) {
                    nSelected++;
                }
                if (filtroPT) {
                    nSelected++;
                }
                if (filtroEntrances) {
                    nSelected++;
                }
                if (filtroKioske) {
                    nSelected++;
                }
                dialog.dismiss();
            }
        };
        builder.setNegativeButton(getString(R.string.cancel), restoreCount);

        // Dismissing with back or a touch outside counts the same as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restoreCount.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        builder.setView(dialogLayout);
        builder.create().show();
    }

    // A token renewal still under way answers no screen that is gone.
    @Override
    public void onDestroy() {
        // The registration happens only on the token path in getAllHistory, hence the null check.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
        super.onDestroy();
    }
}
