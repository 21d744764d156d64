/*
 * Shows a gym member the latest food plan a nutritionist or trainer set, one weekday at a time, as
 * an expandable list of meals with their foods, recipes and supplements. On creation the fragment
 * reads the member number from shared preferences and fetches the latest evaluation. A successful
 * evaluation fills the header views, builds the weekday spinner and fetches that plan's meals,
 * which are parsed into one header list and one item map per weekday. The spinner's selected day
 * decides which pair feeds the list adapter, both when the plan arrives and whenever the selection
 * changes. When either response carries a status outside 2xx, the fragment registers as a token
 * observer and asks for a new token; it restarts the chain on success and logs out otherwise.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.CustomListViewFoodPlanAdapter;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plano Alimentar para aplicacao Virtual Gym
 * */
public class VirtualGymFoodPlanActivity extends Fragment implements TokenObserver {

	/**
	 * Shows the evaluator's role label: the role text itself for "Nutricionista", otherwise the
	 * professor label string.
	 */
	private TextView cargoPlanoAlimentar;
	/**
	 * Set only when a response carries a failing status; onDestroy unregisters through it, so null
	 * means this fragment never registered as a token observer.
	 */
	private Subject mAccessTokenUtilities;
	private Integer requestToReload = null;
	/**
	 * One field serves both requests: each request replaces it with a new dialog, and the current
	 * dialog is handed to the token renewal when a status check fails.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Filled from the evaluation response; the evaluator text also tells the spinner listener
	 * whether an evaluation has loaded, since it loads no plan while that text is empty.
	 */
	private TextView evaluationDate, evaluationDescription, evaluator, observacoesTV;
	private LinearLayout linearLayoutFoodPlan;
	private Spinner spinnerWeekDayOptions;
	private ListView listViewShopping;
	/**
	 * Member number from shared preferences, empty when none is stored; sent as the parameter of
	 * the evaluation request.
	 */
	private String numSocio;
	/**
	 * idPlanoAlimentarSuplementacao holds the plan id taken from the evaluation and must be set
	 * before loadLastFoodPlan runs; observacoes starts as the text "null", the same text the
	 * dialog and label treat as no observations.
	 */
	private String idPlanoAlimentarSuplementacao, observacoes = "null";
	ExpandableListView expListView;
	/**
	 * For each weekday, a header list gives the order of meal groups and a map gives each header's
	 * child strings. The headers are the encoded meal strings and also serve as map keys. Every
	 * pair stays null until the first plan response with success flag 1.
	 */
	HashMap<String, List<String>> listDataChildMonday;
	ArrayList<String>listDataHeaderMonday;
	HashMap<String, List<String>> listDataChildTuesday;
	ArrayList<String>listDataHeaderTuesday;
	HashMap<String, List<String>> listDataChildWednesday;
	ArrayList<String>listDataHeaderWednesday;
	HashMap<String, List<String>> listDataChildThursday;
	ArrayList<String>listDataHeaderThursday;
	HashMap<String, List<String>> listDataChildFriday;
	ArrayList<String>listDataHeaderFriday;
	HashMap<String, List<String>> listDataChildSaturday;
	ArrayList<String>listDataHeaderSaturday;
	HashMap<String, List<String>> listDataChildSunday;
	ArrayList<String>listDataHeaderSunday;

	/**
	 * Rebuilt from the chosen day's pair on each plan load or day change.
	 */
	private CustomListViewFoodPlanAdapter listAdapter;

	/**
	 * Builds the view and starts the loading chain. The listeners installed here act only once
	 * plan lists exist, because the spinner gets no adapter until the evaluation arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.food_plan_data, container, false);
		// Must run first: configSpinnerWeekDaysFoodPlan and the listeners below dereference the
		// fields it fills.
		importarAssets(rootView);
		configSpinnerWeekDaysFoodPlan();

		// Dados partilhados da APP
		SharedPreferences prefs = this.getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		// Read before loadLastNutritionEvaluation, which sends numSocio; an absent key yields an
		// empty string.
		numSocio = prefs.getString("numSocio", "");

		// A partir daqui preenchemos a informacao
		loadLastNutritionEvaluation();

		// The dialog shows whatever observacoes holds at the moment of the tap.
		Button observationBT = (Button) rootView.findViewById(R.id.buttonObservations);
		observationBT.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showTextDialogObservacoes();
			}
		});

		// Listener
		expListView.setOnChildClickListener(new OnChildClickListener(){

			// Maps the tapped position back to its strings through the pair for the spinner's
			// current day, the same pair the adapter was built from, so group and child positions
			// line up. The header yields the meal id, and the child string decides which detail
			// screen opens.
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {

				// Segundas-feiras
				if (Integer.parseInt(getDayOfWeek()) == 0) {
					String idRefeicaoPlanoAlimentar = splitIdRefeicaoPlanoAlimentar(listDataHeaderMonday.get(groupPosition));
					splitIdAlimento(listDataChildMonday.get(listDataHeaderMonday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Terca-feira
				else if (Integer.parseInt(getDayOfWeek()) == 1) {
					String idRefeicaoPlanoAlimentar = splitIdRefeicaoPlanoAlimentar(listDataHeaderTuesday.get(groupPosition));
					splitIdAlimento(listDataChildTuesday.get(listDataHeaderTuesday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Quartas-feiras
				else if (Integer.parseInt(getDayOfWeek()) == 2) {
					String idRefeicaoPlanoAlimentar = splitIdRefeicaoPlanoAlimentar(listDataHeaderWednesday.get(groupPosition));
					splitIdAlimento(listDataChildWednesday.get(listDataHeaderWednesday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Quintas-feiras
				else if (Integer.parseInt(getDayOfWeek()) == 3) {
					String idRefeicaoPlanoAlimentar = splitIdRefeicaoPlanoAlimentar(listDataHeaderThursday.get(groupPosition));
					splitIdAlimento(listDataChildThursday.get(listDataHeaderThursday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Sextas-feiras
				else if (Integer.parseInt(getDayOfWeek()) == 4) {
					String idRefeicaoPlanoAlimentar = splitIdRefeicaoPlanoAlimentar(listDataHeaderFriday.get(groupPosition));
					splitIdAlimento(listDataChildFriday.get(listDataHeaderFriday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Sabados
				else if (Integer.parseInt(getDayOfWeek()) == 5) {
					String idRefeicaoPlanoAlimentar =  splitIdRefeicaoPlanoAlimentar(listDataHeaderSaturday.get(groupPosition));
					splitIdAlimento(listDataChildSaturday.get(listDataHeaderSaturday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Domingos
				else if (Integer.parseInt(getDayOfWeek()) == 6) {
					String idRefeicaoPlanoAlimentar = splitIdRefeicaoPlanoAlimentar(listDataHeaderSunday.get(groupPosition));
					splitIdAlimento(listDataChildSunday.get(listDataHeaderSunday.get(groupPosition)).get(childPosition), idRefeicaoPlanoAlimentar);
				}
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}

		});

		// Listener
		expListView.setOnGroupExpandListener(new OnGroupExpandListener(){
			public void onGroupExpand(int groupPosition) {
			}

		});

		return rootView;

	}

	/**
	 * Decodes a child string built in loadLastFoodPlan and opens the detail activity with the
	 * matching extra. For "Meal::Arroz,,100,,g,,130,,12", the part after "::" splits on ",," into
	 * five fields and index 4 gives food id "12". A recipe string has three fields, and index 2
	 * gives the recipe id. Any other text before the first "::" opens nothing.
	 */
	public void splitIdAlimento(String alimento, String idRefeicaoPlanoAlimentar) {

		String[] splitRefeicao = alimento.split("::");

		String tipoAlimento = splitRefeicao[0];

		// A malformed string, such as one with too few fields, throws inside this block and is
		// dropped, so the tap does nothing.
		try {
			// Alimento
			if (tipoAlimento.equals("Meal")) {
				// Meal::nome,,quantidade,,abreviatura,,calorias,,fk_idAlimentos
				String idAlimento;
				String[] splitMealType = splitRefeicao[1].split(",,");
				idAlimento = splitMealType[4];
				// Abrir "janela" interna
				Intent i = new Intent(getActivity(), VirtualGymFoodPlanDetailsActivity.class);
				i.putExtra("fk_idAlimentos", idAlimento);
				i.putExtra("idRefeicaoPlanoAlimentar", idRefeicaoPlanoAlimentar);
				// If the detail activity is already in the task, CLEAR_TOP closes the activities
				// above it instead of stacking another copy over them.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}

			// Receita
			else if (tipoAlimento.equals("Receita")) {
				// Receita::Esparguete à Bolonhesa,,1184,,36
				String idReceita;
				String[] splitRecipeType = splitRefeicao[1].split(",,");
				idReceita = splitRecipeType[2];
				// Abrir "janela" interna
				Intent i = new Intent(getActivity(), VirtualGymFoodPlanDetailsActivity.class);
				i.putExtra("fk_idReceitas", idReceita);
				i.putExtra("idRefeicaoPlanoAlimentar", idRefeicaoPlanoAlimentar);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Splitting "nomeRefeicao::Lanche,,sumCaloriasPorRefeicao::250,,idRefeicoesPlanoAlimentar::7"
	 * on "::" gives four parts, the last being "7". A meal name containing "::" would shift the
	 * parts, so the id is right only for names without it.
	 */
	public String splitIdRefeicaoPlanoAlimentar(String stringIdRefeicaoPlanoAlimentar) {
		// "nomeRefeicao::Pequeno-almoço,,sumCaloriasPorRefeicao::377,,idRefeicoesPlanoAlimentar::3"
		return stringIdRefeicaoPlanoAlimentar.split("::")[3];
	}

	/**
	 * Binds every view field used later; it shows the food-plan layout and hides the shopping
	 * list, so only the plan appears here.
	 */
	public void importarAssets(View rootView) {
		cargoPlanoAlimentar = (TextView) rootView.findViewById(R.id.cargoPlanoAlimentar);
		expListView = (ExpandableListView) rootView.findViewById(R.id.listViewFoodPlan);
		evaluationDate = (TextView) rootView.findViewById(R.id.textViewEvaluationDate);
		evaluationDescription = (TextView) rootView.findViewById(R.id.textViewEvaluationDescription);
		linearLayoutFoodPlan = (LinearLayout) rootView.findViewById(R.id.linearLayoutFoodPlan);
		spinnerWeekDayOptions = (Spinner) rootView.findViewById(R.id.spinnerWeekDayOptions);
		listViewShopping = (ListView) rootView.findViewById(R.id.shoppingListView);
		linearLayoutFoodPlan.setVisibility(View.VISIBLE);
		listViewShopping.setVisibility(View.GONE);
		evaluator = (TextView) rootView.findViewById(R.id.textViewEvaluator);
		observacoesTV = (TextView) rootView.findViewById(R.id.observacoesTextView);
	}

	/**
	 * Shows the stored observations in a scrollable dialog, or the no-observations string while
	 * observacoes is still the text "null", which holds until an evaluation sets it.
	 */
	public void showTextDialogObservacoes() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.text_dialog);
		dialog.setTitle(R.string.observations);

		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon_notas);

		TextView text = (TextView) dialog.findViewById(R.id.text);

		if (observacoes.equals("null"))
			text.setText(R.string.no_observations);
		else text.setText(observacoes);
		text.setTextColor(Color.parseColor("#ffffff"));


		text.setMovementMethod(new ScrollingMovementMethod());

		dialog.show();
	}

	/**
	 * First request of the chain. A success flag of 1 fills the evaluation views, stores the plan
	 * id, builds the spinner and calls loadLastFoodPlan. A flag of 0 shows a warning and loads no
	 * plan. The token observer restarts from here too, whichever request had failed.
	 */
	public void loadLastNutritionEvaluation() {
		// Shown before the request; each exit of the handler either dismisses it or hands it to
		// the token renewal.
		progressDialog = ProgressDialog.show(VirtualGymFoodPlanActivity.this.getActivity(), "", getString(R.string.load_nutrition_evaluation_progress_dialog));

		// O nutricionista fez a avaliacao final, o socio ve o plano alimentar
		RequestParams params = new RequestParams();
		params.put("numSocio", numSocio);

		// currentToken is a static field of RestClient, set from preferences right before the
		// call; with no stored token the literal default "accessToken" is sent.
		RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiNutrition.php?method=getLastFoodPlanEvaluation", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The member left the screen while the request ran.
				if (getActivity() == null) {
					progressDialog.dismiss();
					return;
				}

				// called when response HTTP status is "200 OK"


				String str = "";
				try {
					// If decoding failed, str would stay empty and both JSON parses below would
					// throw.
					str = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject json_string = new JSONObject(str);
					// Here the server reports failure in the body even though the HTTP call
					// succeeded: status 401 fails the check while 200 passes. The fragment then
					// waits for onTokenChange instead of reading data.
					if (json_string.has("status") && (json_string.getInt("status") < 200 || json_string.getInt("status") > 299)) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						// Registered before generateAccessToken so this fragment hears the renewal
						// result; onDestroy removes it again.
						mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanActivity.this);
						requestToReload = 1;
						((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymFoodPlanActivity.this.getActivity(), VirtualGymFoodPlanActivity.this.getContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					// A body that is not JSON falls through to the next block, whose parse fails
					// the same way and dismisses the dialog.
					e.printStackTrace();
				}

				try {
					JSONObject json_string = new JSONObject(str);

					// The flag is read with getString, so it may arrive as a number or as a
					// numeric string.
					if (Integer.parseInt(json_string.getString("successGetLastFoodPlanEvaluation")) == 0) {
						if (progressDialog != null)
							progressDialog.dismiss();

						// Flag 0 means no evaluation for this member: the spinner gets no adapter
						// and no plan request is made.
						showAlertDialogMessage(getString(R.string.warning), getString(R.string.last_nutrition_plan_error_dialog_message));
					} 

					else if (Integer.parseInt(json_string.getString("successGetLastFoodPlanEvaluation")) == 1) {

						JSONObject jo = new JSONObject(str);
						JSONArray jsonArr = jo.getJSONArray("getLastFoodPlanEvaluation");

						// Reset before the loop: with an empty array the id stays "0", and that is
						// the id loadLastFoodPlan requests.
						idPlanoAlimentarSuplementacao = "0";

						// Each entry overwrites the views and the id, so with several entries the
						// last one is shown and its plan is loaded.
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.getJSONObject(i);

							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
							Date formatDate = null;
							// Parse data
							try {
								// The timestamp in pattern yyyy-MM-dd HH:mm:ss is shown again as
								// day-month-year, without the time.
								formatDate = sdf.parse(jsonObj.getString("dateRegisto"));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							String dataRegisto = formatter.format(formatDate);

							idPlanoAlimentarSuplementacao = jsonObj.getString("id");
							evaluationDate.setText(dataRegisto);
							evaluationDescription.setText(jsonObj.getString("descricao"));
							evaluator.setText(jsonObj.getString("nickname"));

							// Only the exact role "Nutricionista" is shown as text followed by ":
							// "; every other role shows the professor label.
							if (jsonObj.getString("cargo").equals("Nutricionista")) {
								cargoPlanoAlimentar.setText(jsonObj.getString("cargo")+ ": ");
							} else cargoPlanoAlimentar.setText(getString(R.string.label_professor));

							// A JSON null read with getString comes back as the text "null", which
							// is why that text marks missing observations here and in the dialog.
							observacoes = jsonObj.getString("observacoes");

							if (observacoes.equals("null")) observacoesTV.setText(getString(R.string.no_observations));
							else observacoesTV.setText(observacoes);
						}

						// The spinner is built only after the evaluator text is set, so its first
						// selection event passes the empty-evaluator check. If that event arrives
						// before the plan response, the lists are still null and nothing is shown;
						// loadLastFoodPlan sets the adapter itself either way.
						progressDialog.dismiss();

						initSpinner();
						loadLastFoodPlan();

					}

				}
				catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

				// Dismissed first, so a failed call closes the dialog even after the fragment has
				// left its activity.
				progressDialog.dismiss();
				if (getActivity() == null) return;

				AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());

				builder3.setTitle(getString(R.string.warning));
				builder3.setIcon(android.R.drawable.ic_dialog_alert);
				// Not cancelable: the member must pick yes, which reruns the evaluation request,
				// or no, which closes the alert and leaves the screen unloaded.
				builder3.setMessage(getString(R.string.server_comunication_error_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,	final int id) {

						loadLastNutritionEvaluation();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,	final int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder3.create();
				alert.show();

			}
		});

	}

	/**
	 * Alert with the given title and message; its Ok button does nothing beyond closing the
	 * dialog.
	 */
	public void showAlertDialogMessage(String title, String message) {

		AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

		builder1.setTitle(title);
		builder1.setMessage(message);
		builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder1.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/**
	 * Second request of the chain, for the plan id stored by loadLastNutritionEvaluation. With
	 * success flag 1 it replaces all fourteen day collections and turns each meal entry into one
	 * header string and a list of child strings. It then shows the spinner's day and expands all
	 * of its groups.
	 */
	public void loadLastFoodPlan() {
		progressDialog = ProgressDialog.show(VirtualGymFoodPlanActivity.this.getActivity(), "", getString(R.string.load_nutrition_evaluation_progress_dialog));

		// O nutricionista fez a avaliacao final, o socio ve o plano alimentar
		RequestParams params = new RequestParams();
		// The id set by the evaluation response; "0" when that response held no entries.
		params.put("idPlanoAlimentar", idPlanoAlimentarSuplementacao);

		RestClient.currentToken = getActivity().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiNutrition.php?method=getClientMealPlanMobile", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				// called when response HTTP status is "200 OK"


				String str = "";
				try {
					str = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// Dismissed ahead of the activity and status checks, so every later exit of this
				// handler finds it already closed.
				progressDialog.dismiss();
				if (getActivity() == null) return;

				try {
					JSONObject json_string = new JSONObject(str);
					if (json_string.has("status") && (json_string.getInt("status") < 200 || json_string.getInt("status") > 299)) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymFoodPlanActivity.this);
						requestToReload = 1;
						((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymFoodPlanActivity.this.getActivity(), VirtualGymFoodPlanActivity.this.getContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					JSONObject json_string = new JSONObject(str);

					// Any other flag keeps the previous day collections; they are null only before
					// a plan has first arrived.
					if (Integer.parseInt(json_string.getString("successGetClientMealPlanMobile")) == 1) {

						// Fresh collections for each response, so a reload never appends to an
						// earlier plan's lists; the adapter keeps the old ones until it is
						// replaced below.
						listDataHeaderMonday = new ArrayList<String>();
						listDataChildMonday = new HashMap<String, List<String>>();
						listDataHeaderTuesday = new ArrayList<String>();
						listDataChildTuesday = new HashMap<String, List<String>>();
						listDataHeaderWednesday = new ArrayList<String>();
						listDataChildWednesday = new HashMap<String, List<String>>();
						listDataHeaderThursday = new ArrayList<String>();
						listDataChildThursday = new HashMap<String, List<String>>();
						listDataHeaderFriday = new ArrayList<String>();
						listDataChildFriday = new HashMap<String, List<String>>();
						listDataHeaderSaturday = new ArrayList<String>();
						listDataChildSaturday = new HashMap<String, List<String>>();		
						listDataHeaderSunday = new ArrayList<String>();
						listDataChildSunday = new HashMap<String, List<String>>();	

						JSONObject jo = new JSONObject(str);
						JSONArray jsonArr = jo.getJSONArray("getClientMealPlanMobile");

						// Declared outside the loop, but each meal that passes the check reassigns
						// all three before they are used.
						String nomeRefeicao = "";
						String diaSemana = "";
						String idRefeicoesPlanoAlimentar = "";
						int sumCalorias = 0;
						// Each day's counter equals that day's header count, so get(index) right
						// after add returns the header just added.
						int indexMonday = 0, indexTuesday = 0, indexWednesday = 0, indexThursday = 0, indexFriday = 0, indexSaturday = 0, indexSunday = 0;

						for (int i = 0; i < jsonArr.length(); i++) {

							// A new list for each meal, because it becomes the map value for this
							// meal's header and must not be shared between meals.
							ArrayList<String> listMeals = new ArrayList<String>();
							JSONObject jsonObj = jsonArr.getJSONObject(i);

							boolean dadosRefeicaoValidos = true;
							try {
								nomeRefeicao = jsonObj.getString("nomeRefeicao");
								diaSemana = jsonObj.getString("diaSemana");
								idRefeicoesPlanoAlimentar = jsonObj.getString("idRefeicoesPlanoAlimentar");
							} catch (Exception e) {
								dadosRefeicaoValidos = false;
							}
							// Without the meal's name, day or id, nothing of the meal is read: its
							// items would land under the previous meal's day and id.
							if (!dadosRefeicaoValidos) continue;

							// Sem os dados da refeicao os alimentos sao ignorados
							JSONArray jsonMealsArr = null;
							if (dadosRefeicaoValidos) {
								try {
									// A meal without an alimentos array keeps jsonMealsArr null
									// and skips the food loop.
									jsonMealsArr = jsonObj.getJSONArray("alimentos");
								} catch (Exception e) {

								}
							}
							// sumCalorias totals this meal's foods and recipes only: foods of 120
							// and 80 plus a recipe of 300 give 500 in the header.
							sumCalorias = 0;
							int sumCaloriasAlimentos = 0;
							// Each food needs quantidade, nome, abreviatura, calorias and
							// fk_idAlimentos, and calorias must be an integer string. The first
							// food lacking any of these ends the loop: it and every later food of
							// the meal are left out, while earlier ones stay.
							for (int m = 0; jsonMealsArr != null && m < jsonMealsArr.length(); m++) {
								JSONObject jsonMealObj = null;
								try {
									jsonMealObj = jsonMealsArr.getJSONObject(m);
								} catch (Exception e) {
									break;
								}

								String quantidade = "";
								try {
									quantidade = jsonMealObj.getString("quantidade");
								} catch (Exception e) {
									break;
								}

								String nomeAlimento = "";
								try {
									nomeAlimento = jsonMealObj.getString("nome");
								} catch (Exception e) {
									break;
								}

								String idUnidades = "";
								try {
									idUnidades = jsonMealObj.getString("abreviatura");
								} catch (Exception e) {
									break;
								}

								String calorias = "";
								String fk_idAlimentos = "";
								try {
									calorias = jsonMealObj.getString("calorias");
									fk_idAlimentos = jsonMealObj.getString("fk_idAlimentos");
									sumCaloriasAlimentos = Integer.parseInt(calorias);
									sumCalorias += sumCaloriasAlimentos;
									// Encoded as "Meal::name,,quantity,,unit,,calories,,foodId";
									// splitIdAlimento reads the food id at index 4, so this field
									// order must stay.
									listMeals.add("Meal::" + nomeAlimento + ",,"
											+ quantidade + ",,"
											+ idUnidades + ",,"
											+ calorias + ",,"
											+ fk_idAlimentos);
								} catch (Exception e) {
									break;
								}
							}
							JSONArray jsonRecipesArr = null;
							try {
								jsonRecipesArr = jsonObj.getJSONArray("receitas");
							} catch (Exception e) {

							}

							sumCaloriasAlimentos = 0; 

							// The try wraps the whole loop, so the first recipe with a missing
							// field or a non-integer sumCalorias ends it; that recipe and the rest
							// are dropped.
							try {
								for (int m = 0; jsonRecipesArr != null && m < jsonRecipesArr.length(); m++) {
									JSONObject jsonRecipeObj = jsonRecipesArr.getJSONObject(m);
									String nomeReceita = jsonRecipeObj.getString("nome");
									String sumCaloriasReceita = jsonRecipeObj.getString("sumCalorias");
									String idReceita = jsonRecipeObj.getString("fk_idReceitas");

									sumCaloriasAlimentos = Integer.parseInt(sumCaloriasReceita);
									sumCalorias += sumCaloriasAlimentos;

									// Encoded as "Receita::name,,calories,,recipeId";
									// splitIdAlimento reads the recipe id at index 2.
									listMeals.add("Receita::" + nomeReceita + ",,"
											+ sumCaloriasReceita + ",,"
											+ idReceita);
								}
							} catch (Exception e) {

							}

							JSONArray jsonSupArr = null;
							try {
								jsonSupArr = jsonObj.getJSONArray("suplementos");
							} catch (Exception e) {

							}
							// Supplements add no calories; each becomes the suplement_label string
							// followed by its title, and a missing title ends the loop as it does
							// for recipes.
							try {
								for (int s = 0; jsonSupArr != null && s < jsonSupArr.length(); s++) {
									JSONObject jsonSupObj = jsonSupArr.getJSONObject(s);
									String title = jsonSupObj.getString("title");
									listMeals.add(getString(R.string.suplement_label) + title);

								}
							} catch (Exception e) {

							}

							// Segundas-feiras
							if (Integer.parseInt(diaSemana) == 0) {

								// diaSemana runs from 0 for Monday to 6 for Sunday, matching the
								// spinner order in initSpinner. A day outside 0..6 drops the meal,
								// and a meal with no food, recipe or supplement gets no group.
								if (listMeals.size() != 0) {
									// splitIdRefeicaoPlanoAlimentar relies on this header format.
									// The header text is also the map key, so a repeated header on
									// one day would share one entry.
									listDataHeaderMonday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildMonday.put(listDataHeaderMonday.get(indexMonday), listMeals); 
									indexMonday++;
								}
							}
							// Terca-feira
							else if (Integer.parseInt(diaSemana) == 1) {

								if (listMeals.size() != 0) {
									listDataHeaderTuesday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildTuesday.put(listDataHeaderTuesday.get(indexTuesday), listMeals); 
									indexTuesday++;
								}
							}
							// Quartas-feiras
							else if (Integer.parseInt(diaSemana) == 2) {

								if (listMeals.size() != 0) {
									listDataHeaderWednesday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildWednesday.put(listDataHeaderWednesday.get(indexWednesday), listMeals); 
									indexWednesday++;
								}
							}
							// Quintas-feiras
							else if (Integer.parseInt(diaSemana) == 3) {

								if (listMeals.size() != 0) {
									listDataHeaderThursday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildThursday.put(listDataHeaderThursday.get(indexThursday), listMeals); 
									indexThursday++;
								}
							}
							// Sextas-feiras
							else if (Integer.parseInt(diaSemana) == 4) {

								if (listMeals.size() != 0) {
									listDataHeaderFriday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildFriday.put(listDataHeaderFriday.get(indexFriday), listMeals); 
									indexFriday++;
								}
							}
							// Sabados
							else if (Integer.parseInt(diaSemana) == 5) {

								if (listMeals.size() != 0) {
									listDataHeaderSaturday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildSaturday.put(listDataHeaderSaturday.get(indexSaturday), listMeals); 
									indexSaturday++;
								}
							}
							// Domingos
							else if (Integer.parseInt(diaSemana) == 6) {

								if (listMeals.size() != 0) {
									listDataHeaderSunday.add("nomeRefeicao::" + nomeRefeicao + ",,sumCaloriasPorRefeicao::" + sumCalorias + ",,idRefeicoesPlanoAlimentar::" + idRefeicoesPlanoAlimentar);
									listDataChildSunday.put(listDataHeaderSunday.get(indexSunday), listMeals); 
									indexSunday++;
								}
							}
						}
					}

					progressDialog.dismiss();

					// Null lists mean no plan has arrived, and the list is left as it is, as in
					// loadFoodPlan.
					if (listDataHeaderMonday == null) return;

					// Segundas-feiras
					if (Integer.parseInt(getDayOfWeek()) == 0) {
						// Picks the pair for the spinner's day, so a plan that arrives after the
						// member switched days shows the chosen day, not today.
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderMonday, listDataChildMonday);
					}
					// Terca-feira
					else if (Integer.parseInt(getDayOfWeek()) == 1) {
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderTuesday, listDataChildTuesday);
					}
					// Quartas-feiras
					else if (Integer.parseInt(getDayOfWeek()) == 2) {
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderWednesday, listDataChildWednesday);
					}
					// Quintas-feiras
					else if (Integer.parseInt(getDayOfWeek()) == 3) {
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderThursday, listDataChildThursday);
					}
					// Sextas-feiras
					else if (Integer.parseInt(getDayOfWeek()) == 4) {
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderFriday, listDataChildFriday);
					}
					// Sabados
					else if (Integer.parseInt(getDayOfWeek()) == 5) {
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderSaturday, listDataChildSaturday);
					}
					// Domingos
					else if (Integer.parseInt(getDayOfWeek()) == 6) {
						listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderSunday, listDataChildSunday);
					}

					expListView.setAdapter(listAdapter);

					// Every group is expanded, so each meal's items show without a tap.
					for (int i=0; i < listAdapter.getGroupCount(); i++) {                
						expListView.expandGroup(i);
					} 

				}
				catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {

				// As in the evaluation handler, yes reruns the chain from the evaluation request,
				// which then requests this plan again.
				progressDialog.dismiss();
				if (getActivity() == null) return;

				AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());

				builder3.setTitle(getString(R.string.warning));
				builder3.setIcon(android.R.drawable.ic_dialog_alert);
				builder3.setMessage(getString(R.string.server_comunication_error_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,	final int id) {

						loadLastNutritionEvaluation();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,	final int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = builder3.create();
				alert.show();

			}
		});

	}

	/**
	 * Maps the spinner's selected text back to 0 (Monday) through 6 (Sunday) by comparing it with
	 * the string resources initSpinner used. It returns "0" when nothing matches. The spinner must
	 * already have its adapter, since getSelectedItem is read without a null check.
	 */
	private String getDayOfWeek() {

		String idWeekDay = "0";

		// Verificar qual o valor da Spinner e retornar o idxDaySelected
		if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.MondayExt)))
			idWeekDay = "0";

		else if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.TuesdayExt)))
			idWeekDay = "1";

		else if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.WednesdayExt)))
			idWeekDay = "2";

		else if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.ThursdayExt)))
			idWeekDay = "3";

		else if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.FridayExt)))
			idWeekDay = "4";

		else if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.SaturdayExt)))
			idWeekDay = "5";

		else if (spinnerWeekDayOptions.getSelectedItem().toString().equals(getString(R.string.SundayExt)))
			idWeekDay = "6";


		return idWeekDay;

	}

	/**
	 * Fills the spinner with the seven day names, Monday first, and preselects today. Calendar
	 * counts Sunday as 1 and Monday as 2, so Wednesday (4) maps to index 2 and Sunday (1) to index
	 * 6.
	 */
	public void initSpinner() {

		// Create an ArrayAdapter using a simple spinner layout and week days array
		ArrayList<String> weekDays = new ArrayList<String>();
		weekDays.add(getString(R.string.MondayExt));
		weekDays.add(getString(R.string.TuesdayExt));
		weekDays.add(getString(R.string.WednesdayExt));
		weekDays.add(getString(R.string.ThursdayExt));
		weekDays.add(getString(R.string.FridayExt));
		weekDays.add(getString(R.string.SaturdayExt));
		weekDays.add(getString(R.string.SundayExt));


		String[] objWeekDays = weekDays.toArray(new String[weekDays.size()]);

		ArrayAdapter adapter_units = new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,objWeekDays);
		adapter_units.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		spinnerWeekDayOptions.setAdapter(adapter_units);

		// Seleccionar automaticamente o dia actual (Calendar.MONDAY = 2 etc...)
		Calendar calendar = Calendar.getInstance();
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

		// The selection fires the listener from configSpinnerWeekDaysFoodPlan, which may call
		// loadFoodPlan for that day.
		if (Calendar.MONDAY == weekDay) spinnerWeekDayOptions.setSelection(0);
		else if (Calendar.TUESDAY == weekDay) spinnerWeekDayOptions.setSelection(1);
		else if (Calendar.WEDNESDAY == weekDay) spinnerWeekDayOptions.setSelection(2);
		else if (Calendar.THURSDAY == weekDay) spinnerWeekDayOptions.setSelection(3);
		else if (Calendar.FRIDAY == weekDay) spinnerWeekDayOptions.setSelection(4);
		else if (Calendar.SATURDAY == weekDay) spinnerWeekDayOptions.setSelection(5);
		else if (Calendar.SUNDAY == weekDay) spinnerWeekDayOptions.setSelection(6);
	}

	/**
	 * Installs the day listener, which styles the spinner's shown text and then redraws the plan
	 * for the chosen day.
	 */
	public void configSpinnerWeekDaysFoodPlan() {

		spinnerWeekDayOptions.setOnItemSelectedListener(new OnItemSelectedListener () {

			// Child 0 is the view showing the current choice and is restyled on every selection.
			// If it is absent or not a TextView, the cast throws and the handler stops without
			// loading the day.
			@Override
			public void onItemSelected(AdapterView<?> spinner, View container,
					int idxDaySelected, long arg3) {

				// Set text color
				try {
					((TextView) spinner.getChildAt(0)).setTextColor(Color.WHITE);
				} catch (Exception e) {
					return;
				}

				// Verificar densidade do ecra
				DisplayMetrics metrics = new DisplayMetrics();
				// Size by density bucket: 16 for high, 14 for medium, 10 for low and 16 for any
				// other; setTextSize with one argument uses scaled pixels.
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenDensity = metrics.densityDpi;
				if (screenDensity == DisplayMetrics.DENSITY_HIGH) {
					((TextView) spinner.getChildAt(0)).setTextSize(16);
				} else if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
					((TextView) spinner.getChildAt(0)).setTextSize(14);
				} else if (screenDensity == DisplayMetrics.DENSITY_LOW) {
					((TextView) spinner.getChildAt(0)).setTextSize(10);
				} else {
					((TextView) spinner.getChildAt(0)).setTextSize(16);
				}

				((TextView) spinner.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);

				// An empty evaluator means no evaluation has loaded yet, so there is no plan to
				// show.
				if (evaluator.getText().length() == 0) {
					return;
				}

				try {
					// Errors while swapping the adapter are printed and ignored, so the selection
					// change itself completes.
					loadFoodPlan(String.valueOf(idxDaySelected));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}		
		});
	}

	/**
	 * The day comes from getDayOfWeek, which reads the same spinner. Each branch does nothing
	 * while that day's lists are still null, that is, before the first plan response with flag 1.
	 */
	public void loadFoodPlan(String idxDaySelected) {

		// Segundas-feiras
		if (Integer.parseInt(getDayOfWeek()) == 0) {
			if (listDataHeaderMonday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderMonday, listDataChildMonday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				}
			}
		}
		// Terca-feira
		else if (Integer.parseInt(getDayOfWeek()) == 1) {
			if (listDataHeaderTuesday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderTuesday, listDataChildTuesday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				}            
			}
		}
		// Quartas-feiras
		else if (Integer.parseInt(getDayOfWeek()) == 2) {
			if (listDataHeaderWednesday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderWednesday, listDataChildWednesday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				} 				
			}
		}
		// Quintas-feiras
		else if (Integer.parseInt(getDayOfWeek()) == 3 ) {
			if (listDataHeaderThursday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderThursday, listDataChildThursday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				} 				
			}
		}
		// Sextas-feiras
		else if (Integer.parseInt(getDayOfWeek()) == 4) {
			if (listDataHeaderFriday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderFriday, listDataChildFriday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				} 				
			}
		}

		// Sabados
		else if (Integer.parseInt(getDayOfWeek()) == 5) {
			if (listDataHeaderSaturday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderSaturday, listDataChildSaturday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				} 	
			}
		}
		// Domingos
		else if (Integer.parseInt(getDayOfWeek()) == 6) {
			if (listDataHeaderSunday != null) {
				listAdapter = new CustomListViewFoodPlanAdapter(getActivity(), listDataHeaderSunday, listDataChildSunday);
				expListView.setAdapter(listAdapter);

				for (int i=0; i < listAdapter.getGroupCount(); i++) {                
					expListView.expandGroup(i);
				} 				
			}
		}
	}

	// Resultado da renovacao do token de acesso
	@Override
	public void onTokenChange(Integer token) {
		// 1 reports a renewed token and restarts the chain from the evaluation; any other value
		// logs out through MainActivity, so this fragment must be hosted by a MainActivity.
		if (token == 1) {
			loadLastNutritionEvaluation();
		}
		else {
			((MainActivity)getActivity()).logout();
		}
	}

	/**
	 * Holder for one food's name, unit and quantity; as a non-static inner class, each instance
	 * keeps a reference to its fragment.
	 */
	public class Alimentos {

		public String nomeAlimento;
		public String idUnidades;
		public String quantidade;

		public Alimentos(String nomeAlimento, String idUnidades, String quantidade) {
			this.nomeAlimento = nomeAlimento;
			this.idUnidades = idUnidades;
			this.quantidade = quantidade;
		}
	}

	/**
	 * Holder pairing a recipe name with its list of foods.
	 */
	public class Receitas {

		public String nomeReceita;
		public ArrayList<Alimentos> arrayReceitaAlimentos;

		public Receitas(String nomeReceita, ArrayList<Alimentos> arrayReceitaAlimentos) {
			this.nomeReceita = nomeReceita;
			this.arrayReceitaAlimentos = arrayReceitaAlimentos;
		}
	}

	/**
	 * Holder for a supplement's title and category.
	 */
	public class Suplementos {

		public String supTitulo;
		public String supCategoria;

		public Suplementos(String supTitulo, String supCategoria) {
			this.supTitulo = supTitulo;
			this.supCategoria = supCategoria;
		}
	}

	/**
	 * Holder for a meal's name and day, its foods, supplements and recipes, and a map from integer
	 * keys to unit text.
	 */
	public class ListViewItem {

		public String nomeRefeicao;
		public String diaSemana;
		public ArrayList<Alimentos> arrayAlimentos;
		public ArrayList<Suplementos> arraySuplementos;
		public ArrayList<Receitas> arrayReceitas;
		public HashMap <Integer, String> unidades;

		public ListViewItem(String nomeRefeicao, String diaSemana, ArrayList<Alimentos> arrayAlimentos, ArrayList<Suplementos> arraySuplementos, ArrayList<Receitas> arrayReceitas, HashMap<Integer, String> unidades) { 
			this.nomeRefeicao = nomeRefeicao;
			this.diaSemana = diaSemana;
			this.arrayAlimentos = arrayAlimentos;
			this.arraySuplementos = arraySuplementos;
			this.arrayReceitas = arrayReceitas;
			this.unidades = unidades;
		}
	}

	// A token renewal still under way answers no screen that is gone.
	@Override
	public void onDestroy() {
		// Null when no failing status was ever seen, meaning nothing was registered.
		if (mAccessTokenUtilities != null) {
			mAccessTokenUtilities.removeObserver(this);
		}
		super.onDestroy();
	}
}
