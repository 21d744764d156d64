/*
 * Fills product rows from VirtualGymFoodPlanOldActivity.ListViewItem entries, showing each
 * product's name, quantity and location. Each time a row is bound, the code also resets the inner
 * layout's margins, makes the row background transparent and plays an entry animation. The row
 * count follows the size of the caller's list each time it is asked.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymFoodPlanOldActivity;

import java.util.List;

public class CustomListViewShoppingProductsAdapter extends BaseAdapter {
    List<VirtualGymFoodPlanOldActivity.ListViewItem> items;
    Context context;
    LayoutInflater inflater;
    private int lastPosition = -1;

    public CustomListViewShoppingProductsAdapter(Activity context, List<VirtualGymFoodPlanOldActivity.ListViewItem> items) {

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
    public View getView(int position, View convertView, ViewGroup parent) {

        VirtualGymFoodPlanOldActivity.ListViewItem item = items.get(position);

        // Reuses a recycled row when one is passed in; otherwise it inflates a new row with no
        // parent.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_list_shoopping_products, null);

        RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemRelativeLayoutProduct);
        TextView itemTextViewName = (TextView) convertView.findViewById(R.id.itemTextViewName);
        TextView itemTextViewQuantity= (TextView) convertView.findViewById(R.id.itemTextViewQuantity);
        TextView itemTextViewLocal= (TextView) convertView.findViewById(R.id.itemTextViewLocal);

        // New params are built on every bind and replace any the inner layout had. setMargins
        // takes pixels, so the 35 margin looks smaller on denser screens.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.setMargins(35, 35, 35, 35);
        relativeLayout.setLayoutParams(relativeParams);
        // setBackgroundColor installs a color drawable, so getBackground is not null here, and 140
        // out of 255 applies to that drawable.
        convertView.setBackgroundColor(Color.TRANSPARENT);
        convertView.getBackground().setAlpha(140);


        itemTextViewName.setText(item.name);
        itemTextViewQuantity.setText(item.quantity);
        itemTextViewLocal.setText(item.local);
        // Runs on every bind, so rows animate again whenever they scroll back into view.
        convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));
        lastPosition=position;
        return convertView;
    }
}
