/*
 * Builds a scrolling filter dialog in code from the list of filter types and keeps each section's
 * checkboxes and date range in local maps that the OK handler reads back. Checkbox sections take
 * their state from dynamicFilter and the Filtro objects, while date sections rebuild their range
 * from the previous filterResult on every show. Nothing is written until OK, which updates the
 * shared maps and objects in place and then calls confirm, so the caller sees the new state inside
 * that callback.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Filter dialog with one section per TipoFiltros. A section whose grupo is a key of the maps
 * shows one checkbox per Filtro of that group; the date section (grupo "null") shows an "on"
 * checkbox and a start and an end date. OK writes the choices into the maps and the TipoFiltros
 * (the date one as "dateFilter=1?<dataFim>##<dataInicio>") and calls confirm(); Cancel changes
 * nothing.
 */
public class DinamicFilterDialog {

    public interface ConfirmInterface {
        void confirm();
    }

    private final ConfirmInterface confirmInterface;
    private final Activity activity;
    /**
     * Both maps and the filter list are the caller's own objects, not copies, and the OK handler
     * writes into them.
     */
    private final HashMap<String, List<Filtro>> dynamicFilterKeys;
    private final HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private final ArrayList<TipoFiltros> allFilters;

    /**
     * The same pattern both reads the stored range and writes it back, so the two must stay in
     * step.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public DinamicFilterDialog(ConfirmInterface confirmInterface, Activity activity,
                               HashMap<String, List<Filtro>> dynamicFilterKeys,
                               HashMap<String, HashMap<Integer, Boolean>> dynamicFilter,
                               ArrayList<TipoFiltros> allFilters) {
        this.confirmInterface = confirmInterface;
        this.activity = activity;
        this.dynamicFilterKeys = dynamicFilterKeys;
        this.dynamicFilter = dynamicFilter;
        this.allFilters = allFilters;
    }

    public void showFilterDialog() {
        int padding = LayoutUtilities.dp2px(activity, 16);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Top padding is half the side padding, and the bottom is left at zero.
        content.setPadding(padding, padding / 2, padding, 0);

        // What each section's views are, read back on OK.
        final HashMap<TipoFiltros, HashMap<Filtro, CheckBox>> groupBoxes = new HashMap<TipoFiltros, HashMap<Filtro, CheckBox>>();
        final HashMap<TipoFiltros, CheckBox> dateBoxes = new HashMap<TipoFiltros, CheckBox>();
        final HashMap<TipoFiltros, Calendar[]> dates = new HashMap<TipoFiltros, Calendar[]>();

        for (final TipoFiltros tipoFiltro : allFilters) {
            List<Filtro> filtros = dynamicFilterKeys.get(tipoFiltro.grupo);
            // Any type whose grupo is missing from either map becomes a date section, not only the
            // one whose grupo is "null".
            if (filtros != null && dynamicFilter.get(tipoFiltro.grupo) != null) {
                TextView header = new TextView(activity);
                header.setText(tipoFiltro.descricao);
                header.setTypeface(null, Typeface.BOLD);
                header.setPadding(0, padding / 2, 0, 0);
                content.addView(header);

                HashMap<Filtro, CheckBox> boxes = new HashMap<Filtro, CheckBox>();
                for (Filtro filtro : filtros) {
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(filtro.desc);
                    Boolean checked = dynamicFilter.get(tipoFiltro.grupo).get(filtro.id);
                    // A stored choice wins; otherwise the Filtro's own active flag is used, and a
                    // null flag shows as unchecked.
                    checkBox.setChecked(checked != null ? checked : Boolean.TRUE.equals(filtro.active));
                    content.addView(checkBox);
                    boxes.put(filtro, checkBox);
                }
                // Only sections added here are rewritten on OK, looked up by the TipoFiltros
                // object itself.
                groupBoxes.put(tipoFiltro, boxes);
            } else {
                CheckBox onBox = new CheckBox(activity);
                onBox.setText(tipoFiltro.descricao);
                onBox.setTypeface(null, Typeface.BOLD);
                onBox.setChecked(tipoFiltro.active);
                content.addView(onBox);
                dateBoxes.put(tipoFiltro, onBox);

                // [start, end]: the previous choice, else the last month up to today.
                final Calendar[] range = {Calendar.getInstance(), Calendar.getInstance()};
                // With no earlier choice, the start is one month before now and the end is now.
                range[0].add(Calendar.MONTH, -1);
                // The stored form is "dateFilter=1?E##S", with the end date first, so parts[0]
                // sets the end and parts[1] the start.
                if (tipoFiltro.filterResult != null && tipoFiltro.filterResult.startsWith("dateFilter=1?")) {
                    String[] parts = tipoFiltro.filterResult.replace("dateFilter=1?", "").split("##");
                    // Any other number of parts keeps the default range.
                    if (parts.length == 2) {
                        try {
                            range[1].setTime(dateFormat.parse(parts[0]));
                            range[0].setTime(dateFormat.parse(parts[1]));
                        } catch (ParseException e) {
                            // If the start fails to parse after the end was set, the end keeps its
                            // parsed date and the start stays a month back.
                            e.printStackTrace();
                        }
                    }
                }
                dates.put(tipoFiltro, range);

                // The buttons share the range Calendars, so a date picked there is what OK reads;
                // after Cancel those picks are lost, because the range is rebuilt on the next
                // show.
                content.addView(dateButton(range[0], R.string.filter_date_from, onBox));
                content.addView(dateButton(range[1], R.string.filter_date_to, onBox));
            }
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);

        // The negative button has no listener, so Cancel only dismisses and leaves the maps, the
        // filter types and the Filtro flags untouched.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.filter_title)
                .setView(scrollView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (TipoFiltros tipoFiltro : groupBoxes.keySet()) {
                            // checkedById is the map that was non-null when this section was
                            // built.
                            HashMap<Integer, Boolean> checkedById = dynamicFilter.get(tipoFiltro.grupo);
                            for (java.util.Map.Entry<Filtro, CheckBox> entry : groupBoxes.get(tipoFiltro).entrySet()) {
                                boolean checked = entry.getValue().isChecked();
                                // Each choice goes both to the Filtro and to the map under its id,
                                // so the next show finds it in the map first.
                                entry.getKey().active = checked;
                                checkedById.put(entry.getKey().id, checked);
                            }
                            // A checkbox section counts as active even when every box is cleared.
                            tipoFiltro.active = true;
                        }
                        for (TipoFiltros tipoFiltro : dateBoxes.keySet()) {
                            // The range is stored even when the date filter is switched off, so it
                            // comes back as the starting range next time.
                            tipoFiltro.active = dateBoxes.get(tipoFiltro).isChecked();
                            Calendar[] range = dates.get(tipoFiltro);
                            // the end date first, as the reader expects
                            tipoFiltro.filterResult = "dateFilter=1?" + dateFormat.format(range[1].getTime())
                                    + "##" + dateFormat.format(range[0].getTime());
                        }
                        // Called only after every section has been written.
                        confirmInterface.confirm();
                    }
                })
                .show();
    }

    /** A button showing the date; a tap picks another and turns the date filter on. */
    private Button dateButton(final Calendar date, final int labelRes, final CheckBox onBox) {
        final Button button = new Button(activity);
        button.setText(activity.getString(labelRes, dateFormat.format(date.getTime())));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date the Calendar holds now.
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based like Calendar's, so they go straight
                        // into set, and the time of day is kept.
                        date.set(year, month, dayOfMonth);
                        button.setText(activity.getString(labelRes, dateFormat.format(date.getTime())));
                        // Picking a date checks the section's box, so the range is applied unless
                        // the user clears it again.
                        onBox.setChecked(true);
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return button;
    }
}
