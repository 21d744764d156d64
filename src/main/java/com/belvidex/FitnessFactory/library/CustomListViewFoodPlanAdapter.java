/*
 * Feeds an expandable list of meals whose groups and rows are encoded strings. Each group string
 * is both the header text and the key into the child map, and each child string is a type tag,
 * then "::", then fields joined by ",,". getGroupView decodes the header into a meal name and a
 * calorie total through splitNomeRefeicao. getChildView reads the tag through the one-argument
 * splitLinhas, then pulls single fields through the two-argument one. Meal, Receita and Suplemento
 * rows each get their own icon and subtitle, and each branch sets both visibilities it relies on,
 * because convertView may be a recycled row of another type.
 */
package com.belvidex.FitnessFactory.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;

import java.util.HashMap;
import java.util.List;

public class CustomListViewFoodPlanAdapter extends BaseExpandableListAdapter {
	
	private Context _context;
    private List<String> _listDataHeader; // header titles
    /**
     * Maps each header string to its rows. getChild and getChildrenCount look a group up by its
     * header text, so every entry of _listDataHeader needs a key here, or the lookup returns null
     * and the following call throws NullPointerException.
     */
    private HashMap<String, List<String>> _listDataChild;	

    public CustomListViewFoodPlanAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which matches hasStableIds reporting false.
        return childPosition;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	
        final String childText = (String) getChild(groupPosition, childPosition);
    	
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_food_plan_child, null);
            
        }      
        
        View vMargin = convertView.findViewById(R.id.view1);
        
        TextView txtListChildNome = (TextView) convertView.findViewById(R.id.lblListItemNome);
        TextView txtListQuantidade = (TextView) convertView.findViewById(R.id.lblListItemQuantidade);
        TextView txtListCalorias = (TextView) convertView.findViewById(R.id.lblListItemCalorias);
        
        ImageView imageViewTipo = (ImageView) convertView.findViewById(R.id.imageViewTipo);
        
        LinearLayout imageViewViewMeal = (LinearLayout) convertView.findViewById(R.id.linearLayoutImage);
        
        // Only the first row of a group sits flush; later rows get a 30-pixel left margin. Both
        // branches set the margin because a recycled view may still carry the other value.
        if(childPosition == 0){        	        	
        	setMargins(vMargin,0,0,0,0);        	
        }else{
        	setMargins(vMargin,30,0,0,0);
        }
        
        // The one-argument splitLinhas returns the text before the first "::", e.g. "Meal" from
        // "Meal::Arroz,,100,,g,,130", which selects one of the branches below.
        String tipo = splitLinhas(childText);
        
        if(tipo.equals("Meal")){
        	
        	// Each field defaults to the whole child text, which is also what splitLinhas returns
        	// when a field is absent, so a malformed row shows its raw string.
        	String nomeAlimento = childText;
        	String quantidade = childText;
        	String unidade = childText;
        	String calorias = childText;
        	
        	try {
        		
        		nomeAlimento = splitLinhas(childText, 0);
				
			} catch (Exception e) {
			}
        	
        	try {
        		
        		quantidade = splitLinhas(childText, 1);
				
			} catch (Exception e) {
			}
        	
        	try {
				unidade = splitLinhas(childText, 2);
			} catch (Exception e) {
			}
        	
        	try {
        		
				calorias = splitLinhas(childText, 3);
				
			} catch (Exception e) {
			}
        	
        	imageViewViewMeal.setVisibility(View.VISIBLE);
        	txtListCalorias.setVisibility(View.VISIBLE);
        	imageViewTipo.setBackgroundResource(R.drawable.food_plan_icon_plano_alimentar);
	        txtListChildNome.setText(nomeAlimento);
	        // Quantity and unit are joined with no space: "100" and "g" become "ALIMENTO - 100g".
	        txtListQuantidade.setText("ALIMENTO - "+quantidade+unidade);
	        txtListCalorias.setText(calorias + " KCAL");
	        
        }else if(tipo.equals("Receita")){
        	
        	String nomeAlimento = childText;
        	String calorias = childText;
        	
        	try {
        		
        		nomeAlimento = splitLinhas(childText, 0);
				
			} catch (Exception e) {
			}       	        	        	
        	
        	try {
        		
				calorias = splitLinhas(childText, 1);
				
			} catch (Exception e) {
			}
        	
        	imageViewViewMeal.setVisibility(View.VISIBLE);
        	txtListCalorias.setVisibility(View.VISIBLE);
	        imageViewTipo.setBackgroundResource(R.drawable.shopping_list_icon_plano_alimentar);
	        txtListChildNome.setText(nomeAlimento);
	        txtListQuantidade.setText("RECEITA");
	        txtListCalorias.setText(calorias + " KCAL");
        }else if(tipo.equals("Suplemento")){
        	
        	String nomeSuplemento = childText;
        	
        	try {
				
				nomeSuplemento = splitLinhas(childText, 0);
				
			} catch (Exception e) {
			}
        	
        	// INVISIBLE hides the image area but keeps its space in the layout, whereas the
        	// calorie label is set GONE and takes no space.
        	imageViewViewMeal.setVisibility(View.INVISIBLE);	        
	        imageViewTipo.setBackgroundResource(R.drawable.supplement_icon_plano_alimentar);
	        txtListChildNome.setText(nomeSuplemento);
	        txtListQuantidade.setText("SUPLEMENTO");
	        txtListCalorias.setVisibility(View.GONE);
        }        
 
        return convertView;
    }
    
    /**
     * Changes margins only when the view's layout params support them, and requests a layout so
     * they take effect. The values are in pixels.
     */
    private void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);        
        
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_food_plan_group, null);
        }
        
        LinearLayout linearLayoutMarginTopGroup = (LinearLayout) convertView.findViewById(R.id.linearLayoutMarginTopGroup);
        
        ImageView imageViewUp = (ImageView) convertView.findViewById(R.id.imageViewUp);
        ImageView imageViewDown = (ImageView) convertView.findViewById(R.id.imageViewDown);
        
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        TextView lblListHeaderSumCalorias = (TextView) convertView.findViewById(R.id.lblListHeaderSumCalorias);
        
        // Only groups after the first get the top spacer, so the list's first header has none
        // above it.
        if(groupPosition == 0){
        	linearLayoutMarginTopGroup.setVisibility(View.GONE);
        }else if(groupPosition >= 1){
        	linearLayoutMarginTopGroup.setVisibility(View.VISIBLE);
        }
        
        // Exactly one arrow is visible: up while the group is expanded, down while it is
        // collapsed.
        if(isExpanded){
        	imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.GONE);
        }else{
            imageViewUp.setVisibility(View.GONE);
        	imageViewDown.setVisibility(View.VISIBLE);
        }
 
        lblListHeader.setText(splitNomeRefeicao(headerTitle,0));
        lblListHeaderSumCalorias.setText(splitNomeRefeicao(headerTitle,1) + " KCAL");
 
        return convertView;
    }
    
    /**
     * Takes the meal name from the first ",,"-part of the second "::" segment, and the calorie
     * total from the first ",,"-part of the third. For example, "7::Almoço,,x::650,,y" gives
     * "Almoço" for index 0 and "650" for index 1; any other index gives an empty string. A header
     * with fewer than three "::" segments throws ArrayIndexOutOfBoundsException, which
     * getGroupView does not catch.
     */
    public String splitNomeRefeicao(String str, int index){
    	
    	String[] stringArray = str.split("::");
        
        str = stringArray[1];
        
        String stringCalorias = stringArray[2];
        
        stringArray = str.split(",,");
        
        String retorno = stringArray[0];
        
        stringArray = stringCalorias.split(",,");
        
        stringCalorias = stringArray[0];
        
        if(index == 0){
        	return retorno;
        }else if(index == 1){
        	return stringCalorias;
        }else{
        	return "";
        }
        
    }
    
    /**
     * Returns one ",,"-separated field from the segment after the first "::", in an order set by
     * the tag. Meal has name, quantity, unit and calories (indices 0 to 3), Receita has name and
     * calories, and Suplemento has name only. An unknown tag, an index outside that range, or a
     * missing segment or field all return the whole input. Meal and Receita read every field
     * before choosing, so a Meal row lacking its calories returns the raw string even for index 0.
     */
    public String splitLinhas(String str, int index){
    	
    	String[] stringArray = str.split("::");
        
        String tipo = stringArray[0];
        
        if(tipo.equals("Meal")){
        	
        	try{
		        
		        stringArray = stringArray[1].split(",,");
		        
		        String nomeAlimento = stringArray[0];
		        String quantidade = stringArray[1];
		        String unidade = stringArray[2];
		        String calorias = stringArray[3];
		        	
		        if(index == 0){
		        	return nomeAlimento;
		        }else if(index == 1){
		        	return quantidade;
		        }else if(index == 2){
		        	return unidade;
		        }else if(index == 3){
		        	return calorias;
		        			        	
		        }
        	
        	}catch(Exception e){
        		return str;
        	}
        	
        }else if(tipo.equals("Receita")){
        	
        	try{
		        
		        stringArray = stringArray[1].split(",,");
		        
		        String nomeAlimento = stringArray[0];
		        String calorias = stringArray[1];
		        	
		        if(index == 0){
		        	return nomeAlimento;
		        }else if(index == 1){
		        	return calorias;
		        }
		        
        	}catch(Exception e){
        		return str;
        	}
        	
        }else if(tipo.equals("Suplemento")){
        		        
	        try {
	        	
	        	stringArray = stringArray[1].split(",,");
			
	        	String nomeSuplemento = stringArray[0];
	        	
	        	if(index == 0){
		        	return nomeSuplemento;        			        	
		        }
	        	   		
        		
			} catch (Exception e) {
				return str;
			}
        	
        }        
        
        return str;

    }
    
    /**
     * Returns the tag before the first "::", or the whole string when it has no separator.
     */
    public String splitLinhas(String str){
    	
    	String[] stringArray = str.split("::");
        
        return stringArray[0];                
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
