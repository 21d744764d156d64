/*
 * Binds a list of PtPeriod records to rows of item_list_periods, showing the period's start and
 * end dates, a reservation count or payment total, an active or inactive state with a colored bar,
 * and an arrow for period type 1. Row background alpha cycles and is cached per position as in the
 * payments adapter, but keyed by position + 2. Two filter overloads rebuild the caller's items
 * list from the copy in allItems, one by state only and one by state plus a month and year, and
 * each ends with notifyDataSetChanged.
 */
package com.belvidex.FitnessFactory.library.ptInfo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CustomListPeriodsAdapter extends BaseAdapter{
    // Declare Variables
    private final Context context;
    /**
     * The same list object the caller passed in; both filter methods clear and refill it.
     */
    private List<PtPeriod> items;

    /**
     * Dates arrive year-first and are shown day-first.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

    public CustomListPeriodsAdapter(Context context, List<PtPeriod> items) {
        this.context = context;
        this.items = items;

        this.allItems = new ArrayList<>();
        this.allItems.addAll(items);

        arrayOfColor = new HashMap<Integer, String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PtPeriod getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PtPeriod item = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_list_periods, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Keys are position + 2, which is never 1, so here the first row also steps. With the
        // defaults, rows drawn in order get 70, 50, 70, 90, 70, 50 and so on, which are alpha
        // bytes B3, 80, B3, E6.
        if (!arrayOfColor.containsKey(position+2)){
            if(valueColor == startValueColor)
                isUp=false;
            else if (valueColor == endValueColor)
                isUp=true;

            if (isUp && position+2 != 1) {
                valueColor = valueColor + sumValueColor;
            }
            else if (!isUp && position+2 != 1) {
                valueColor = valueColor - sumValueColor;
            }


            double alpha=((double)valueColor/(double)100);
            String colorString = "#"+Integer.toHexString(Math.round((float) (alpha * 255))) + context.getResources().getString(R.string.gymColor);
            colorString = colorString.toUpperCase();

            convertView.setBackgroundColor(Color.parseColor(colorString));
            arrayOfColor.put(position+2,colorString);

        }else
            convertView.setBackgroundColor(Color.parseColor(arrayOfColor.get(position+2)));

        String dateString2;

        // Both dates must parse for the formatted text; if either fails, the raw strings are
        // joined with the same " / " separator.
        try {
            String dateString1 = dateFormat2.format(dateFormat.parse(item.dataInicial));
            dateString2 = dateFormat2.format(dateFormat.parse(item.dataFinal));
            dateString2=dateString1+" / "+dateString2;
            holder.textViewPeriodDates.setText(dateString2);
        } catch (ParseException e) {
            holder.textViewPeriodDates.setText(item.dataInicial+" / "+item.dataFinal);
        }

        // Shows reservations over sessions, for example 3/10; for period types other than 1 this
        // is replaced below.
        holder.textViewVagas.setText(String.format("%s/%s", item.totalReservations, item.totalSessions));

        // Only 0 counts as inactive; any other value shows the active label and the confirm color.
        if(item.active==0) {
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.cancelStatus));
            holder.textViewState.setText(context.getString(R.string.inativated));
        }
        else {
            holder.viewStateColor.setBackgroundColor(context.getResources().getColor(R.color.confirmStatus));
            holder.textViewState.setText(context.getString(R.string.active));
        }

        // For any type other than 1, the count becomes numTotalPagamentos and the arrow is removed
        // from the layout.
        if(item.fk_idTipoPeriodoReserva!=1) {

            holder.textViewVagas.setText(String.valueOf(item.numTotalPagamentos));
            holder.imageViewArrow.setVisibility(View.GONE);
        }else{

            holder.imageViewArrow.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    // Filter state
    public void filter(Boolean booleanActivo, Boolean booleanInativo) {
        // With both flags set, every item is restored. Otherwise an item is kept when active is 1
        // and booleanActivo is set, or when active is 0 and booleanInativo is set, so other active
        // values appear only with both flags set. The flags are unboxed and must not be null.
        items.clear();
        if(booleanActivo && booleanInativo) {
            items.addAll(allItems);
        }
        else{
            for(PtPeriod w : allItems){
                if (booleanActivo && w.active==1) {
                    items.add(w);
                }
                if (booleanInativo && w.active == 0) {
                    items.add(w);
                }
            }
        }
        notifyDataSetChanged();
    }

    // Filter state by date
    public void filter(Boolean booleanActivo, Boolean booleanInativo, Integer month, Integer year) {
        // Keeps the items from allItems that match a set state flag and whose period covers the
        // given month (1-based); setting both flags does not skip the month test.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar dateInicial, dateFinal, dataReferencia;
        items.clear();

        for(PtPeriod w : allItems){
            if (booleanActivo && w.active==1) {

                dateInicial= Calendar.getInstance();
                dateFinal = Calendar.getInstance();

                dataReferencia = Calendar.getInstance();
                // The reference is day 1 of the chosen month at the current time of day; the
                // inactive branch below uses day 2 instead.
                dataReferencia.set(year, (month-1), 1);

                try {
                    dateInicial.setTime(dateFormat.parse(w.dataInicial));
                    // The start moves to day 1 of its month and the end to day 1 of the next month
                    // (Calendar is lenient, so month 12 rolls into month 1 of the next year). An
                    // item is kept when the reference lies strictly between them: a period from
                    // the 15th of month 3 to the 10th of month 5 spans day 1 of month 3 to day 1
                    // of month 6, so months 3, 4 and 5 match.
                    dateInicial.set(Calendar.DATE,1);
                    dateFinal.setTime(dateFormat.parse(w.dataFinal));
                    dateFinal.set(Calendar.MONTH,dateFinal.get(Calendar.MONTH)+1);
                    dateFinal.set(Calendar.DATE,1);

                    if(dataReferencia.after(dateInicial) && dataReferencia.before(dateFinal))
                        items.add(w);

                } catch (ParseException e) {

                    // A period whose dates cannot be parsed is kept whatever month is chosen.
                    items.add(w);
                }
            }
            if (booleanInativo && w.active == 0) {

                dateInicial= Calendar.getInstance();
                dateFinal = Calendar.getInstance();

                dataReferencia = Calendar.getInstance();
                dataReferencia.set(year, (month-1), 2);

                try {
                    dateInicial.setTime(dateFormat.parse(w.dataInicial));
                    dateInicial.set(Calendar.DATE,1);
                    dateFinal.setTime(dateFormat.parse(w.dataFinal));
                    dateFinal.set(Calendar.MONTH,dateFinal.get(Calendar.MONTH)+1);
                    dateFinal.set(Calendar.DATE,1);

                    if(dataReferencia.after(dateInicial) && dataReferencia.before(dateFinal))
                        items.add(w);

                } catch (ParseException e) {

                    items.add(w);
                }

            }
        }

        notifyDataSetChanged();
    }

    /**
     * Caches a row's date, state, count, state-bar and arrow views, looked up once per inflated
     * row and stored as its tag.
     */
    public static class ViewHolder {
        private TextView textViewState;
        private TextView textViewPeriodDates;
        private TextView textViewVagas;
        private View viewStateColor;
        private LinearLayout linearLayoutInfo;
        private ImageButton imageButtonExpand;
        private ImageView imageViewArrow;

        ViewHolder(View v) {
            textViewPeriodDates=v.findViewById(R.id.textViewPeriodDates);
            textViewState=v.findViewById(R.id.textViewState);
            textViewVagas=v.findViewById(R.id.textViewVagas);
            viewStateColor=v.findViewById(R.id.viewStateColor);
            imageViewArrow=v.findViewById(R.id.imageViewArrow);
        }
    }

    /**
     * Unfiltered copy taken in the constructor; both filter methods read from it.
     */
    private List<PtPeriod> allItems;

    /**
     * Alpha cycle state, as in the payments adapter: it moves between 90 and 50 in steps of 20 and
     * lasts across getView calls.
     */
    int endValueColor=50;
    private boolean isUp=true;
    int startValueColor=90;
    int valueColor=startValueColor;
    int sumValueColor=20;

    /**
     * Maps position + 2 to its cached color string.
     */
    private HashMap<Integer, String> arrayOfColor;
}
