/*
 * Shows the client's goals as a list split into one tab per module and filtered by who set each
 * goal. onCreateView reads the member number from shared preferences, binds the views, sets up the
 * radio group and calls loadLastGoals. loadLastGoals fetches every goal in one request, fills
 * items and arrayModulos, then has iniciarTabs add the tabs (only once) and callCustomGoals build
 * an adapter for one module. A tab change rebuilds the adapter for that module, and a radio change
 * passes fk_idTipoMetas to the adapter's filter. A body status outside 200–299 starts a token
 * renewal, and onTokenChange then reloads or logs out.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewGoalsAdapter;
import com.belvidex.FitnessFactory.library.MenuTitles;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment que representa o ecra das Metas
 *
 */
public class VirtualGymGoalsActivity extends Fragment implements TokenObserver {

	/** Variaveis de referencia */
	private ProgressDialog progressDialog;
	/**
	 * Member number sent as the numSocio request parameter; it is an empty string when nothing is
	 * stored.
	 */
	private String numSocio;
	private TextView textViewGoalDescription;
	private TextView textViewSelectedRadio;
	private ListView listGoalsListView;
	/**
	 * Every goal from the latest successful load; it stays null until a response with goals is
	 * parsed, and callCustomGoals iterates it.
	 */
	private List<ListViewItem> items;
	private List<ListViewItem> itemsFiltered;
	/**
	 * Holds the fk_idModulos of the first goal row of the latest response.
	 */
	private String idModulos = "";

	/** Variaveis de referencia */
	private RadioButton radioButtonProf;
	private RadioButton radioButtonMeu;
	private RadioGroup radioButtonReference;

	/** Abas e adapter da lista */
	private TabHost.TabSpec ts;
	private TabHost tabhost;
	private CustomListViewGoalsAdapter adapter;
	/**
	 * Distinct module ids found in the goals, sorted ascending; it drives which tabs iniciarTabs
	 * creates.
	 */
	private ArrayList<Integer> arrayModulos;

	/**
	 * Goal type selected by the radio group: 1 for radioButtonProf, 2 for radioButtonMeu. It is
	 * kept here so that an adapter built later by callCustomGoals starts with the same selection.
	 */
	private int fk_idTipoMetas = 1;

	/** Subject observado para a renovacao do token */
	private Subject mAccessTokenUtilities;

	private View rootView;

	/**
	 * Module of the tab on screen, 1 by default; it picks the list shown after a reload and is
	 * sent to the history screen.
	 */
	private int currentIdModulos = 1;

	private Integer requestToReload = null;

	/**
	 * Metodo de criacao do Fragment das Metas
	 *
	 * Import dos assets da Activity, configuracao dos RadioButtons, iniciacao da
	 * TabHost.
	 *
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.goals_data, container, false);
		setHasOptionsMenu(true);

		// Importar as variaveis para utilizarmos no codigo
		SharedPreferences settings = getActivity().getSharedPreferences(
				"com.virtualgym", Context.MODE_PRIVATE);
		numSocio = settings.getString("numSocio", "");

		// The views must be bound before loadLastGoals and configRadio use them; the load is
		// asynchronous, so the tabs appear only when the response arrives.
		importarAssets(rootView);

		loadLastGoals();
		configRadio();

		tabhost.setCurrentTab(0);

		// Each tab tag maps to a module id: avaliacaoFisica 1, planoTreino 2, planoAlimentar 3,
		// aulasGrupo 4. These are the same ids iniciarTabs uses when creating the tabs.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabname) {
				if (tabname.equals("avaliacaoFisica")) {
					callCustomGoals("1");
					textViewGoalDescription
							.setText(MenuTitles.title_Avaliacao_Fisica
									.toUpperCase());
					currentIdModulos = 1;

				} else if (tabname.equals("planoTreino")) {
					callCustomGoals("2");
					textViewGoalDescription.setText(MenuTitles.title_Plano_Treino
							.toUpperCase());
					currentIdModulos = 2;

				} else if (tabname.equals("aulasGrupo")) {
					callCustomGoals("4");
					textViewGoalDescription.setText(MenuTitles.title_Mapa_de_Aulas
							.toUpperCase());
					currentIdModulos = 4;

				} else if (tabname.equals("planoAlimentar")) {
					callCustomGoals("3");
					textViewGoalDescription
							.setText(MenuTitles.title_Plano_Alimentar
									.toUpperCase());
					currentIdModulos = 3;

				}
			}
		});

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.physical_condition_menu, menu);
		// Only goToHistoric is handled in onOptionsItemSelected, so the options entry of the
		// shared menu is hidden.
		menu.findItem(R.id.options).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.goToHistoric) {
			Intent myIntent = new Intent(getContext(),
					VirtualGymGoalsHistoryActivity.class);
			// The history screen receives the module of the visible tab. The request code lets
			// onActivityResult recognise its return.
			myIntent.putExtra("idModulos", currentIdModulos);
			startActivityForResult(myIntent, ConstantsNew.OPEN_GOALS_HISTORY.intValue());

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent resultCodeData) {
		// Goals are reloaded only when the history screen answers with the reload result code; any
		// other result leaves the list as it is.
		if ((requestCode == ConstantsNew.OPEN_GOALS_HISTORY.intValue())
				&& (resultCode == ConstantsNew.OPEN_GOALS_HISTORY_RELOAD.intValue())) {
			loadLastGoals();
		}
		super.onActivityResult(requestCode, resultCode, resultCodeData);
	}


	public void configRadio(){

		Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.client_manager);
		// Icon side is 40dp minus the padding on both sides, in pixels. For example, at density 2
		// with a padding of 8px: 80 - 16 = 64px square.
		int size = (int) (dp2px(40) - 2 * getResources()
				.getDimension(R.dimen.avf_drawable_padding));
		drawable.setBounds(0,0,size,size);
		radioButtonProf.setCompoundDrawables(drawable,null, null, null);



		drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_notification_manager);
		int size2 = (int) (dp2px(40) - 2 * getResources()
				.getDimension(R.dimen.avf_drawable_padding));
		drawable.setBounds(0,0,size2, size2);
		radioButtonMeu.setCompoundDrawables(drawable,null,null,null);



		textViewSelectedRadio.setText(R.string.goals_activity_1);


		radioButtonReference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Before the first load adapter is null, so only the field and label change.
				// callCustomGoals then applies the stored type when it builds the adapter.
				if (checkedId == R.id.radioButtonProf){
					fk_idTipoMetas = 1;
					textViewSelectedRadio.setText(R.string.goals_activity_1);
					if (adapter != null) {
						adapter.filter(fk_idTipoMetas,true);
					}

				} else if (checkedId == R.id.radioButtonMeu){
					fk_idTipoMetas = 2;
					textViewSelectedRadio.setText(R.string.goals_activity_2);
					if (adapter != null) {
						adapter.filter(fk_idTipoMetas,true);
					}

				}

			}
		});



	}



	/**
	 * Applies the tab selector background to every indicator view in the widget.
	 */
	private void changetabs(TabWidget tabWidget) {
		int i;
		for (i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).setBackgroundResource(
					R.drawable.selector_tab_host);
		}

	}


	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Import dos componente do xml
	 *
	 */
	public void importarAssets(View rootView) {
		tabhost = (TabHost) rootView.findViewById(R.id.tabHost);

		textViewGoalDescription = (TextView) rootView
				.findViewById(R.id.textViewGoalDescription);

		listGoalsListView = (ListView) rootView
				.findViewById(R.id.listGoalsListView);
		// A goal row opens the history of that goal; the row holds its id in textviewidGoal.
		listGoalsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// The goal id is read from the row's textviewidGoal text, not from the list
				// position.
				Intent intent = new Intent(getActivity(), VirtualGymGoalsDetails.class);
				intent.putExtra("idMeta", ((TextView) view.findViewById(R.id.textviewidGoal)).getText().toString());
				startActivity(intent);
			}
		});


		radioButtonReference = (RadioGroup) rootView
				.findViewById(R.id.radioButtonReference);

		radioButtonProf = (RadioButton) rootView
				.findViewById(R.id.radioButtonProf);

		radioButtonMeu = (RadioButton) rootView
				.findViewById(R.id.radioButtonMeu);

		textViewSelectedRadio = (TextView) rootView
				.findViewById(R.id.textViewSelectedRadio);

	}

	/**
	 * Iniciar as abas consoantes os modulos contratados pelo cliente.
	 *
	 */

	public void iniciarTabs() {

		// Tabs are built once per fragment instance. Later reloads keep the existing tabs even if
		// the module list changed.
		if (ts != null)
			return;

		tabhost.setup();
		// Sorting fixes the tab order. For example, modules [4, 1, 2] give tabs for 1, 2 and then
		// 4.
		Collections.sort(arrayModulos);

		for (Integer module : arrayModulos) {
			if (module == 1) {
				ts = tabhost.newTabSpec("avaliacaoFisica");
				ts.setContent(R.id.tab1);
				ts.setIndicator("", getResources().getDrawable(
						R.drawable.physical_condiction_icon_goals));

				tabhost.addTab(ts);

			} else if (module == 2) {
				ts = tabhost.newTabSpec("planoTreino");
				ts.setContent(R.id.tab2);
				ts.setIndicator("", getResources().getDrawable(
						R.drawable.house_icon_gols));

				tabhost.addTab(ts);

			} else if (module == 3) {
				ts = tabhost.newTabSpec("planoAlimentar");
				// Module 3 uses the tab4 content and module 4 uses tab3.
				ts.setContent(R.id.tab4);
				ts.setIndicator("", getResources().getDrawable(
						R.drawable.food_plan_icon_goals));

				tabhost.addTab(ts);

			} else if (module == 4) {
				ts = tabhost.newTabSpec("aulasGrupo");
				ts.setContent(R.id.tab3);
				ts.setIndicator("", getResources().getDrawable(
						R.drawable.group_classes_icon_goals));

				tabhost.addTab(ts);
			}
		}
		changetabs(tabhost.getTabWidget());
	}



	/**
	 * Mostra Alert Dialog para informar o cliente de certas acoes efetuadas.
	 *
	 * @param tittle
	 * @param message
	 */
	private void showAlertDialogMessage(String tittle, String message) {

		// Plain warning dialog whose Ok button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(tittle);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Funcao que carrega todas as ultimas metas
	 * do cliente guardadas na base de dados do servidor remoto
	 *
	 */
	public void loadLastGoals() {
		// The dialog is kept in a field so the response handlers, and the token renewal path, can
		// dismiss it.
		progressDialog = ProgressDialog.show(getActivity(), "",
				getString(R.string.goals_activity_3));

		final RequestParams params = new RequestParams();
		params.put("numSocio", numSocio);

		final SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		// When no token is stored the literal "accessToken" is used. It is put on RestClient's
		// static field so the request carries it.
		final String currentoToken = sharedPreferences.getString(
				"accessToken", "accessToken");
		RestClient.currentToken = currentoToken;

		RestClient.get("apiGoals.php?method=getClientGoalsOfClientAndProfMobile", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String str = "";

				try {
					str = new String(arg2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Both lists are replaced before parsing, so a malformed body leaves them empty
				// rather than holding the previous data.
				items = new ArrayList<ListViewItem>();
				arrayModulos = new ArrayList<Integer>();

				try {
					JSONObject jsonTest = new JSONObject(str);
					// A body carrying a status outside 200–299 is treated as an expired token. For
					// example, 401 registers this fragment as observer, asks for a new token and
					// returns without parsing. A body without status, or with 200, falls through.
					// A JSONException here is only printed; the parse below reports it.
					if (jsonTest.has("status")) {
						if ((jsonTest.getInt("status") < 200)
								|| (jsonTest.getInt("status") > 299)) {
							mAccessTokenUtilities = AccessTokenUtilities
									.getInstance();
							mAccessTokenUtilities
									.registerObserver(VirtualGymGoalsActivity.this);
							requestToReload = 1;
							((AccessTokenUtilities) mAccessTokenUtilities)
									.generateAccessToken(getActivity(),
											getContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// Json
					JSONObject jsonObject1 = new JSONObject(str);

					// Verificar se retornou erro.
					if (Integer.parseInt(jsonObject1.getString("successGetClientGoalsMobile")) == 0) {

						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						showAlertDialogMessage(
								getString(R.string.warning),
								getString(R.string.no_goals_dialog_message));

						// Verificar se existem metas
					} else if (Integer.parseInt(jsonObject1
                                    .getString("successGetClientGoalsMobile")) == 1) {
						// Json
						JSONObject jObject = new JSONObject(str);

						// Json array
						JSONArray jArray = jObject
								.getJSONArray("getClientGoalsMobile");

						// Flag para ir buscar o nome do modulo a posicao 0.
						boolean flag = false;

						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);

							String nomeMeta = jObj.getString("nomeMeta");
							String idMetas = jObj.getString("idMetas");

							String nomeModulo = jObj.getString("nomeModulo");

							if (flag == false) {
								textViewGoalDescription.setText(nomeModulo
										.toUpperCase());
								idModulos = jObj.getString("fk_idModulos");
								flag = true;
							}

							int fk_idModulos = Integer.parseInt(jObj.getString("fk_idModulos"));
							String dataCriacao = jObj.getString("dataCriacao");
							String dataInicio = jObj.getString("dataInicio");
							String dataLimite = jObj.getString("dataLimite");
							String valorMeta = jObj.getString("valorMeta");
							String abreviatura = jObj.getString("abreviatura");
							String status = jObj.getString("statusMeta");
							String fk_idStatusMetas = jObj
									.getString("fk_idStatusMetas");
							String periocidade = jObj.getString("periocidade");
							String criterioComparacao = jObj
									.getString("criterioComparacao");
							String nickname = jObj.getString("nickname");
							String diffDays = jObj.getString("diffDays");
							// When the server omits the current value, the row holds the text
							// "null" instead of a null reference.
							String valorAtualCliente = "null";
							if (jObj.has("valorAtualCliente")) {
								valorAtualCliente = jObj.getString("valorAtualCliente");
							}
							String simbolo = jObj.getString("simbolo");

							String dataConclusao = jObj
									.getString("dataConclusao");

							String diffDaysFinishGoal = jObj
									.getString("diffDaysFinishGoal");
							String diffDaysInitGoal = jObj
									.getString("diffDaysInitGoal");

							// Each module id is added once. For example, rows for modules 2, 1, 2
							// give [2, 1], which is sorted later.
							if (!arrayModulos.contains(fk_idModulos)) {
								arrayModulos.add(fk_idModulos);
							}

							// This local shadows the field: it is the row's own goal type, while
							// the field keeps the radio selection.
							int fk_idTipoMetas = jObj.getInt("fk_idTipoMetas");

							items.add(new ListViewItem(idMetas, nomeMeta,
									nomeModulo, String.valueOf(fk_idModulos), dataCriacao,
									dataInicio, dataLimite, valorMeta,
									abreviatura, status, fk_idStatusMetas,
									periocidade, criterioComparacao, nickname,
									diffDays, valorAtualCliente, simbolo, dataConclusao, diffDaysFinishGoal, diffDaysInitGoal, fk_idTipoMetas));


						}

						// Tabs can only be built after the loop, because iniciarTabs reads
						// arrayModulos.
						iniciarTabs();
						Collections.sort(arrayModulos);

						// To select the tab correctly
						if (ts != null) {
							callCustomGoals(String.valueOf(currentIdModulos));

						}else{
							callCustomGoals(String.valueOf(arrayModulos.get(0)));
						}

						progressDialog.dismiss();

					}

				} catch (JSONException e) {
					// Any parse error closes the progress dialog, warns the user and clears the
					// module header.
					progressDialog.dismiss();
					showAlertDialogMessage(getString(R.string.warning),
							getString(R.string.not_possibel_to_load_alert_dialog));
					textViewGoalDescription.setText("");
					e.printStackTrace();

				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
								  Throwable arg3) {

				// Yes retries through loadLastGoals, which opens a new progress dialog; No only
				// closes the dialog. It cannot be dismissed by touching outside.
				progressDialog.dismiss();
				// Criar uma caixa de dialogo.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				// Definir o titulo
				builder.setTitle(getString(R.string.warning));
				builder.setIcon(android.R.drawable.ic_dialog_alert);

				// Mensagem a ser mostrada.
				builder.setMessage(
						getString(R.string.server_comunication_error_message))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface arg0,
											int arg1) {
										loadLastGoals();

									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int id) {
										// Cancelar
										dialog.cancel();
									}
								});
				builder.create().show();

			}

		});

	}



	/**
	 * Metodo para chamar as metas para cada TabSpec
	 *
	 * @param fk_idModulos_tab
	 */
	public void callCustomGoals(String fk_idModulos_tab) {
		// Module ids are compared as integers. For example, tab "2" keeps items whose fk_idModulos
		// is "2". A new adapter is made on each call, seeded with the current fk_idTipoMetas.
		itemsFiltered = new ArrayList<ListViewItem>();

		for (ListViewItem item : items) {
			if (Integer.parseInt(item.fk_idModulos) == (Integer.parseInt(fk_idModulos_tab))) {
				itemsFiltered.add(item);
			}
		}

		adapter = new CustomListViewGoalsAdapter(getActivity(), itemsFiltered, fk_idTipoMetas);

		listGoalsListView.setAdapter(adapter);
	}

	/**
	 * ListViewItem Class
	 *
	 */
	public class ListViewItem {
		/**
		 * One goal row as parsed from the response. All values are kept as text except
		 * fk_idTipoMetas. The constructor stores nickname as nomeProf and simbolo as
		 * criterioComparacaoSimbolo.
		 */
		public String idMeta;
		public String nomeMeta;
		public String nomeModulo;
		public String fk_idModulos;
		public String dataInicio;
		public String dataCriacao;
		public String dataLimite;
		public String valor;
		public String abreviatura;
		public String status;
		public String fk_idStatusMetas;
		public String periodicidade;
		public String criterioComparacao;
		public String nomeProf;
		public String diffDays;
		public String valorAtualCliente;
		public String criterioComparacaoSimbolo;
		public String dataConclusao;
		public String diffDaysFinishGoal;
		public String diffDaysInitGoal;
		public int fk_idTipoMetas;

		public ListViewItem(String idMeta, String nomeMeta, String nomeModulo,
							String fk_idModulos, String dataCriacao, String dataInicio,
							String dataLimite, String valor, String abreviatura, String status,
							String fk_idStatusMetas, String periodicidade,
							String criterioComparacao, String nomeProf, String diffDays,
							String valorAtualCliente, String simbolo, String dataConclusao, String diffDaysFinishGoal, String diffDaysInitGoal, int fk_idTipoMetas) {
			super();

			this.idMeta = idMeta;
			this.nomeMeta = nomeMeta;
			this.nomeModulo = nomeModulo;
			this.fk_idModulos = fk_idModulos;
			this.dataInicio = dataInicio;
			this.dataCriacao = dataCriacao;
			this.dataLimite = dataLimite;
			this.valor = valor;
			this.abreviatura = abreviatura;
			this.status = status;
			this.fk_idStatusMetas = fk_idStatusMetas;
			this.periodicidade = periodicidade;
			this.criterioComparacao = criterioComparacao;
			this.nomeProf = nomeProf;
			this.diffDays = diffDays;
			this.valorAtualCliente = valorAtualCliente;
			this.criterioComparacaoSimbolo = simbolo;
			this.dataConclusao = dataConclusao;
			this.diffDaysFinishGoal = diffDaysFinishGoal;
			this.diffDaysInitGoal = diffDaysInitGoal;
			this.fk_idTipoMetas = fk_idTipoMetas;
		}
	}

	@Override
	public void onTokenChange(Integer tokenStatus) {
		// A status of 1 means a new token was obtained, so the goals are requested again. Any
		// other value logs out, which requires the host activity to be MainActivity.
		if (tokenStatus == 1){
			loadLastGoals();
		}else{
			((MainActivity)getActivity()).logout();
		}

	}



	protected int dp2px(int dp) {
		// Converts dp to pixels with rounding to the nearest integer. For example, 40dp at density
		// 1.5 gives 60 + 0.5, cast to 60.
		return (int) ((dp * this.getResources().getDisplayMetrics().density) + 0.5f);
	}

}
