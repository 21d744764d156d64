/*
 * Binds each exercise of a training plan into a list row: it sizes the action icons from the
 * screen, picks a completion state and fills the title, machine, bullet labels, last-record grid,
 * per-type metrics, video and observations. The completion state depends on whether the item's
 * plan is among the host fragment's open plans and whether the item is finalized. That state lives
 * as a string tag "0" to "3" on the check icon, and the click listeners read and change it.
 * changeStateOfExercise posts a new state to the server, updating the item on success and
 * rebinding the rows otherwise. Every host call goes through the fragment in R.id.container cast
 * to ExerciseAtivity, so the context must be a MainActivity.
 */
package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.R;
import com.belvidex.FitnessFactory.VirtualGymListExercisesActivity;
import com.belvidex.FitnessFactory.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a list owned by the caller, where positions map straight to items. Row colours, the
 * alternating colour counter and the last opened observations panel are adapter-wide state that
 * all rows share.
 */
public class CustomListViewExercisesAdapter extends BaseAdapter{

    /**
     * Callbacks the adapter expects from the fragment in R.id.container: open registration for an
     * item, refresh the finished count after a confirmed state change, show a title-and-message
     * alert, and list the open plan ids, which are compared as strings with item.plano.
     */
    public interface ExerciseAtivity {
        public void registTrainingData(VirtualGymListExercisesActivity.ListViewItem item);
        public void updateFinalizados();
        public void showAlertDialogMessage(String string, String str2);

        public ArrayList<String> getOpenPlans();
    }

    /**
     * Converts dp to pixels and adds 0.5 before truncating, so the result is rounded to nearest;
     * at density 2.75, 4dp gives 11.5, which becomes 11.
     */
    protected int dp2px(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + .5f);
    }
    private int lastPosition = -1;
    /**
     * Opacity percentages for row backgrounds: valueColor starts at the upper bound 90 and moves
     * by 20 toward 50 and back, and isUp keeps the current direction between getView calls.
     */
    int endValueColor=50;
    private boolean isUp=true;
    int startValueColor=90,valueColor=90,sumValueColor=20;
    int nFinalizados;
    int nTotal;


    /**
     * Client status read by the media and overlay listeners; the value 6 sends those taps to the
     * not-client message instead of registration. It stays 1 until setFk_idTipoCliente is called.
     */
    int fk_idStatusClientes = 1;

    public void setFk_idTipoCliente(int fk_statusClientes){fk_idStatusClientes = fk_statusClientes;}


    /**
     * Background colour string for each 1-based row number, so a rebound row keeps its first
     * colour instead of advancing the shared counter again.
     */
    private HashMap<Integer,String> arrayOfColor;
    List<VirtualGymListExercisesActivity.ListViewItem> items;
    LayoutInflater inflater;
    Context context;
    /**
     * Header and text of the observations panel toggled most recently, kept so it can be collapsed
     * when another row's panel is toggled.
     */
    View lastView,lastViewObs;
    Drawable bulletDrawable;
    /**
     * Plan id sent as idPlanoTreino with every state change.
     */
    Integer id_planoTreino;

    public CustomListViewExercisesAdapter(Activity Context, List<VirtualGymListExercisesActivity.ListViewItem> items, Integer id_planoTr) {
        super();
        this.items = items;
        this.inflater = (LayoutInflater) Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = Context;
        this.id_planoTreino = id_planoTr;
        arrayOfColor = new HashMap<>();
        lastView = null;
        lastViewObs = null;
        // Bullet drawn by the label spans; it needs explicit 4dp bounds because ImageSpan draws
        // the drawable at its bounds.
        bulletDrawable = Context.getResources().getDrawable(R.drawable.circle_black);
        bulletDrawable.setBounds(0, 0, dp2px(4), dp2px(4));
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
    public View getView(final int position, View _convertView, ViewGroup parent) {
        final VirtualGymListExercisesActivity.ListViewItem item = items.get(position);
        int number = position + 1;

        nFinalizados = 0;
        nTotal = 0;

        final View convertView;
        // A fresh row is inflated only when there is no view to recycle.
        if (_convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_exercises, null);
        } else {
            convertView = _convertView;
        }

        final RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.itemRelativeLayoutExercises);
        final ImageView image = (ImageView) convertView.findViewById(R.id.itemImageViewExercise);
        final TextView title = (TextView) convertView.findViewById(R.id.itemTextViewTitle);
        final TextView subTitle = (TextView) convertView.findViewById(R.id.itemTextViewSubTitle);
        final TextView subFirstText = (TextView) convertView.findViewById(R.id.itemTextViewSubFirst);
        final TextView subSecondText = (TextView) convertView.findViewById(R.id.itemTextViewSubSecond);
        final ImageView midia = (ImageView) convertView.findViewById(R.id.imageViewEditRegistOfExercise);
        final RelativeLayout relativeLayoutExercisesClosed  = (RelativeLayout) convertView.findViewById(R.id.itemRelativeLayoutExercisesClosed);
        ImageView done = (ImageView) convertView.findViewById(R.id.imageViewIfCompleted);

        final TextView textViewNameOfExercice = (TextView) convertView.findViewById(R.id.textViewNameOfExercice);
        final ImageView finalizeExercise = (ImageView) convertView.findViewById(R.id.imageViewFinalizeExercise);
        final ImageView removeExercise = (ImageView) convertView.findViewById(R.id.imageViewRemoveExercise);

        final LinearLayout itemViewItem1 = (LinearLayout) convertView.findViewById(R.id.ViewItem1);
        final ImageView itemImageViewItem1 = (ImageView) convertView.findViewById(R.id.itemImageViewItem1);
        final TextView itemTextViewItem1 = (TextView) convertView.findViewById(R.id.textviewItem1);

        final LinearLayout itemViewItem2 = (LinearLayout) convertView.findViewById(R.id.ViewItem2);
        final ImageView itemImageViewItem2 = (ImageView) convertView.findViewById(R.id.itemImageViewItem2);
        final TextView itemTextViewItem2 = (TextView) convertView.findViewById(R.id.textviewItem2);

        final LinearLayout itemViewItem3 = (LinearLayout) convertView.findViewById(R.id.ViewItem3);
        final ImageView itemImageViewItem3 = (ImageView) convertView.findViewById(R.id.itemImageViewItem3);

        ImageView video = (ImageView) convertView.findViewById(R.id.imageViewPlayVideo);
        // The video icon is reset on each bind before its visibility is decided further down.
        video.setImageResource(R.drawable.conteudo_round);

        final TextView itemTextViewItem3 = (TextView) convertView.findViewById(R.id.textviewItem3);

        final LinearLayout txtObservacoesLL = (LinearLayout) convertView.findViewById(R.id.itemObservacoesLL);
        final ImageView itemTextViewObservacoesIV = (ImageView) convertView.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView itemTextViewObservacoesLabel = (TextView) convertView.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView txtObservacoes = (TextView) convertView.findViewById(R.id.itemTextViewObservacoes);

        final ImageView txtcheckDone = (ImageView) convertView.findViewById(R.id.itemTextViewCheckDone);
        ImageView colorCode = (ImageView) convertView.findViewById(R.id.imageViewColorCode);

        TextView sequence = (TextView) convertView.findViewById(R.id.itemTextViewSequence);
        TextView typePlan = (TextView) convertView.findViewById(R.id.itemTextViewTypePlan);
        TextView campo = (TextView) convertView.findViewById(R.id.textViewCampo);

        // Screen size is read through the MainActivity window, so any other context type fails on
        // the cast.
        DisplayMetrics displaymetrics = new DisplayMetrics();

        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int newWidth = 0, newHeight = 0;

        // When no orientation is requested, the current configuration orientation is used. Only a
        // value equal to ORIENTATION_PORTRAIT takes the portrait branch; any other value sizes the
        // icons as landscape.
        int actualOrientation = ((Activity) context).getRequestedOrientation();

        if (actualOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            actualOrientation = context.getResources().getConfiguration().orientation;
        }


        // Icon width is 17% of the screen width in portrait or 8% of the height in landscape, and
        // the icon height is half of that. A 1080px-wide portrait screen gives 183px wide and 91px
        // high.
        if (actualOrientation == Configuration.ORIENTATION_PORTRAIT) {
            newHeight = newWidth = (int) (displaymetrics.widthPixels * 0.17f);
            newHeight = newHeight / 2;
        } else {
            newHeight = newWidth = (int) (displaymetrics.heightPixels * 0.08f);
            newHeight = newHeight / 2;
        }

        final int newWidthFinal = newWidth;
        final int newHeightFinal = newHeight;

        {
            // The exercise picture is a square of the full icon width, while the media, finalize
            // and video buttons below use width by half height.
            final RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) image.getLayoutParams();

            imageViewParams.width = newWidthFinal;
            imageViewParams.height = newWidthFinal;

            image.setLayoutParams(imageViewParams);
        }
        {
            RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) midia.getLayoutParams();

            imageViewParams.width = newWidthFinal;
            imageViewParams.height = newHeightFinal;

            midia.setLayoutParams(imageViewParams);
        }
        {
            RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) finalizeExercise.getLayoutParams();

            imageViewParams.width = newWidthFinal;
            imageViewParams.height = newHeightFinal;

            finalizeExercise.setLayoutParams(imageViewParams);
        }
        {
            RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) video.getLayoutParams();

            imageViewParams.width = newWidthFinal;
            imageViewParams.height = newHeightFinal;

            video.setLayoutParams(imageViewParams);
        }

        SharedPreferences mPrefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Open plans come from the host fragment and are matched against the plan id in string
        // form.
        ArrayList<String> openPlans = ((ExerciseAtivity)((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).getOpenPlans();

        // Tag states: "0" is an open plan not done, "1" an open plan done, "2" a closed plan not
        // done and "3" a closed plan done. The listeners branch on this tag, so it has to be set
        // on every bind.
        if(openPlans.contains(String.valueOf(item.plano))){
            if (item.finalizado){
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                txtcheckDone.setTag("1");
                updateViews(1,relativeLayoutExercisesClosed,done,item);
            }
            else{
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_start));
                txtcheckDone.setTag("0");
                updateViews(0,relativeLayoutExercisesClosed,done,item);
            }
        }
        else{
            if (item.finalizado){
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                txtcheckDone.setTag("3");
                updateViews(3,relativeLayoutExercisesClosed,done,item);
            }
            else{
                txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_not_completed));
                txtcheckDone.setTag("2");
                updateViews(2,relativeLayoutExercisesClosed,done,item);
            }
        }

        // row background alpha moves up and down between endValueColor and startValueColor
        if(!arrayOfColor.containsKey(number)){

            // With start 90, end 50, step 20 and row 1 left unchanged, rows seen for the first
            // time get 90, 70, 50, 70, 90, … percent. These are scaled to 0–255 and rounded: 90
            // gives 229.5, then 230 ("e6"); 70 gives 179 ("b3"); 50 gives 128 ("80"). Every value
            // from 50 to 90 yields two hex digits. A row rendered out of order takes the next
            // value in the sequence, not one tied to its position.
            if(valueColor == startValueColor)
                this.isUp = false;
            else if(valueColor == endValueColor)
                this.isUp = true;

            if (isUp && number != 1) {
                valueColor += sumValueColor;
            } else if (!isUp && number != 1) {
                valueColor -= sumValueColor;
            }
            double alphaValueD = valueColor;
            alphaValueD = (alphaValueD / 100) * 255;



            // The rounded alpha, in hex, is placed right after "#" and ahead of the colour
            // resource text, then upper-cased and parsed. The same string is cached for the row.
            String alphaValueH = "#" + Integer.toHexString(Math.round((float) alphaValueD)) + context.getResources().getString(R.string.gymColor);
            alphaValueH = alphaValueH.toUpperCase();

            convertView.setBackgroundColor(Color.parseColor(alphaValueH));
            arrayOfColor.put(number,alphaValueH);
        }else{
            convertView.setBackgroundColor(Color.parseColor(arrayOfColor.get(number)));
        }
        final String[] values;
        // Media button: both open-plan states open registration for the item, while closed-plan
        // states show an alert that names item.plano. Status 6 short-circuits to the not-client
        // message before the tag is read.
        midia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        if (fk_idStatusClientes == 6) {
                            LayoutUtilities.showNotClientMessage((Activity) context);
                        } else {
                            if(txtcheckDone.getTag().equals("0")){
                                ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).registTrainingData(item);
                            }else if (txtcheckDone.getTag().equals("1")){
                                ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).registTrainingData(item);
                            }else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")){
                                ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).showAlertDialogMessage(String.format(context.getString(R.string.custom_listView_exercises_adapter),item.plano),
                                        String.format(context.getString(R.string.custom_listView_exercises_adapter_2),item.plano,item.plano));
                            }
                        }
            }
        });


        // Marks an open, unfinished exercise as done. The tag and icon flip to "1" before the
        // request is sent, and a rejected or failed update rebinds the rows from the unchanged
        // item.finalizado, which undoes the flip. Tag "1" does nothing here, and closed plans get
        // the alert.
        finalizeExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtcheckDone.getTag().equals("0")){
                    txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_completed));
                    txtcheckDone.setTag("1");
                    try {
                        changeStateOfExercise(item,1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateViews(1,relativeLayoutExercisesClosed,done,item);
                }else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")){
                    ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).showAlertDialogMessage(String.format(context.getString(R.string.custom_listView_exercises_adapter),item.plano),
                            String.format(context.getString(R.string.custom_listView_exercises_adapter_2),item.plano,item.plano));
                }
            }
        });

        // The reverse of the finalize button: only tag "1" goes back to "0", sending state 0. Tag
        // "0" does nothing.
        removeExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtcheckDone.getTag().equals("1")){
                    txtcheckDone.setImageDrawable(context.getResources().getDrawable(R.drawable.exercise_start));
                    txtcheckDone.setTag("0");
                    try {
                        changeStateOfExercise(item, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateViews(0,relativeLayoutExercisesClosed,done,item);
                }else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")){
                    ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).showAlertDialogMessage(String.format(context.getString(R.string.custom_listView_exercises_adapter), item.plano),
                            String.format(context.getString(R.string.custom_listView_exercises_adapter_2),item.plano,item.plano));
                }
            }
        });

        // Overlay check image: only the open-plan done state reopens registration. Tag "0" leaves
        // it inert, and updateViews hides the overlay for that state anyway.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(fk_idStatusClientes == 6){
                    LayoutUtilities.showNotClientMessage((Activity) context);} else {
                    if (txtcheckDone.getTag().equals("1")) {
                        txtcheckDone.setTag("1");
                        ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).registTrainingData(item);
                    } else if (txtcheckDone.getTag().equals("2") || txtcheckDone.getTag().equals("3")) {
                        ((ExerciseAtivity) ((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container)).showAlertDialogMessage(String.format(context.getString(R.string.custom_listView_exercises_adapter), item.plano),
                                String.format(context.getString(R.string.custom_listView_exercises_adapter_2), item.plano, item.plano));
                    }
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int densityDpi;
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // The inner layout is forced to row width and wrap-content height, and is given a
        // transparent background whose alpha is then set to 140.
        relativeLayout.setLayoutParams(params);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        relativeLayout.getBackground().setAlpha(140);


        title.setText(item.title);
        textViewNameOfExercice.setText(item.title);

        // An empty machine name hides the subtitle; the visibility is set both ways because the
        // row may be recycled.
        if (item.maquina.equals("")) {
            subTitle.setVisibility(View.GONE);
        } else {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(item.maquina);
        }

        String tag = "";
        String nome = null;

        // Plan type picks the colour dot, the tag used in the video and thumbnail paths, and the
        // muscle shown in the info dialog. Cardio has no muscle, so nome stays null. An unknown
        // type leaves tag empty and keeps the dot of the recycled row.
        if (item.typePlan.equalsIgnoreCase("Musculacao")) {
            colorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_musc));
            nome = ((Musculacao) item.subPlanoTreino).getMusculoAgonista();
            tag = "musc";
        } else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
            colorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_func));
            nome = ((TreinoFuncional) item.subPlanoTreino).getMusculoAgonista();
            tag = "func";
        } else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
            colorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_cardio));
            tag = "cardio";
        } else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
            colorCode.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_along));
            nome = ((Alongamentos) item.subPlanoTreino).getMusculoAgonista();
            tag = "along";
        }


        // The video link fills the #tag#, #nome#, #numSocio#, #typeOS# and #token# placeholders of
        // the shared template. numSocio and accessToken come from the "com.virtualgym" preferences
        // and are empty when absent.
        String videoUrl = VirtualGymListExercisesActivity.defaultVideoLink.replace("#tag#", tag).replace("#nome#", item.subPlanoTreino.getIdExercicio()).replace("#numSocio#", mPrefs.getString("numSocio", "")).replace("#typeOS#", "6").replace("#token#", mPrefs.getString("accessToken", ""));
        String thumbUrl = Constants.BASE_URL + "Media/ContentThumb/" + tag + "_" + item.subPlanoTreino.getIdExercicio() + ".jpg";
        Log.d("TESTE2", "RESTCLIENT -> " + thumbUrl);
        // Thumbnail and video URLs are passed to the dialogs only when videoLink is exactly "1";
        // otherwise values is null.
        if (!item.videoLink.equals("null") && item.videoLink.equals("1")) {
            values = new String[]{thumbUrl, videoUrl};
        } else {
            values = null;
        }

        // The video button is shown and wired only for videoLink "1". In every other case its
        // listener is cleared as well, so a recycled row cannot open the previous item's video.
        if (!item.videoLink.equals("null")) {
            if (item.videoLink.equals("1")) {

                final String[] videoOptions = values;
                final String finalMusculo = nome;
                video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.showExerciseInfoDialog((Activity) context, "tabVideo", item.image, videoOptions, item.subPlanoTreino.getEspecificacao(), finalMusculo);
                    }
                });
                video.setVisibility(View.VISIBLE);
            } else {
                video.setOnClickListener(null);
                video.setVisibility(View.GONE);
            }
        } else {
            video.setOnClickListener(null);
            video.setVisibility(View.GONE);
        }

        // With a bitmap, the picture opens the info dialog on its image tab. Without one, a
        // per-type placeholder is shown and the listener is removed.
        if (item.image != null) {
            image.setImageBitmap(item.image);

            final String[] videoOptions = values;
            final String finalMusculo = nome;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutUtilities.showExerciseInfoDialog((Activity) context, "tabImage", item.image, videoOptions, item.subPlanoTreino.getEspecificacao(), finalMusculo);
                }
            });
        } else {
            if (item.typePlan.equalsIgnoreCase("Musculacao")) {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_musculacao));
            } else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_funcional));
            } else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_cardio));
            } else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_alongamento));
            } else {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_exercise));
            }


            image.setOnClickListener(null);
        }

        // Each label is a caption–value pair. After a leading newline, each entry is a bullet span
        // on a single space, then a space, the caption, and the value in bold.
        if (item.labels != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append("\n");
            int total = item.labels.length;
            int row = 0;
            for (String[] label : item.labels) {
                // The font metrics top is negative, so subtracting half of it moves the bullet
                // down from the line top by half that height, then up 2dp; with top -40 the bullet
                // is drawn at top + 20 − 2dp. save and restore keep the translation out of later
                // drawing.
                ImageSpan span = new ImageSpan(bulletDrawable, ImageSpan.ALIGN_BOTTOM) {

                    // Draws the bullet relative to the line top, raised by half the font's top metric
                    @Override
                    public void draw(Canvas canvas, CharSequence text,
                                     int start, int end, float x, int top, int y, int bottom,
                                     Paint paint) {
                        // Get the drawable
                        Drawable drawable = getDrawable();
                        canvas.save();
                        int imageMarginTop = dp2px(2);

                        canvas.translate(x, top - (paint.getFontMetricsInt().top / 2) - imageMarginTop);
                        drawable.draw(canvas);
                        canvas.restore();
                    }
                };

                builder.append(" ");
                builder.setSpan(span, builder.length() - 1, builder.length(), 0);
                builder.append(" ");
                builder.append(label[0]);
                int tmp = builder.length();
                builder.append(label[1]);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                builder.setSpan(bss, tmp, builder.length(), 0);

                // Between entries, a label whose caption or value contains "ç" gets one line break
                // and any other label gets two. The last entry gets none.
                if (row != total - 1 && !label[0].toLowerCase().contains("ç") && !label[1].toLowerCase().contains("ç")) {
                    builder.append("\n");
                }
                if (row != total - 1)
                    builder.append("\n");
                row++;
            }

            subFirstText.setVisibility(View.VISIBLE);
            subFirstText.setText(builder);
            subSecondText.setVisibility(View.GONE);
        } else {
            subFirstText.setVisibility(View.GONE);
            subSecondText.setVisibility(View.GONE);
        }

        GridView grid = (GridView) convertView.findViewById(R.id.gridViewLastRecords);
        // Last records are laid out in two columns, and the "campo" header shows only when there
        // is at least one record; a null list is treated as empty.
        grid.setNumColumns(2);

        List<SubPlanoTreino.Record> listElements = item.lastRecord;


        if(listElements == null)
            listElements = new ArrayList<>();

        if(listElements.size() == 0)
            campo.setVisibility(View.GONE);
        else
            campo.setVisibility(View.VISIBLE);

        // Rows for two columns are rounded up: 5 records give 2.5, which is truncated to 2 and
        // then bumped to 3, so the grid is 3 × 20dp tall. No records give height 0.
        double nrow = listElements.size();

        nrow = nrow/2;
        int nrowInt = (int) nrow;

        if(nrow > nrowInt)
            nrowInt++;

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) grid.getLayoutParams();
        params2.height = (dp2px(20)*nrowInt);
        grid.setLayoutParams(params2);

        // The grid is made non-focusable, and a new record adapter is built on every bind for this
        // item's records.
        grid.setFocusable(false);
        CustomLastRecordExerciseAdapter adapter = new CustomLastRecordExerciseAdapter(context, listElements);
        grid.setAdapter(adapter);

        // All three metric slots are hidden first, so a recycled row shows only the slots this
        // item's type fills below. A value of "" or "0" leaves its slot hidden.
        itemViewItem1.setVisibility(View.GONE);
        itemViewItem2.setVisibility(View.GONE);
        itemViewItem3.setVisibility(View.GONE);

        // Cardio fills calories, distance and heart rate. Functional training puts reps in slot 1
        // and load in slot 2, and musculacao puts load and RM load in slots 1 and 2. These
        // comparisons are case-sensitive, and any other type hides the media button.
        if(item.typePlan.equals("CardioFitness")){
            midia.setVisibility(View.VISIBLE);

            itemViewItem1.setVisibility(View.GONE);
            itemViewItem2.setVisibility(View.GONE);
            itemViewItem3.setVisibility(View.GONE);

            if(!item.regCaloriasC.equals("") && !item.regCaloriasC.equals("0")){
                itemViewItem1.setVisibility(View.VISIBLE);
                itemTextViewItem1.setText(item.regCaloriasC + " KCAL");
                itemImageViewItem1.setImageResource(R.drawable.food_plan_icon);
            }
            if(!item.regDistanciaC.equals("") && !item.regDistanciaC.equals("0")){
                itemViewItem2.setVisibility(View.VISIBLE);
                itemTextViewItem2.setText(item.regDistanciaC + " KM");
                itemImageViewItem2.setImageResource(R.drawable.icon_distancia);
            }
            if(!item.regFrequenciaCardiacaC.equals("") && !item.regFrequenciaCardiacaC.equals("0")){
                itemViewItem3.setVisibility(View.VISIBLE);
                itemTextViewItem3.setText(item.regFrequenciaCardiacaC + " BPM");
                itemImageViewItem3.setImageResource(R.drawable.icon_freq_card);
            }
        }
        else if(item.typePlan.equals("TreinoFuncional")){
            midia.setVisibility(View.VISIBLE);

            itemViewItem1.setVisibility(View.GONE);
            itemViewItem2.setVisibility(View.GONE);
            itemViewItem3.setVisibility(View.GONE);

            if(!item.regCarga.equals("") && !item.regCarga.equals("0")){
                itemViewItem2.setVisibility(View.VISIBLE);
                itemTextViewItem2.setText(item.regCarga + " KG");
                itemImageViewItem2.setImageResource(R.drawable.icon_carga);
            }
            if(!item.regRepeticoesTF.equals("") && !item.regRepeticoesTF.equals("0")){
                itemViewItem1.setVisibility(View.VISIBLE);
                itemTextViewItem1.setText(item.regRepeticoesTF + " REPS");
                itemImageViewItem1.setImageResource(R.drawable.icon_reps_tf);
            }

        }
        else if(item.typePlan.equals("Musculacao")){
            midia.setVisibility(View.VISIBLE);

            itemViewItem1.setVisibility(View.GONE);
            itemViewItem2.setVisibility(View.GONE);
            itemViewItem3.setVisibility(View.GONE);

            if(!item.regCarga.equals("") && !item.regCarga.equals("0")){
                itemViewItem1.setVisibility(View.VISIBLE);
                itemTextViewItem1.setText(item.regCarga + " KG");
                itemImageViewItem1.setImageResource(R.drawable.icon_carga);
            }
            if(!item.regCargaRMM.equals("") && !item.regCargaRMM.equals("0")){
                itemViewItem2.setVisibility(View.VISIBLE);
                itemTextViewItem2.setText(item.regCargaRMM + " KG");
                itemImageViewItem2.setImageResource(R.drawable.icon_carga_rm);
            }
        }else{
            midia.setVisibility(View.GONE);
        }

        // Empty observations hide the whole panel; otherwise the text is set, but it is shown only
        // once the panel is expanded.
        if(item.observacoes.equals("")){
            txtObservacoesLL.setVisibility(View.GONE);
            txtObservacoes.setVisibility(View.GONE);
        }else{
            txtObservacoesLL.setVisibility(View.VISIBLE);
            txtObservacoes.setText(item.observacoes);
        }

        // Every bind resets the panel to collapsed, with the open label and down arrow, whatever
        // state the recycled row had.
        String str = context.getString(R.string.label_open_obs);
        itemTextViewObservacoesLabel.setText(str);
        itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
        txtObservacoes.setVisibility(View.GONE);
        // The toggle state is read from the label text: containing "Ver" means collapsed, so the
        // label strings and this check must agree. After toggling, the row toggled before has its
        // text hidden and its header reset, and this row becomes the remembered one.
        txtObservacoesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemTextViewObservacoesLabel.getText().toString().contains("Ver")) {
                    itemTextViewObservacoesLabel.setText(context.getString(R.string.label_close_obs));
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_up);
                    txtObservacoes.setVisibility(View.VISIBLE);
                } else {
                    itemTextViewObservacoesLabel.setText(context.getString(R.string.label_open_obs));
                    itemTextViewObservacoesIV.setImageResource(R.drawable.icon_arrow_down);
                    txtObservacoes.setVisibility(View.GONE);
                }


                // Only a different header triggers that collapse; toggling the same row twice just
                // flips it.
                if (lastView != null && lastView != txtObservacoesLL) {
                    lastViewObs.setVisibility(View.GONE);
                    ((TextView) lastView.findViewById(R.id.itemTextViewObservacoesLabel)).setText(context.getString(R.string.label_open_obs));
                    ((ImageView) lastView.findViewById(R.id.itemTextViewObservacoesIV)).setImageResource(R.drawable.icon_arrow_down);
                }
                lastView = txtObservacoesLL;
                lastViewObs = txtObservacoes;
            }
        });

        sequence.setText(item.sequence);
        typePlan.setText(item.typePlan);
        // The entry animation restarts on every bind, including rebinds after
        // notifyDataSetChanged.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
        convertView.startAnimation(animation);
        lastPosition = position;
        return convertView;
    }

    /**
     * Shows the item's bitmap in a dialog without a title, with the error text hidden.
     */
    public void zoomPic(final VirtualGymListExercisesActivity.ListViewItem item) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);
        ImageView zoom = (ImageView) dialog.findViewById(R.id.imageViewZoom);
        TextView error = (TextView) dialog.findViewById(R.id.textViewZoom);
        zoom.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
        zoom.setImageBitmap(item.image);
        dialog.show();
    }

    /**
     * Applies a tag state to the overlay: 0 makes it invisible while keeping its layout space, 1
     * shows the start image, 2 the not-completed image and 3 the completed image.
     */
    private void updateViews(int state, RelativeLayout content, ImageView image, VirtualGymListExercisesActivity.ListViewItem item) {

        if (state == 0) {
            content.setVisibility(View.INVISIBLE);
        } else if (state == 1) {
            // Stretching exercises show the overlay for state 1 but keep its image invisible.
            if (item.typePlan.equals("Alongamentos")) {
                content.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.exercise_start_ss);
                image.setVisibility(View.INVISIBLE);
            } else {
                content.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.exercise_start_ss);
            }

        } else if (state == 2) {
            content.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.exercise_not_completed_ss);
        } else if (state == 3) {
            content.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(R.drawable.exercise_completed_ss);
        }
    }

    /**
     * Sends an exercise's new finalized state and updates the item only when the server confirms.
     * The host fragment is captured before the request so the callback can refresh the count.
     */
    public void changeStateOfExercise(final VirtualGymListExercisesActivity.ListViewItem item, final Integer state) throws JSONException {
        JSONObject msg = new JSONObject();
        final ExerciseAtivity exerciseFrag = ((ExerciseAtivity)((MainActivity) CustomListViewExercisesAdapter.this.context).getSupportFragmentManager().findFragmentById(R.id.container));

        // Plan type maps to numeric codes 3, 2, 1 and 4; any other type returns before any
        // request, leaving the tag already changed by the caller.
        if (item.typePlan.equalsIgnoreCase("Musculacao")) {
            msg.put("type",3);
        } else if (item.typePlan.equalsIgnoreCase("TreinoFuncional")) {
            msg.put("type",2);
        } else if (item.typePlan.equalsIgnoreCase("CardioFitness")) {
            msg.put("type",1);
        } else if (item.typePlan.equalsIgnoreCase("Alongamentos")) {
            msg.put("type",4);
        } else {
            return;
        }

        // The payload carries the state, sequence, exercise id, plan as a string, the adapter's
        // plan id and numSocio from preferences.
        msg.put("state", state);
        msg.put("sequencia",item.sequence);
        msg.put("id_maqExercicio",item.subPlanoTreino.getIdExercicio());
        msg.put("plano", String.valueOf(item.plano));
        msg.put("idPlanoTreino",id_planoTreino);

        SharedPreferences mPrefs = context.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        msg.put("numSocio",mPrefs.getString("numSocio",""));

        StringEntity entity = new StringEntity(msg.toString(), "UTF-8");

        // The JSON body is posted as UTF-8 to the updateExerciseFinalizedState method under
        // BASE_URL.
        RestClient.postJson(context, Constants.BASE_URL, "api.php?method=updateExerciseFinalizedState", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result;
                try {
                    result = new String(responseBody, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    result = "";
                }
                try {
                    JSONObject response = new JSONObject(result);
                    // The flag arrives as a string field and is parsed; a missing field, a
                    // non-number or an unparsable body ends in the catch, which rebinds the rows.
                    int successUpdateExerciseFinalized = Integer.parseInt(response.getString("successUpdateExerciseFinalizedState"));
                    if (successUpdateExerciseFinalized == 1) {
                        // Only a confirmed update changes the item and its sub-plan, after which
                        // the host recounts finished exercises.
                        if(state == 1){
                            item.finalizado = true;
                            item.subPlanoTreino.setFinalizado(true);
                        }
                        else{
                            item.finalizado = false;
                            item.subPlanoTreino.setFinalizado(false);
                        }
                        exerciseFrag.updateFinalizados();
                    } else {
                        // A rejected update rebinds the rows, redrawing the tag from the unchanged
                        // item.finalizado.
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request also rebinds the rows, undoing the flip the click made.
                notifyDataSetChanged();
            }
        });
    }
}
