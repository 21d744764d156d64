/*
 * Binds one row per entry of a food plan and picks the row's look from whichever part of the entry
 * is set: a food, a recipe, a supplement or free notes. Food and recipe rows show their calories
 * and the image area. Supplement rows hide both, and the notes row shows fixed text with the image
 * area. Each branch sets every label and visibility it uses, since convertView may come from a row
 * of another kind.
 */
package com.belvidex.FitnessFactory.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanDetailsNewActivity.ListViewItemRef;

import java.util.ArrayList;

public class CustomListViewFoodPlanDetailsNewAdapter extends BaseAdapter {

	LayoutInflater inflater;	
	String observacoes;
	ArrayList<ListViewItemRef> items;	
	
	View lastView;
	View lastViewObs;
	Context context;
	
	public CustomListViewFoodPlanDetailsNewAdapter(Activity context, ArrayList<ListViewItemRef> items) {

		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		lastView = null;
		lastViewObs = null;
	}
			
	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

	@Override
	public int getCount() {		
		return this.items.size();
	}

	/**
	 * getItem returns null and every id is 0, so callers that need a row's data must index the
	 * items list themselves.
	 */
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
			
		final ListViewItemRef item = this.items.get(position);
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_list_food_plan_child_new, null);
		}
	       
        TextView txtListChildNome = (TextView) convertView.findViewById(R.id.lblListItemNome);
        TextView txtListQuantidade = (TextView) convertView.findViewById(R.id.lblListItemQuantidade);
        TextView txtListCalorias = (TextView) convertView.findViewById(R.id.lblListItemCalorias);
        
        ImageView imageViewTipo = (ImageView) convertView.findViewById(R.id.imageViewTipo);
        
        LinearLayout imageViewViewMeal = (LinearLayout) convertView.findViewById(R.id.linearLayoutImage);
        
        // These are independent ifs, not else-if: when several parts are set, each later branch
        // overwrites the earlier one. Notes therefore win over a supplement, a supplement over a
        // recipe, and a recipe over a food.
        if(item.aliment != null){
        	txtListChildNome.setText(item.aliment.nomeAlimento);
	        // The quantity is followed by a space and the food's idUnidades field as stored.
	        txtListQuantidade.setText("ALIMENTO - "+ item.aliment.quantidade + " " +item.aliment.idUnidades);
	        imageViewTipo.setBackgroundResource(R.drawable.food_plan_icon_plano_alimentar);  
	        txtListCalorias.setText(item.aliment.calorias + " KCAL");
	        txtListCalorias.setVisibility(View.VISIBLE);
	        imageViewViewMeal.setVisibility(View.VISIBLE);
        }
        
        if(item.receit != null){
        	txtListChildNome.setText(item.receit.nomeReceita);
	        txtListQuantidade.setText("RECEITA");
	        imageViewTipo.setBackgroundResource(R.drawable.shopping_list_icon_plano_alimentar);
	        txtListCalorias.setText(item.receit.calorias + " KCAL");
	        txtListCalorias.setVisibility(View.VISIBLE);
	        imageViewViewMeal.setVisibility(View.VISIBLE);
	        
        }
        
        if(item.suplement != null){
        	txtListChildNome.setText(item.suplement.title);
	        txtListQuantidade.setText("SUPLEMENTO");
	        imageViewTipo.setBackgroundResource(R.drawable.supplement_icon_plano_alimentar);
	        txtListCalorias.setVisibility(View.GONE);	   
	        // GONE removes the image area from the layout entirely, unlike the food, recipe and
	        // notes rows, which show it.
	        imageViewViewMeal.setVisibility(View.GONE);
        }
        
        // This branch shows the image layout, as the food and recipe branches do: the notes row
        // opens on a tap like theirs.
        if(item.observacoes != null){
        	txtListChildNome.setText("Texto Livre");
	        txtListQuantidade.setText("Mais informações");
	        imageViewTipo.setBackgroundResource(R.drawable.text_icon_gray_plano_alimentar);
	        txtListCalorias.setVisibility(View.GONE);
	        imageViewViewMeal.setVisibility(View.VISIBLE);
        }
        
				
		return convertView;
		
	}	
	
}
