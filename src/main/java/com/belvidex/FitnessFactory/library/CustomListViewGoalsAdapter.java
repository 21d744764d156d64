/*
 * Builds the rows of a goal list for one goal type at a time. The constructor keeps the full item
 * list and filters it into itemsFiltered, keeping only items whose fk_idTipoMetas matches.
 * getCount and getView read only that filtered list, and filter can be called again later to
 * switch type. getView inflates or reuses an item_list_goals row and first restores the sections
 * that an undefined goal hides. It then fills values and dates, and picks a status icon and a day
 * message from fk_idStatusMetas. Missing values are detected by comparing fields with the text
 * "null", not with a Java null.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymGoalsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CustomListViewGoalsAdapter extends BaseAdapter {
  
  // Declare Variables
  Context context;
  LayoutInflater inflater;
  /**
   * Full source list; it is only read here, never changed.
   */
  List<VirtualGymGoalsActivity.ListViewItem> items;
  /**
   * What the list actually shows; filter replaces it with a new list each time.
   */
  List<VirtualGymGoalsActivity.ListViewItem> itemsFiltered;


  /**
   * Row views are looked up again on every getView call, so these fields only refer to the row
   * bound most recently.
   */
  private TextView textviewNameOfGoal;
  private TextView textviewValueOfGoal;
  private TextView textviewValueOfGoalNow;
  private TextView textviewStatus;
  private TextView textviewStartDate;
  private TextView textviewEndDate;
  private TextView textviewCriator;
  private TextView textviewInfoDias;
  private ImageView imageViewStatus;
  private TextView textviewidGoal;
  private LinearLayout linearLayoutDatas;
  private LinearLayout linearLayoutStatus;
  private LinearLayout ViewItem2;

  /**
   * The goal type is applied at once, so the first getCount already reflects it; no redraw is
   * requested because no list can be observing this adapter while it is still being built.
   */
  public CustomListViewGoalsAdapter(Activity context, List<VirtualGymGoalsActivity.ListViewItem> items, int idTipoMeta) {
    this.items = items;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;


    filter(idTipoMeta, false);
  }

  /**
   * Keeps source order and compares the type ids as ints. For example, idTipoMeta 2 keeps only
   * items with fk_idTipoMetas 2. If nothing matches, the list is empty and getCount returns 0.
   * Pass true once the adapter is attached, so the list redraws with the new set.
   */
  public void filter(int idTipoMeta, boolean updateAdapter) {
    itemsFiltered = new ArrayList<>();

    for(VirtualGymGoalsActivity.ListViewItem item : items) {
      if(item.fk_idTipoMetas == idTipoMeta) {
        itemsFiltered.add(item);
      }
    }

    if(updateAdapter) {
      this.notifyDataSetChanged();
    }
  }

  @Override
  public int getCount() {
    // Because the count comes from the filtered list, positions in getView index itemsFiltered,
    // not items.
    return itemsFiltered.size();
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

    final VirtualGymGoalsActivity.ListViewItem item = itemsFiltered.get(position);

    // A recycled row keeps whatever visibility, gravity and text the previous goal left, so the
    // resets below must run before any branch.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_list_goals, null);
    }

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");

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
    textviewInfoDias = (TextView) convertView.findViewById(R.id.textviewInfoDias);

    ViewItem2 = (LinearLayout) convertView.findViewById(R.id.ViewItem2);
    linearLayoutStatus = (LinearLayout) convertView.findViewById(R.id.linearLayoutStatus);
    linearLayoutDatas = (LinearLayout) convertView.findViewById(R.id.linearLayoutDatas);

    // The undefined-goal branch hides these three sections and moves textviewCriator to the
    // bottom; without this reset, a reused row would stay collapsed for a defined goal.
    ViewItem2.setVisibility(View.VISIBLE);
    linearLayoutStatus.setVisibility(View.VISIBLE);
    linearLayoutDatas.setVisibility(View.VISIBLE);
    textviewCriator.setGravity(Gravity.CENTER_VERTICAL);
    textviewCriator.setTextColor(Color.parseColor("#FF0000"));

    // Splits defined goals, which have a target value, from undefined ones, which show only id,
    // name and a notice.
    if (!item.valor.equals("null")) {

      // The unit "unid" is left off the numbers; any other unit is appended, e.g. valor "70" with
      // abreviatura "kg" gives "70 kg". A missing current value shows "-".
      if(item.abreviatura.equals("unid")){
        textviewValueOfGoal.setText(item.valor);

        if (!item.valorAtualCliente.equals("null")) {
          textviewValueOfGoalNow.setText(item.valorAtualCliente);
        }
        else{
          textviewValueOfGoalNow.setText("-");
        }

      }else {
        textviewValueOfGoal.setText(item.valor + " " + item.abreviatura);

        if (!item.valorAtualCliente.equals("null")) {
          textviewValueOfGoalNow.setText(item.valorAtualCliente + " " + item.abreviatura);
        }
        else{
          textviewValueOfGoalNow.setText("-");
        }
      }
      
      textviewidGoal.setText(item.idMeta);
      textviewNameOfGoal.setText(item.nomeMeta);
      textviewStatus.setText(item.status);
      textviewStartDate.setText(item.dataInicio);
      textviewEndDate.setText(item.dataLimite);


    }else {
      // The status block below can still change textviewCriator's text and visibility after this
      // notice is set.
      textviewidGoal.setText(item.idMeta);
      textviewNameOfGoal.setText(item.nomeMeta);

      ViewItem2.setVisibility(View.GONE);
      linearLayoutStatus.setVisibility(View.GONE);
      linearLayoutDatas.setVisibility(View.GONE);

      textviewCriator.setGravity(Gravity.BOTTOM);
      textviewCriator.setVisibility(View.VISIBLE);
      textviewCriator.setText("Esta meta não se encontra definida");

    }


    // The status id picks the icon and the day messages. A "null" status shows neither.
    if (! item.fk_idStatusMetas.equals("null")) {
      
      imageViewStatus.setVisibility(View.VISIBLE);
      
      // fk_idStatusMetas must hold an integer string here, or parseInt throws
      // NumberFormatException; the same holds for the day fields parsed below.
      if(Integer.parseInt(item.fk_idStatusMetas) == 1){

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_green);
        imageViewStatus.setImageBitmap(bitmap);

        int diffDaysFinishGoal = 0;

        // Takes the absolute number of days, so "-12" and "12" both show as 12 in the achieved
        // message, which also includes dataConclusao.
        if(Integer.parseInt(item.diffDaysFinishGoal) < 0){

          diffDaysFinishGoal = Integer.parseInt(item.diffDaysFinishGoal) * -1;
        }else{

          diffDaysFinishGoal = Integer.parseInt(item.diffDaysFinishGoal);
        }

        textviewCriator.setText("Meta atingida em " + diffDaysFinishGoal + " dia(s) - " + item.dataConclusao);
        textviewCriator.setVisibility(View.VISIBLE);
        textviewInfoDias.setVisibility(View.GONE);


      } else if(Integer.parseInt(item.fk_idStatusMetas) == 2) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_red);
        imageViewStatus.setImageBitmap(bitmap);

        // An expired goal shows its notice in textviewInfoDias and hides textviewCriator.
        textviewInfoDias.setVisibility(View.VISIBLE);
        textviewInfoDias.setText("Terminou o tempo");

        textviewCriator.setVisibility(View.GONE);

      } else if(Integer.parseInt(item.fk_idStatusMetas) == 3){

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_yellow);
        imageViewStatus.setImageBitmap(bitmap);
        
        textviewCriator.setVisibility(View.VISIBLE);
        
        
        // Only the symbols ">=" and "<=" set a text; any other symbol leaves textviewCriator with
        // its current text.
        if(item.criterioComparacaoSimbolo.equals(">=")) {
          textviewCriator.setText("O objetivo é estar a cima ou igual ao valor da meta");
        } else if(item.criterioComparacaoSimbolo.equals("<=")) {
          textviewCriator.setText("O objetivo é estar a baixo ou igual ao valor da meta");
        }


        if (!item.diffDays.equals("null"))
        {

          int diffDays = Integer.parseInt(item.diffDays);

          // diffDays 0 means it ends today, -1 means there is no limit, and 1 means tomorrow;
          // values above 1 are counted, e.g. 5 gives "Restam 5 dias".
          if(diffDays == 0){
            textviewInfoDias.setText("Termina hoje");
            textviewInfoDias.setVisibility(View.VISIBLE);
            textviewCriator.setVisibility(View.VISIBLE);
          }
          else if(diffDays == -1){
            textviewInfoDias.setText("Sem Limite");
            textviewInfoDias.setVisibility(View.VISIBLE);
            textviewCriator.setVisibility(View.VISIBLE);
          }
          else if(diffDays == 1){
            textviewInfoDias.setText("Termina amanhã");
            textviewInfoDias.setVisibility(View.VISIBLE);
            textviewCriator.setVisibility(View.VISIBLE);
          }
          else if (diffDays < -1){
            textviewInfoDias.setText("Terminou à " + diffDays * -1 + " dias");
            textviewInfoDias.setVisibility(View.GONE);
            textviewCriator.setVisibility(View.GONE);
          }
          else if (diffDays > 1){
            textviewInfoDias.setText("Restam " + diffDays  + " dias");
            textviewInfoDias.setVisibility(View.VISIBLE);
            textviewCriator.setVisibility(View.VISIBLE);
          }
        }

      }else if(Integer.parseInt(item.fk_idStatusMetas) == 4){

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_blue);
        imageViewStatus.setImageBitmap(bitmap);

        // Both texts start hidden, and only a start at least one day away shows one: 1 gives
        // "Inicia amanhã", 3 gives "Inicia em 3 dias", and 0 or less keeps it hidden.
        textviewCriator.setVisibility(View.GONE);
        textviewInfoDias.setVisibility(View.GONE);

        if (!item.diffDaysInitGoal.equals("null"))
        {

          int diffDaysInitGoal = Integer.parseInt(item.diffDaysInitGoal);

          if(diffDaysInitGoal == 1){
            textviewInfoDias.setText("Inicia amanhã");
            textviewInfoDias.setVisibility(View.VISIBLE);
          }else if(diffDaysInitGoal > 1){
            textviewInfoDias.setText("Inicia em " + diffDaysInitGoal + " dias");
            textviewInfoDias.setVisibility(View.VISIBLE);
          }

        }
      }else if(Integer.parseInt(item.fk_idStatusMetas) == 5){

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_imc_gray);
        imageViewStatus.setImageBitmap(bitmap);

        // A cancelled goal shows only the "Cancelada" notice, with the gray icon.
        textviewCriator.setVisibility(View.GONE);
        textviewInfoDias.setText("Cancelada");
        textviewInfoDias.setVisibility(View.VISIBLE);

      } else{

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift for
        // unknown ids.
        imageViewStatus.setVisibility(View.INVISIBLE);
      }
    } else {
      // No status: no icon and no day text, whatever goal the recycled row showed before.
      imageViewStatus.setVisibility(View.INVISIBLE);
      textviewInfoDias.setVisibility(View.GONE);
    }

    return convertView;
  }
}
