/*
 * Shows one exercise at a time from the plan held in the ListaPlanoTreino singleton, recoloring
 * the screen for the exercise's type and filling four label/value rows with that type's fields.
 * onCreate reads the plan letter, exercise type and sequence from the launching Intent. After
 * that, the screen keeps its position in its own views: the plan letter sits at the end of
 * textViewPlano and the sequence number at the end of numExercicio, and getPlano and the handlers
 * parse them back. Next, previous, onCreate and a choice returned from the plan-type list all
 * follow the same order: configWidget sets the theme, then the matching mostrarDados method fills
 * the rows, and the exercicio field is set to the new exercise. Dialog and data-entry handlers
 * either read that field or look the exercise up again from the shown plan and sequence.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidex.FitnessFactory.library.Alongamentos;
import com.belvidex.FitnessFactory.library.CardioFitness;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.Musculacao;
import com.belvidex.FitnessFactory.library.SubPlanoTreino;
import com.belvidex.FitnessFactory.library.TreinoFuncional;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VirtualGymMainActivity extends AppCompatActivity
{
    /**
     * Shared plan store. Every exercise lookup below goes through it by type name, plan letter and
     * sequence or id.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private TextView textViewPlano;
    private TextView nomeExercicio;
    private TextView numExercicio;
    private TextView totalExercicios;
    private ImageButton bt_imagemExercicio;
    private TextView primeiroCampo;
    private TextView segundoCampo;
    private TextView terceiroCampo;
    private TextView quartoCampo;
    private TextView dadosPrimeiroCampo;
    private TextView dadosSegundoCampo;
    private TextView dadosTerceiroCampo;
    private TextView dadosQuartoCampo;
    private TextView tipoPlanoTreino;
    private Button bt_registarDados;
    private Button bt_info_icon;
    private Button bt_observationsExe;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private LinearLayout linearLayoutBirthday;
    private LinearLayout linearLayoutBackMain;
    private LinearLayout linearLayoutBackDataExe;
    private LinearLayout linearLayoutBackNameExe;
    private ImageView imageViewBackExe;
    private String numSocio;
    private Integer idPlanoTreino;
    /**
     * Exercise currently on screen, held as its common supertype. onCreate, onActivityResult and
     * the next/previous handlers replace it, and changeToExerciseDataScreen branches on its
     * runtime class.
     */
    SubPlanoTreino exercicio;
    private Handler mHandler = new Handler();
    private Handler mHandler2 = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait and tablets may rotate. onResume applies the same lock
        // again.
        if (!ConstantsNew.tablet)
        {
            //Bloquear a rotação do ecrã para portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.main);

        planoTreino = ListaPlanoTreino.getSingletonInstance();

        // An empty plan ends the activity. finish() only schedules the close, so the rest of
        // onCreate still runs.
        if (planoTreino.receberTamanho() == 0)
        {
            //Sem exercícios: fecha esta activity.
            finish();
        }

        // This must run before any view field is used, because it is the only place the view
        // fields are bound. Without it, bt_info_icon on the next line would be null.
        importarAssets();
        bt_info_icon.setVisibility(View.GONE);


        //Ler parâmetros passados na Intent
        Bundle params = getIntent().getExtras();
        // numSocio is forwarded later to VirtualGymInsertDataActivity. getInt returns 0 if the
        // plan id extra is absent.
        numSocio = params.getString("numSocio");
        idPlanoTreino = params.getInt("id_planoTreino");
        char resultPlan = params.getChar("resultPlan");

        // The label is written with the plan letter right after it. getPlano strips this same
        // resource to read the letter back, so both places must use it.
        textViewPlano.setText(String.format("%s%s", getString(R.string.training_plan_list_exercicses_label), resultPlan));
        // Shows the plan's total exercise count after the prefix "T: ".
        totalExercicios.setText("T: " + planoTreino.receberExerciciosPorPlano(resultPlan));

        String resultTypePlan = params.getString("resultTypePlan");
        String resultFromExercises = params.getString("resultFromExercises");

        // The type names match the simple class names of the exercise subtypes, the same strings
        // compared with getSimpleName elsewhere. The configWidget index is 0 functional, 1 cardio,
        // 2 musculação and 3 stretching. A type matching no branch leaves exercicio null and the
        // rows untouched.
        if (resultTypePlan.equals("TreinoFuncional"))
        {
            //Configurar imagens e botões
            configWidget(0);

            exercicio = planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", resultPlan, resultFromExercises);
            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", resultPlan, resultFromExercises), resultPlan);
        }
        else if (resultTypePlan.equals("CardioFitness"))
        {
            //Configurar imagens e botões
            configWidget(1);

            exercicio = planoTreino.receberExerciciosPelaSequencia("CardioFitness", resultPlan, resultFromExercises);
            mostrarDadosExercicioCardio((CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness", resultPlan, resultFromExercises), resultPlan);
        }
        else if (resultTypePlan.equals("Musculacao"))
        {
            //Configurar imagens e botões
            configWidget(2);

            exercicio = planoTreino.receberExerciciosPelaSequencia("Musculacao", resultPlan, resultFromExercises);
            mostrarDadosExercicioMusculacao((Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao", resultPlan, resultFromExercises), resultPlan);
        }
        else if (resultTypePlan.equals("Alongamentos"))
        {
            //Configurar imagens e botões
            configWidget(3);

            exercicio = planoTreino.receberExerciciosPelaSequencia("Alongamentos", resultPlan, resultFromExercises);
            mostrarDadosExercicioAlongamentos((Alongamentos) planoTreino.receberExerciciosPelaSequencia("Alongamentos", resultPlan, resultFromExercises), resultPlan);
        }

        // Runs after the type theme is applied, and only changes the background of its own
        // birthday layout.
        checkBirthdayDateOfUser();

        // Enables the up arrow. onOptionsItemSelected closes the activity for it.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!ConstantsNew.tablet)
        {
            //Bloquear a rotação do ecrã para portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * Compares today's date, formatted dd-MM, with the birth date stored in the app preferences.
     * The birthday background is shown only when both day and month match. The stored value is
     * split on dashes and read as day then month, so today 07-03 against a stored 07-03-1990 gives
     * [07,03] and [07,03,1990], a match. Any value without a dash, or with parts that do not parse
     * as numbers, throws into the catch, which leaves the background cleared.
     */
    public void checkBirthdayDateOfUser()
    {
        String dateNow = "";
        String dateBirthday = "";
        try
        {
            Date date = new Date();
            // dd-MM gives a zero-padded day and month, separated by a dash so the split below
            // works.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM");
            dateNow = dateFormat.format(date);

            SharedPreferences pref = getSharedPreferences("com.virtualgym", 0); //Shared Preferences da app

            dateBirthday = pref.getString("dataDeNascimento", "-");

            // These placeholders stay empty when either string lacks a dash. parseInt("") then
            // throws NumberFormatException, which the catch handles.
            String[] splitDateNow = {"", ""};
            String[] splitDateBirthday = {"", ""};

            if (dateNow.contains("-") && dateBirthday.contains("-"))
            {
                splitDateNow = dateNow.split("-");
                splitDateBirthday = dateBirthday.split("-");
            }
            else
            {
                linearLayoutBirthday.setBackgroundResource(0);
            }
            // Cleared unconditionally before the test, so a birthday background set by an earlier
            // call does not stay when the dates no longer match.
            linearLayoutBirthday.setBackgroundResource(0); //Dar reset da imagem de fundo


            // Month is compared first, then day. The comparison is numeric, so a stored "7"
            // matches today's "07".
            if (Integer.parseInt(splitDateNow[1]) == Integer.parseInt(splitDateBirthday[1]))
            {
                if (Integer.parseInt(splitDateNow[0]) == Integer.parseInt(splitDateBirthday[0]))
                {
                    linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
                }
            }
        }
        catch (Exception e)
        {
           linearLayoutBirthday.setBackgroundResource(0); //Dar reset da imagem de fundo
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------------
    private void showAlertDialogMessage(String title, String message)
    {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(this);

        a_builder.setTitle(title);
        a_builder.setMessage(message);

        // The listener is empty. The dialog's own dismiss on a button click is what closes it.
        a_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //Não fazer nada.
            }
        });


        //Ícone de alerta
        a_builder.setIcon(android.R.drawable.ic_dialog_alert);

        //Construir o AlertDialog
        AlertDialog alertDialog = a_builder.create();

        //Mostrar o AlertDialog
        alertDialog.show();
    }


    //Importar todas as imagens, botões e toda a mensagem de texto mostrada ao utilizador.
    public void importarAssets()
    {
        linearLayoutBackMain = findViewById(R.id.linearLayoutBackMain);
        linearLayoutBirthday = findViewById(R.id.linearLayoutBirthday);
        imageViewBackExe = findViewById(R.id.imageViewBackExe);
        linearLayoutBackNameExe = findViewById(R.id.linearLayoutNameExe);
        linearLayoutBackDataExe = findViewById(R.id.linearLayoutDataExe);
        bt_registarDados = findViewById(R.id.bt_registo);
        // Hidden until configWidget sets the visibility for the exercise type.
        bt_registarDados.setVisibility(View.GONE);
        textViewPlano = findViewById(R.id.textViewPlano);
        nomeExercicio = findViewById(R.id.nomeExercicioTextView);
        numExercicio = findViewById(R.id.numExerciseTextView);
        totalExercicios = findViewById(R.id.totalExercisesTextView);
        bt_imagemExercicio = findViewById(R.id.imageExercise);
        primeiroCampo = findViewById(R.id.label_seriesTextView);
        segundoCampo = findViewById(R.id.label_repeticoesTextView);
        terceiroCampo = findViewById(R.id.label_cargaTextView);
        quartoCampo = findViewById(R.id.label_intervaloTextView);
        dadosPrimeiroCampo = findViewById(R.id.seriesTextView);
        dadosSegundoCampo = findViewById(R.id.repeticoesTextView);
        dadosTerceiroCampo = findViewById(R.id.cargaTextView);
        dadosQuartoCampo = findViewById(R.id.intervaloTextView);
        tipoPlanoTreino = findViewById(R.id.planoTreinoTextView);
        bt_info_icon = findViewById(R.id.bt_info_icon);
        bt_observationsExe = findViewById(R.id.bt_observations);
        nextButton = findViewById(R.id.nextButton);
        previousButton = findViewById(R.id.previousButton);
    }

    /**
     * Builds the info dialog for the exercise in exercicio. It picks a media tag and agonist
     * muscle from the exercise's runtime class, fills the shared video-link template and builds a
     * thumbnail URL. Both URLs go to LayoutUtilities only when the exercise's video flag is "1".
     * Cardio has no agonist getter here, so musculoAgonista stays null for it. The View parameter
     * fits Android's click-handler signature and is not read.
     */
    public void changeToExerciseDataScreen(View view)
    {
        // Uses the same "com.virtualgym" preferences file as the rest of the screen. numSocio and
        // accessToken replace #numSocio# and #token# in the template, and each becomes an empty
        // string if missing.
        SharedPreferences pref = this.getApplicationContext().getSharedPreferences("com.virtualgym", 0);

        String tag = "";
        String[] sources = null;
        String musculoAgonista = null;

        // The tag chosen here fills #tag# in the video template and prefixes the thumbnail file
        // name. #nome# takes the exercise id, and #typeOS# is fixed at "6".
        if (exercicio.getClass().getSimpleName().equals("TreinoFuncional"))
        {
            tag = "func";
            musculoAgonista = ((TreinoFuncional) exercicio).getMusculoAgonista();
        }
        else if (exercicio.getClass().getSimpleName().equals("CardioFitness"))
        {
            tag = "cardio";
        }
        else if (exercicio.getClass().getSimpleName().equals("Musculacao"))
        {
            tag = "musc";
            musculoAgonista = ((Musculacao) exercicio).getMusculoAgonista();
        }
        else if (exercicio.getClass().getSimpleName().equals("Alongamentos"))
        {
            tag = "along";
            musculoAgonista = ((Alongamentos) exercicio).getMusculoAgonista();
        }

        //Link do vídeo do exercício, construído a partir do modelo padrão.
        String defaultVideo = VirtualGymListExercisesActivity.defaultVideoLink
            .replace("#tag#", tag)
            .replace("#nome#", exercicio.getIdExercicio())
            .replace("#numSocio#", pref.getString("numSocio", ""))
            .replace("#typeOS#", "6")
            .replace("#token#", pref.getString("accessToken", ""));

        // The thumbnail path uses the same tag and exercise id as the video link. For example, tag
        // musc and id 42 give BASE_URL + "Media/ContentThumb/musc_42.jpg".
        String thumb = Constants.BASE_URL + "Media/ContentThumb/" + tag + "_" + (exercicio.getIdExercicio()) + ".jpg";

        Log.d("TESTE2", "RESTCLIENT -> " + thumb);

        // The video flag is compared as text. The string "null", or any value other than "1",
        // leaves sources null, and the dialog gets no media sources.
        if(!(exercicio.getVideo()).equals("null"))
        {
            if((exercicio.getVideo()).equals("1"))
            {
                // The thumbnail comes first and the video link second.
                sources = new String[2];
                sources[0] = thumb;
                sources[1] = defaultVideo;
            }
        }

        LayoutUtilities.showExerciseInfoDialog(this, "tabImage", exercicio.getImageExercise(), sources, exercicio.getEspecificacao(), musculoAgonista);
    }

    /**
     * Recovers the plan letter by removing the label written in onCreate from textViewPlano and
     * taking the first remaining character. For example, label L followed by 'C' yields 'C'. If
     * the view holds only the label, charAt(0) throws StringIndexOutOfBoundsException.
     */
    public char getPlano()
    {
        String resultPlan = textViewPlano.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label), "");
        return resultPlan.charAt(0);
    }

    /**
     * Every menu item, including the up arrow, closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return true;
    }

    /**
     * Handles the reply from VirtualGymPlanosListViewActivity, which alterarIconPlanoTreino starts
     * with request code 1. A resultFromPlans index of 0–3 jumps to the first exercise of that type
     * in the current plan. The default -1 (extra absent) falls back to a type name and sequence
     * taken from the extras. Cancelled results and other request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check if the request code is same as what is passed  here it is 1
        if(requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                final int resultFromPlans = data.getIntExtra("resultFromPlans", -1);

                // The plan letter comes from the view, not the reply, so the plan stays the same
                // while the type changes.
                char plano = getPlano();

                if (resultFromPlans != -1)
                {
                    //Configurar imagens, background, cor e botões
                    configWidget(resultFromPlans);

                    // Uses the same index encoding as configWidget. The assignment inside each
                    // cast keeps exercicio matching what is displayed. An index outside 0–3 only
                    // underlines the title.
                    switch (resultFromPlans)
                    {
                        case 0:
                            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) (exercicio = planoTreino.receberPrimeiroExercicio("TreinoFuncional", plano)), plano);
                            break;

                        case 1:
                            mostrarDadosExercicioCardio((CardioFitness) (exercicio = planoTreino.receberPrimeiroExercicio("CardioFitness", plano)), plano);
                            break;

                        case 2:
                            mostrarDadosExercicioMusculacao((Musculacao) (exercicio = planoTreino.receberPrimeiroExercicio("Musculacao", plano)), plano);
                            break;

                        case 3:
                            mostrarDadosExercicioAlongamentos((Alongamentos) (exercicio = planoTreino.receberPrimeiroExercicio("Alongamentos", plano)), plano);
                            break;
                    }
                }
                else
                {
                    char resultPlan = data.getCharExtra("resultPlan", 'A');
                    // The type name selects a branch exactly as in onCreate. The sequence string
                    // goes to the lookup unchanged.
                    String resultTypePlan = data.getStringExtra("resultTypePlan");
                    String resultFromExercises = data.getStringExtra("resultFromExercises");

                    if (resultTypePlan.equals("TreinoFuncional"))
                    {
                        //Configurar imagens e botões
                        configWidget(0);
                        mostrarDadosExercicioTreinoFuncional((TreinoFuncional) (exercicio = planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", plano, resultFromExercises)), plano);
                    }
                    else if (resultTypePlan.equals("CardioFitness"))
                    {
                        //Configurar imagens e botões
                        configWidget(1);
                        mostrarDadosExercicioCardio((CardioFitness) (exercicio = planoTreino.receberExerciciosPelaSequencia("CardioFitness", plano, resultFromExercises)), plano);
                    }
                    else if (resultTypePlan.equals("Musculacao"))
                    {
                        //Configurar imagens e botões
                        configWidget(2);
                        mostrarDadosExercicioMusculacao((Musculacao) (exercicio = planoTreino.receberExerciciosPelaSequencia("Musculacao", plano, resultFromExercises)), plano);
                    }
                    else if (resultTypePlan.equals("Alongamentos"))
                    {
                        //Configurar imagens e botões
                        configWidget(3);
                        mostrarDadosExercicioAlongamentos((Alongamentos) (exercicio = planoTreino.receberExerciciosPelaSequencia("Alongamentos", plano, resultFromExercises)), plano);
                    }
                }
            }

        }
    }

    /**
     * Applies a type theme: title text, registration button visibility, backgrounds, navigation
     * button images and translucent tints. Index 0 is functional, 1 cardio, 2 musculação and 3
     * stretching. Each type uses one RGB color, with alpha 153 (60 percent) on the plan label and
     * 76 (about 30 percent) on the name and data panels. Only stretching hides the registration
     * button. Any other index changes nothing except the underline.
     */
    public void configWidget(int plano)
    {
        switch (plano)
        {
            case 0:
                tipoPlanoTreino.setText("TREINO FUNCIONAL");
                bt_registarDados.setVisibility(View.VISIBLE);
                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_aq);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_aq);
                nextButton.setImageResource(R.drawable.bt_next_aq);
                previousButton.setImageResource(R.drawable.bt_previous_aq);
                textViewPlano.setBackgroundColor(Color.argb(153, 35, 100, 0));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 35, 100, 0));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 35, 100, 0));
                break;

            case 1:
                tipoPlanoTreino.setText("CARDIO FITNESS");
                bt_registarDados.setVisibility(View.VISIBLE);
                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_card);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_card);
                nextButton.setImageResource(R.drawable.bt_next_card);
                previousButton.setImageResource(R.drawable.bt_previous_card);
                textViewPlano.setBackgroundColor(Color.argb(153, 243, 0, 0));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 243, 0, 0));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 243, 0, 0));
                break;

            case 2:
                tipoPlanoTreino.setText("MUSCULAÇÃO");
                bt_registarDados.setVisibility(View.VISIBLE);
                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_musc);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_musc);
                nextButton.setImageResource(R.drawable.bt_next_musc);
                previousButton.setImageResource(R.drawable.bt_previous_musc);
                textViewPlano.setBackgroundColor(Color.argb(153, 0, 149, 243));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 0, 149, 243));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 0, 149, 243));
                break;

            case 3:
                tipoPlanoTreino.setText("ALONGAMENTOS");
                bt_registarDados.setVisibility(View.GONE);
                linearLayoutBackMain.setBackgroundResource(R.drawable.background_main_al);
                imageViewBackExe.setImageResource(R.drawable.background_image_exe_al);
                nextButton.setImageResource(R.drawable.bt_next_al);
                previousButton.setImageResource(R.drawable.bt_previous_al);
                textViewPlano.setBackgroundColor(Color.argb(153, 233, 153, 0));
                linearLayoutBackNameExe.setBackgroundColor(Color.argb(76, 233, 153, 0));
                linearLayoutBackDataExe.setBackgroundColor(Color.argb(76, 233, 153, 0));
                break;
        }

        // OR keeps the existing paint flags and adds the underline, so calling this again changes
        // nothing.
        tipoPlanoTreino.setPaintFlags(tipoPlanoTreino.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Passes the number of exercises of each type in the current plan to the plan-type list. That
     * list's reply returns through onActivityResult with request code 1.
     */
    public void alterarIconPlanoTreino(View view)
    {
        if (planoTreino.receberTamanho() == 0)
        {
            return; //Tem quer existir exercícios. Não pode estar vazio.
        }

        Intent intent = new Intent(getApplicationContext(), VirtualGymPlanosListViewActivity.class);

        char plano = getPlano();

        int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plano);
        int numberExeCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness", plano);
        int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", plano);
        int numberExeAlongamentos = planoTreino.receberExerciciosPorTipo("Alongamentos", plano);

        intent.putExtra("numberExeTreinoFuncional", numberExeTreinoFuncional);
        intent.putExtra("numberExeCardioFitness", numberExeCardioFitness);
        intent.putExtra("numberExeMusculacao", numberExeMusculacao);
        intent.putExtra("numberExeAlongamentos", numberExeAlongamentos);

        startActivityForResult(intent, 1);
    }

    /**
     * Moves to the next exercise of the current plan, starting from the displayed sequence. An
     * empty name means the last display was a null exercise, which the mostrarDados methods blank
     * out, so there is no number to parse and the press is ignored.
     */
    public void proximoExercicio(View view)
    {

        if (nomeExercicio.getText().toString().length() == 0)
        {
            return;
        }

        // Drops the first four characters of numExercicio, the R.string.old_main_5 prefix written
        // by the mostrarDados methods, leaving e.g. "12". The parse depends on that prefix staying
        // exactly four characters long.
        int sequencia = Integer.parseInt(numExercicio.getText().toString().substring(4)); //substrair "'NUM:" do texte '3'

        char plano = getPlano();

        // The returned exercise can be of any type. The branches below pick the theme and display
        // method by its simple class name.
        exercicio = planoTreino.receberProximoExercicio(sequencia, plano);

        if (exercicio.getClass().getSimpleName().equals("TreinoFuncional"))
        {
            //Configurar imagens e botões
            configWidget(0);

            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) exercicio, plano);
        }
        else if (exercicio.getClass().getSimpleName().equals("CardioFitness"))
        {
            //Configurar imagens e botões
            configWidget(1);

            mostrarDadosExercicioCardio((CardioFitness) exercicio, plano);
        }
        else if (exercicio.getClass().getSimpleName().equals("Musculacao"))
        {
            //Configurar imagens e botões
            configWidget(2);

            mostrarDadosExercicioMusculacao((Musculacao) exercicio, plano);
        }
        else if (exercicio.getClass().getSimpleName().equals("Alongamentos"))
        {
            //Configurar imagens e botões
            configWidget(3);

            mostrarDadosExercicioAlongamentos((Alongamentos) exercicio, plano);
        }
    }

    /**
     * Fills the rows with series, load, repetitions and interval for a functional exercise. Given
     * null, it blanks every row, the name and the number, and the cleared name makes the
     * next/previous handlers ignore presses.
     */
    public void mostrarDadosExercicioTreinoFuncional(TreinoFuncional exercicio, char plano)
    {
        if (exercicio == null)
        {
            nomeExercicio.setText("");
            numExercicio.setText("");
            primeiroCampo.setText("");
            dadosPrimeiroCampo.setText("");
            segundoCampo.setText("");
            dadosSegundoCampo.setText("");
            terceiroCampo.setText("");
            dadosTerceiroCampo.setText("");
            quartoCampo.setText("");
            dadosQuartoCampo.setText("");
            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);
            return;
        }

        nomeExercicio.setText(exercicio.getNome());
        numExercicio.setText(getString(R.string.old_main_5) + exercicio.getSequencia());
        primeiroCampo.setText(R.string.old_main_1);
        dadosPrimeiroCampo.setText(exercicio.getSeries());
        // The scale is reset to 1 before measuring because the same views are reused across
        // exercises. A value longer than 8 characters, e.g. "3x12-10-8" (9), is squeezed to half
        // width.
        dadosPrimeiroCampo.setTextScaleX(1);
        if (dadosPrimeiroCampo.getText().length() > 8)
        {
            dadosPrimeiroCampo.setTextScaleX((float) 0.5);
        }

        segundoCampo.setText(R.string.old_main_2);
        dadosSegundoCampo.setText(exercicio.getCarga());
        dadosSegundoCampo.setTextScaleX(1);
        if (dadosSegundoCampo.getText().length() > 8)
        {
            dadosSegundoCampo.setTextScaleX((float) 0.5);
        }

        terceiroCampo.setText(R.string.old_main_3);
        dadosTerceiroCampo.setText(exercicio.getRepeticoes());
        dadosTerceiroCampo.setTextScaleX(1);
        if (dadosTerceiroCampo.getText().length() > 8)
        {
            dadosTerceiroCampo.setTextScaleX((float) 0.5);
        }

        quartoCampo.setText(R.string.old_main_4);
        // The interval gets a two-apostrophe suffix, and the limit of 10 counts those two
        // characters. For example, "90''" (4) keeps full width.
        dadosQuartoCampo.setText(exercicio.getIntervalo() + "''");
        dadosQuartoCampo.setTextScaleX(1);
        if (dadosQuartoCampo.getText().length() > 10)
        {
            dadosQuartoCampo.setTextScaleX((float) 0.5);
        }

        // Falls back to a placeholder drawable for the type when the exercise has no bitmap.
        if(exercicio.getImageExercise() != null)
        {
            bt_imagemExercicio.setImageBitmap(exercicio.getImageExercise());
        }
        else
        {
            bt_imagemExercicio.setImageResource(R.drawable.no_funcional);
        }

        bt_info_icon.setVisibility(View.GONE);
        bt_observationsExe.setVisibility(View.GONE);
    }

    /**
     * Fills the rows with time, speed, incline/level and FCT for a cardio exercise. Null input
     * blanks the screen exactly as in the functional variant.
     */
    public void mostrarDadosExercicioCardio(CardioFitness exercicio, char plano)
    {
        if (exercicio == null)
        {
            nomeExercicio.setText("");
            numExercicio.setText("");
            primeiroCampo.setText("");
            dadosPrimeiroCampo.setText("");
            segundoCampo.setText("");
            dadosSegundoCampo.setText("");
            terceiroCampo.setText("");
            dadosTerceiroCampo.setText("");
            quartoCampo.setText("");
            dadosQuartoCampo.setText("");
            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);
            return;
        }

        nomeExercicio.setText(exercicio.getNome());
        numExercicio.setText(getString(R.string.old_main_5) + exercicio.getSequencia());
        // Cardio values get no width scaling. Any scale a previous exercise left on these views
        // is reset to 1.
        primeiroCampo.setText(R.string.old_main_6);
        // Time carries one apostrophe, while interval and stretching time carry two.
        dadosPrimeiroCampo.setText(exercicio.getTempo() + "'");
        dadosPrimeiroCampo.setTextScaleX(1);

        segundoCampo.setText(R.string.old_main_7);
        dadosSegundoCampo.setText(exercicio.getVelocidade());
        dadosSegundoCampo.setTextScaleX(1);

        terceiroCampo.setText(R.string.old_main_8);
        dadosTerceiroCampo.setText(exercicio.getInclinacaoNivel());
        dadosTerceiroCampo.setTextScaleX(1);

        quartoCampo.setText(R.string.old_main_9);
        dadosQuartoCampo.setText(exercicio.getFCT());
        dadosQuartoCampo.setTextScaleX(1);

        if(exercicio.getImageExercise() != null)
        {
            bt_imagemExercicio.setImageBitmap(exercicio.getImageExercise());
        }
        else
        {
            bt_imagemExercicio.setImageResource(R.drawable.no_cardio);
        }

        bt_info_icon.setVisibility(View.GONE);
        bt_observationsExe.setVisibility(View.GONE);
    }

    /**
     * Uses the same row layout and width squeezing as the functional variant, with its own
     * placeholder image.
     */
    public void mostrarDadosExercicioMusculacao(Musculacao exercicio, char plano)
    {
        if (exercicio == null)
        {
            nomeExercicio.setText("");
            numExercicio.setText("");
            primeiroCampo.setText("");
            dadosPrimeiroCampo.setText("");
            segundoCampo.setText("");
            dadosSegundoCampo.setText("");
            terceiroCampo.setText("");
            dadosTerceiroCampo.setText("");
            quartoCampo.setText("");
            dadosQuartoCampo.setText("");
            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);
            return;
        }

        nomeExercicio.setText(exercicio.getNome());
        numExercicio.setText(getString(R.string.old_main_5) + exercicio.getSequencia());
        primeiroCampo.setText(R.string.old_main_1);
        dadosPrimeiroCampo.setText(exercicio.getSeries());
        dadosPrimeiroCampo.setTextScaleX(1);
        if (dadosPrimeiroCampo.getText().length() > 8)
        {
            dadosPrimeiroCampo.setTextScaleX((float) 0.5);
        }

        segundoCampo.setText(R.string.old_main_2);
        dadosSegundoCampo.setText(exercicio.getCarga());
        dadosSegundoCampo.setTextScaleX(1);
        if (dadosSegundoCampo.getText().length() > 8)
        {
            dadosSegundoCampo.setTextScaleX((float) 0.5);
        }

        terceiroCampo.setText(R.string.old_main_3);
        dadosTerceiroCampo.setText(exercicio.getRepeticoes());
        dadosTerceiroCampo.setTextScaleX(1);
        if (dadosTerceiroCampo.getText().length() > 8)
        {
            dadosTerceiroCampo.setTextScaleX((float) 0.5);
        }

        quartoCampo.setText(R.string.old_main_4);
        dadosQuartoCampo.setText(exercicio.getIntervalo() + "''");
        dadosQuartoCampo.setTextScaleX(1);
        if (dadosQuartoCampo.getText().length() > 10)
        {
            dadosQuartoCampo.setTextScaleX((float) 0.5);
        }

        if(exercicio.getImageExercise() != null)
        {
            bt_imagemExercicio.setImageBitmap(exercicio.getImageExercise());
        }
        else
        {
            bt_imagemExercicio.setImageResource(R.drawable.no_musculacao);
        }

        // Among the four display methods, only this one shows bt_info_icon.
        // changeToInfoStretchingExercise, which casts the shown exercise to Musculacao, relies on
        // that.
        bt_info_icon.setVisibility(View.VISIBLE);
        bt_observationsExe.setVisibility(View.GONE);
    }

    /**
     * Stretching uses only two rows: series, and time with a two-apostrophe suffix. No width
     * squeezing is applied beyond resetting the scale.
     */
    public void mostrarDadosExercicioAlongamentos(Alongamentos exercicio, char plano)
    {
        if (exercicio == null)
        {
            nomeExercicio.setText("");
            numExercicio.setText("");
            primeiroCampo.setText("");
            dadosPrimeiroCampo.setText("");
            segundoCampo.setText("");
            dadosSegundoCampo.setText("");
            terceiroCampo.setText("");
            dadosTerceiroCampo.setText("");
            quartoCampo.setText("");
            dadosQuartoCampo.setText("");
            bt_info_icon.setVisibility(View.GONE);
            bt_observationsExe.setVisibility(View.GONE);
            return;
        }

        nomeExercicio.setText(exercicio.getNome());
        numExercicio.setText(getString(R.string.old_main_5) + exercicio.getSequencia());
        primeiroCampo.setText(R.string.old_main_1);
        dadosPrimeiroCampo.setText(exercicio.getSeries());
        dadosPrimeiroCampo.setTextScaleX(1);

        segundoCampo.setText(R.string.old_main_6);
        dadosSegundoCampo.setText(exercicio.getTempo() + "''");
        dadosSegundoCampo.setTextScaleX(1);

        if(exercicio.getImageExercise() != null)
        {
            bt_imagemExercicio.setImageBitmap(exercicio.getImageExercise());
        }
        else
        {
            bt_imagemExercicio.setImageResource(R.drawable.no_alongamento);
        }

        // The third and fourth rows are blanked because they still hold values from the previously
        // shown exercise.
        terceiroCampo.setText("");
        dadosTerceiroCampo.setText("");
        quartoCampo.setText("");
        dadosQuartoCampo.setText("");
        bt_info_icon.setVisibility(View.GONE);
        bt_observationsExe.setVisibility(View.GONE);
    }

    /**
     * Mirrors proximoExercicio, but steps back with receberAnteriorExercicio from the displayed
     * sequence and dispatches the same way.
     */
    public void anteriorExercicio(View view)
    {
        if (nomeExercicio.getText().toString().length() == 0)
        {
            return;
        }

        int sequencia = Integer.parseInt(numExercicio.getText().toString().substring(4)); //substrair "'NUM:" do texte '3'

        char plano = getPlano();

        exercicio = planoTreino.receberAnteriorExercicio(sequencia, plano);

        if (exercicio.getClass().getSimpleName().equals("TreinoFuncional"))
        {
            //Configurar imagens e botões
            configWidget(0);
            mostrarDadosExercicioTreinoFuncional((TreinoFuncional) exercicio, plano);
        }
        else if (exercicio.getClass().getSimpleName().equals("CardioFitness"))
        {
            //Configurar imagens e botões
            configWidget(1);
            mostrarDadosExercicioCardio((CardioFitness) exercicio, plano);
        }
        else if (exercicio.getClass().getSimpleName().equals("Musculacao"))
        {
            //Configurar imagens e botões
            configWidget(2);
            mostrarDadosExercicioMusculacao((Musculacao) exercicio, plano);
        }
        else if (exercicio.getClass().getSimpleName().equals("Alongamentos"))
        {
            //Configurar imagens e botões
            configWidget(3);
            mostrarDadosExercicioAlongamentos((Alongamentos) exercicio, plano);
        }
    }

    /**
     * Looks up the Musculacao exercise at the shown plan and sequence, then the stretching
     * exercise it links to by id. It shows that exercise's image and name in a dialog sized to the
     * screen. If the linked stretch is missing, a toast appears instead.
     */
    public void changeToInfoStretchingExercise(View view)
    {
        char plano = getPlano();
        String sequencia = numExercicio.getText().toString().substring(4);//substrair "'NUM:" do texte '3'

        Musculacao exercicioMusculacao = (Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao", plano, sequencia);

        SubPlanoTreino exercicioAlongamento = planoTreino.receberExercicioPorId("Alongamentos", plano, exercicioMusculacao.getIdExercicioAlongamento());

        if (exercicioAlongamento == null)
        {
            Toast.makeText(getApplicationContext(), R.string.old_main_10, Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.exercise_info_dialog);
        dialog.setTitle(R.string.old_main_11);
        dialog.getWindow().setGravity(Gravity.CENTER);


        ImageView image = (ImageView) dialog.findViewById(R.id.imageDialog);
        image.setImageBitmap(exercicioAlongamento.getImageExercise());

        TextView text = (TextView) dialog.findViewById(R.id.textDialog);
        text.setText(exercicioAlongamento.getNome());

        //Vai buscar as dimensões do ecrã
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        int height  = display.heightPixels;

        // The size is six-sevenths of the width and six-elevenths of the height, using integer
        // division. For example, 1080x1920 gives 6480/7 = 925 and 11520/11 = 1047.
        dialog.getWindow().setLayout(6 * width/7, height * 6/11);
        dialog.show();
    }

    /**
     * Looks up the exercise at the shown sequence under the type name from R.string.old_main_12
     * and shows its observations in a scrollable dialog. A null lookup shows a toast instead.
     */
    public void changeToObservationsOfExercise(View view)
    {
        char plano = getPlano();
        String sequencia = numExercicio.getText().toString().substring(4);//substrair "'NUM:" do texte '3'

        TreinoFuncional funcional = (TreinoFuncional) planoTreino.receberExerciciosPelaSequencia(getString(R.string.old_main_12), plano, sequencia);

        if (funcional == null)
        {
            Toast.makeText(getApplicationContext(), R.string.old_main_13, Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle(R.string.old_main_14);

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        // Turns literal backslash-n pairs in the stored text into real line breaks before display.
        text.setText((funcional.getObservacoes()).replace("\\n", "\n"));
        text.setTextColor(Color.parseColor("#ffffff"));
        text.setMovementMethod(new ScrollingMovementMethod());
        dialog.show();
    }

    /**
     * Opens the data-entry screen for the displayed exercise. A status of 6, read with a default
     * of 1, shows the not-client message instead. The intent carries the name, plan id, the
     * exercise id found by name, the displayed type title, member number, plan letter and
     * sequence.
     */
    public void registTrainingData(View view)
    {
        SharedPreferences pref = getSharedPreferences("com.virtualgym", 0);
        int idStatusClientes = pref.getInt("fk_idStatusClientes", 1);

        if(idStatusClientes== 6) //O socio é apenas um cliente. Não é socio do ginásio.
        {
            LayoutUtilities.showNotClientMessage(this);
            return; //Não lança a activity VirtualGymInsertDataActivity
        }

        if (planoTreino.receberTamanho() == 0)
        {
            return; //Tem quer existir exercícios. Não pode estar vazio.
        }

        Intent intent = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);

        intent.putExtra("nomeExercicio", nomeExercicio.getText().toString());
        intent.putExtra("id_planoTreino", idPlanoTreino);

        // The exercise id is resolved from the displayed name text, not from the exercicio field.
        String idExercicio = planoTreino.receberIdExerciciosPorNome(nomeExercicio.getText().toString());

        // The extra is stored whether or not an id was found, so the receiver gets null when the
        // lookup fails.
        if(idExercicio != null)
        {
            intent.putExtra("idExercicio", idExercicio);
        }

        if(idExercicio == null)
        {
            intent.putExtra("idExercicio", idExercicio);
        }

        // Sends the title configWidget set, e.g. "MUSCULAÇÃO".
        intent.putExtra("tipoPlanoTreino", tipoPlanoTreino.getText().toString());
        intent.putExtra("numSocio", numSocio);

        char plano = getPlano();
        // Uses the same four-character strip as navigation, but keeps the sequence as a string.
        String sequencia = numExercicio.getText().toString().substring(4);

        intent.putExtra("plano", plano);
        intent.putExtra("sequence", sequencia);

        startActivity(intent);
    }
}
