package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvidex.FitnessFactory.library.ConstantsNew;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The values and notes of one exercise of the plan being edited in VirtualGymEditTrainPlanActivity
 * (request 20000). Extras: Strings nome, values (the row's text, one line per value, each written
 * with the editor's edit_train_plan_43..57 format; "" for a group class, which has notes only),
 * obs, plano and sequencia. Saving a change returns 10001 with values (the bare values, "\n"-joined
 * in the same order, an emptied value sent as "-"), obs, plano and sequencia unchanged, and
 * exitDialogFlag true; saving nothing, or going back, returns no result.
 */
public class VirtualGymEditExerciseValuesActivity extends AppCompatActivity {

    /**
     * The editor's line formats per type, in its order: Musculacao, TreinoFuncional,
     * CardioFitness, Alongamentos.
     */
    private static final int[][] LINE_FORMATS = {
            {R.string.edit_train_plan_43, R.string.edit_train_plan_44, R.string.edit_train_plan_45, R.string.edit_train_plan_46},
            {R.string.edit_train_plan_47, R.string.edit_train_plan_48, R.string.edit_train_plan_49, R.string.edit_train_plan_50, R.string.edit_train_plan_51},
            {R.string.edit_train_plan_52, R.string.edit_train_plan_53, R.string.edit_train_plan_54, R.string.edit_train_plan_55},
            {R.string.edit_train_plan_56, R.string.edit_train_plan_57}
    };

    private static final Pattern FORMAT_ARGUMENT = Pattern.compile("%(\\d+\\$)?s");

    private String nome, obs, plano, sequencia;
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<String> valoresIniciais = new ArrayList<>();
    private ArrayList<EditText> editTextsValores = new ArrayList<>();

    private TextView textViewNome;
    private LinearLayout linearLayoutValores;
    private EditText editTextObs;
    private Button buttonGuardar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.edit_exercise_values);

        Bundle extras = getIntent().getExtras();
        nome = extras.getString("nome");
        String values = extras.getString("values");
        obs = extras.getString("obs");
        plano = extras.getString("plano");
        sequencia = extras.getString("sequencia");
        if (obs == null) {
            obs = "";
        }

        importarAssets();

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewNome.setText(nome);
        editTextObs.setText(obs);

        if (values == null || values.equals("")) {
            linearLayoutValores.setVisibility(View.GONE);
        } else {
            // Each line carries its label, so an empty piece is only the line break of a format.
            ArrayList<String> lines = new ArrayList<>();
            for (String line : values.split("\n")) {
                if (!line.equals("")) {
                    lines.add(line);
                }
            }
            splitValues(lines.toArray(new String[lines.size()]));
            ArrayList<String> valoresGuardados = savedInstanceState != null ? savedInstanceState.getStringArrayList("valoresEditados") : null;
            for (int i = 0; i < labels.size(); i++) {
                TextView label = new TextView(this);
                label.setText(labels.get(i));
                linearLayoutValores.addView(label);

                EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setText(valoresGuardados != null ? valoresGuardados.get(i) : valoresIniciais.get(i));
                linearLayoutValores.addView(editText);
                editTextsValores.add(editText);
            }
        }

        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!ConstantsNew.tablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> valores = new ArrayList<>();
        for (EditText editText : editTextsValores) {
            valores.add(editText.getText().toString());
        }
        outState.putStringArrayList("valoresEditados", valores);
    }

    private void importarAssets() {
        textViewNome = (TextView) findViewById(R.id.textViewEditValuesNome);
        linearLayoutValores = (LinearLayout) findViewById(R.id.linearLayoutEditValues);
        editTextObs = (EditText) findViewById(R.id.editTextEditValuesObs);
        buttonGuardar = (Button) findViewById(R.id.buttonEditValuesGuardar);
    }

    /**
     * Takes each line apart into its label and its value with the format set of the same length
     * whose texts match every line. A line no format matches is split at its first ':'.
     */
    private void splitValues(String[] lines) {
        for (int[] formats : LINE_FORMATS) {
            if (formats.length != lines.length) {
                continue;
            }
            ArrayList<String> formatLabels = new ArrayList<>();
            ArrayList<String> formatValues = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                String format = getString(formats[i]).replace("\n", "");
                Matcher matcher = FORMAT_ARGUMENT.matcher(format);
                if (!matcher.find()) {
                    break;
                }
                String prefix = format.substring(0, matcher.start());
                String suffix = format.substring(matcher.end());
                String line = lines[i];
                if (line.length() < prefix.length() + suffix.length() || !line.startsWith(prefix) || !line.endsWith(suffix)) {
                    break;
                }
                formatLabels.add(prefix.trim());
                formatValues.add(line.substring(prefix.length(), line.length() - suffix.length()));
            }
            if (formatValues.size() == lines.length) {
                labels = formatLabels;
                valoresIniciais = formatValues;
                return;
            }
        }

        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon >= 0) {
                labels.add(line.substring(0, colon + 1).trim());
                valoresIniciais.add(line.substring(colon + 1).trim());
            } else {
                labels.add("");
                valoresIniciais.add(line.trim());
            }
        }
    }

    private void guardar() {
        boolean changed = !editTextObs.getText().toString().equals(obs);

        StringBuilder values = new StringBuilder("");
        for (int i = 0; i < editTextsValores.size(); i++) {
            String value = editTextsValores.get(i).getText().toString();
            if (!value.equals(valoresIniciais.get(i))) {
                changed = true;
            }
            // The editor reads the values back by position after split("\n"), which drops
            // trailing empty lines, so an emptied value goes as the app's "-".
            if (value.trim().equals("")) {
                value = "-";
            }
            if (i > 0) {
                values.append("\n");
            }
            values.append(value);
        }

        // Nothing changed: no result, so the editor keeps its own pending-changes flag.
        if (!changed) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("values", values.toString());
        returnIntent.putExtra("obs", editTextObs.getText().toString());
        returnIntent.putExtra("plano", plano);
        returnIntent.putExtra("sequencia", sequencia);
        returnIntent.putExtra("exitDialogFlag", true);
        setResult(10001, returnIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
