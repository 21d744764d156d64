/*
 * Binds a list of PtPayment records to rows of the item_list_payments layout, filling in a
 * background tint, a state dot, the duration, the professor photo, the state and date text, the
 * origin and the payment-transfer text. getView reads the shared items list, which the constructor
 * takes from the caller and also copies into allItems. filter rebuilds items in place from that
 * copy and calls notifyDataSetChanged so the list redraws. Row colors are computed once per
 * position and cached in arrayOfColor, while valueColor and isUp carry the color cycle from one
 * getView call to the next.
 */
package com.belvidex.FitnessFactory.library.ptInfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.library.CircleTransform;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomListPaymentsAdapter extends BaseAdapter{
    // Declare Variables
    private final Context context;
    /**
     * The same list object the caller passed in; filter clears and refills it, so the caller's
     * list changes too.
     */
    private List<PtPayment> items;

    /**
     * Pattern that dataInativacao and dataSessao must match to be reformatted; text in any other
     * form is shown raw.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    /**
     * sessoesSoltas chooses which transaction text getView shows; it is unboxed there, so it must
     * not be null.
     */
    public CustomListPaymentsAdapter(Context context, List<PtPayment> items, Boolean sessoesSoltas) {
        this.context = context;
        this.items = items;
        this.sessoesSoltas = sessoesSoltas;

        // Copy of the items as first given, taken before any filtering; filter always rebuilds
        // from this copy, so entries added to the caller's list afterwards disappear on the next
        // filter.
        this.allItems = new ArrayList<>();
        this.allItems.addAll(items);

        arrayOfColor = new HashMap<Integer, String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PtPayment getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PtPayment item = items.get(position);
        String dateString = "";

        // A recycled row brings its ViewHolder as its tag, so findViewById runs only once per
        // inflated row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_list_payments, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Colors are keyed by position + 1, and a position gets a new color only the first time it
        // is drawn; the cycle advances in the order rows are first drawn, and rows drawn again
        // reuse the cached string.
        if (!arrayOfColor.containsKey(position+1)){
            // The direction flips only when valueColor exactly equals an endpoint, so
            // startValueColor minus endValueColor must be a multiple of sumValueColor, or the
            // value runs past the range.
            if(valueColor == startValueColor)
                isUp=false;
            else if (valueColor == endValueColor)
                isUp=true;

            // The first row (key 1) keeps the current value; with the defaults, rows drawn in
            // order get 90, 70, 50, 70, 90, 70, 50 and so on, because 90 turns the direction down
            // and 50 turns it up.
            if (isUp && position+1 != 1) {
                valueColor = valueColor + sumValueColor;
            }
            else if (!isUp && position+1 != 1) {
                valueColor = valueColor - sumValueColor;
            }


            // valueColor is a percentage: 90 gives 0.9 * 255 = 229.5, which rounds to 230 (hex
            // E6); 70 gives B3 and 50 gives 80. Each value from 50 to 90 yields two hex digits,
            // used as the alpha byte in front of the gymColor string resource.
            double alpha=((double)valueColor/(double)100);
            String colorString = "#"+Integer.toHexString(Math.round((float) (alpha * 255))) + context.getResources().getString(R.string.gymColor);
            colorString = colorString.toUpperCase();

            convertView.setBackgroundColor(Color.parseColor(colorString));
            arrayOfColor.put(position+1,colorString);

        }else
            convertView.setBackgroundColor(Color.parseColor(arrayOfColor.get(position+1)));

        // View.setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        // Both branches choose the confirm color for reserved, the cancel color for inactivated
        // and the past color for any other state; estado must be non-null.
        if (Build.VERSION.SDK_INT >= 16) {
            if (item.estado.equals(context.getString(R.string.reserved)))
                holder.viewStateColor.setBackground(drawCircle(context.getResources().getColor(R.color.confirmStatus)));
            else if (item.estado.equals(context.getString(R.string.inativated)))
                holder.viewStateColor.setBackground(drawCircle(context.getResources().getColor(R.color.cancelStatus)));
            else
                holder.viewStateColor.setBackground(drawCircle(context.getResources().getColor(R.color.pastStatus)));
        } //Code for previous API versions
        else {
            if (item.estado.equals(context.getString(R.string.reserved)))
                holder.viewStateColor.setBackgroundDrawable(drawCircle(context.getResources().getColor(R.color.confirmStatus)));
            else if (item.estado.equals(context.getString(R.string.inativated)))
                holder.viewStateColor.setBackgroundDrawable(drawCircle(context.getResources().getColor(R.color.cancelStatus)));
            else
                holder.viewStateColor.setBackgroundDrawable(drawCircle(context.getResources().getColor(R.color.pastStatus)));
        }

        // aux builds the state text: the state and a space, then, for rows with a date, the
        // list_payments_a string, a line break and the date.
        StringBuilder aux = new StringBuilder();
        aux.append(item.estado);
        aux.append(" ");
        // The duration is shown followed by an apostrophe; INVISIBLE keeps its space in the
        // layout, where GONE would remove it.
        if(item.duracao!=null){
            holder.textViewDuration.setVisibility(View.VISIBLE);
            holder.textViewDuration.setText(item.duracao+"\'");
        }else{
            holder.textViewDuration.setText("");
            holder.textViewDuration.setVisibility(View.INVISIBLE);
        }

        // A positive professor id loads that employee's photo through Picasso, resized to 50x50
        // and cropped by CircleTransform, with userphoto shown while it loads; idProfSessao is
        // unboxed, so it must not be null.
        if(item.idProfSessao>0){
            holder.imageViewProf.setVisibility(View.VISIBLE);
            String idFuncionario = String.valueOf(item.idProfSessao);
            Picasso.get()
                    .load("https://cdn.example/images/app/users/employees/"+idFuncionario+".jpg")
                    .resize(50, 50)
                    .placeholder(R.drawable.userphoto)
                    .transform(new CircleTransform())
                    .into(holder.imageViewProf);
        }else{

            holder.imageViewProf.setVisibility(View.INVISIBLE);
        }

        // A null dataInativacao adds nothing after the state. A real inactivation date takes
        // precedence and hides the middle info block, while the literal string "null" (set by the
        // short PtPayment constructors) falls through to the session date.
        if (item.dataInativacao!=null) {

            if (!item.dataInativacao.equals("null")) {

                holder.textViewDate.setVisibility(View.VISIBLE);
                holder.linearLayoutMidInfo.setVisibility(View.GONE);
                aux.append(context.getString(R.string.list_payments_a));
                aux.append("\n");
                try {
                    // Converts year-first text to day-first; on ParseException the raw string is
                    // shown and appended instead.
                    dateString = dateFormat2.format(dateFormat.parse(item.dataInativacao));
                    holder.textViewDate.setText(context.getString(R.string.inativation_date_label)+" "+dateString);
                    aux.append(dateString);
                } catch (ParseException e) {
                    holder.textViewDate.setText(context.getString(R.string.inativation_date_label)+" "+item.dataInativacao);
                    aux.append(item.dataInativacao);
                }
            } else {

                // dataSessao is dereferenced here, so it must be non-null whenever dataInativacao
                // holds the string "null".
                if (!item.dataSessao.equals("null")) {

                    holder.linearLayoutMidInfo.setVisibility(View.VISIBLE);
                    aux.append(context.getString(R.string.list_payments_a));
                    aux.append("\n");
                    String label=context.getString(R.string.label_professor)+" "+item.profSessao;
                    holder.textViewProfessor.setText(label);

                    String dateString2;

                    try {
                        dateString2 = dateFormat2.format(dateFormat.parse(item.dataSessao));

                        dateString = context.getString(R.string.session_date_label) + " " + dateString2;
                        holder.textViewDate.setText(dateString);
                        aux.append(dateString2);
                    } catch (ParseException e) {

                        dateString = context.getString(R.string.session_date_label) + " " + item.dataSessao;
                        holder.textViewDate.setText(dateString);

                        aux.append(item.dataSessao);
                    }

                }else{
                    // With no date at all, the middle block is hidden and the date and professor
                    // texts are cleared, so a recycled row keeps no values from an earlier item.
                    holder.linearLayoutMidInfo.setVisibility(View.GONE);
                    holder.textViewDate.setText("");
                    holder.textViewProfessor.setText("");
                }

            }
        }

        // Runs after the branches above, so for a zero professor id it overrides any professor
        // label set there.
        if (item.idProfSessao==0)
            holder.textViewProfessor.setText(R.string.pt_info_1);

        // The date view is hidden for every row; the date still reaches the screen through the
        // state text in aux.
        holder.textViewDate.setVisibility(View.GONE);

        holder.textViewState.setText(aux.toString());

        // Origin appears only for reserved rows: an assigning employee number of 0 gives the kiosk
        // label and any other number the manual label; other states clear the text.
        if (item.estado.equals(context.getString(R.string.reserved))) {

            if (item.numFuncionarioAtribuidorSessao == 0)
                holder.textViewOrigin.setText(R.string.origin_quiosque_label);
            else
                holder.textViewOrigin.setText(R.string.origin_manual_label);

        } else {

            holder.textViewOrigin.setText("");
        }

        // When sessoesSoltas is true, the reservation option description is shown, or the
        // no-payment label if that description is null; otherwise previousPeriod wins over sentTo,
        // and with neither the original-period label is shown.
        if(sessoesSoltas){
            if(item.descricaoOpcaoReserva!=null){
                holder.textViewTransation.setText(item.descricaoOpcaoReserva);
            }else{

                holder.textViewTransation.setText(R.string.no_payment_label);
            }
        }else{
            if(item.previousPeriod!=null){

                holder.textViewTransation.setText(context.getString(R.string.payment_received_from_label)+" "+item.previousPeriod);
            }else if(item.sentTo!=null){

                holder.textViewTransation.setText(context.getString(R.string.payment_sent_to_label)+" "+item.sentTo);
            }else{
                holder.textViewTransation.setText(R.string.payment_in_original_period);
            }
        }

        return convertView;
    }

    // Filter state
    public void filter(Boolean booleanReserved, Boolean booleanNaoReserva, Boolean booleanInativo) {
        // With all three flags set, every item from allItems is restored in its original order.
        // Otherwise each item is added once for every set flag whose state string equals its
        // estado, and with no flag set the list ends empty. The flags are unboxed, so none may be
        // null, and arrayOfColor is kept, so rows keep the colors cached for their positions.
        items.clear();
        if(booleanReserved && booleanNaoReserva && booleanInativo) {
            items.addAll(allItems);
        }
        else{
            for(PtPayment w : allItems){
                if (booleanReserved && w.estado.equals(context.getString(R.string.reserved))) {
                    items.add(w);
                }
                if (booleanNaoReserva && w.estado.equals(context.getString(R.string.not_reserved))) {
                    items.add(w);
                }
                if (booleanInativo && w.estado.equals(context.getString(R.string.inativated))) {
                    items.add(w);
                }
            }
        }
        // Makes the list view call getCount and getView again for the new contents.
        notifyDataSetChanged();
    }

    /**
     * Builds an oval with an intrinsic size of 25x25 filled with the given color, used as the
     * row's state dot.
     */
    private static ShapeDrawable drawCircle(int color)
    {
        ShapeDrawable mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.setIntrinsicHeight(25);
        mDrawable.setIntrinsicWidth(25);
        mDrawable.getPaint().setColor(color);
        mDrawable.getPaint().setColor(color);

        return mDrawable;
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated and stored as the row's
     * tag so getView can reuse them.
     */
    public static class ViewHolder {
        private TextView textViewState;
        private TextView textViewDuration;
        private TextView textViewDate;
        private TextView textViewOrigin;
        private TextView textViewTransation;
        private TextView textViewProfessor;
        private View viewStateColor;
        private ImageView imageViewProf;
        private LinearLayout linearLayoutMidInfo, linearLayoutProfessor;

        ViewHolder(View v) {

            textViewState=v.findViewById(R.id.textViewState);
            textViewDuration=v.findViewById(R.id.textViewDuration);
            textViewDate=v.findViewById(R.id.textViewDate);
            textViewOrigin=v.findViewById(R.id.textViewOrigin);
            textViewTransation=v.findViewById(R.id.textViewTransation);
            textViewProfessor=v.findViewById(R.id.textViewProfessor);
            viewStateColor=v.findViewById(R.id.viewStateColor);
            imageViewProf=v.findViewById(R.id.imageViewProf);
            linearLayoutMidInfo=v.findViewById(R.id.linearLayoutMidInfo);
            linearLayoutProfessor=v.findViewById(R.id.linearLayoutProfessor);

        }
    }

    private List<PtPayment> allItems;
    /**
     * True selects the reservation-option text in getView; false selects the period-transfer text.
     */
    Boolean sessoesSoltas;

    /**
     * Alpha cycle settings as percentages: valueColor moves between startValueColor (90) and
     * endValueColor (50) in steps of sumValueColor (20), isUp holds the direction, and all of this
     * lasts for the adapter's lifetime.
     */
    int endValueColor=50;
    private boolean isUp=true;
    int startValueColor=90;
    int valueColor=startValueColor;
    int sumValueColor=20;

    /**
     * Maps position + 1 to its computed color string, so a row that is drawn again gets the same
     * tint.
     */
    private HashMap<Integer, String> arrayOfColor;
}
