/*
 * Adapts a list of group title strings and a map from each title to its meal-option items into an
 * expandable list. Group rows split the title on "/" into a title, a start part and an end part,
 * show those dates with a clock icon sized to the text line, and swap the up/down arrows with the
 * expansion state. Child rows show the option name and a " | "-joined summary of how many foods,
 * recipes and supplements it holds, plus a free-text label when notes exist. Every lookup goes
 * header position → header string → map entry, so each header must be a key of the map.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanNewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomExpandableListViewFoodPlanNew extends BaseExpandableListAdapter {

    private Context _context;
    private ArrayList<String> _listDataHeader; // header titles
    // child data keyed by header title
    private HashMap<String, ArrayList<VirtualGymFoodPlanNewActivity.ListViewItemMeal>> _listDataChild;

    /**
     * Keeps the given list and map references rather than copies, so every later lookup reads them
     * directly; group positions index the header list and each header string is the key into the
     * child map.
     */
    public CustomExpandableListViewFoodPlanNew(Context context, ArrayList<String> listDataHeader,
                                                 HashMap<String, ArrayList<VirtualGymFoodPlanNewActivity.ListViewItemMeal>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves a child in two steps: the group position picks a header string, which is then
        // the key into the child map; a header absent from the map makes the first get return null
        // and the second call throw.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions within the group, so children of different groups share ids and
        // ids shift when items move, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final VirtualGymFoodPlanNewActivity.ListViewItemMeal diet = (VirtualGymFoodPlanNewActivity.ListViewItemMeal) getChild(groupPosition, childPosition);
        // Only a fresh row is inflated; a recycled row already holds every sub-view, and each
        // field below is reset on every call so nothing from the previous item stays visible.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_food_plan_child_new, null);
        }

        TextView txtListChildName = (TextView) convertView
                .findViewById(R.id.lblListItemNome);
        TextView txtListChildQuantity = (TextView) convertView
                .findViewById(R.id.lblListItemQuantidade);
        TextView txtListChildCalorias = (TextView) convertView
                .findViewById(R.id.lblListItemCalorias);
        ImageView imageViewTipo = (ImageView) convertView
                .findViewById(R.id.imageViewTipo);
        LinearLayout linearLayoutImage = (LinearLayout) convertView
                .findViewById(R.id.linearLayoutImage);

        imageViewTipo.setBackgroundResource(R.drawable.plano_alimentar_opcoes_icon);

        String qntdAlimentos = "";
        String qntdReceitas = "";
        String qntdSupl = "";
        String freeText = "";

        txtListChildName.setText(diet.opcoes.nomeOpcao);
        txtListChildQuantity.setTextColor(Color.BLACK);

        // Each count piece is built only for a non-empty list and stays "" otherwise, which lets
        // the joining step below skip it.
        if (diet.opcoes.arrayOpcaoAlimentos.size() > 0) {
            qntdAlimentos = diet.opcoes.arrayOpcaoAlimentos.size() + " " + _context.getString(R.string.label_food_plan_food);
        }

        if (diet.opcoes.arrayOpcaoReceitas.size() > 0) {
            qntdReceitas = diet.opcoes.arrayOpcaoReceitas.size() + " " + _context.getString(R.string.label_food_plan_recipe);
        }

        if (diet.opcoes.arrayOpcaoSuplementos.size() > 0) {
            qntdSupl = diet.opcoes.arrayOpcaoSuplementos.size() + " " + _context.getString(R.string.label_food_plan_suplement);
        }

        // Notes count only when non-null and non-empty; their text is never shown here, only the
        // free-text label is appended for them.
        if (diet.opcoes.observacoes != null && diet.opcoes.observacoes.length() > 0) {
            freeText = diet.opcoes.observacoes;
        }

        txtListChildQuantity.setVisibility(View.VISIBLE);
        // Appends the non-empty pieces in the order foods, recipes, supplements, free text,
        // writing " | " before a piece only when something is already present. For example 3
        // foods, no recipes, 1 supplement and notes give "3 <food label> | 1 <supplement label> |
        // <free-text label>"; with all pieces empty the text is "" while the view stays visible.
        StringBuilder result = new StringBuilder();

        if(qntdAlimentos.length()>0){
            result.append(qntdAlimentos);
        }

        if(qntdReceitas.length()>0){
            if(result.toString().length()>0){
                result.append(" | ");
                result.append(qntdReceitas);
            }else{
                result.append(qntdReceitas);
            }
        }

        if(qntdSupl.length()>0){
            if(result.toString().length()>0){
                result.append(" | ");
                result.append(qntdSupl);
            }else{
                result.append(qntdSupl);
            }
        }

        if(freeText.length()>0){
            if(result.toString().length()>0){
                result.append(" | ");
                result.append(_context.getString(R.string.label_food_plan_freetext));
            }else{
                result.append(_context.getString(R.string.label_food_plan_freetext));
            }
        }

        txtListChildQuantity.setText(result.toString());

        // In these rows the calorie text is always hidden and the type icon always shown.
        linearLayoutImage.setVisibility(View.VISIBLE);
        txtListChildCalorias.setVisibility(View.GONE);
        imageViewTipo.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosititon) {
        return this._listDataHeader.get(groupPosititon);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        // As with child rows, inflation happens only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_food_plan_group_new, null);
        }

        LinearLayout linearLayoutMarginTopGroup = (LinearLayout) convertView.findViewById(R.id.linearLayoutMarginTopGroup);
        ImageView imageViewUp = (ImageView) convertView.findViewById(R.id.imageViewUp);
        ImageView imageViewDown = (ImageView) convertView.findViewById(R.id.imageViewDown);
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        TextView lblListDate = (TextView) convertView
                .findViewById(R.id.lblListDate);
        TextView lblListHeaderSumCalorias = (TextView) convertView
                .findViewById(R.id.lblListHeaderSumCalorias);

        // The calorie sum in the group header is always hidden.
        lblListHeaderSumCalorias.setVisibility(View.GONE);

        // The top spacer is hidden for the first group only, so there is no gap above the list;
        // positions are never negative, so the second branch covers every other group.
        if(groupPosition == 0){
            linearLayoutMarginTopGroup.setVisibility(View.GONE);
        }else if(groupPosition >= 1){
            linearLayoutMarginTopGroup.setVisibility(View.VISIBLE);
        }

        if(isExpanded){
            imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.GONE);
        }else{
            imageViewUp.setVisibility(View.GONE);
            imageViewDown.setVisibility(View.VISIBLE);
        }

        // The header must have at least three "/"-separated parts or index [1] or [2] throws; the
        // placeholders "Inicio" and "Fim" mark a missing start or end and become "". For example
        // "Snack/x/Fim" gives title "Snack", start "x" and end "".
        String temp = (String)getGroup(groupPosition);
        String titulo = temp.split("/")[0];
        String dataIni = temp.split("/")[1].equals("Inicio") ? "" : temp.split("/")[1];
        String dataFim = temp.split("/")[2].equals("Fim") ? "" : temp.split("/")[2];

        // Both parts present show "start - end"; with only one present, concatenation shows just
        // that one since the other is ""; with neither, the label is hidden.
        if(!dataIni.equals("") && !dataFim.equals("")) {
            lblListDate.setVisibility(View.VISIBLE);
            lblListDate.setText(dataIni + " - " + dataFim + "  ");
        }else if(dataIni.equals("") && dataFim.equals("")){
            lblListDate.setVisibility(View.GONE);
        }else{
            lblListDate.setVisibility(View.VISIBLE);
            lblListDate.setText(dataIni + dataFim + "  ");
        }

        // Scales the clock icon to 90% of the label's line height, rounded, e.g. a 40 px line
        // gives a 36 px square; setBounds is needed because setCompoundDrawables uses the
        // drawable's bounds as they are, and the icon goes on the right.
        Drawable img = ContextCompat.getDrawable(_context, R.drawable.icon_watch2);
        double scale = 0.9;
        double multi = scale * lblListDate.getLineHeight();
        int multico = (int) Math.round(multi);
        img.setBounds(0, 0, multico, multico);
        lblListDate.setCompoundDrawables(null, null, img, null);
        lblListHeader.setText(titulo);

        return convertView;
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
