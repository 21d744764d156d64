/*
 * Builds one item_list_goals row per entry of a goal-details list, in list order and without
 * filtering. Each text view shows its field, or "-" when the field holds the text "null". The
 * status id then picks one of four coloured icons, and any other id clears the icon. Every view it
 * touches is set on both sides of each check, so a recycled row keeps nothing from the item it
 * showed before.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymGoalsDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class CustomListViewGoalsDetails extends BaseAdapter {

  // Declare Variables
  Context context;
  LayoutInflater inflater;
  /**
   * Used directly, so changes to the caller's list show up in getCount and getView.
   */
  List<VirtualGymGoalsDetails.ListViewItem> items;
  private TextView textviewNameOfGoal;
  private TextView textviewValueOfGoal;
  private TextView textviewValueOfGoalNow;
  private TextView textviewStatus;
  private TextView textviewStartDate;
  private TextView textviewEndDate;
  private TextView textviewCriator;
  private ImageView imageViewGray;
  private ImageView imageViewStatus;
  private TextView textviewidGoal;

  /**
   * The Activity supplies the inflater service and, later, the resources that the status icons are
   * decoded from.
   */
  public CustomListViewGoalsDetails(Activity context, List<VirtualGymGoalsDetails.ListViewItem> items) {
    this.items = items;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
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

    // The position indexes items directly; getCount returns items.size(), so it stays in range.
    final VirtualGymGoalsDetails.ListViewItem item = items.get(position);

    // Only a new row is inflated; a reused one is fully overwritten by the blocks below.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_list_goals, null);
    }

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    try {
      simpleDateFormat.format(simpleDateFormat.parse(item.dataCriacao));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    imageViewStatus = (ImageView) convertView.findViewById(R.id.imageViewStatus);
    textviewNameOfGoal = (TextView) convertView.findViewById(R.id.textviewNameOfGoal);
    textviewValueOfGoal = (TextView) convertView.findViewById(R.id.textviewValueOfGoal);
    textviewValueOfGoalNow = (TextView) convertView.findViewById(R.id.textviewValueOfGoalNow);

    textviewStatus = (TextView) convertView.findViewById(R.id.textviewStatus);
    textviewStartDate = (TextView) convertView.findViewById(R.id.textviewStartDate);
    textviewEndDate = (TextView) convertView.findViewById(R.id.textviewEndDate);
    textviewCriator = (TextView) convertView.findViewById(R.id.textviewCriator);
    textviewidGoal = (TextView) convertView.findViewById(R.id.textviewidGoal);

    imageViewGray = (ImageView) convertView.findViewById(R.id.imageViewGray);

    // Each block below sets imageViewGray again, so its final visibility is decided by the last
    // block, the nomeProf check: shown when nomeProf is present, hidden otherwise.
    if (!item.idMeta.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewidGoal.setText(item.idMeta);
    }
    else{
      textviewidGoal.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    if (!item.nomeMeta.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewNameOfGoal.setText(item.nomeMeta);
    }
    else{
      textviewNameOfGoal.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    // The value and its unit are joined with a space, e.g. "70" and "kg" give "70 kg".
    if (!item.valor.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewValueOfGoal.setText(item.valor + " " + item.abreviatura);
    }
    else{
      textviewValueOfGoal.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    if (!item.valor.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewValueOfGoalNow.setText(item.valor + " " + item.abreviatura);
    }
    else{
      textviewValueOfGoalNow.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    if (!item.status.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewStatus.setText(item.status);
    }
    else{
      textviewStatus.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    if (!item.dataInicio.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewStartDate.setText(item.dataInicio);
    }
    else{
      textviewStartDate.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    if (!item.dataLimite.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewEndDate.setText(item.dataLimite);
    }
    else{
      textviewEndDate.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }

    if (!item.nomeProf.equals("null")) {
      imageViewGray.setVisibility(View.VISIBLE);
      textviewCriator.setText(item.nomeProf);
    }
    else{
      textviewCriator.setText("-");
      imageViewGray.setVisibility(View.INVISIBLE);
    }


    // Status ids 1 to 4 map to the green, red, yellow and blue icons; the icon is hidden, but
    // keeps its space, when the id is "null".
    if (! item.fk_idStatusMetas.equals("null")) {

      imageViewStatus.setVisibility(View.VISIBLE);

      // The id must be an integer string, or parseInt throws NumberFormatException.
      if(Integer.parseInt(item.fk_idStatusMetas) == 1){
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_green);
        imageViewStatus.setImageBitmap(bitmap);
      }
      else if(Integer.parseInt(item.fk_idStatusMetas) == 2){
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_red);
        imageViewStatus.setImageBitmap(bitmap);
      }
      else if(Integer.parseInt(item.fk_idStatusMetas) == 3){
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_yellow);
        imageViewStatus.setImageBitmap(bitmap);
      }
      else if(Integer.parseInt(item.fk_idStatusMetas) == 4){
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_blue);
        imageViewStatus.setImageBitmap(bitmap);
      }
      else{
        // Clears the bitmap so a reused row cannot keep the previous item's icon; the view itself
        // stays visible.
        imageViewStatus.setImageBitmap(null);
      }
    }
    else{
      imageViewStatus.setVisibility(View.INVISIBLE);
    }

    return convertView;
  }
}
