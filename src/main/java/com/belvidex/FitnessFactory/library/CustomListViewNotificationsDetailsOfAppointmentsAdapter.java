/*
 * Binds appointment notification entries to list rows, showing the sender title, a reformatted
 * date and a decoded message, and lets a tap open or close a row's message. getView fills each row
 * and attaches a click listener. The listener and the binding code share lastview and
 * lastposition, which record the row that was last opened or tapped. When nothing has been
 * recorded yet, the last item's message starts open.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymDetailsOfAppointments;
import com.belvidex.FitnessFactory.VirtualGymDetailsOfAppointments.NotificationDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomListViewNotificationsDetailsOfAppointmentsAdapter extends BaseAdapter {

    /**
     * Position of the row last opened or tapped, or -1 before any; read by both the click listener
     * and getView.
     */
    public int lastposition;
    /**
     * Row view paired with lastposition; compared by identity, because ListView recycles row
     * views, so a view alone does not identify an item.
     */
    public View lastview;

    List<NotificationDetails> items2;
    Context    context;
    LayoutInflater inflater;

    public CustomListViewNotificationsDetailsOfAppointmentsAdapter(VirtualGymDetailsOfAppointments context, ArrayList<NotificationDetails> items) {

        items2   = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        lastposition = -1;
        lastview=null;
    }

    @Override
    public int getCount() {


        return items2.size();
    }

    @Override
    public Object getItem(int position) {


        NotificationDetails item = items2.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {


        return 0;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {

        NotificationDetails item = items2.get(position);
        // A recycled row is reused as is, so every field set below must be set again for each
        // item.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_list_notification_details_appointments, null);

        RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageViewExercise = (ImageView) convertView.findViewById(R.id.itemImageViewExercise);
        TextView textViewTitle = (TextView) convertView.findViewById(R.id.itemTextViewTitle);
        TextView textViewSubTitle = (TextView) convertView.findViewById(R.id.itemTextViewSubTitle);
        final TextView itemTextViewMensagem= (TextView) convertView.findViewById(R.id.itemTextViewMensagem);


        //Preencher Data
        SimpleDateFormat inputtest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  // 2025-05-29 00:00:00
        SimpleDateFormat outputtest = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm"); //25 de Fevereiro de 2015 - 12:30
        String output = null;

        try {

            // If parsing fails, the subtitle keeps whatever text the view already had, which on a
            // recycled row is an earlier item's date.
            output = outputtest.format(inputtest.parse(item.data_registo)); // format String to Date
            textViewSubTitle.setText(output);

        } catch (ParseException e) {
            e.printStackTrace();
        }



        itemTextViewMensagem.setText(LayoutUtilities.decodeFromNonLossyAscii(item.mensagem));

        SharedPreferences prefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // Title rule, using the literal text "null": both numbers "null" gives the app name; only
        // the sender "null" gives "Eu"; any other case, such as sender "12" and destination
        // "null", shows the sender's nickname.
        if(item.numFuncionarioRemetente.equals("null") && item.numFuncionarioDestino.equals("null"))
            textViewTitle.setText("FitnessFactory");
        else if(item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) //quando o utilizador da app é o remetente
            textViewTitle.setText("Eu");
        else
            textViewTitle.setText(item.nicknameRemetente);



        // Final copy so the listener can compare against this exact row view.
        final View aux=convertView;

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Toggles only when the tapped row differs from the recorded one by view or
                // position; a second tap on the same row leaves its visibility unchanged.
                if(lastview!=aux || lastposition!=position)
                {

                    if(itemTextViewMensagem.getVisibility()==View.GONE)
                    {
                        itemTextViewMensagem.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
                        itemTextViewMensagem.startAnimation(animation);

                    }
                    else
                    {

                        itemTextViewMensagem.setVisibility(View.GONE);
                    }

                    // Closes the previously opened row's message when a different view is tapped.
                    if(lastview!=null && lastview!=aux)
                        lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);
                }

                // Recorded on every tap, even when nothing was toggled.
                lastposition =position;
                lastview = aux;
            }
        });

        // Initial state: with 5 items and nothing recorded, position 4 opens and becomes the
        // recorded row.
        if(position==(items2.size()-1)&&lastview==null)
        {
            itemTextViewMensagem.setVisibility(View.VISIBLE);
            lastposition=position;
            lastview=convertView;
        }
        else if(lastview==convertView&&position==lastposition)
        {
            itemTextViewMensagem.setVisibility(View.VISIBLE);
        }
        else
        {
            itemTextViewMensagem.setVisibility(View.GONE);
        }



        // Plays on every bind, including when rows scroll back into view.
        convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));

        return convertView;
    }

}
