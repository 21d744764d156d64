/*
 * Binds one row per food of a plan and lets the user leave foods out of the macronutrient totals.
 * Each ListViewItem carries its own copy of the running protein, fat and carbohydrate sums.
 * Toggling a row's checkbox adds or subtracts that row's macros in every item's copy, then passes
 * the toggled item's sums to the hosting VirtualGymFoodPlanDetailsActivity to fetch chart data.
 * The adapter, not the recycled views, records which items are unchecked, so scrolling restores
 * each checkbox.
 */
package com.belvidex.FitnessFactory.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanDetailsActivity;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanDetailsActivity.ListViewItem;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class CustomListViewFoodPlanDetailsAdapter extends BaseAdapter {

	LayoutInflater inflater;
	
	List<ListViewItem> items;
	
	private ProgressDialog progressDialog;
	View lastView;
	View lastViewObs;
	Context context;
	/**
	 * Tracks items by identity, so two items with equal contents are still kept apart. Membership
	 * means the item is left out of the sums.
	 */
	private final Set<ListViewItem> uncheckedItems = Collections.newSetFromMap(new IdentityHashMap<ListViewItem, Boolean>());
	
	public CustomListViewFoodPlanDetailsAdapter(Activity context, List<ListViewItem> items) {

		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		lastView = null;
		lastViewObs = null;
	}
			
	@Override
	public int getCount() {		
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
			
		final ListViewItem item = this.items.get(position);
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_list_food_plan_details, null);
		}
		
		final CheckBox checkBoxMacro = (CheckBox) convertView.findViewById(R.id.checkBoxMacroNutrientes);
		
		TextView textviewItemQuantidadeProt = (TextView) convertView.findViewById(R.id.textviewItemQuantidadeProt);
		TextView textviewItemQuantidadeLip = (TextView) convertView.findViewById(R.id.textviewItemQuantidadeLip);
		TextView textviewItemQuantidadeHC = (TextView) convertView.findViewById(R.id.textviewItemQuantidadeHC);
		
		TextView itemTextViewName = (TextView) convertView.findViewById(R.id.itemTextViewName);
		TextView textviewItemCalorias = (TextView) convertView.findViewById(R.id.textviewItemCalorias);
		TextView itemTextViewQauntidade = (TextView) convertView.findViewById(R.id.itemTextViewQauntidade);
				
		// A bound row is checked, i.e. counted in the sums, unless the user unchecked its item.
		checkBoxMacro.setOnCheckedChangeListener(null);
		// The listener was detached just before this call, so setting the state of a recycled view
		// does not fire the previous row's listener and shift the sums.
		checkBoxMacro.setChecked(!uncheckedItems.contains(item));
		
		// With a single food the checkbox is hidden, so that food cannot be taken out of the
		// totals.
		if(getCount() == 1){
			checkBoxMacro.setVisibility(View.GONE);
		}else{
			checkBoxMacro.setVisibility(View.VISIBLE);
		}
		
		checkBoxMacro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					uncheckedItems.remove(item);
				} else {
					uncheckedItems.add(item);
				}
				
				if (isChecked) {
						
					// Every item's sum fields move by the toggled item's macros, which keeps all
					// copies equal. For example, with protein sums at 50 and the item holding
					// "20", unchecking leaves 30 in each. Float.valueOf throws
					// NumberFormatException if a macro string is not numeric.
					for(ListViewItem listViewItem : items){
												
						listViewItem.setSumMacroProteinas(listViewItem.sumMacroProteinas + Float.valueOf(item.macroProteinas));
						listViewItem.setSumMacroLipidos(listViewItem.sumMacroLipidos + Float.valueOf(item.macroLipidos));
						listViewItem.setSumMacroHC(listViewItem.sumMacroHC + Float.valueOf(item.macroHC));						
						
					}
					
				} else if(!isChecked){
			
					for(ListViewItem listViewItem : items){
						
						listViewItem.setSumMacroProteinas(listViewItem.sumMacroProteinas - Float.valueOf(item.macroProteinas));
						listViewItem.setSumMacroLipidos(listViewItem.sumMacroLipidos - Float.valueOf(item.macroLipidos));
						listViewItem.setSumMacroHC(listViewItem.sumMacroHC - Float.valueOf(item.macroHC));						
						
					}
				
				}
				
				String url = Constants.URL_GERAL_CHARTS_MACRO_NUTRIENTES;			
				float proteinas, lipidos, hc;
				
				// These are the toggled item's sums, which after the loop equal every other
				// item's. The cast that follows requires the adapter to have been built with a
				// VirtualGymFoodPlanDetailsActivity.
				proteinas = item.getSumMacroProteinas();
				lipidos = item.getSumMacroLipidos();
				hc = item.getSumMacroHC();
				
				((VirtualGymFoodPlanDetailsActivity) context).getChartsData(url, proteinas, lipidos, hc);
				
			}
		});
		
		// Each macro amount is shown with the unit abbreviation appended directly, with no space.
		textviewItemQuantidadeLip.setText(item.macroLipidos + item.abreviatura);
		textviewItemQuantidadeHC.setText(item.macroHC + item.abreviatura);
		textviewItemQuantidadeProt.setText(item.macroProteinas + item.abreviatura);
		
		itemTextViewName.setText(item.nomeAlimento);
		itemTextViewQauntidade.setText(item.quantidade + " " + item.abreviaturaReceita);
		
		textviewItemCalorias.setText(item.calorias);
		
		return convertView;
		
	}	
	
}
