/*
 * Builds a row of record-type buttons, one per evolution entry, each with an icon picked by name
 * and a description. Only the button at ativePos shows its text and a red background. Tapping a
 * button makes it active, redraws the row and asks the history adapter to fill the two labels with
 * that entry's records, looked up by its relation id. The first getView call does the same for the
 * row it draws, so the labels are filled before any tap.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRecordsButtonsAdapter extends BaseAdapter{

    private List<EvolucaosPlanoTreino> listItem;
    private LayoutInflater layoutinflater;
    private Context context;
    private CustomListViewHistoryTrainingPlanAdapter prevAdapter;
    /**
     * Index of the highlighted button, starting at 0.
     */
    private int ativePos = 0;
    /**
     * Set until the first getView call has filled the labels once.
     */
    private boolean  first = true;
    private final TextView label1;
    private final TextView label2;
    /**
     * Records keyed by the string form of idRelacaoEvolucaoGruposTreino.
     */
    private final HashMap<String, ArrayList<String>> allEvolutionsRecords;

    public CustomRecordsButtonsAdapter(Context context, List<EvolucaosPlanoTreino> listItem,
                                       CustomListViewHistoryTrainingPlanAdapter prevAdapter,
                                       TextView label1,
                                       TextView label2, HashMap<String, ArrayList<String>> allEvolutionsRecords){
        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
        this.prevAdapter = prevAdapter;
        this.label1 = label1;
        this.label2 = label2;
        this.allEvolutionsRecords = allEvolutionsRecords;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        ImageView imageViewIcon;
        TextView textViewValue;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final EvolucaosPlanoTreino item = listItem.get(position);
        // Recycled views keep their looked-up children in the tag, so findViewById runs only on
        // first inflation.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.list_item_button_records,parent, false);
            holder.textViewValue = (TextView) convertView.findViewById(R.id.textViewValue);
            holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Known icon names map to drawables; any other name gets the default icon.
        if(item.iconName.equals("icon_distancia")){
            holder.imageViewIcon.setImageResource(R.drawable.icon_distancia);
        }else if(item.iconName.equals("food_plan_icon")){
            holder.imageViewIcon.setImageResource(R.drawable.food_plan_icon);
        }else if(item.iconName.equals("icon_freq_card")){
            holder.imageViewIcon.setImageResource(R.drawable.icon_freq_card);
        }else if(item.iconName.equals("icon_reps_tf")){
            holder.imageViewIcon.setImageResource(R.drawable.icon_reps_tf);
        }else if(item.iconName.equals("icon_carga_rm")){
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga_rm);
        }else if(item.iconName.equals("icon_carga")){
            holder.imageViewIcon.setImageResource(R.drawable.icon_carga);
        }else{
            holder.imageViewIcon.setImageResource(R.drawable.icon_default);
        }

        holder.textViewValue.setText(item.descricaoEvolucao);

        if(position == ativePos){

            holder.imageViewIcon.setBackgroundResource(R.drawable.shape_red);
            holder.textViewValue.setVisibility(View.VISIBLE);

        }else{
            holder.imageViewIcon.setBackgroundResource(R.drawable.shape_without_solid);
            holder.textViewValue.setVisibility(View.GONE);
        }

        // Whatever row is drawn first becomes active; the redraw applies the highlight, and the
        // labels get that entry's records.
        if (first){
            ativePos = position;
            notifyDataSetChanged();
            prevAdapter.preencherLabels(allEvolutionsRecords.get(item.idRelacaoEvolucaoGruposTreino.toString()), label1,label2, item.abreviatura);
            first=false;
        }


        // The listener is set again on every bind, so a recycled view reports its current position
        // and entry.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ativePos = position;
                notifyDataSetChanged();
                prevAdapter.preencherLabels(allEvolutionsRecords.get(item.idRelacaoEvolucaoGruposTreino.toString()), label1,label2, item.abreviatura);
            }
        });

        return convertView;
    }
}
