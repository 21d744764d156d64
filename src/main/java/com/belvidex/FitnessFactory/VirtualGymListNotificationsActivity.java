/*
 * Shows a member's message conversations in a paged, filterable RecyclerView and drives the
 * actions on them. onCreateView builds the filter state and calls getAllNotifications, which posts
 * the filters, search text and page window to the server, fills notificacoes and the recipient
 * lists, and hands off to setAdapter; scrolling to the end requests the next page. Row taps, swipe
 * buttons and results from the details and send screens call the read-status, delete and archive
 * requests, each of which edits the shared lists in place and refreshes the adapter. Any response
 * with a status outside 200–299 stores a retry code, and onTokenChange replays that request once a
 * new token arrives.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.DatesUtilities;
import com.belvidex.FitnessFactory.library.DinamicFilterDialog;
import com.belvidex.FitnessFactory.library.Filtro;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.TipoFiltros;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;
import com.belvidex.LayoutRes.SwipeController;
import com.belvidex.LayoutRes.SwipeControllerButtonHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists conversations and observes token refreshes, so a request rejected for an
 * expired token can be retried from onTokenChange.
 */
public class VirtualGymListNotificationsActivity extends Fragment implements TokenObserver{
	
	/**
	 * One dialog shared by every request; each new request replaces it, and each handler dismisses
	 * whichever one is current.
	 */
	private ProgressDialog progressDialog;
	private TextView notificationsLabel;
	private String  numSocio;
	private RecyclerView listViewNotifications;
	private CustomRecyclerViewAdapter adapter;
	/**
	 * Every conversation loaded so far, with pages appended in order; reset to a new list on
	 * reload or when filter() sets it to null.
	 */
	private ArrayList <Notification> notificacoes;
	/**
	 * What the adapter actually binds. addAllNotification refills it from notificacoes, and delete
	 * and archive remove items from both lists so the two stay in step.
	 */
	private ArrayList <Notification> notificacoesFiltered;
	private ProgressBar progressBarAddMoreItems;
	/**
	 * Set by startDetailsActivity so that onActivityResult knows which conversation a delete,
	 * archive or mark-unread result applies to; cleared after every result.
	 */
	private Notification openNotification;
	/**
	 * Retry code stored before a token refresh: 1 reloads the list, 2 repeats the delete of
	 * notificationToDelete, 4 repeats the read-status change for itemToReload and statusToReload.
	 */
	private Integer requestToReload = null;
	private Notification notificationToDelete = null;
	private Notification itemToReload = null;
	Integer statusToReload;
	/**
	 * Controls whether the add menu item is shown; recomputed from descList after every list
	 * response.
	 */
	private boolean hasManagers = true;
	/**
	 * Set by the cancel buttons just before they clear a field, so the text watcher filters at
	 * once instead of waiting out the typing delay.
	 */
	boolean statusSearchCanceled = false;
	boolean statusSearchCanceled2 = false;
	private EditText inputSearch,inputSearchSubject;
	private RelativeLayout relativeLayoutSearch;
	/**
	 * Written by the member-search watcher; requests read the text straight from both EditTexts
	 * instead.
	 */
	private String searchTerm = "";
	private Handler searchHandler = new Handler();
	/**
	 * Runs filter() once typing pauses; resetDisconnectTimer schedules it and stopDisconnectTimer
	 * removes it.
	 */
	private Runnable searchCallback = new Runnable() {
		public void run() {
			filter();
		}
	};
	/**
	 * Rows asked for per page. A page that returns fewer rows than this marks the end of the list.
	 */
	int pageSize = 25;
	int totalPages = 1;
	/**
	 * True while a list request is in flight, so the scroll listener does not start a second
	 * request for the same page.
	 */
	boolean isLoadingMoreItems = false;
	/**
	 * Set when the server reports no results or a short page; the scroll listener stops paging
	 * once it is true.
	 */
	boolean lastPage = false;
	ItemTouchHelper itemTouchhelper;
	/**
	 * 1-based number of the last page requested; null means the next non-reload load starts again
	 * at page 1.
	 */
	Integer page;
	int pageOffset;
	public String clientManager;
	private String clientManagerNum;
	private String nutricionistaNome;
	private String nutricionistaNum;
	/**
	 * Staff who can be messaged, keyed by fk_numFuncionario so that duplicate rows in the response
	 * collapse to one entry.
	 */
	HashMap<Integer, Recipient> recipientList;
	/**
	 * Spinner labels and matching ids, built in the same loop so that index i of one always
	 * matches index i of the other; index 0 holds the placeholder label with id 0.
	 */
	ArrayList<String> descList;
	ArrayList<Integer> idList;
	/**
	 * Filter-dialog state per group key ("conversationType", "archived"): the options offered and,
	 * for each option id, whether it is checked.
	 */
	private HashMap<String, List<Filtro>> dynamicFilterKeys;
	private HashMap<String,HashMap<Integer,Boolean>> dynamicFilter;
	private ArrayList<TipoFiltros> allFilters;
	private Subject mAccessTokenUtilities;
	/**
	 * Copies of the checked "archived" options, used after an archive toggle to decide whether the
	 * row still belongs in the filtered list.
	 */
	boolean archivedFilter, nonArchivedFilter;

	
	/**
	 * Builds the view, reads numSocio from preferences and starts the first load. The filter state
	 * is built only when it is missing, so choices made in the dialog survive the view being
	 * recreated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.list_notifications, container, false);
		 setHasOptionsMenu(true);
		 // All three structures are created together in setFilterArrays, so a null in any of them
		 // means none were built yet.
		 if(dynamicFilterKeys==null || dynamicFilter == null || allFilters == null){
			setFilterArrays();
		 }
		 clientManager = "";
		 clientManagerNum = "";
		 nutricionistaNum = "";
		 nutricionistaNome = "";
		 importarAssets(view);
		 SharedPreferences preferences = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE);
		 numSocio = preferences.getString("numSocio", "");
         // With notificacoes still null, this load shows the full-screen progress dialog and
         // requests page 1.
         getAllNotifications(false);
         return view;
	}

	/**
	 * Looks up the views and wires the two search fields. Enter searches at once, typing searches
	 * after a one-second pause, and each cancel button clears its field and searches straight
	 * away.
	 */
	public void importarAssets(View view){
		listViewNotifications = (RecyclerView) view.findViewById(R.id.listNotifications);
		progressBarAddMoreItems = (ProgressBar) view.findViewById(R.id.progressBarAddMoreItems);
		progressBarAddMoreItems.setVisibility(View.GONE);
		relativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearch);
		inputSearch = (EditText) view.findViewById(R.id.inputSearch);
		inputSearchSubject = (EditText) view.findViewById(R.id.inputSearchSubject);
		notificationsLabel = (TextView) view.findViewById(R.id.labelNumberOfNotifications);
		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag must be set before setText, because setText fires afterTextChanged
				// synchronously and the watcher reads the flag there.
				statusSearchCanceled = true;
				inputSearch.setText("");
				hideKeyboard();
			}
		});
		final Button cancelButtonSubject = (Button) view.findViewById(R.id.cancelSubject);
		cancelButtonSubject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusSearchCanceled2 = true;
				inputSearchSubject.setText("");
				hideKeyboard();
			}
		});

		this.inputSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The "enter" key starts the search
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						hideKeyboard();
						filter();
						// The immediate search makes any pending delayed search redundant, so it
						// is removed.
						stopDisconnectTimer();
					}
					return true;
				}
				return false;
			}
		});

		this.inputSearchSubject.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The "enter" key starts the search
				if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						hideKeyboard();
						filter();
						stopDisconnectTimer();
					}
					return true;
				}
				return false;
			}
		});
		this.inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				searchTerm = s.toString();
				// A cleared field reloads right away; any other edit restarts the one-second
				// delay, so a burst of keystrokes ends in a single request.
				if(statusSearchCanceled){
					filter();
					stopDisconnectTimer();
				}else{
					resetDisconnectTimer();
				}
				// Reset after every change, so only the change caused by the cancel button skips
				// the delay.
				statusSearchCanceled = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		this.inputSearchSubject.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if(statusSearchCanceled2){
					filter();
					stopDisconnectTimer();
				}else{
					resetDisconnectTimer();
				}
				statusSearchCanceled2 = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * Debounces searching: each call removes the pending callback and schedules it again 1000 ms
	 * later, so only the last call in a burst runs filter().
	 */
	public void resetDisconnectTimer() {
		searchHandler.removeCallbacks(searchCallback);
		searchHandler.postDelayed(searchCallback, 1000);
	}

	public void stopDisconnectTimer() {
		searchHandler.removeCallbacks(searchCallback);
	}
	// Hide the on-screen keyboard
	private void hideKeyboard() {
		// Hides the soft keyboard from the focused view's window; the try/catch swallows any
		// exception, so a missing current focus only prints a trace.
		InputMethodManager inputMethodManager =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		try {
			if (inputMethodManager.isAcceptingText()) {
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Copies notificacoes into notificacoesFiltered, reusing the same list object so the adapter
	 * keeps reading the same reference, then reattaches the swipe helper and refreshes the rows.
	 */
	private void addAllNotification() {
		if(notificacoesFiltered==null){
			notificacoesFiltered = new ArrayList <Notification>();
		}else{
			notificacoesFiltered.clear();
		}
		notificacoesFiltered.addAll(notificacoes);
		if(adapter!=null){
			// The swipe helper is rebuilt before the refresh so that its button positions match
			// the new rows.
			setSwipeController();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notifications_menu, menu);
        MenuItem newNotificaiton = menu.findItem(R.id.notifications_add);
        if (hasManagers) {
        	newNotificaiton.setVisible(true);
		}else{
	        newNotificaiton.setVisible(false);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        // Add opens the staff choice or the send screen, search toggles the search bar, and filter
        // opens the dialog, whose confirm callback calls filter().
        switch (item.getItemId()) {
        	case R.id.notifications_add:
        		startNewNotification();
        		return true;
        	case R.id.action_search:
        		if (relativeLayoutSearch.getVisibility()== View.VISIBLE) {
        			relativeLayoutSearch.setVisibility(View.GONE);
				}else{
					relativeLayoutSearch.setVisibility(View.VISIBLE);
				}
        		return true;
        	case R.id.notifications_filter:
				(new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters)).showFilterDialog();
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Requests one page of conversations with the current filters and search text. With reload
	 * true it replaces the list with everything loaded so far, fetched from offset 0; otherwise it
	 * appends the next page. The success handler also rebuilds the recipient lists, shows or hides
	 * the add menu item, and opens a pending message if MainActivity has one.
	 */
	private void getAllNotifications(boolean reload) {
		// The recipient map is rebuilt on every request, so staff from an earlier response do not
		// linger.
		recipientList = new HashMap<Integer, Recipient>();
		lastPage = false;
		SharedPreferences preferences = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE);
		isLoadingMoreItems = true;
		// Padding is captured here because the handlers below restore it with the bottom padding
		// set to 0 once loading ends.
		int oldPaddingLeft = listViewNotifications.getPaddingLeft();
		int oldPaddingRight = listViewNotifications.getPaddingRight();
		if(reload){
			// Discarding the adapter makes setAdapter create a new adapter and scroll listener for
			// the replaced list.
			adapter = null;
		}
		// A fresh list gets a blocking progress dialog; appending a page instead shows the small
		// footer bar and adds 40dp of bottom padding so the bar is visible below the rows.
		if(reload || notificacoes == null) {
			notificacoes = new ArrayList<Notification>();
			if(progressDialog == null) {
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListNotificationsActivity_11));
			}else{
				if (!progressDialog.isShowing()){
					progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListNotificationsActivity_11));
				}
			}
		}else{
			progressBarAddMoreItems.setVisibility(View.VISIBLE);
			listViewNotifications.setEnabled(false);
			listViewNotifications.setPadding(oldPaddingLeft,0,oldPaddingRight, LayoutUtilities.dp2px(getContext(),40));
		}
		JSONObject params = new JSONObject();
		try {
			// Turns each filter into request fields: 1000001 adds a date range when active,
			// 1000002 adds notification types, and 1000003 adds the archived flag. The types and
			// archived fields are sent with defaults even when their filter is inactive.
			for (TipoFiltros filter : allFilters) {
				if(filter.idTiposFiltro==1000001 && filter.active){
					// filterResult is expected to be the "dateFilter=1?" prefix followed by two
					// dates joined by "##"; the first date is sent as dataFim and the second as
					// dataInicio. Any other shape sends no dates.
					String[] dates = filter.filterResult.replace("dateFilter=1?",  "").split("##");
					if(dates.length==2){
						JSONObject datesObj = new JSONObject();
						datesObj.put("dataFim", dates[0]);
						datesObj.put("dataInicio", dates[1]);
						params.put("dates", datesObj);
					}
				}
				if(filter.idTiposFiltro==1000002 && filter.active){
					JSONArray notificationTypes = new JSONArray();
					// Option 3 of "conversationType" maps to type "4", so checking all three
					// options sends ["1","2","4"].
					if (dynamicFilter.get("conversationType").get(1)) {
						notificationTypes.put("1");
					}
					if (dynamicFilter.get("conversationType").get(2)) {
						notificationTypes.put("2");
					}
					if (dynamicFilter.get("conversationType").get(3)) {
						notificationTypes.put("4");
					}
					params.put("notificationTypes", notificationTypes);
				}else if(filter.idTiposFiltro==1000002){
					JSONArray notificationTypes = new JSONArray();
					notificationTypes.put("1");
					notificationTypes.put("2");
					notificationTypes.put("4");
					params.put("notificationTypes", notificationTypes);
				}
				if(filter.idTiposFiltro==1000003 && filter.active){
					// Checking both archived options, or neither, sends no archived field; exactly
					// one checked sends "1" or "0".
					archivedFilter = dynamicFilter.get("archived").get(1);
					nonArchivedFilter = dynamicFilter.get("archived").get(2);
					if (dynamicFilter.get("archived").get(1) && !dynamicFilter.get("archived").get(2)) {
						params.put("archived", "1");
					}
					if (dynamicFilter.get("archived").get(2) && !dynamicFilter.get("archived").get(1)) {
						params.put("archived", "0");
					}
				}else if(filter.idTiposFiltro==1000003){
					// Inactive archived filter: only non-archived conversations are requested, and
					// the flags used after an archive toggle are set to match.
					archivedFilter = false;
					nonArchivedFilter = true;
					params.put("archived", "0");
				}
			}
			if(inputSearch.getText().toString().length()!=0){
				params.put("numOrName", inputSearch.getText().toString());
			}
			if(inputSearchSubject.getText().toString().length()!=0){
				params.put("subject", inputSearchSubject.getText().toString());
			}
			// Reload keeps the loaded depth in one request: with page 3 it asks for offset 0 and
			// size 75, and page stays at 3.
			if (reload) {
				int limitOffset = pageSize * page;
				params.put("limitOffset", 0);
				params.put("limitSize", limitOffset);
			}else {
				// Next page: the first call sets page to 1 (offset 0, size 25); the third call
				// gets page 3, offset 50, size 25.
				if(page ==null){
					page = 1;
				}else {
					page +=1;
				}
				pageOffset = (page - 1) * pageSize;
				params.put("limitOffset", pageOffset);
				params.put("limitSize", pageSize);
			}
			params.put("numSocio", numSocio);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		// The token is read from preferences on every request, so a token saved after a refresh is
		// picked up by the retry.
		RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(this.getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=getAllClientNotificationsWithFilters", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = "";
				try {
					response = new String(responseBody,"UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				try {
					JSONObject tokenObj = new JSONObject(response);
					if(tokenObj.has("status")) {
						// A status outside 200–299 starts a token refresh and returns early,
						// skipping the cleanup below; the progress dialog is passed to
						// generateAccessToken, and onTokenChange then reloads with code 1.
						if(tokenObj.getInt("status")<200 || tokenObj.getInt("status")>299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
							requestToReload = 1;
							return;
						}
					}
				}catch(JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject jsonObj = new JSONObject(response);
					if(jsonObj.has("clientManagerData")) {
						JSONObject jsonClientManager = jsonObj.getJSONObject("clientManagerData");
						clientManager = jsonClientManager.getString("clientManagerName");
						clientManagerNum =  jsonClientManager.getString("clientManagerNumber");
					}
					if(jsonObj.has("nutricionista")) {
						JSONObject nutricionistaObj = jsonObj.getJSONObject("nutricionista");
						nutricionistaNome = nutricionistaObj.getString("nomeFunc");
						nutricionistaNum =  nutricionistaObj.getString("numFunc");
					}
					// Builds one Recipient per fk_numFuncionario. When the same staff number
					// appears again, only a row with fk_idAreaResponsavel 3 overwrites the stored
					// area.
					if (jsonObj.has("allClientManager")) {
						JSONArray allManagers = jsonObj.getJSONArray("allClientManager");
						int numberOfManagers = allManagers.length();
						for (int j = 0; j < numberOfManagers; j++){
							JSONObject item = (JSONObject) allManagers.get(j);
							Integer numFuncionario = item.getInt("fk_numFuncionario");
							if(!recipientList.containsKey(numFuncionario)) {
								Recipient recipient = new Recipient(numFuncionario, item.getString("nickname"),
										item.getInt("fk_idAreaResponsavel"), item.getString("areaResponsabilidade"));
								recipientList.put(numFuncionario, recipient);
							}else{
								if (item.getInt("fk_idAreaResponsavel") == 3) {
									recipientList.get(numFuncionario).fk_idAreaResponsavel = item.getInt("fk_idAreaResponsavel");
									recipientList.get(numFuncionario).areaResponsabilidade =  item.getString("areaResponsabilidade");
								}
							}
						}
					}
					descList = new ArrayList<String>();
					idList = new ArrayList<Integer>();
					descList.add(getString(R.string.choose_emp_dialog_title2));
					idList.add(0);
					// HashMap iteration order is unspecified, so the spinner order of staff can
					// differ between responses; the labels and ids stay aligned because both are
					// added in this loop.
					for (Recipient recipient: recipientList.values()) {
						StringBuilder option = new StringBuilder("");
						option.append(recipient.nickname).append(" - (").append(recipient.areaResponsabilidade).append(")");
						descList.add(String.valueOf(option));
						idList.add(recipient.fk_numFuncionario);
					}
					// Only the placeholder entry means nobody can be messaged, so the add item is
					// hidden.
					if (descList.size()<=1) {
						hasManagers = false;
					}else{
						hasManagers = true;
					}
					if(getActivity()!=null){
						getActivity().invalidateOptionsMenu();
					}

					int successGetAllNotificationsOfClient = Integer.parseInt(jsonObj.getString("successGetAllNotificationsOfClient")); 
					// A zero success flag means no results: the empty-list dialog is shown and
					// lastPage stops further paging.
					if (successGetAllNotificationsOfClient==0) {
						progressDialog.dismiss();
						showAlertDialogMessage(getString(R.string.no_notifications_error_dialog_title), getString(R.string.no_notifications_error_dialog_message));
						lastPage = true;
					}else{
						JSONObject jsonObj2 = new JSONObject(response);
						JSONArray notificacoesCatalog = jsonObj2.getJSONArray("getAllNotificationsOfClient");
						SharedPreferences preferences = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE);
						// A short page means nothing follows: 25 rows may have more after them, 12
						// rows do not.
						if(notificacoesCatalog.length()<pageSize){
							lastPage = true;
						}
						for (int j = 0; j < notificacoesCatalog.length(); j++){
							JSONObject exampleJsonObj = notificacoesCatalog.getJSONObject(j);
							String leituraTemp = exampleJsonObj.getString("statusLeitura");
							// Any statusLeitura other than "1" is stored as "0", so the unread
							// check in the adapter only has two values to handle.
							if (leituraTemp.equals("1")){
								leituraTemp = "1";
							}else{
								leituraTemp = "0";
							}
							// org.json returns the text "null" for JSON nulls in getString, so the
							// "null" comparisons here and elsewhere test for missing values; a
							// missing group id is stored as "0".
							Notification exampleJson = new Notification(
									exampleJsonObj.getString("id_funcionarios_mensagens"),
									(!exampleJsonObj.getString("fk_idGrupoNotificacoes").equals("null"))?exampleJsonObj.getString("fk_idGrupoNotificacoes"):"0",
									exampleJsonObj.getString("data_registo"),
									exampleJsonObj.getString("numFuncionarioRemetente"),
									exampleJsonObj.getString("nicknameRemetente"),
									exampleJsonObj.getString("numFuncionarioDestino"),
									exampleJsonObj.getString("nicknameDestino"),
									exampleJsonObj.getString("numSocioRemetente"),
									exampleJsonObj.getString("nomeSocioRemetente"),
									exampleJsonObj.getString("numSocioDestino"),
									exampleJsonObj.getString("nomeSocioDestino"),
									leituraTemp,
									exampleJsonObj.getString("fk_idFuncionarioMensagensAssunto"),
									exampleJsonObj.getString("assunto"),
									exampleJsonObj.getString("countMensagens"),
									exampleJsonObj.getInt("type")
							);
							// The first line names the other party: with no staff on either side
							// it shows the fixed app name; with no sender it shows
							// nicknameDestino; otherwise nicknameRemetente. Counts other than "0"
							// and "1" are appended, so countMensagens "3" gives the nickname
							// followed by " (3)".
							if(exampleJson.numFuncionarioRemetente.equals("null") && exampleJson.numFuncionarioDestino.equals("null")){
								exampleJson.firstLineName =  "FitnessFactory";
							}else if (exampleJson.numFuncionarioRemetente.equals("null") && !exampleJson.numFuncionarioDestino.equals("null")){
								if(!exampleJson.countMensagens.equals("0") && !exampleJson.countMensagens.equals("1")) {
									exampleJson.firstLineName = exampleJson.nicknameDestino+" ("+exampleJson.countMensagens+")";
								}else{
									exampleJson.firstLineName = exampleJson.nicknameDestino;
								}
							}else{
								if(!exampleJson.countMensagens.equals("0") && !exampleJson.countMensagens.equals("1")) {
									exampleJson.firstLineName = exampleJson.nicknameRemetente+" ("+exampleJson.countMensagens+")";
								}else{
									exampleJson.firstLineName = exampleJson.nicknameRemetente;
								}
							}
							if (exampleJsonObj.getInt("archivedByClient")==1) {
								exampleJson.arquivada = 1;
							}
							notificacoes.add(exampleJson);
							if(leituraTemp.equals("0")){
							}
						}
						// Only reached when the success flag was non-zero, so an empty array here
						// is the only other way the empty-list dialog appears.
						if(notificacoes.size() == 0) {
							showAlertDialogMessage(getString(R.string.no_notifications_error_dialog_title), getString(R.string.no_notifications_error_dialog_message));
						}
						setAdapter();
						// A message id left on MainActivity is opened as soon as the matching
						// conversation is in the loaded list, and is then cleared so it opens only
						// once.
						String messageToRead = ((MainActivity) getActivity()).messageToRead;
						if(messageToRead!=null) {
							for (Notification item : notificacoes) {
								progressDialog.dismiss();
								if(item.id_funcionarios_mensagens.equals(messageToRead)) {
									startDetailsActivity(item);
									((MainActivity) getActivity()).messageToRead = null;
								}
							}
						}
						progressDialog.dismiss();
					}
				}catch (JSONException e) {
					// On a parse error, hasManagers is still recomputed if descList was built, so
					// the menu reflects whatever staff data was read.
					if (descList!=null) {
						if (descList.size()<=1) {
							hasManagers = false;
						}else{
							hasManagers = true;
						}
					}
					if(getActivity()!=null){
						getActivity().invalidateOptionsMenu();
					}
					progressDialog.dismiss();
					e.printStackTrace();
				}
				// Shared cleanup: allows the next page load, hides both progress indicators and
				// removes the extra bottom padding.
				isLoadingMoreItems = false;
				progressDialog.dismiss();
				progressBarAddMoreItems.setVisibility(View.GONE);
				listViewNotifications.setEnabled(true);
				listViewNotifications.setPadding(oldPaddingLeft,0,oldPaddingRight,0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				isLoadingMoreItems = false;
				progressDialog.dismiss();
				progressBarAddMoreItems.setVisibility(View.GONE);
				listViewNotifications.setEnabled(true);
				listViewNotifications.setPadding(oldPaddingLeft,0,oldPaddingRight,0);
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * Shows an alert with one button that only closes it.
	 */
	private void showAlertDialogMessage(String title,String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);	
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alerta = builder.create();
		alerta.show();
	}
	
	/**
	 * Starts a new conversation. Does nothing until a list response has built descList; with real
	 * staff entries the user picks one in fieldSpinner, otherwise the message goes to the client
	 * manager or, when that name is empty or "null", to the nutricionista.
	 */
	public void startNewNotification(){
		if(descList == null) {
			return;
		}
		if(descList.size() > 1) {
			fieldSpinner(descList);
		}else {
			Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymNotificationSendNew.class);
			if(!clientManager.equals("") && !clientManager.equals("null")) {
				intent.putExtra("clientManager",clientManager);
				intent.putExtra("clientManagerNum",clientManagerNum);
				intent.putExtra("cargoFuncionario", "Gestor de Cliente");
			}else {
				intent.putExtra("clientManager",nutricionistaNome);
				intent.putExtra("clientManagerNum",nutricionistaNum);
				intent.putExtra("cargoFuncionario", "Nutricionista");
			}
			intent.putExtra("assunto","");
			intent.putExtra("fk_idFuncionarioMensagensAssunto", "");
			// Request code 1000 routes the result back to onActivityResult, where 1001 reloads the
			// list.
			startActivityForResult(intent, 1000);
		}
	}

	/**
	 * Maps results from the send and details screens: 1001 reloads, 1003 deletes, 1004 toggles
	 * archive and 1005 marks unread, the last three acting on openNotification.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == 1001) {
            	getAllNotifications(true);
            }
            if (resultCode ==1003) {
            	if(openNotification!=null) {
            		makeDeleteConversationRequest(openNotification);
				}
			}
			if (resultCode ==1004) {
				if(openNotification!=null) {
					archiveConversation(openNotification);
				}
			}
			if (resultCode ==1005) {
				if(openNotification!=null) {
					markAsUnReaded(openNotification);
				}
			}
        }
		// Cleared for every request code, so a later result cannot act on a stale conversation.
		openNotification = null;
    }

	private void markAsUnReaded(Notification item) {
		changeReadedStatus(item,0);
	}

	/**
	 * Posts the read status (1 read, 0 unread) for a conversation and, on a success flag of 1,
	 * updates the item and redraws the rows. A rejected token stores the item and status under
	 * code 4 for replay after the refresh.
	 */
	private void changeReadedStatus(final Notification item, final int status){
		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait));
		JSONObject params = new JSONObject();
		try {
			params.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
			params.put("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);
			params.put("intervenient", numSocio);
			// intervenientType 1 is sent with numSocio as the intervenient; the same pair is used
			// by the archive request.
			params.put("intervenientType", 1);
			params.put("notificationType", item.type);
			params.put("statusLeitura", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(this.getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String response = "";
						try {
							response = new String(responseBody, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						try {
							JSONObject tokenObj = new JSONObject(response);
							if (tokenObj.has("status")) {
								if (tokenObj.getInt("status") < 200 || tokenObj.getInt("status") > 299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
									requestToReload = 4;
									itemToReload = item;
									statusToReload = status;
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							JSONObject Objeto = new JSONObject(response);
							int success = Objeto.getInt("successSetNotificationAsReaded");
							if (success == 1) {
								// Only the local copy changes; the adapter then styles the row as
								// unread only if numFuncionarioDestino is also "null".
								item.statusLeitura = String.valueOf(status);
								if(adapter!=null){
									adapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Opens the details screen for a conversation and then marks it read. The staff side sent is
	 * the recipient when there is no sender and the sender otherwise.
	 */
	public void startDetailsActivity(Notification item) {
		// Kept so onActivityResult can apply delete, archive or mark-unread to this conversation.
		openNotification = item;
		Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymNotificationDetails.class);
		intent.putExtra("fk_idFuncionarioMensagens", item.id_funcionarios_mensagens);
		intent.putExtra("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
		intent.putExtra("assunto", item.assunto);
		intent.putExtra("statusLeitura", item.statusLeitura);
		if (item.numFuncionarioRemetente.equals("null")) {
			intent.putExtra("numFuncionario", item.numFuncionarioDestino);
			intent.putExtra("nickname", item.nicknameDestino);
			intent.putExtra("clientManagerNum", item.numFuncionarioDestino);
			// Inside this branch the sender is "null", so the flag is added only when a recipient
			// staff number exists.
			if (!item.numFuncionarioRemetente.equals("null") || !item.numFuncionarioDestino.equals("null")){
				//mensagem de socio para funcionário
				intent.putExtra("socioParaFunc", "SIM");
			}
		} else {
			intent.putExtra("numFuncionario", item.numFuncionarioRemetente);
			intent.putExtra("nickname", item.nicknameRemetente);
			intent.putExtra("clientManagerNum", item.numFuncionarioRemetente);
		}
		intent.putExtra("clientManager",clientManager);
		intent.putExtra("filtroArchives",(item.arquivada.intValue()==1));
		this.startActivityForResult(intent, 1000);
		// Runs as soon as the details screen is launched, not when it returns.
		changeReadedStatus(item,1);
	}

	/**
	 * Asks for confirmation before calling makeDeleteConversationRequest; the dialog cannot be
	 * cancelled by touching outside it.
	 */
	public void deleteConversation(final Notification item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.eliminate_consersation_confirmation_dialog_title);
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setMessage(R.string.eliminate_consersation_confirmation_dialog_message).setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				makeDeleteConversationRequest(item);
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
			AlertDialog alert = builder.create();
			alert.show();
	}

	/**
	 * Deletes every message of the conversation's subject with a GET request. On success the item
	 * is removed from both lists; on a rejected token the item is kept under code 2 for replay.
	 */
	private void makeDeleteConversationRequest(final Notification item) {
		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.deleting_conversation_progress_dialog));
		RequestParams params = new RequestParams();
		params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
		// A missing subject id is sent as "0" rather than the text "null".
		if (item.fk_idFuncionarioMensagensAssunto.equals("null")) {
			params.put("fk_idFuncionarioMensagensAssunto", "0");
		}else {
			params.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
		}
		params.put("numSocio",numSocio);
		RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = "";
				try {
					response = new String(responseBody,"UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				try {
					JSONObject tokenObj = new JSONObject(response);
					if (tokenObj.has("status")) {
						if (tokenObj.getInt("status") < 200 || tokenObj.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
							requestToReload = 2;
							notificationToDelete = item;
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					int successDelete = Integer.parseInt(jsonObj.getString("successDeleteAllNotificationOfClientOrEmployeeBySubject")); 
					if (successDelete==0) {
						progressDialog.dismiss();
						Toast.makeText(getActivity(),getString(R.string.not_possivel_to_delete_conversation_toast_message)+"\n"+
								getString(R.string.not_possivel_to_delete_conversation_toast_message2),Toast.LENGTH_LONG).show();
					}else{
						// Removing by reference works because both lists hold the same
						// Notification objects.
						notificacoes.remove(item);
						notificacoesFiltered.remove(item);
						notificationToDelete = null;
						adapter.notifyDataSetChanged();
						progressDialog.dismiss();
						Toast.makeText(getActivity(),R.string.success_delete_conversation,Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(),getString(R.string.not_possivel_to_delete_conversation_toast_message)+"\n"+
						getString(R.string.not_possivel_to_delete_conversation_toast_message2),Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows a spinner of staff labels with a confirm button that stays disabled while the
	 * placeholder at position 0 is selected. Confirming maps the position through idList to a
	 * Recipient and opens the send screen for that recipient.
	 */
	public void fieldSpinner(final ArrayList<String> list) {
		if(list.size()<1){
			Toast.makeText(getActivity(), R.string.no_employee_toast_message, Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view =  LayoutInflater.from(getActivity()).inflate(R.layout.dialog_spinner, null);
			builder.setTitle(R.string.choose_emp_dialog_title);
			builder.setCancelable(false);
			final Spinner mSpinner = (Spinner)view.findViewById(R.id.spinner);
			final ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(getActivity(), 
							android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Checked again on click by comparing the label text with the placeholder
					// string, in case position 0 is selected.
					if(!mSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.choose_emp_dialog_title2))){
						SharedPreferences preferences = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE);
						// The spinner position works as an index into idList because the spinner
						// shows descList, whose entries line up with idList.
						int idx = mSpinner.getSelectedItemPosition();
						Integer clientManagerNum_ = idList.get(idx);
						String clientManager_ = recipientList.get(clientManagerNum_).nickname;
						String cargoFuncionario_ = recipientList.get(clientManagerNum_).areaResponsabilidade;
						Intent intent = new Intent(getActivity().getApplicationContext(), VirtualGymNotificationSendNew.class);
						intent.putExtra("clientManager",clientManager_);
						intent.putExtra("clientManagerNum",String.valueOf(clientManagerNum_));
						intent.putExtra("cargoFuncionario", cargoFuncionario_);
			    	    intent.putExtra("assunto","");
		    	    	intent.putExtra("fk_idFuncionarioMensagensAssunto", "");
			    	    VirtualGymListNotificationsActivity.this.startActivityForResult(intent, 1000);
			    	    dialog.dismiss();
					}else{
						Toast.makeText(getActivity(), R.string.required_to_choose_employee_toast_message, Toast.LENGTH_LONG).show();
					}
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setView(view);

			AlertDialog alert = builder.create(); 
			alert.show();

			// getButton only returns the button after show(), which is why the button is disabled
			// here and not before.
			final Button postiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			postiveButton.setEnabled(false);

			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
					if(position==0){
						postiveButton.setEnabled(false);
					}else{
						postiveButton.setEnabled(true);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					postiveButton.setEnabled(false);	  
				}
			});
		}
	}

	//receives state = 1 if access token was updated with sucess or <> 1 if an error ocorred
	//AccessTokenUtilities - Subject method => register
	@Override
	public void onTokenChange(Integer state) {
		// State 1 replays the request stored in requestToReload and then clears it; any other
		// state logs the user out through MainActivity.
		if(state==1) {
			if(requestToReload!=null) {
				if(requestToReload==1) {
					getAllNotifications(true);
				}else if(requestToReload==2){
					if(notificationToDelete!=null) {
						makeDeleteConversationRequest(notificationToDelete);
					}
				}else if(requestToReload==4){
					// Both values are cleared after the replay so a later token change cannot
					// repeat it.
					if(itemToReload!=null && statusToReload!=null) {
						changeReadedStatus(itemToReload, statusToReload);
						itemToReload = null;
						statusToReload = null;
					}
				}
				requestToReload = null;
			}
		}else {
			((MainActivity) getActivity()).logout();
		}
	}


	/**
	 * Toggles the archive state of a conversation by delegating to makeArchiveConversationRequest.
	 */
	public void archiveConversation(final Notification item) {
		makeArchiveConversationRequest(item);
	}

	/**
	 * Sends the opposite of the item's current archive state and shows the server's message, or a
	 * fixed one. On success it stores the new state and drops the row if the current filter would
	 * not include it.
	 */
	private void makeArchiveConversationRequest(final Notification item) {
		progressDialog = ProgressDialog.show(getActivity(), "", "A arquivar conversa...");
		JSONObject params = new JSONObject();
		Integer arquivar = 0;
		if (item.arquivada==1) {
			arquivar = 0;
		}else{
			arquivar = 1;
		}
		try {
			params.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
			params.put("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);
			params.put("intervenient", numSocio);
			params.put("intervenientType", 1);
			params.put("notificationType", item.type);
			params.put("archived", arquivar);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Copied to a final variable so the anonymous handler can assign it back to the item.
		final Integer finalArquivada = arquivar;
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=updateArchiveStatus", entity, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers,
        			byte[] responseBody) {
        		// Dismissed before parsing, so every branch below leaves the dialog closed.
        		progressDialog.dismiss();
        		String response = "";
				try {
					response = new String(responseBody,"UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					int success = Integer.parseInt(jsonObj.getString("successUpdateArchiveStatus"));
					String message = (jsonObj.has("message"))?jsonObj.getString("message"):"Não foi possível arquivar a conversa.\nPor favor tente novamente!";
					Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
					if (success==1) {
						item.arquivada = finalArquivada;
						// With the default filter (archivedFilter false, nonArchivedFilter true),
						// archiving sets arquivada to 1 and removes the row, while unarchiving
						// keeps it.
						if (item.arquivada.intValue()==1 && !archivedFilter) {
							notificacoes.remove(item);
							notificacoesFiltered.remove(item);
						}else{
							if (item.arquivada.intValue()==0 && !nonArchivedFilter) {
								notificacoes.remove(item);
								notificacoesFiltered.remove(item);
							}
						}
						if(adapter!=null){
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(),"Não foi possível arquivar a conversa.\nPor favor tente novamente!", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(),"Não foi possível arquivar a conversa.\nPor favor tente novamente!", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fills the shown list. The adapter, layout manager and scroll listener are created once for
	 * each list view; later calls just refresh the rows.
	 */
	private void setAdapter() {
		// Runs first so notificacoesFiltered is filled before the adapter asks for its size.
		addAllNotification();
		// A new adapter is made when there is none or when the list view holds a different one;
		// otherwise the existing rows are refreshed.
		if (adapter==null || listViewNotifications.getAdapter()!=adapter) {
			adapter = new CustomRecyclerViewAdapter();
			listViewNotifications.setAdapter(adapter);
			final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			listViewNotifications.setLayoutManager(layoutManager);
			setSwipeController();
			// setOnScrollListener replaces any earlier listener, so only the listener for the
			// current adapter triggers paging.
			listViewNotifications.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// Loads the next page when the last row is visible: with rows 20 to 24
					// visible, the count is 5, and 20 + 5 equals a total of 25, so page 2 is
					// requested unless a load is running or the last page was reached.
					int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
					int visibleItemCount = layoutManager.findLastVisibleItemPosition() - pastVisibleItems + 1;
					int totalItemCount = layoutManager.getItemCount();
					if (pastVisibleItems == 0 && visibleItemCount == 0) {
						return;
					}
					if ((pastVisibleItems + visibleItemCount) == totalItemCount) {
						if (!isLoadingMoreItems && !lastPage) {
							getAllNotifications(false);
						}
					}
				}
			});
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the swipe buttons for the list. Any earlier helper is detached first so that only
	 * one helper handles swipes.
	 */
	private void setSwipeController() {
		if(itemTouchhelper!=null){
			itemTouchhelper.attachToRecyclerView(null);
		}
		Bitmap deleteIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.trash);
		Bitmap archiveIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.archive);
		Bitmap markIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.mark_unread);
		// Each icon is scaled to 80 by 80 pixels before being handed to its button.
		deleteIcon = Bitmap.createScaledBitmap(deleteIcon, 80, 80, false);
		archiveIcon = Bitmap.createScaledBitmap(archiveIcon, 80, 80, false);
		markIcon = Bitmap.createScaledBitmap(markIcon, 80, 80, false);

		// The last constructor argument is the type that HiddenMenuButton.onButtonClick switches
		// on: 1 deletes, 2 archives, 3 marks unread.
		HiddenMenuButton deleteButton = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), deleteIcon, 1);
		HiddenMenuButton archiveButton = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), archiveIcon, 2);
		HiddenMenuButton markButton = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), markIcon, 3);
		ArrayList<SwipeControllerButtonHandler> buttons = new ArrayList<>();
		buttons.add(archiveButton);
		buttons.add(deleteButton);
		buttons.add(markButton);
		// The button list order is archive, delete, mark unread, and it is passed with 150 to
		// SwipeController.
		SwipeController swipeController = new SwipeController(buttons, 150);
		itemTouchhelper = new ItemTouchHelper(swipeController);
		itemTouchhelper.attachToRecyclerView(listViewNotifications);
	}

	/**
	 * Restarts paging from page 1 with a fresh list using the current filters and search text;
	 * called by searches and by the filter dialog's confirm.
	 */
	public void filter(){
		page = null;
		notificacoes = null;
		getAllNotifications(false);
	}

	DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
		@Override
		public void confirm() {
			filter();
		}
	};

	/**
	 * Binds notificacoesFiltered to rows: subject text, a type icon, a formatted date, the
	 * first-line name and unread styling, and a tap that opens the details screen.
	 */
	public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder>{
		Context context = VirtualGymListNotificationsActivity.this.getContext();
		
		@Override
		public int getItemCount() {
			return notificacoesFiltered.size();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notification, parent, false);
			return new ViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			final Notification item = notificacoesFiltered.get(position);
			// A missing subject id shows a fixed label; otherwise the stored subject is passed
			// through LayoutUtilities.decodeFromNonLossyAscii before display.
			if(item.fk_idFuncionarioMensagensAssunto.equals("null")){
				holder.itemTextViewAssunto.setText("Sem Assunto");
			}else{
				holder.itemTextViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(item.assunto));
			}
			// Type 1 and type 4 each get their own icon, while types 2 and 3 share one; any other
			// type keeps whatever icon the recycled row last had.
			if (item.type == 1) {
				holder.imageExercise.setImageResource(R.drawable.icon_notification_manager);
			}else if(item.type == 2 || item.type == 3){
				holder.imageExercise.setImageResource(R.drawable.icon_group_classes);
			}else if (item.type == 4){
				holder.imageExercise.setImageResource(R.drawable.alerts);
			}

			//converte formato da base de dados num formato legivel
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//data da BD formato ano-mes-dia
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");//formato de data no formato legivel dia-mes-ano
			try {
				// The database date is parsed and reformatted with the day-first pattern. When the
				// default language is "en", the pattern comes from DatesUtilities using the day of
				// the month.
				Date dataTemp= sdf.parse(item.data_registo);
				Calendar cal = Calendar.getInstance();
				cal.setTime(dataTemp);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				String country = Locale.getDefault().getLanguage();
				if(country.equals("en")){
					sdf2 = new SimpleDateFormat(DatesUtilities.convertFormatToEnglishFormat("dd'##' 'of' MMMM yyyy '-' HH:mm",day));
				}
				holder.itemTextViewData.setText(sdf2.format(dataTemp).toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SharedPreferences preferences = context.getSharedPreferences("com.virtualgym",Context.MODE_PRIVATE);
			holder.txtTitle.setText(item.firstLineName);
			// Bold text on a grey background (alpha 64 of 255) is used only for conversations with
			// no recipient staff number whose statusLeitura is "0".
			if(item.numFuncionarioDestino.equals("null") && item.statusLeitura.equals("0")){
		    	holder.vi.setBackgroundColor(Color.argb(64, 184, 184, 184));
		    	holder.txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
		    	holder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);
			}else{
				holder.vi.setBackgroundColor(Color.TRANSPARENT);
				holder.txtTitle.setTypeface(Typeface.DEFAULT);
				holder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
			}
			holder.vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startDetailsActivity(item);
				}
			});
		}
	}

	
	/**
	 * Holds the row views looked up once per inflated item layout.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		View vi;
		TextView txtTitle, itemTextViewAssunto, itemTextViewData;
		ImageView imageExercise;
		RelativeLayout layout;

		public ViewHolder(View vi) {
			super(vi);
			this.vi = vi;
			layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
			imageExercise = (ImageView) this.vi.findViewById(R.id.itemImageViewExercise);
			txtTitle = (TextView) this.vi.findViewById(R.id.itemTextViewTitle);
			itemTextViewAssunto = (TextView) this.vi.findViewById(R.id.itemTextViewAssunto);
			itemTextViewData = (TextView) this.vi.findViewById(R.id.itemTextViewData);
		}
	}

	/**
	 * Swipe button whose type selects the action for the row at the swiped position in
	 * notificacoesFiltered.
	 */
	class HiddenMenuButton extends com.belvidex.LayoutRes.HiddenMenuButton {
		HiddenMenuButton(Integer color, Bitmap drawable, Integer type){
			super(color, drawable, type);
		}

		@Override
		public void onButtonClick(int position) {
			// Type 1 asks for delete confirmation; types 2 and 3 act at once.
			if(getType()==1) {
				deleteConversation(notificacoesFiltered.get(position));
			}
			if(getType()==2) {
				archiveConversation(notificacoesFiltered.get(position));
			}else if(getType()==3) {
				markAsUnReaded(notificacoesFiltered.get(position));
			}
		}
	}

	/**
	 * One conversation row as read from the list response. The string fields keep the server's
	 * text, including "null" for missing values; arquivada starts at 0 and is set to 1 when
	 * archivedByClient is 1; firstLineName is filled in after construction.
	 */
	public class Notification {
		public String id_funcionarios_mensagens;
		public String fk_idGrupoNotificacoes;
		public String data_registo;
		public String numFuncionarioRemetente;
		public String nicknameRemetente;
		public String numFuncionarioDestino;
		public String nicknameDestino;
		public String numSocioRemetente;
		public String nomeSocioRemetente;
		public String numSocioDestino;
		public String nomeSocioDestino;
		public String statusLeitura;
		public String fk_idFuncionarioMensagensAssunto;
		public String assunto;
		public String firstLineName;
		public String countMensagens;
		public Integer arquivada;
		public Integer type;

		public Notification(String id_funcionarios_mensagens,
			String fk_idGrupoNotificacoes,
			String data_registo, String numFuncionarioRemetente,
			String nicknameRemetente, String numFuncionarioDestino,
			String nicknameDestino, String numSocioRemetente,
			String nomeSocioRemetente, String numSocioDestino,
			String nomeSocioDestino, String statusLeitura,
			String fk_idFuncionarioMensagensAssunto, String assunto, String countMensagens,
			Integer type) {
			this.fk_idGrupoNotificacoes = fk_idGrupoNotificacoes;
			this.id_funcionarios_mensagens = id_funcionarios_mensagens;
			this.data_registo = data_registo;
			this.numFuncionarioRemetente = numFuncionarioRemetente;
			this.nicknameRemetente = nicknameRemetente;
			this.numFuncionarioDestino = numFuncionarioDestino;
			this.nicknameDestino = nicknameDestino;
			this.numSocioRemetente = numSocioRemetente;
			this.nomeSocioRemetente = nomeSocioRemetente;
			this.numSocioDestino = numSocioDestino;
			this.nomeSocioDestino = nomeSocioDestino;
			this.statusLeitura = statusLeitura;
			this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
			this.assunto = assunto;
			this.countMensagens = countMensagens;
			this.arquivada = 0;
			this.type = type;
		}

	}

	/**
	 * A staff member who can be messaged, with the area shown next to the nickname in the spinner.
	 */
	class Recipient {
		Integer fk_numFuncionario;
		String nickname;
		Integer fk_idAreaResponsavel;
		String areaResponsabilidade;
		public Recipient(Integer fk_numFuncionario, String nickname, Integer fk_idAreaResponsavel, String areaResponsabilidade) {
			this.fk_numFuncionario = fk_numFuncionario;
			this.nickname = nickname;
			this.fk_idAreaResponsavel = fk_idAreaResponsavel;
			this.areaResponsabilidade = areaResponsabilidade;
		}
	}

	/**
	 * Builds the three filters and their option groups. By default all conversation types are
	 * checked, and under "archived" only option 2 is checked, which matches the request sending
	 * archived "0" while that filter is inactive.
	 */
	public void setFilterArrays(){
		allFilters = new ArrayList<>();
		allFilters.add(new TipoFiltros(1000001, getString(R.string.VirtualGymListNotificationsActivity_1), "null"));
		// The third argument names the dynamicFilter key that the dialog and getAllNotifications
		// use for this filter's options.
		allFilters.add(new TipoFiltros(1000002, getString(R.string.VirtualGymListNotificationsActivity_2), "conversationType"));//grupo de filtros no filter dialog
		allFilters.add(new TipoFiltros(1000003, getString(R.string.VirtualGymListNotificationsActivity_3), "archived"));//grupo de filtros no filter dialog
		dynamicFilterKeys = new HashMap<String, List<Filtro>>();
		dynamicFilter = new HashMap<String,HashMap<Integer,Boolean>>();
		List<Filtro> grupoFiltros = new ArrayList<Filtro>();
		HashMap<Integer,Boolean> grupoFiltrosChecked = new HashMap<Integer,Boolean>();
		grupoFiltros.add(new Filtro(1, getString(R.string.VirtualGymListNotificationsActivity_5), true));
		grupoFiltrosChecked.put(1, true);
		grupoFiltros.add(new Filtro(2, "Grupos", true));
		grupoFiltrosChecked.put(2, true);
		grupoFiltros.add(new Filtro(3, getString(R.string.VirtualGymListNotificationsActivity_6), true));
		grupoFiltrosChecked.put(3, true);
		dynamicFilterKeys.put("conversationType", grupoFiltros);
		dynamicFilter.put("conversationType", grupoFiltrosChecked);
		List<Filtro> grupoFiltros2 = new ArrayList<Filtro>();
		HashMap<Integer,Boolean> grupoFiltrosChecked2 = new HashMap<Integer,Boolean>();
		grupoFiltros2.add(new Filtro(1, getString(R.string.VirtualGymListNotificationsActivity_7), false));
		grupoFiltrosChecked2.put(1, false);
		grupoFiltros2.add(new Filtro(2, getString(R.string.VirtualGymListNotificationsActivity_8), true));
		grupoFiltrosChecked2.put(2, true);
		dynamicFilterKeys.put("archived", grupoFiltros2);
		dynamicFilter.put("archived", grupoFiltrosChecked2);
	}
}
