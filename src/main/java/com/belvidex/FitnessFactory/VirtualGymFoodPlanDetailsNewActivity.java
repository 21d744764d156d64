/*
 * Shows the details of one meal option whose JSON arrives in the launching intent, decoded with
 * Gson into a ListViewItemMeal. onCreate reads the intent extras, then sets the meal title and
 * time from the "/"-separated nomeRefeicao string. It flattens the option's foods, recipes,
 * supplements and observations into one ListViewItemRef list for the adapter. Item clicks read
 * that same list by position and open a detail screen chosen by the kind of entry. On phones the
 * screen is locked to portrait in both onCreate and onResume.
 */
package com.belvidex.FitnessFactory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanNewActivity.Alimentos;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanNewActivity.ListViewItemMeal;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanNewActivity.Receitas;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanNewActivity.Suplementos;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.CustomListViewFoodPlanDetailsNewAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class VirtualGymFoodPlanDetailsNewActivity extends AppCompatActivity {

	private TextView textViewNomeRefeicao, textViewHoraRefeicao, textViewNomeOpcao;
	private ListView listViewFoodPlanDetailsNew;

	/**
	 * Rows in the order the adapter shows them (foods, recipes, supplements, then observations),
	 * so a clicked position indexes this list directly.
	 */
	private ArrayList<ListViewItemRef> items;

	private CustomListViewFoodPlanDetailsNewAdapter adapter;

	/**
	 * Expected as "name/start/end", where "Inicio" and "Fim" mark an unset start or end time.
	 */
	private String nomeRefeicao = "", observacoes;

	private ListViewItemMeal refeicao = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!ConstantsNew.tablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.food_plan_details_new);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	    Bundle extras = getIntent().getExtras();
		
		items = new ArrayList<>();
		
		if (extras != null) {
			nomeRefeicao = extras.getString("nomeRefeicao");
			String listaRefeicao = getIntent().getStringExtra("listaRefeicao");

			Gson gson = new Gson();
			Type type = ListViewItemMeal.class;
			refeicao = gson.fromJson(listaRefeicao, type);

			// Kept separately because it is both added as the last row and passed to the adapter.
			observacoes = refeicao.opcoes.observacoes;

			// The dialog only warns; the screen still builds, with an empty list when no option
			// data exists.
			if(refeicao.opcoes.arrayOpcaoAlimentos.size() <= 0 && refeicao.opcoes.arrayOpcaoReceitas.size() <= 0 && refeicao.opcoes.arrayOpcaoSuplementos.size() <= 0 && (refeicao.opcoes.observacoes == null || refeicao.opcoes.observacoes.length() == 0))
				showAlertDialogMessage(getString(R.string.empty_meal_options_dialog_title), getString(R.string.empty_meal_options_dialog_message));
		}

		textViewNomeRefeicao = findViewById(R.id.textViewNomeRefeicao);
		textViewHoraRefeicao = findViewById(R.id.textViewHoraRefeicao);
		textViewNomeOpcao = findViewById(R.id.textViewNomeOpcao);
		listViewFoodPlanDetailsNew = findViewById(R.id.listViewFoodPlanDetailsNew);
		
		textViewNomeRefeicao.setText(nomeRefeicao.split("/")[0]);
		
		// Examples: "Almoco/Inicio/Fim" hides the time; "Almoco/12:00/13:00" shows "  12:00 -
		// 13:00"; "Almoco/12:00/Fim" strips the marker and shows "  12:00".
		if(nomeRefeicao.split("/")[1].equals("Inicio") && nomeRefeicao.split("/")[2].equals("Fim"))
			textViewHoraRefeicao.setVisibility(View.GONE);
		else if(!nomeRefeicao.split("/")[1].equals("Inicio") && !nomeRefeicao.split("/")[2].equals("Fim"))
			textViewHoraRefeicao.setText("  " + nomeRefeicao.split("/")[1] + " - " + nomeRefeicao.split("/")[2]);
		else
			textViewHoraRefeicao.setText("  " + nomeRefeicao.split("/")[1].replace("Inicio", "") + nomeRefeicao.split("/")[2].replace("Fim", ""));

		Drawable img;

        img = ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_watch2);

		// Scales the watch icon to 90% of the text line height, e.g. a 40 px line gives a 36 px
		// square, so the icon lines up with the time text.
		int h = (int) Math.round(textViewHoraRefeicao.getLineHeight()*0.9);
		img.setBounds(0, 0, h, h);

		// setCompoundDrawables uses the bounds set above, which is why setBounds must come first.
		textViewHoraRefeicao.setCompoundDrawables(img, null, null, null);

		textViewNomeOpcao.setText(refeicao.opcoes.nomeOpcao);
		
		if(refeicao.opcoes.arrayOpcaoAlimentos.size() > 0){
			for (Alimentos ali : refeicao.opcoes.arrayOpcaoAlimentos) {
				ListViewItemRef alim = new ListViewItemRef(ali);
				items.add(alim);
			}
		}
		
		if(refeicao.opcoes.arrayOpcaoReceitas.size() > 0){
			for (Receitas rec : refeicao.opcoes.arrayOpcaoReceitas) {
				ListViewItemRef recei = new ListViewItemRef(rec);
				items.add(recei);
			}
		}
		
		if(refeicao.opcoes.arrayOpcaoSuplementos.size() > 0){
			for (Suplementos supre : refeicao.opcoes.arrayOpcaoSuplementos) {
				ListViewItemRef supl = new ListViewItemRef(supre);
				items.add(supl);
			}
		}

		// Observations become a row only when non-empty, matching the emptiness test used for the
		// dialog.
		if(observacoes != null && observacoes.length() > 0) {
			ListViewItemRef obs = new ListViewItemRef(observacoes);
			items.add(obs);
		}

		adapter = new CustomListViewFoodPlanDetailsNewAdapter(this, items);
		adapter.setObservacoes(observacoes);
		listViewFoodPlanDetailsNew.setAdapter(adapter);

		listViewFoodPlanDetailsNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Each ListViewItemRef has exactly one field set, so the checks below pick one
				// branch; supplement rows match none and open nothing.
				final ListViewItemRef selectedItem = items.get(position);

				if (selectedItem.aliment != null) {
					// Foods and recipes share the nutritional screen and differ only in which id
					// and name extras are sent.
					Intent i = new Intent(getBaseContext(), VirtualGymNutritionalInformationActivity.class);
					i.putExtra("fk_idAlimentos", selectedItem.aliment.fk_idAlimento);
					i.putExtra("nomeAlimento", selectedItem.aliment.nomeAlimento);
					i.putExtra("idOpcoesRefeicoes", selectedItem.aliment.idOpcao);
					i.putExtra("nomeRefeicao", nomeRefeicao);
					i.putExtra("nomeOpcao", refeicao.opcoes.nomeOpcao);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
				else if (selectedItem.receit != null) {
					Intent i = new Intent(getBaseContext(), VirtualGymNutritionalInformationActivity.class);
					i.putExtra("fk_idReceitas", selectedItem.receit.fk_idReceitas);
					i.putExtra("nomeReceita", selectedItem.receit.nomeReceita);
					i.putExtra("idOpcoesRefeicoes", selectedItem.receit.idOpcao);
					i.putExtra("nomeRefeicao", nomeRefeicao);
					i.putExtra("nomeOpcao", refeicao.opcoes.nomeOpcao);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
				else if (selectedItem.observacoes != null) {
					// Observations open a separate screen that gets the observation text plus the
					// meal and option names.
					Intent i = new Intent(getBaseContext(), VirtualGymFoodPlanDetailsActivity.class);
					i.putExtra("observacoes", selectedItem.observacoes);
					i.putExtra("nomeRefeicao", nomeRefeicao);
					i.putExtra("nomeOpcao", refeicao.opcoes.nomeOpcao);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-applied on resume so phones stay in portrait when returning to this screen.
		if (!ConstantsNew.tablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up/Home closes this screen and returns to whatever launched it.
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * One list row wrapping a food, recipe, supplement or observation text; each constructor sets
	 * only its own field and leaves the rest null.
	 */
	public class ListViewItemRef {
		public Alimentos aliment;
		public Receitas receit;
		public Suplementos suplement;
		public String observacoes;

		public ListViewItemRef(Alimentos ali) {
			aliment = ali;
		}
		
		public ListViewItemRef(Suplementos supl) {
			suplement = supl;
		}
		
		public ListViewItemRef(Receitas rec) {
			receit = rec;
		}

		public ListViewItemRef(String obs) {
			observacoes = obs;
		}
	}
	
	/**
	 * Shows a titled alert with an "Ok" button whose listener is empty, so pressing it only closes
	 * the dialog.
	 */
	public void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

        	@Override
        	public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.create();
        dialog.show();
	}
}
