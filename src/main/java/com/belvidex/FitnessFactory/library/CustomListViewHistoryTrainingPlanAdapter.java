/*
 * Shows one row per exercise of a past training plan, each with an image, a name and a grid of
 * record buttons whose height fits their count. getView takes the exercise's records from the map,
 * chooses the image folder and evolution list from the group code, and keeps the evolutions that
 * match record types. It then gives them, the grouped records and two labels to
 * CustomRecordsButtonsAdapter. preencherLabels splits a list of values across those two labels in
 * numbered lines.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymHistoryTrainingPlan;
import com.belvidex.FitnessFactory.lazyImages.ImageLoaderExecHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CustomListViewHistoryTrainingPlanAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Each entry becomes one row in insertion order; its list holds one exercise's records and
     * must not be empty, since getView reads element 0.
     */
    LinkedHashMap<String, ArrayList<VirtualGymHistoryTrainingPlan.TrainingPlanDetails>> items;
    private ImageLoaderExecHistory imageLoader;
    private int lastPosition = -1;

    public CustomListViewHistoryTrainingPlanAdapter(Activity context, LinkedHashMap<String, ArrayList<VirtualGymHistoryTrainingPlan.TrainingPlanDetails>> items) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.imageLoader = new ImageLoaderExecHistory(context.getApplicationContext());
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
        // Position i maps to the i-th value of the LinkedHashMap; the values are copied to an
        // array on each call.
        ArrayList<VirtualGymHistoryTrainingPlan.TrainingPlanDetails> item = (ArrayList<VirtualGymHistoryTrainingPlan.TrainingPlanDetails>) items.values().toArray()[i];
        ArrayList<EvolucaosPlanoTreino> evolucoes = new ArrayList<>();
        ArrayList<EvolucaosPlanoTreino> evolucoes2 = new ArrayList<>();
        HashMap<String, ArrayList<String>> alreadyExist = new HashMap<>();
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_history_training_plan_new, null);
        }
        RelativeLayout rel = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercises);
        ImageView imageViewExercise = (ImageView) view.findViewById(R.id.itemImageViewExec);
        TextView tv = (TextView) view.findViewById(R.id.Label1);
        TextView tv2 = (TextView) view.findViewById(R.id.Label2);

        // The first record's groupName picks the image folder, placeholder and evolution list of
        // the ListaPlanoTreino singleton: TF takes entry 1, C entry 2, M entry 3. Any other code
        // leaves evolucoes empty and loads no image.
        if (item.get(0).groupName.equals("TF")) {
            imageLoader.DisplayImage("https://cdn.example/images/exercises/treinoFuncional/"
                    + item.get(0).idMaq + ".png", imageViewExercise, R.drawable.no_funcional);
            evolucoes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(1);
        } else if (item.get(0).groupName.equals("C")) {
            imageLoader.DisplayImage("https://cdn.example/images/exercises/cardioFitness/"
                    + item.get(0).idMaq + ".png", imageViewExercise, R.drawable.no_cardio);
            evolucoes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(2);
        } else if (item.get(0).groupName.equals("M")) {
            imageLoader.DisplayImage("https://cdn.example/images/exercises/musculacao/"
                    + item.get(0).idMaq + ".png", imageViewExercise, R.drawable.no_musculacao);
            evolucoes = ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(3);
        }
        // Groups registo values by type; e.g. records of types 4, 4 and 7 give {4: [r1, r2], 7:
        // [r3]}.
        for (VirtualGymHistoryTrainingPlan.TrainingPlanDetails value : item) {
            if (alreadyExist.containsKey(value.type)) {
                alreadyExist.get(value.type).add(value.registo);
            } else {
                alreadyExist.put(value.type, new ArrayList<String>());
                alreadyExist.get(value.type).add(value.registo);
            }
        }
        // Keeps only evolutions whose id, as text, is one of the record types, in the order of the
        // singleton's list.
        for (EvolucaosPlanoTreino e : evolucoes) {
            if (alreadyExist.containsKey(e.idRelacaoEvolucaoGruposTreino.toString())) {
                evolucoes2.add(e);
            }
        }
        GridView gridViewRecords = (GridView) view.findViewById(R.id.gridViewRecords);
        // three records per grid row
        double size = evolucoes2.size() / (double) 3;
        // Rounds up: 7 evolutions give 2.33, so unit becomes 3 and the grid is 3 × 60dp high; with
        // none the height is 0.
        int unit = (int) size;
        if (size > unit)
            unit++;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridViewRecords.getLayoutParams();
        params.height = dp2px(60) * unit;
        gridViewRecords.setLayoutParams(params);
        // The grid's adapter gets this adapter, both labels and the grouped records.
        gridViewRecords.setAdapter(new CustomRecordsButtonsAdapter(context, evolucoes2, this, tv, tv2, alreadyExist));
        TextView txtTitle = (TextView) view.findViewById(R.id.itemTextViewName);
        txtTitle.setText(item.get(0).nome);
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.up_from_bottom));
        lastPosition = i;
        return view;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 2.625, 60dp gives 157.5
     * + 0.5, so 158 px.
     */
    protected int dp2px(int dp) {
        // multiple DP with scale
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Writes values as lines R1, R2, …: even indexes go to tv and odd ones to tv2, each followed
     * by strAux. For [a, b, c], tv gets R1 and R3 and tv2 gets R2. Both labels are cleared first,
     * so an empty list leaves them blank.
     */
    public void preencherLabels(ArrayList<String> listOfMaquinaMusculo, TextView tv, TextView tv2, String strAux) {
        tv.setText("");
        tv2.setText("");
        for (int i = 0; i < listOfMaquinaMusculo.size(); i++) {
            if (i % 2 != 0) {
                tv2.setText(tv2.getText() + "R" + (i + 1) + ": " + listOfMaquinaMusculo.get(i) + " " + strAux + "\n");
            } else {
                tv.setText(tv.getText() + "R" + (i + 1) + ": " + listOfMaquinaMusculo.get(i) + " " + strAux + "\n");
            }
        }
        // Drops the newline added after the last line of each label.
        if (tv.getText().toString().length() > 0)
            tv.setText(tv.getText().toString().substring(0, tv.getText().toString().length() - 1));
        if (tv2.getText().toString().length() > 0)
            tv2.setText(tv2.getText().toString().substring(0, tv2.getText().toString().length() - 1));

    }
}
