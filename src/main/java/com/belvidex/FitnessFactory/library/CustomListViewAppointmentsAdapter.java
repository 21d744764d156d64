/*
 * Backs a ListView of appointment rows. The constructor copies the full list, filter copies the
 * rows of one day into a second list, and getView turns each shown AppointmentItem into a title, a
 * time range, a detail line and a colour bar according to its tipo. Until filter is first called,
 * every item is shown.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;

import java.util.ArrayList;

/**
 * The appointments of one day (tasks, class and plan history, PT sessions, gym entries). filter
 * narrows the rows to one day, or shows the "no events" placeholder when the day has none.
 */
public class CustomListViewAppointmentsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<AppointmentItem> allItems;
    private final ArrayList<AppointmentItem> shownItems;

    public CustomListViewAppointmentsAdapter(Context context, ArrayList<AppointmentItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Both lists are copies, so later changes to the caller's list do not reach the adapter;
        // allItems stays fixed and shownItems is what the list draws.
        this.allItems = new ArrayList<AppointmentItem>(items);
        this.shownItems = new ArrayList<AppointmentItem>(items);
    }

    /** Shows the items of the day (yyyy-MM-dd), or emptyList when there are none. */
    public void filter(String day, ArrayList<AppointmentItem> emptyList) {
        shownItems.clear();
        for (AppointmentItem item : allItems) {
            // The match is an exact string compare, so day must be non-null and in the same
            // yyyy-MM-dd form; items with a null date never match.
            if (day.equals(item.data_tarefa)) {
                shownItems.add(item);
            }
        }
        if (shownItems.isEmpty()) {
            // If emptyList is itself empty, the list shows no rows at all.
            shownItems.addAll(emptyList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever filtering changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate only when the ListView offers no recycled row; reused rows keep their ViewHolder
        // in the tag, and every field is set again below, so no old text is left behind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.appointment_row, parent, false);
            holder = new ViewHolder();
            holder.color = convertView.findViewById(R.id.appointment_color);
            holder.title = (TextView) convertView.findViewById(R.id.appointment_title);
            holder.time = (TextView) convertView.findViewById(R.id.appointment_time);
            holder.detail = (TextView) convertView.findViewById(R.id.appointment_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppointmentItem item = shownItems.get(position);
        String title = "";
        // HH:mm, also when the server sends HH:mm:ss
        String time = item.hora_tarefa == null ? "" : item.hora_tarefa;
        // "14:30:00" becomes "14:30".
        if (time.length() > 5) {
            time = time.substring(0, 5);
        }
        String detail = "";
        int color = Color.TRANSPARENT;

        // A null tipo counts as 0 and falls into the placeholder branch.
        switch (item.tipo == null ? 0 : item.tipo) {
            case 1:
                title = item.descricaoTipoTarefa;
                if (item.dataFimTarefa != null && !item.dataFimTarefa.isEmpty()) {
                    // For a task starting 09:00 and ending 10:00, the time reads "09:00 - 10:00".
                    time = time + " - " + item.dataFimTarefa;
                }
                detail = join(item.funcionarioResponsavel, item.descricaoStatusConfirmacao);
                color = parseColor(item.corTarefa);
                break;
            case 2:
            case 3:
                title = item.descricaoPlano;
                detail = item.nome;
                break;
            case 4:
            case 6:
                title = context.getString(R.string.appointment_pt_session);
                // A duracao of null or the text "null" gives no duration part.
                String duration = item.duracao == null || item.duracao.equals("null") ? ""
                        : context.getString(R.string.appointment_duration, item.duracao);
                // The nested joins skip empty parts: nickname "n", no duration and reservation "r"
                // give "n | r".
                detail = join(join(item.nickname, duration), item.descricaoReserva);
                break;
            case 5:
                title = context.getString(R.string.appointment_entry);
                break;
            default:
                // the "no events" placeholder carries its text in descricaoTipoTarefa
                title = item.descricaoTipoTarefa;
                // The placeholder shows no time, which also hides the time view below.
                time = "";
                break;
        }

        holder.title.setText(title);
        holder.time.setText(time);
        holder.time.setVisibility(time.isEmpty() ? View.GONE : View.VISIBLE);
        holder.detail.setText(detail);
        // detail can be null when a history row has no nome, so null is checked as well as empty.
        holder.detail.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        holder.color.setBackgroundColor(color);
        return convertView;
    }

    /** "a | b", leaving out empty or "null" parts. */
    private static String join(String a, String b) {
        // For example, ("a", "null") gives "a", and ("", null) gives "".
        boolean hasA = a != null && !a.isEmpty() && !a.equals("null");
        boolean hasB = b != null && !b.isEmpty() && !b.equals("null");
        if (hasA && hasB) {
            return a + " | " + b;
        }
        return hasA ? a : hasB ? b : "";
    }

    private static int parseColor(String color) {
        try {
            // Any exception from parsing, such as an unknown format, leaves the bar transparent.
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }

    private static class ViewHolder {
        View color;
        TextView title;
        TextView time;
        TextView detail;
    }
}
