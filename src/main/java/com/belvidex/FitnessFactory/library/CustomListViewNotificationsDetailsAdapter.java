/*
 * Lists the messages of one conversation as rows whose message body expands on tap. lastview and
 * lastposition hold the row that is open. The click listener and getView both read and update
 * them, so opening one body closes the one open before, and the open row stays open as views are
 * recycled while scrolling.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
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
import com.belvidex.FitnessFactory.VirtualGymNotificationDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class CustomListViewNotificationsDetailsAdapter extends BaseAdapter {
    Context context;
    /**
     * Row view and position of the open message; both are compared because ListView reuses one
     * view for different positions, and null with -1 mean none is open yet.
     */
    public View lastview;
    public int lastposition;
    List<VirtualGymNotificationDetails.NotificationDetails> items;
    LayoutInflater inflater;

    public CustomListViewNotificationsDetailsAdapter(Activity context, List<VirtualGymNotificationDetails.NotificationDetails> items) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        lastposition = -1;
        lastview = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        final VirtualGymNotificationDetails.NotificationDetails item = items.get(i);
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final VirtualGymNotificationDetails.NotificationDetails item = items.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_notification_details, null);
        }
        RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
        TextView txtTitle = (TextView) view.findViewById(R.id.itemTextViewTitle);
        TextView txtSubTitle = (TextView) view.findViewById(R.id.itemTextViewSubTitle);
        final TextView itemTextViewMensagem = (TextView) view.findViewById(R.id.itemTextViewMensagem);
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat output = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");
        try {
            txtSubTitle.setText(output.format(input.parse(item.data_registo)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        itemTextViewMensagem.setText(item.mensagem);
        context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Same sender rules as the conversation list, without a message count.
        if (item.numFuncionarioRemetente.equals("null") && item.numFuncionarioDestino.equals("null")) {
            txtTitle.setText("DemoGym");
        } else if (item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {
            txtTitle.setText("Eu");
        } else {
            txtTitle.setText(item.nicknameRemetente);
        }
        // aux lets the listener compare this row's view with lastview.
        final View aux = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on another row toggles this message and hides the one open before; a
                // repeat tap on the open row changes nothing, so it stays open.
                if(lastview != aux || lastposition != position) {
                    if (itemTextViewMensagem.getVisibility() == View.GONE) {
                        itemTextViewMensagem.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
                        itemTextViewMensagem.startAnimation(animation);
                    } else {
                        itemTextViewMensagem.setVisibility(View.GONE);
                    }
                    // lastview may since have been rebound to another position; its message is
                    // hidden either way.
                    if (lastview != null && lastview != aux) {
                        View view2 = lastview.findViewById(R.id.itemTextViewMensagem);
                        view2.setVisibility(View.GONE);
                    }
                }
                lastposition = position;
                lastview = aux;
            }
        });
        // While no row is open yet, the row at the last position opens when it is bound and
        // becomes the open row. Later binds show the message only when both the reused view and
        // the position match the open row, and hide it otherwise.
        if(position == items.size()-1 && lastview == null){
            itemTextViewMensagem.setVisibility(View.VISIBLE);
            lastposition = position;
            lastview = view;
        }else if(lastview == view && position == lastposition){ //estamos no mesmo verificamos se está aberto
            itemTextViewMensagem.setVisibility(View.VISIBLE);
        }else{
            itemTextViewMensagem.setVisibility(View.GONE);
        }
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        view.startAnimation(animation);
        return view;
    }
}
