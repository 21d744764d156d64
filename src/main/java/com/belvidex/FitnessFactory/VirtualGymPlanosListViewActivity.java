/*
 * Fills four colour-coded rows, one per plan type, from the count extras and the noAction flag
 * that onCreate reads from the launching intent. onCreate sets noAction before its four configRow
 * calls, because configRow reads it to decide whether rows react to taps. In choose mode, a row
 * with exercises ends the activity with its index as the result, and a row without exercises is
 * dimmed. Phones are held in portrait in both onCreate and onResume.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;

/**
 * The plan types of the current plan letter, each in its colour with its number of exercises
 * (int extras numberExeTreinoFuncional, numberExeCardioFitness, numberExeMusculacao,
 * numberExeAlongamentos). With the String extra noAction it is only the colour legend. Otherwise a
 * tap on a type that has exercises returns RESULT_OK with int resultFromPlans: 0 TreinoFuncional,
 * 1 CardioFitness, 2 Musculacao, 3 Alongamentos (VirtualGymMainActivity's numbering).
 */
public class VirtualGymPlanosListViewActivity extends AppCompatActivity {

    /**
     * Written once in onCreate before any configRow call; configRow reads it, so moving the
     * assignment below those calls would make every row behave as in choose mode.
     */
    private boolean noAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unless the shared ConstantsNew.tablet flag is set, the screen is locked to portrait;
        // onResume repeats this on each return.
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.planos_list_view);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each getIntExtra below defaults to 0 when its key is absent, so a missing count shows as
        // 0 and, in choose mode, greys out that row.
        Intent intent = getIntent();
        // Only the presence of the key matters; its value is never read.
        noAction = intent.hasExtra("noAction");

        if (noAction) {
            setTitle(R.string.planos_list_view_legend_title);
        } else {
            setTitle(R.string.planos_list_view_choose_title);
        }

        // The same colours VirtualGymMainActivity.configWidget gives each type.
        configRow(R.id.linearLayoutPlanoTreinoFuncional, R.id.viewColorTreinoFuncional, R.id.textViewNomeTreinoFuncional,
                R.id.textViewNumberTreinoFuncional, Color.rgb(35, 100, 0), Constants.TIPO_PLANO_TREINO_FUNCIONAL,
                intent.getIntExtra("numberExeTreinoFuncional", 0), 0);
        configRow(R.id.linearLayoutPlanoCardio, R.id.viewColorCardio, R.id.textViewNomeCardio,
                R.id.textViewNumberCardio, Color.rgb(243, 0, 0), Constants.TIPO_PLANO_CARDIO,
                intent.getIntExtra("numberExeCardioFitness", 0), 1);
        configRow(R.id.linearLayoutPlanoMusculacao, R.id.viewColorMusculacao, R.id.textViewNomeMusculacao,
                R.id.textViewNumberMusculacao, Color.rgb(0, 149, 243), Constants.TIPO_PLANO_MUSCULACAO,
                intent.getIntExtra("numberExeMusculacao", 0), 2);
        configRow(R.id.linearLayoutPlanoAlongamentos, R.id.viewColorAlongamentos, R.id.textViewNomeAlongamentos,
                R.id.textViewNumberAlongamentos, Color.rgb(233, 153, 0), Constants.TIPO_PLANO_ALONGAMENTOS,
                intent.getIntExtra("numberExeAlongamentos", 0), 3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Works the same for all four rows: it sets the swatch colour, the name and the formatted
     * count, then in choose mode either disables the row or attaches the tap that returns
     * resultFromPlans. resultFromPlans is final so the anonymous listener can capture it.
     */
    private void configRow(int rowId, int colorId, int nameId, int numberId, int color, String nome,
                           int numberOfExercises, final int resultFromPlans) {
        LinearLayout row = (LinearLayout) findViewById(rowId);
        findViewById(colorId).setBackgroundColor(color);
        ((TextView) findViewById(nameId)).setText(nome);
        ((TextView) findViewById(numberId)).setText(String.format(getString(R.string.planos_list_view_number_of_exercises), numberOfExercises));

        // In legend mode the rows stay plain, with no listener and no dimming, even when the count
        // is 0.
        if (noAction) {
            return;
        }

        if (numberOfExercises == 0) {
            // Nothing of this type to show.
            row.setEnabled(false);
            // This branch attaches no listener, so a tap does nothing; the 0.4 alpha marks the row
            // as unavailable.
            row.setAlpha(0.4f);
        } else {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    // For example, tapping the Musculacao row, configured with 2, returns
                    // resultFromPlans 2.
                    returnIntent.putExtra("resultFromPlans", resultFromPlans);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without setResult, so the caller receives RESULT_CANCELED and no
        // resultFromPlans.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
