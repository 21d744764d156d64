/*
 * Lists message conversations, each with a sender title, subject, date and read state. getView
 * builds the title from the sender and receiver numbers and highlights unread received items. It
 * wires a tap to open the conversation and a long press to delete it, both through the
 * notifications fragment found in MainActivity.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymListNotificationsActivity;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class CustomListViewNotificationsAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<VirtualGymListNotificationsActivity.Notification> items;
    private int lastPosition = -1;

    public CustomListViewNotificationsAdapter(Activity context, List<VirtualGymListNotificationsActivity.Notification> items) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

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
        final VirtualGymListNotificationsActivity.Notification item = items.get(i);
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_notification, null);
        }
        RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
        TextView txtTitle = (TextView) view.findViewById(R.id.itemTextViewTitle);
        TextView txtSubject = (TextView) view.findViewById(R.id.itemTextViewAssunto);
        TextView txtDate = (TextView) view.findViewById(R.id.itemTextViewData);
        // Fields are compared with the text "null", not a Java null; a missing subject id shows
        // Sem Assunto.
        if (item.fk_idFuncionarioMensagensAssunto.equals("null"))
            txtSubject.setText("Sem Assunto");
        else
            txtSubject.setText(item.assunto);
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat output = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");
        // If the stored date fails to parse, the date label keeps whatever text it had.
        try {
            txtDate.setText(output.format(input.parse(item.data_registo)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // No sender and no receiver number gives DemoGym, no sender but a receiver gives Eu,
        // otherwise the sender's nickname. A count other than "0" or "1" is appended, e.g. "3"
        // gives Eu (3).
        if (item.numFuncionarioRemetente.equals("null") && item.numFuncionarioDestino.equals("null")) {
            txtTitle.setText("DemoGym");
        } else if (item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {
            if (!item.countMensagens.equals("0") && !item.countMensagens.equals("1"))
                txtTitle.setText("Eu (" + item.countMensagens + ")");
            else
                txtTitle.setText("Eu");
        } else {
            if (!item.countMensagens.equals("0") && !item.countMensagens.equals("1"))
                txtTitle.setText(item.nicknameRemetente + " (" + item.countMensagens + ")");
            else
                txtTitle.setText(item.nicknameRemetente);
        }
        // With no receiver number and statusLeitura "0", the row gets light grey at alpha 64 of
        // 255 and bold text. The else branch resets both, which recycled views need so one row's
        // look doesn't carry over to another.
        if (item.numFuncionarioDestino.equals("null") && item.statusLeitura.equals("0")) {
            view.setBackgroundColor(Color.argb(64, 184, 184, 184));
            txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
            txtSubject.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            txtTitle.setTypeface(Typeface.DEFAULT);
            txtSubject.setTypeface(Typeface.DEFAULT);
        }
        // Both handlers look up the notifications fragment in MainActivity's container, so context
        // must be that activity.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                fragment.startDetailsActivity(item);
            }
        });
        // Returning true consumes the long press, so the click listener does not also run
        // when the finger lifts.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                fragment.deleteConversation(item);
                return true;
            }
        });
        // The slide-in animation replays each time a row is bound.
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));
        lastPosition = i;
        return view;
    }
}
