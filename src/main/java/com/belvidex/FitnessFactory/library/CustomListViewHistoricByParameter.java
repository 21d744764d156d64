/*
 * Shows the history of registered values for one parameter, one row per entry, each with its date,
 * value and edit, share and delete buttons. Row backgrounds step through three transparency levels
 * of the gym colour. The shade of each row number is cached, so scrolling back shows the same
 * shade. Edit and delete ask for confirmation in a dialog and then call back into the host, but
 * only when it is a VirtualGymInsertDataActivity. Share stores the value in shared preferences and
 * opens the host's sliding drawer.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymInsertDataActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomListViewHistoricByParameter extends BaseAdapter {

    // Declare Variables
    Context context;
    LayoutInflater inflater;
    /**
     * Read directly by getCount and getView.
     */
    List<VirtualGymInsertDataActivity.ListViewItem> items;
    List<VirtualGymInsertDataActivity.ListViewItem> arraylist;
    private TextView textViewDateOfRegist;
    private TextView textViewDateOfRegistYear;
    private TextView textViewValueOfRegist;
    private ImageView imageViewEditRegist;
    private ImageView imageViewShareRegist;
    private ImageView imageViewDeleteRegist;
    private SimpleDateFormat simpleDateFormatDataBase;
    private SimpleDateFormat simpleDateFormatDisplay;
    private SimpleDateFormat simpleDateFormatDisplayYear;
    /**
     * isUp and valueColor keep their state across getView calls, so a row's shade depends on the
     * order in which rows are first drawn.
     */
    private boolean isUp = true;
    /**
     * Opacity percentages: valueColor moves between 90 and 50 in steps of 20.
     */
    int startValueColor = 90;
    int endValueColor = 50;
    int valueColor = startValueColor;
    int sumValueColor = 20;
    /**
     * Maps a one-based row number to its computed colour string, so a redrawn row reuses its
     * shade. Entries are never removed.
     */
    private HashMap<Integer, String> arrayOfColor;

    public CustomListViewHistoricByParameter(Activity context, List<VirtualGymInsertDataActivity.ListViewItem> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.arraylist = new ArrayList<VirtualGymInsertDataActivity.ListViewItem>();
        this.arraylist.addAll(items);

        arrayOfColor = new HashMap<Integer, String>();

        // Stored dates are expected as yyyy-MM-dd; they are shown as day plus short month name,
        // with the year on a separate view.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDisplay = new SimpleDateFormat("dd MMM");
        simpleDateFormatDisplayYear = new SimpleDateFormat("yyyy");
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

        final VirtualGymInsertDataActivity.ListViewItem item = items.get(position);

        // One-based, so the first row can be singled out below and used as a key in arrayOfColor.
        final int rowNumber = position + 1;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_historic_by_parameter, null);
        }

        textViewDateOfRegist = (TextView) convertView.findViewById(R.id.textViewDateOfRegist);
        textViewDateOfRegistYear = (TextView) convertView.findViewById(R.id.textViewDateOfRegistYear);
        textViewValueOfRegist = (TextView) convertView.findViewById(R.id.textViewValueOfRegist);
        imageViewEditRegist = (ImageView) convertView.findViewById(R.id.imageViewEditRegist);
        imageViewShareRegist = (ImageView) convertView.findViewById(R.id.imageViewShareRegist);
        imageViewDeleteRegist = (ImageView) convertView.findViewById(R.id.imageViewDeleteRegist);

        // Edit and delete are offered only when numFuncionario is 0; share keeps its layout
        // visibility in both cases.
        if (item.numFuncionario == 0) {
            imageViewEditRegist.setVisibility(View.VISIBLE);
            imageViewDeleteRegist.setVisibility(View.VISIBLE);
        } else {
            imageViewEditRegist.setVisibility(View.GONE);
            imageViewDeleteRegist.setVisibility(View.GONE);
        }

        textViewValueOfRegist.setText(item.valorRegisto + " " + item.unidadeRegisto);

        // Traced from a fresh adapter: row 1 keeps 90; row 2 sees 90, turns downward and gets 70;
        // row 3 gets 50; row 4 sees 50, turns upward and gets 70; row 5 gets 90. The pattern then
        // repeats 70, 50, 70, 90.
        if(!arrayOfColor.containsKey(rowNumber)) {

            if(valueColor == startValueColor) {

                isUp = false;

            } else if(valueColor == endValueColor) {

                isUp = true;

            }

            if(isUp && rowNumber != 1) {

                valueColor += sumValueColor;

            } else if(!isUp && rowNumber != 1) {

                valueColor -= sumValueColor;

            }

            // Turns the percentage into an alpha byte: 90 gives 229.5, rounded to 230 ("e6"); 70
            // gives 179 ("b3"); 50 gives 128 ("80"). All three are two hex digits, so the result
            // has the #AARRGGBB form.
            double result = ((double)valueColor / (double)100) * (double)255;
            String alpha = Integer.toHexString(Math.round((float)result));

            // R.string.gymColor supplies the six RGB hex digits after the alpha.
            final String colorHex = "#" + alpha + context.getResources().getString(R.string.gymColor);

            convertView.setBackgroundColor(Color.parseColor(colorHex.toUpperCase()));

            arrayOfColor.put(rowNumber, colorHex.toUpperCase());

        } else {

            convertView.setBackgroundColor(Color.parseColor(arrayOfColor.get(rowNumber)));

        }


        Date date = null;

        String dateOfRegistBD = item.dataRegisto;

        try {
            date = simpleDateFormatDataBase.parse(dateOfRegistBD);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String dateDisplay = simpleDateFormatDisplay.format(date);
        String dateDisplayYear = simpleDateFormatDisplayYear.format(date);

        textViewDateOfRegist.setText(dateDisplay);
        textViewDateOfRegistYear.setText(dateDisplayYear);

        // Listeners are set again on every bind, so a recycled row's buttons act on the item now
        // shown, which the closures capture through the final item.
        imageViewEditRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogUpdate = new AlertDialog.Builder(
                        context);

                alertDialogUpdate.setTitle(R.string.historic_by_parameter_1);

                alertDialogUpdate.setMessage(R.string.historic_by_parameter_2);

                // The field is prefilled with the current value and accepts signed decimals.
                final EditText input = new EditText(context);

                input.setText(item.valorRegisto);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                alertDialogUpdate.setView(input);

                alertDialogUpdate.setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newDataEdit = input.getText().toString();

                                // An empty entry only shows a notice; any other text is echoed in
                                // a toast and passed unchanged, with idRegisto, to
                                // updatRegisteredData.
                                if (newDataEdit.equals("")) {
                                    Toast.makeText(context, R.string.historic_by_parameter_3, Toast.LENGTH_LONG).show();
                                } else {

                                    Toast.makeText(context, input.getText().toString(), Toast.LENGTH_LONG).show();
                                    if (context instanceof VirtualGymInsertDataActivity) {
                                        ((VirtualGymInsertDataActivity) context).updatRegisteredData(item.idRegisto, newDataEdit);
                                    }
                                }
                            }
                        });

                alertDialogUpdate.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialogUpdate.show();
            }
        });

        imageViewDeleteRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        context);

                alertDialog.setTitle(R.string.historic_by_parameter_4);

                alertDialog.setMessage(R.string.historic_by_parameter_5);

                alertDialog.setPositiveButton(R.string.historic_by_parameter_6,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletion happens only after the positive button, and only when
                                // the host is a VirtualGymInsertDataActivity; otherwise the
                                // confirmation does nothing.
                                if (context instanceof VirtualGymInsertDataActivity) {
                                    ((VirtualGymInsertDataActivity) context).deleteRegisteredData(item.idRegisto);
                                }
                            }
                        });

                alertDialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.show();
            }
        });

        imageViewShareRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences pref = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // commit writes synchronously, so "valor" is already stored in the
                // "com.virtualgym" preferences before openSlidingDrawer is called.
                editor.putString("valor", item.valorRegisto).commit();

                if (context instanceof VirtualGymInsertDataActivity) {
                    ((VirtualGymInsertDataActivity) context).openSlidingDrawer();
                }
            }
        });

        return convertView;
    }
}
