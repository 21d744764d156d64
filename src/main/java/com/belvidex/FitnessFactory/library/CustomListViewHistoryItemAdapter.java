/*
 * Binds workout history entries to list rows and filters them by month. getView formats each
 * entry's finish date and picks a row background from a shade that steps up and down from row to
 * row and is cached by position. It also sets the icon, title and tap action by entry type,
 * handing the tapped entry to the history fragment in MainActivity. filter refills the shown
 * entries with those from the snapshot taken at construction that share a month and year, resets
 * the shade sequence and asks the list to redraw.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymListHistoryActivity;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomListViewHistoryItemAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<VirtualGymListHistoryActivity.HistoryItem> items;
    /**
     * Copy of every row taken at construction; filter rebuilds items from it, so rows dropped by
     * one filter call can come back on the next.
     */
    List<VirtualGymListHistoryActivity.HistoryItem> arraylist;
    /**
     * Background colour string per 1-based row position, so a row redrawn while scrolling keeps
     * the shade it first got; filter replaces the map.
     */
    private HashMap<Integer, String> arrayOfColor;
    private int lastPosition = -1;

    /**
     * Shade state as a percentage of 255: valueColor moves by sumValueColor between endValueColor
     * and startValueColor, and isUp gives the direction.
     */
    int endValueColor = 50;
    private boolean isUp = true;
    int startValueColor = 90;
    int valueColor = 90;
    int sumValueColor = 20;

    public CustomListViewHistoryItemAdapter(Activity context, List<VirtualGymListHistoryActivity.HistoryItem> items) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

        this.arraylist = new ArrayList<VirtualGymListHistoryActivity.HistoryItem>();
        // A separate list is needed because filter clears items, which is the caller's own list,
        // while this copy keeps every row.
        this.arraylist.addAll(items);

        arrayOfColor = new HashMap<Integer, String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * getItem and getItemId return null and 0 for every position; rows read their data straight
     * from items in getView.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final VirtualGymListHistoryActivity.HistoryItem item = items.get(i);
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat output = new SimpleDateFormat("EEEE '-' dd 'de' MMMM 'de' yyyy");
        // 1-based key for the colour cache; position 1 is the first row, which keeps the starting
        // shade.
        int position = i + 1;
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_history, null);
        }
        RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
        final TextView txtTitle = (TextView) view.findViewById(R.id.itemTextViewTitle);
        final TextView itemTextViewData = (TextView) view.findViewById(R.id.itemTextViewData);
        try {
            // If parsing fails, the date text is cleared, and the click handlers pass an empty
            // date on.
            itemTextViewData.setText(output.format(input.parse(item.data_finalizacao2)));
        } catch (ParseException e) {
            e.printStackTrace();
            itemTextViewData.setText("");
        }
        // Background shade alternates between startValueColor and endValueColor, cached per position
        if (!arrayOfColor.containsKey(position)) {
            // Trace: row 1 sees 90, turns isUp off and stays at 90; row 2 drops to 70, row 3 to
            // 50; row 4 sees 50, turns isUp on and rises to 70; row 5 reaches 90 and row 6 falls
            // to 70. Steps follow the order in which rows are first drawn, not their positions.
            if (valueColor == startValueColor)
                isUp = false;
            else if (valueColor == endValueColor)
                isUp = true;
            if (isUp && position != 1) {
                valueColor += sumValueColor;
            } else if (!isUp && position != 1)
                valueColor -= sumValueColor;

            // 90 gives 0.9 × 255 = 229.5, rounded to 230 or E6; 70 gives 179 (B3) and 50 gives 128
            // (80), so the hex part has two digits. They follow '#' ahead of the gymColor text, so
            // with eight digits in all Color.parseColor reads them as the alpha byte.
            double percentColor = valueColor / 100.0;
            double correspondingColor = percentColor * 255.0;
            String color = "#" + Integer.toHexString(Math.round((float) correspondingColor)) + context.getResources().getString(R.string.gymColor);
            color = color.toUpperCase();//Maiusculas
            view.setBackgroundColor(Color.parseColor(color));
            arrayOfColor.put(position, color);
        } else {
            view.setBackgroundColor(Color.parseColor(arrayOfColor.get(position)));
        }
        // Type "PT" rows get a title such as descricaoPlano | Esquema nºN | PLANO nome, without
        // the scheme part when numEsquema is "0"; the shown title and date text are what the tap
        // passes to the fragment.
        if (item.type.equals("PT")) {
            imageViewExercise.setImageResource(R.drawable.icon_bodybuilding);
            StringBuilder title = new StringBuilder();
            title.append(item.descricaoPlano).append(" | ");
            if (!item.numEsquema.equals("0")) {
                title.append("Esquema n\u00ba").append(item.numEsquema);
                title.append(" | ");
                title.append("PLANO ").append(item.nome);
            } else {
                title.append("PLANO ").append(item.nome);
            }
            txtTitle.setText(title.toString());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // context must be the MainActivity whose container holds the history fragment,
                    // or these casts fail.
                    VirtualGymListHistoryActivity fragment = (VirtualGymListHistoryActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    fragment.loadPlanoTreino(item, txtTitle.getText().toString(), itemTextViewData.getText().toString());

                }
            });
        } else {
            imageViewExercise.setImageResource(R.drawable.icon_group_classes);
            txtTitle.setText(item.nome);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VirtualGymListHistoryActivity fragment = (VirtualGymListHistoryActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    fragment.loadAulaGrupo(item,itemTextViewData.getText().toString());
                }
            });
        }
        // The slide-in animation replays on every bind, recycled rows included.
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));
        lastPosition = i;
        return view;
    }

    public void filter(Date tempDate) {
        // items is the list given to the constructor, so clearing it also empties the caller's
        // list; the colour state is reset so the filtered rows start again from the first shade.
        items.clear();
        isUp = true;
        startValueColor= 90;
        endValueColor = 50;
        valueColor = 90;
        sumValueColor = 20;
        arrayOfColor = new HashMap<>();

        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Rows match on month and year only, since both sides are formatted as MM-yyyy, so the day
        // and time of tempDate don't matter; a row whose stored date fails to parse is left out.
        SimpleDateFormat output = new SimpleDateFormat("MM-yyyy");
        String tempDateString = output.format(tempDate);

        for (VirtualGymListHistoryActivity.HistoryItem i : arraylist) {
            try {
                String date2 = output.format(input.parse(i.data_finalizacao2));
                if(date2.equals(tempDateString)) {
                    items.add(i);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        notifyDataSetChanged();
    }
}
