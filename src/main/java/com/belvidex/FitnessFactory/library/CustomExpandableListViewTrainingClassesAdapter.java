/*
 * Adapts header strings and a map from each header to class items into an expandable list of
 * scheduled classes. Child rows show title, instructor, a level icon, the location with a
 * start–end time computed from the start time plus the duration, a remotely loaded photo, and a
 * collapsible notes section. Background shades come from a counter shared by the whole adapter and
 * remembered per row number in arrayOfColor, so a row number keeps its colour across rebinds and
 * across groups. lastView and lastViewObs record the notes section last tapped, so opening one
 * collapses the previous one.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymListExercisesActivity;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderImageProf;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomExpandableListViewTrainingClassesAdapter extends BaseExpandableListAdapter {
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data keyed by header title
    private HashMap<String, List<VirtualGymListExercisesActivity.ListViewItemClasses>> _listDataChild;
    /**
     * Colour string chosen for each 1-based row number; shared by all groups, so row 2 of every
     * group gets the same colour.
     */
    private HashMap<Integer, String> arrayOfColor;
    /**
     * Direction of the next colour step; it turns down at the starting value and up at 50.
     */
    private boolean isUp = true;
    private int startValueColor = 90;
    /**
     * Current opacity as a percentage, stepped by 20 between 90 and 50 as new row numbers are
     * first bound.
     */
    private int valueColor = 90;
    /**
     * Notes header layout of the row last tapped, with lastViewObs holding that row's notes text;
     * both start null and are always set together in the click handler.
     */
    private View lastView;
    private View lastViewObs;
    private ImageLoaderImageProf imageLoader;

    public CustomExpandableListViewTrainingClassesAdapter(Context context, List<String> listDataHeader,
                                                          HashMap<String, List<VirtualGymListExercisesActivity.ListViewItemClasses>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.arrayOfColor = new HashMap<Integer, String>();
        lastView = null;
        lastViewObs = null;

        // The loader is built from the application context, and clearCache is called once here
        // before any row is bound.
        this.imageLoader = new ImageLoaderImageProf(context.getApplicationContext());
        imageLoader.clearCache();
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final VirtualGymListExercisesActivity.ListViewItemClasses child = (VirtualGymListExercisesActivity.ListViewItemClasses) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_child, null);
        }

        final int linha = childPosition + 1;

        TextView itemTextViewTitle = (TextView) convertView
                .findViewById(R.id.itemTextViewTitle);
        ImageView itemImageViewModalidade = (ImageView) convertView
                .findViewById(R.id.itemImageViewModalidade);
        TextView itemTextViewProfName = (TextView) convertView
                .findViewById(R.id.itemProfessor);
        TextView itemTextViewData = (TextView) convertView.findViewById(R.id.itemTextViewData);
        ImageView itemImageViewExercise = (ImageView) convertView.findViewById(R.id.itemImageViewExercise);

        ImageView fotoProf = (ImageView) convertView.findViewById(R.id.fotoProf);

        ImageView itemImageViewInfo =(ImageView) convertView.findViewById(R.id.itemImageViewInfo);

        final LinearLayout itemObservacoesLL = (LinearLayout) convertView.findViewById(R.id.itemObservacoesLL);
        final ImageView itemTextViewObservacoesIV = (ImageView) convertView.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView) convertView.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView itemTextViewObservacoes = (TextView) convertView.findViewById(R.id.itemTextViewObservacoes);

        RelativeLayout linearLayoutBackground = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutBackground);

        // The first bind of a row number advances the shared counter, except for row 1. Trace from
        // 90: row 1 sets isUp false and keeps 90 (90/100*255 = 229.5 → 230 → "E6"); row 2 steps to
        // 70 (178.5 → 179 → "B3"); row 3 to 50 (127.5 → 128 → "80"); row 4 turns up to 70; row 5
        // to 90; row 6 back to 70. The order depends on which rows bind first. The two hex digits
        // of opacity prefix the gymColor string, so that resource must be six hex digits for
        // parseColor to accept the result.
        if (!arrayOfColor.containsKey(linha)){
            if(valueColor == startValueColor){
                isUp = false;
            } else if (valueColor == 50){
                isUp = true;
            }

            if(isUp && linha != 1){
                valueColor += 20;
            } else if(!isUp && linha != 1){
                valueColor -= 20;
            }

            double temp1 = (double)valueColor;
            temp1 = temp1 / 100.0 * 255.0;
            String color = ("#" + Integer.toHexString(Math.round((float) temp1)) + _context.getResources().getString(R.string.gymColor)).toUpperCase();
            linearLayoutBackground.setBackgroundColor(Color.parseColor(color));
            arrayOfColor.put(linha, color);
        }else{
            linearLayoutBackground.setBackgroundColor(Color.parseColor(arrayOfColor.get(linha)));
        }

        itemTextViewTitle.setText(child.descricaoAula);
        itemTextViewProfName.setText(_context.getString(R.string.label_professor) + " " + child.nickname);

        // Builds the drawable name "level_" plus the lower-cased code; getIdentifier returns 0
        // when no drawable of that name exists.
        int drawableResourceId = this._context.getResources().getIdentifier("level_" + child.code.toLowerCase(), "drawable", this._context.getPackageName());
        itemImageViewExercise.setImageResource(drawableResourceId);

        // The start time is parsed as "HH:mm:ss" and duracao minutes are added to get the end,
        // e.g. "18:30:00" with "45" shows "18:30 - 19:15". A parse failure leaves dateIni null and
        // only the location is shown; a non-numeric duracao makes parseInt throw.
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date dateIni = null;
        Date dateFim = null;

        try {
            dateIni = parser.parse(child.hora);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(dateIni != null){
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateIni);
            cal.add(Calendar.MINUTE, Integer.parseInt(child.duracao));
            dateFim = cal.getTime();
        }

        if(dateIni != null && dateFim != null) {
            itemTextViewData.setText(child.localAtividade + " | " + formatter.format(dateIni) + " - " + formatter.format(dateFim));
        }else{
            itemTextViewData.setText(child.localAtividade);
        }

        // The employee number goes through parseInt, so leading zeros are dropped ("0042" → 42)
        // and a non-numeric value throws.
        String imgURL = "https://media.example/images/app/users/employees/" + Integer.parseInt(child.numFuncionario) + ".jpg";

        imageLoader.DisplayImage(imgURL, fotoProf);

        // The info tap casts the context to MainActivity and looks up the fragment in
        // R.id.container, so this adapter must be built with that activity and the list fragment
        // must occupy that container.
        itemImageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = ((MainActivity)_context).getSupportFragmentManager();
                VirtualGymListExercisesActivity fr = (VirtualGymListExercisesActivity)fragmentManager.findFragmentById(R.id.container);
                fr.startInfo();
            }
        });


        // Empty notes hide the whole section; a null observacoes would throw on equals.
        if(child.observacoes.equals("")){
            itemObservacoesLL.setVisibility(View.GONE);
            itemTextViewObservacoes.setVisibility(View.GONE);
        }else{
            itemObservacoesLL.setVisibility(View.VISIBLE);
            itemTextViewObservacoes.setText(child.observacoes);
        }

        // Every bind resets label, arrow and text to the collapsed state, so a recycled row never
        // shows up open.
        itemTextViewObservacoesLabel.setText(this._context.getString(R.string.label_open_obs));
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        itemTextViewObservacoes.setVisibility(View.GONE);

        itemObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open/closed state is read back from the label text: label_open_obs must
                // contain "Ver" and label_close_obs must not, or the toggle never switches.
                if(itemTextViewObservacoesLabel.getText().toString().contains("Ver")){
                    itemTextViewObservacoesLabel.setText(_context.getString(R.string.label_close_obs));
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    itemTextViewObservacoes.setVisibility(View.VISIBLE);
                }else{
                    itemTextViewObservacoesLabel.setText(_context.getString(R.string.label_open_obs));
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    itemTextViewObservacoes.setVisibility(View.GONE);
                }

                // Collapsing the previously tapped section keeps at most one notes text open;
                // lastViewObs is non-null here because it is always assigned together with
                // lastView.
                if(lastView != null && lastView != itemObservacoesLL){
                    lastViewObs.setVisibility(View.GONE);
                    ((TextView)lastView.findViewById(R.id.itemTextViewObservacoesLabel)).setText(_context.getString(R.string.label_open_obs));
                    ((ImageView)lastView.findViewById(R.id.itemTextViewObservacoesIV)).setImageResource(R.drawable.icon_arrow_down);
                }

                lastView = itemObservacoesLL;
                lastViewObs = itemTextViewObservacoes;
            }
        });

        return convertView;
    }

    /**
     * Sets all four margins in pixels only when the view's layout params carry margins; otherwise
     * it changes nothing.
     */
    private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_list_exercise_group, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);

        ImageView imageViewUp = (ImageView) convertView.findViewById(R.id.imageViewUp);
        ImageView imageViewDown = (ImageView) convertView.findViewById(R.id.imageViewDown);

        LinearLayout linearLayoutMarginTopGroup = (LinearLayout) convertView.findViewById(R.id.linearLayoutMarginTopGroup);

        // Same spacer rule as in the food plan list: no gap above the first group only.
        if(groupPosition == 0){
            linearLayoutMarginTopGroup.setVisibility(View.GONE);
        }else if(groupPosition >= 1){
            linearLayoutMarginTopGroup.setVisibility(View.VISIBLE);
        }

        if(isExpanded){
            imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.GONE);
        }else{
            imageViewUp.setVisibility(View.GONE);
            imageViewDown.setVisibility(View.VISIBLE);
        }

        // Titles are upper-cased with the default locale.
        lblListHeader.setText(headerTitle.toUpperCase());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
