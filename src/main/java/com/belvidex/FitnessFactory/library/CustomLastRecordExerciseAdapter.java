/*
 * BaseAdapter showing a list of SubPlanoTreino.Record values, each row as the record value
 * followed by its abbreviation, with an icon chosen from iconName; tapping a row shows the
 * record's descricao in a short toast. Rows use a view holder that is stored as the view's tag on
 * first inflation and read back when the row is recycled.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.FitnessFactory.R;

import java.util.List;

public class CustomLastRecordExerciseAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutinflater;
    private List<SubPlanoTreino.Record> listItem;

    /**
     * Package-private, so only classes in this package can create it; the inflater is looked up
     * once here and reused for every row.
     */
    CustomLastRecordExerciseAdapter(Context context, List<SubPlanoTreino.Record> listItem) {
        this.context = context;
        layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the record.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView textViewValue;
        ImageView imageViewIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SubPlanoTreino.Record item = listItem.get(position);

        ViewHolder holder;
        View rowView = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = layoutinflater.inflate(R.layout.list_item_record_value, parent, false);

            holder.textViewValue = (TextView) rowView.findViewById(R.id.textViewValue);
            holder.imageViewIcon = (ImageView) rowView.findViewById(R.id.imageViewIcon);
            rowView.setTag(holder);

        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        holder.textViewValue.setText(item.registo + " " + item.abreviatura);

        // Six known icon names map to their drawables and any other name falls back to
        // icon_default; a null iconName throws on equals.
        if (item.iconName.equals("icon_distancia")){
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

        // The listener is replaced on every bind, so a recycled row toasts the record it now
        // shows.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, item.descricao, Toast.LENGTH_SHORT).show();
            }
        });

        return rowView;
    }
}
