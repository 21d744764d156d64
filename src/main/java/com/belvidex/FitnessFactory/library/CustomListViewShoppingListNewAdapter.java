/*
 * Fills shopping-list rows from VirtualGymShoppingList.ListViewItem entries, showing each food's
 * name, its quantity with a unit abbreviation, and its location.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymShoppingList;

import java.util.List;

public class CustomListViewShoppingListNewAdapter extends BaseAdapter {
    List<VirtualGymShoppingList.ListViewItem> items;
    Context context;
    LayoutInflater inflater;

    /**
     * Stores the caller's list by reference, and uses the activity to obtain the layout inflater.
     */
    public CustomListViewShoppingListNewAdapter(Activity context, List<VirtualGymShoppingList.ListViewItem> items) {

        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        VirtualGymShoppingList.ListViewItem item = items.get(position);

        // Reuses a recycled row when one is passed in; otherwise it inflates a new row with no
        // parent.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_shopping_list_new, null);

        TextView itemTextViewName = (TextView) convertView.findViewById(R.id.itemTextViewName);
        TextView itemTextViewQuantity= (TextView) convertView.findViewById(R.id.itemTextViewQuantity);
        TextView itemTextViewLocal= (TextView) convertView.findViewById(R.id.itemTextViewLocal);


        itemTextViewName.setText(item.nomeAlimento);
        // The abbreviation follows the quantity with no space, so "200" and "g" show as "200g".
        itemTextViewQuantity.setText(item.quantidade+item.abreviatura);
        itemTextViewLocal.setText(item.local);

        return convertView;
    }

}
