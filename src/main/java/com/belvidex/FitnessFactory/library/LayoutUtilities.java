/*
 * Static helpers for the app's screens: they size icons on text views, convert between dp and
 * pixels, crop bitmaps to rounded shapes, and build three dimmed custom dialogs plus a plain alert
 * that their network callbacks use to report results. The three custom dialogs follow one
 * sequence: inflate a layout, request no title, give the window a transparent background, show it,
 * dim behind it at 0.9, then adjust sizes and wire listeners that dismiss it. Network calls go
 * through RestClient after its static currentToken is set from the accessToken preference, and the
 * numSocio preference feeds both a request body and the questionnaire URL. Two string methods
 * escape characters above 0xFF as backslash-u sequences and reverse that, unless emojiIndisponivel
 * is 1.
 */
package com.belvidex.FitnessFactory.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.FitnessFactory.MediaFullScreen;
import com.belvidex.FitnessFactory.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and one static switch, so every caller shares the same
 * emojiIndisponivel value.
 */
public class LayoutUtilities {
    /**
     * Read by encodeToNonLossyAscii and decodeFromNonLossyAscii: when it equals 1 both return
     * their input unchanged, and any other value, including the default 0, lets them convert. The
     * == 1 test unboxes the Integer, so assigning null would make both methods throw.
     */
    public static Integer emojiIndisponivel = 0;

    //===========================//
    //Public methods
    //Set Drawables on TextView
    //===========================//
    public static void setLeftDrawable(Context context, TextView textView, int drawableId){

        // Defaults the icon to 36 by delegating to the sized overload; the size is in raw pixels,
        // not dp.
        setLeftDrawable(context, textView, drawableId, 36);

    }
    /**
     * Gives a TextView a left compound drawable of exactly size by size pixels, replacing any
     * drawables already on the other three sides with null.
     */
    public static void setLeftDrawable(Context context, TextView textView, int drawableId, int size){

        //get drawable
        Drawable drawable = context.getResources().getDrawable(drawableId);
        // getDrawable() on the ScaleDrawable hands back the wrapped drawable itself, so the
        // visible size comes from the setBounds call that follows, not from the scale arguments.
        // For example, size 20 draws a 20x20 px dot on any screen density.
        Drawable d = new ScaleDrawable(drawable, 0, size, size).getDrawable();
        //Define some attribute
        d.setBounds(0, 0, size, size);
        //set into textview
        textView.setCompoundDrawables(d, null, null, null);

    }
    /**
     * Same steps as the TextView overload; Button arguments resolve here at compile time, and the
     * result is identical because Button is a TextView.
     */
    public static void setLeftDrawable(Context context, Button button, int drawableId, int size){

        //get drawable
        Drawable drawable = context.getResources().getDrawable(drawableId);
        Drawable d = new ScaleDrawable(drawable, 0, size, size).getDrawable();
        //Define some attribute
        d.setBounds(0, 0, size, size);
        //set into button
        button.setCompoundDrawables(d, null, null, null);

    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: at density
     * 1.5, 15 dp gives 22.5 + 0.5 = 23 px. Negative dp values are rounded toward zero by the cast,
     * not to the nearest value.
     */
    public static int dp2px(Context context, int dp) {
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }
    /**
     * Inverse of dp2px with the same round-half-up trick: 75 px at density 2.0 gives 37.5 + 0.5 =
     * 38 dp.
     */
    public static int px2dp(Context context, int px) {
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    //=========================================//
    //Rounded corner image without expanding it//
    //=========================================//
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels) {

        //Get new radius in pixels
        int newPixels = dp2px(context, pixels);

        // The output has the input's exact pixel size, so nothing is scaled; only the corners
        // become transparent. The pixels argument is read as dp and converted first, so 8 at
        // density 2.0 gives a 16 px corner radius.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the coverage of the rounded rectangle matters for the SRC_IN step below, not this
        // colour.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = newPixels;

        paint.setAntiAlias(true);
        // Clears the fresh bitmap to fully transparent so the area outside the rounded rectangle
        // stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source bitmap only where the destination already has alpha, which is
        // exactly the rounded rectangle drawn just above; the order of these two draws is what
        // produces the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);

        return output;
    }

    //===========================//
    //Get rounded image with bitmap
    //===========================//
    public static Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        // Fits the longer side into 220 px and scales the shorter side to keep the ratio. A
        // 400x200 image gives ratio 2.0, so height becomes 110 and width stays 220; a 200x400
        // image gives ratio 0.5 and a 110x220 output.
        float aspectRatio = scaleBitmapImage.getWidth() /
                (float) scaleBitmapImage.getHeight();
        int width = 220;
        int height = 220;
        if (aspectRatio > 1) {
            height = (int) (width / aspectRatio);
        } else {
            width = (int) (height * aspectRatio);
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Path path = new Path();
        // The circle is centred on the output and its diameter is the shorter side, so for the
        // 220x110 case the radius is 55 around (109.5, 54.5) and the left and right ends of the
        // image are cut off. A square input yields a full 220 px disc.
        path.addCircle(((float) width - 1) / 2,
                ((float) height - 1) / 2,
                (Math.min(((float) width), ((float) height)) / 2),
                Path.Direction.CCW);

        // The clip has to be set before drawing; drawing first and clipping afterwards would leave
        // the whole rectangle visible.
        canvas.clipPath(path);

        Bitmap source = scaleBitmapImage;

        Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        Rect dstRect = new Rect(0, 0, width, height);

        // The whole source is stretched into dstRect, which has the same aspect ratio as the
        // source, so the image is resized without distortion and then masked by the circular clip.
        canvas.drawBitmap(source, srcRect, dstRect, null);

        return output;
    }

    //===========================//
    //Not client message
    //===========================//
    @SuppressLint("SetTextI18n")
    public static void showNotClientMessage(final Activity activity){

        //=====================================//
        //Get device size
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Only the height is used below, as the limit for how tall the dialog content may grow.
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        //================================//
        //Create AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflated with a null parent, so the root's layout parameters from the XML are not
        // applied; the dialog supplies its own.
        final View dialogView = inflater.inflate(R.layout.not_client_layout, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        // The no-title feature has to be requested before show() attaches the content; requesting
        // it afterwards makes the window throw instead of hiding the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //before
        // A transparent background lets the rounded or custom shape of the inflated layout show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // Dimming is applied after show() because the window's attributes are final only once
            // it is displayed; 0.9 darkens the screen behind almost completely.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.9f);
        }

        //=====================================//
        //Get max layout height
        final float maxHeight = 0.7f * height;
        //Set values according to maxHeight
        final LinearLayout linearLayoutFirst = dialogView.findViewById(R.id.linearLayoutFirst);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the content's natural
        // height with no screen limit, which is what the scale factor needs.
        linearLayoutFirst.measure(0, 0);

        //Sequence
        final float height1;
        boolean applyFactorToViews;
        float factor;

        height1 = linearLayoutFirst.getMeasuredHeight();
        // factor is the share of the natural height that fits in 70% of the screen. With a 1920 px
        // screen the limit is 1344 px; a 1600 px layout gives 0.84, and a 1000 px layout gives
        // 1.344. A measured height of 0 makes the float division yield Infinity, which also skips
        // scaling.
        factor = maxHeight / height1;

        if (factor < 1.0f) {
            applyFactorToViews = true;
        } else {
            applyFactorToViews = false;
        }

        // Only shrinking is applied: when the content already fits (factor 1 or more) the layout
        // keeps its XML sizes and nothing is enlarged.
        if (applyFactorToViews) {

            //Layouts
            final LinearLayout linearLayoutContainer = dialogView.findViewById(R.id.linearLayoutContainer);

            // Left and right padding are forced to 0 while top and bottom shrink by factor, so
            // vertical spacing scales with the text.
            linearLayoutContainer.setPadding(0,
                    (int) (linearLayoutContainer.getPaddingTop() * factor),
                    0,
                    (int) (linearLayoutContainer.getPaddingBottom() * factor));

            //Change linearLayoutContainer
            LinearLayout.LayoutParams layoutParamsLinearLayoutContainer =
                    (LinearLayout.LayoutParams) linearLayoutContainer.getLayoutParams();
            // Margins are edited on the existing LayoutParams and set back, because changing the
            // object alone does not trigger a new layout pass.
            layoutParamsLinearLayoutContainer.setMargins(layoutParamsLinearLayoutContainer.leftMargin,
                    (int) (layoutParamsLinearLayoutContainer.topMargin * factor),
                    layoutParamsLinearLayoutContainer.rightMargin,
                    (int) (layoutParamsLinearLayoutContainer.bottomMargin * factor));
            linearLayoutContainer.setLayoutParams(layoutParamsLinearLayoutContainer);

            //TextView textView1
            TextView textView1 = dialogView.findViewById(R.id.textView1);
            // Text sizes are rebuilt from fixed base values rather than read from the views; with
            // factor 0.84 this one becomes 31 * 0.84 = 26.04 sp. The bases must be kept in step
            // with the sizes in the layout XML.
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31 * factor);

            //TextView textView2
            TextView textView2 = dialogView.findViewById(R.id.textView2);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21 * factor);

            //TextView textView3
            TextView textView3 = dialogView.findViewById(R.id.textView3);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21 * factor);

            //Button buttonAskForContact
            Button buttonAskForContact = dialogView.findViewById(R.id.buttonAskForContact);
            //Change height
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) buttonAskForContact.getLayoutParams();
            // Only a fixed height in pixels scales; if the XML height is MATCH_PARENT or
            // WRAP_CONTENT (negative constants), multiplying by factor distorts those special
            // values.
            layoutParams.height = (int) (layoutParams.height * factor);
            buttonAskForContact.setLayoutParams(layoutParams);
            //Change text size
            buttonAskForContact.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22 * factor);
        }
        //============================================================//

        //Click listeners
        TextView textViewBack = dialogView.findViewById(R.id.textViewBack);
        // Closing from the back text sends nothing to the server.
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button buttonAskForContact = dialogView.findViewById(R.id.buttonAskForContact);
        // Sends the contact request, shows a blocking progress dialog while it runs, and closes
        // this dialog at once; the outcome appears later in a separate alert.
        buttonAskForContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Ask for contact
                JSONObject data = new JSONObject();
                try {
                    // numSocio defaults to an empty string when absent, so the request is still
                    // sent with an empty value.
                    data.put("numSocio", activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).
                            getString("numSocio", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringEntity entity = null;
                entity = new StringEntity(data.toString(), "UTF-8");
                // The static token is set right before the call so the request uses the token
                // saved at this moment; the default placeholder is used when none has been saved.
                RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                // Not cancelable, so the user cannot dismiss it while waiting; both onSuccess and
                // onFailure dismiss it, and each path needs that call or the screen stays blocked.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(R.string.wait_progress_dialog_message));
                progressDialog.show();
                // The callbacks use the activity captured here to show alerts, so they run after
                // this dialog is gone and rely on the activity still being usable.
                RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL, "apiLeads.php?method=leadContact", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        progressDialog.dismiss();

                        String response;
                        try {
                            // A decoding failure turns into an empty string, which then fails JSON
                            // parsing and reaches the generic error alert below.
                            response = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            response = "";
                        }

                        try {

                            JSONObject jsonObjectResponse = new JSONObject(response);
                            // The server must return successLeadContact as a numeric string and
                            // both title and message; a missing key or a non-numeric value throws
                            // and falls to the catch branch.
                            Integer successLeadContact = Integer.parseInt(jsonObjectResponse.getString("successLeadContact"));
                            String title = jsonObjectResponse.getString("title");
                            String message = jsonObjectResponse.getString("message");
                            // The server's own title and message are shown directly, whatever the
                            // success value was.
                            showAlertDialogMessage(activity, title, message);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parsing problem, including malformed JSON, is reported with the
                            // same generic communication-failure alert as a network failure.
                            showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.layout_utilities_1));
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A failed request, whatever the status code, gives the user the same
                        // alert as an unreadable response.
                        progressDialog.dismiss();
                        showAlertDialogMessage(activity, activity.getString(R.string.no_comunication), activity.getString(R.string.layout_utilities_1));
                    }
                });

                // Dismissed right after queuing the asynchronous request; the progress dialog and
                // result alert are separate windows, so they stay visible.
                dialog.dismiss();

            }
        });

    }

    //===========================//
    //Exercise info dialog
    //===========================//
    /**
     * This method is responsible for creating and displaying a dialog box that includes information pertaining to an exercise. The layout of the dialog box is inflated from the "exercise_info_dialog_new" layout file, and the tab that corresponds to the given "selectedTab" parameter is automatically selected and displayed.
     * @param activity
     * @param selectedTab
     * @param exerciseImage
     * @param exerciseVideoUrlAndThumb
     * @param exerciseExp
     * @param musculoAgonista
     */
    @SuppressLint("SetTextI18n")
    public static void showExerciseInfoDialog(final Activity activity, String selectedTab, Bitmap exerciseImage, final String[] exerciseVideoUrlAndThumb, String exerciseExp, String musculoAgonista){

        //Get device size
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Screen height sets the content container to 80% of it further down.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        //================================//
        //Create AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Same dialog setup sequence as showNotClientMessage; the title feature again has to be
        // requested before show().
        final View dialogView = inflater.inflate(R.layout.exercise_info_dialog_new, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.9f);
        }

        //================================//
        //Define element
        TextView textViewBack = dialogView.findViewById(R.id.textViewBack);
        // This measured size is not read later in the method.
        textViewBack.measure(0, 0);

        //Tab host
        //Set container height to 80% of screen
        final RelativeLayout container = dialogView.findViewById(R.id.linearLayoutContainer);
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        // Fixes the container at 80% of the screen height, so on a 2000 px screen it is 1600 px
        // tall whichever tab is showing.
        containerParams.height = (int) (height * 0.8f);
        container.setLayoutParams(containerParams);

        TabHost tabHost = dialogView.findViewById(R.id.tabHost);

        TextView textViewTituloExerciseInfo = dialogView.findViewById(R.id.textViewTituloExerciseInfo);
        // Adds the underline flag while keeping the view's existing paint flags.
        textViewTituloExerciseInfo.setPaintFlags(textViewTituloExerciseInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // A TabHost obtained with findViewById must be set up before any addTab call, otherwise
        // adding tabs throws.
        tabHost.setup();

        //Initialize components
        final ImageView imageViewZoom = dialogView.findViewById(R.id.imageViewZoom);
        final TextView textViewExp = dialogView.findViewById(R.id.textViewExp);
        final ImageButton imageViewStartDownload = dialogView.findViewById(R.id.imageViewStartDownload);
        final View viewOverlayVideo = dialogView.findViewById(R.id.viewOverlayVideo);
        final TextView textViewMuscAgonista = dialogView.findViewById(R.id.textViewMuscAgonista);
        final TextView textViewMuscSinergista = dialogView.findViewById(R.id.textViewMuscSinergista);
        final ImageView imageViewMusc = dialogView.findViewById(R.id.imageViewMusc);
        final ImageView imageViewThumb = dialogView.findViewById(R.id.imageViewThumb);

        //==============================//
        //Create and set the tabImage
        if (exerciseImage != null) {

            // Each tab is added only when its data exists, and always in the order image, video,
            // text, muscles. The first tab added becomes the current one without calling the
            // change listener, which is only registered later.
            TabHost.TabSpec tabImage = tabHost.newTabSpec("tabImage");
            tabImage.setContent(R.id.tabImage);
            tabImage.setIndicator("", activity.getResources().getDrawable(R.drawable.icon_show_image));
            tabHost.addTab(tabImage);

            //Set views
            imageViewZoom.setImageBitmap(exerciseImage);
            imageViewZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Clears any click handler so tapping the image does nothing in this tab.
            imageViewZoom.setOnClickListener(null);
        }
        //==============================//

        //==============================//
        //Check if the exerciseVideoUrlAndThumb exists
        if (exerciseVideoUrlAndThumb != null) {

            //Add tab
            TabHost.TabSpec tabVideo = tabHost.newTabSpec("tabVideo");
            // The array must hold at least two entries: index 0 is the thumbnail URL and index 1
            // is the video URL read by the click handler.
            tabVideo.setContent(R.id.tabVideo);
            tabVideo.setIndicator("", activity.getResources().getDrawable(R.drawable.icon_show_video));
            tabHost.addTab(tabVideo);
            //Change scaleMode to centerCrop to fill entire size, even if only partial of the image is show
            imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // These two are hidden again by the initial visibility block below unless the selected
            // tab is the video one.
            imageViewStartDownload.setVisibility(View.VISIBLE);
            viewOverlayVideo.setVisibility(View.VISIBLE);

            //String[] exerciseVideoUrlAndThumb
            //[0] - Thumb
            //[1] - Video

            //Thumb
            Picasso
                    .get()
                    .load(exerciseVideoUrlAndThumb[0])
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageViewThumb);

            //Play
            View.OnClickListener imageViewStartDownloadClickListener = new View.OnClickListener() {
                // Opens the video in a separate full-screen activity, passing the link and the
                // type value 2 as extras; the same listener serves the thumbnail and the play
                // button so either tap starts playback.
                @Override
                public void onClick(View v) {

                    // The application context starts an activity of the same app here, using the
                    // activity's startActivity.
                    Intent intent = new Intent(activity.getApplicationContext(), MediaFullScreen.class);
                    intent.putExtra("webViewDirectLink", exerciseVideoUrlAndThumb[1]);
                    intent.putExtra("webViewDirectLinkType", 2);
                    activity.startActivity(intent);
                    Log.d("RESTCLIENT", exerciseVideoUrlAndThumb[1]);

                }
            };
            // Shared listener: both views lead to the identical intent.
            imageViewThumb.setOnClickListener(imageViewStartDownloadClickListener);
            imageViewStartDownload.setOnClickListener(imageViewStartDownloadClickListener);

        }
        //==============================//

        //==============================//
        //Check if the exerciseExp exists
        if (exerciseExp != null) {
            // The literal text "null" is treated like an empty explanation, so no text tab is
            // added for either.
            if (!exerciseExp.equals("null") && !exerciseExp.equals("")) {

                //Add tab
                TabHost.TabSpec tabExp = tabHost.newTabSpec("tabExp");
                tabExp.setContent(R.id.tabExp);
                tabExp.setIndicator("", activity.getResources().getDrawable(R.drawable.text_icon));
                tabHost.addTab(tabExp);

                // The text tab is added only for a non-empty value other than "null", and only
                // then is the text set.
                textViewExp.setText(exerciseExp);
            }
        }
        //==============================//

        //==============================//
        //Check if the musculoAgonista exists
        if (musculoAgonista != null) {

            //Add tab
            TabHost.TabSpec tabWork = tabHost.newTabSpec("tabWork");
            tabWork.setContent(R.id.tabWork);
            tabWork.setIndicator("", activity.getResources().getDrawable(R.drawable.physical_condiction_icon_goals));
            tabHost.addTab(tabWork);

            //Change left icon (red point) to textViewMuscAgonista
            LayoutUtilities.setLeftDrawable(activity, textViewMuscAgonista, R.drawable.red_point, 20);

            //Get sinergistaResID and imageResID
            int[] sinergistaResIDAndImageResID = getMusculoSinergistaAndImage(activity, musculoAgonista);

            // The muscle name is shown as given, while the secondary muscle and image come from
            // getMusculoSinergistaAndImage, where 0 means none.
            textViewMuscAgonista.setText(musculoAgonista);

            //textViewMuscSinergista
            if (sinergistaResIDAndImageResID[0] != 0) {
                // The array holds a string resource ID, so the int overload of setText loads the
                // localised string.
                textViewMuscSinergista.setText(sinergistaResIDAndImageResID[0]);
                //Change left icon (green point) to textViewMuscSinergista
                LayoutUtilities.setLeftDrawable(activity, textViewMuscSinergista, R.drawable.green_point, 20);
            } else {
                // Hidden here when there is no secondary muscle; the tab listener later makes it
                // visible again on every switch to the muscles tab, with its empty text.
                textViewMuscSinergista.setVisibility(View.GONE);
            }

            //imageViewMusc
            if (sinergistaResIDAndImageResID[1] != 0) {
                imageViewMusc.setImageResource(sinergistaResIDAndImageResID[1]);
            } else {
                imageViewMusc.setVisibility(View.GONE);
            }

        }
        //==============================//

        //==============================//
        //Change content of tabs
        float density = activity.getResources().getDisplayMetrics().density;

        // Converts dp by truncation, not rounding: at density 3.0 the icon is 120 px and the top
        // padding 45 px.
        int tabHostIconSize = (int) (40 * density);
        int tabHostIconPadding = (int) (15 * density);

        // Runs after all tabs are added, so the count is the number of tabs actually created (0 to
        // 4).
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_host_3);

            // Assumes each default tab indicator is a LinearLayout whose first child is the icon
            // inflated as an AppCompatImageView; a different indicator layout would make this cast
            // throw.
            AppCompatImageView image = (AppCompatImageView) ((LinearLayout) tabHost.getTabWidget().getChildAt(i)).getChildAt(0);
            image.setLayoutParams(new LinearLayout.LayoutParams(tabHostIconSize, tabHostIconSize));
            image.setPadding(0, tabHostIconPadding, 0, 0);
        }
        //==============================//

        //==============================//
        //All views control
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // On every change all optional views are hidden first and then only the group for the
            // new tab is shown, so views never pile up across tabs. Unknown tab IDs leave
            // everything hidden and the title unchanged.
            @Override
            public void onTabChanged(String tabId) {

                //Hide views
                imageViewZoom.setVisibility(View.GONE);
                // The video overlay is hidden here and is not turned back on by any branch of this
                // listener.
                textViewExp.setVisibility(View.GONE);
                imageViewStartDownload.setVisibility(View.GONE);
                viewOverlayVideo.setVisibility(View.GONE);
                textViewMuscAgonista.setVisibility(View.GONE);
                textViewMuscSinergista.setVisibility(View.GONE);
                imageViewMusc.setVisibility(View.GONE);
                imageViewThumb.setVisibility(View.GONE);

                //Show views
                if (tabId.equals("tabImage")) {

                    //Set view visibility and text according to the selected tabHost
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_2);
                    // Each branch also sets the title text, since one title view is shared by all
                    // tabs.
                    imageViewZoom.setVisibility(View.VISIBLE);

                } else if (tabId.equals("tabVideo")) {

                    //Set view visibility and text according to the selected tabHost
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_3);
                    imageViewThumb.setVisibility(View.VISIBLE);
                    imageViewStartDownload.setVisibility(View.VISIBLE);

                } else if (tabId.equals("tabExp")) {

                    //Set view visibility and text according to the selected tabHost
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_4);
                    textViewExp.setVisibility(View.VISIBLE);

                } else if (tabId.equals("tabWork")) {

                    //Set view visibility and text according to the selected tabHost
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_5);
                    textViewMuscAgonista.setVisibility(View.VISIBLE);
                    textViewMuscSinergista.setVisibility(View.VISIBLE);
                    imageViewMusc.setVisibility(View.VISIBLE);

                }

            }
        });
        //==============================//

        //Initial visibility for the selected tab
        imageViewZoom.setVisibility(View.VISIBLE);
        // Sets up the same view groups as the listener by hand, because setCurrentTabByTag does
        // not fire the listener when the requested tab is already current, such as the first tab
        // added. selectedTab must be non-null, as equals is called on it.
        textViewExp.setVisibility(View.GONE);
        imageViewStartDownload.setVisibility(View.GONE);
        viewOverlayVideo.setVisibility(View.GONE);
        textViewMuscAgonista.setVisibility(View.GONE);
        textViewMuscSinergista.setVisibility(View.GONE);
        imageViewMusc.setVisibility(View.GONE);
        imageViewThumb.setVisibility(View.GONE);

        // Same branch order and tab IDs as the listener; the tags must match the ones passed to
        // newTabSpec above.
        if (selectedTab.equals("tabImage")) {

            //Set view visibility and text according to the selected tabHost
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_2);
            imageViewZoom.setVisibility(View.VISIBLE);

        } else if (selectedTab.equals("tabVideo")) {

            //Set view visibility and text according to the selected tabHost
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_3);
            imageViewThumb.setVisibility(View.VISIBLE);
            imageViewStartDownload.setVisibility(View.VISIBLE);

        } else if (selectedTab.equals("tabExp")) {

            //Set view visibility and text according to the selected tabHost
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_4);
            textViewExp.setVisibility(View.VISIBLE);

        } else if (selectedTab.equals("tabWork")) {

            //Set view visibility and text according to the selected tabHost
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_5);
            textViewMuscAgonista.setVisibility(View.VISIBLE);
            textViewMuscSinergista.setVisibility(View.VISIBLE);
            imageViewMusc.setVisibility(View.VISIBLE);

        }

        //Set the currentTabByTag
        tabHost.setCurrentTabByTag(selectedTab);

        //================================//
        //Click text view back
        textViewBack.setOnClickListener(new View.OnClickListener() {
            // Dismissing discards the dialog and its tab state; nothing is saved.
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    //===========================//
    //Show AlertDialog
    //===========================//
    public static void showAlertDialogMessage(Activity activity, String title, String message){

        // Uses the framework AlertDialog, not the support one used by the other dialogs, with the
        // default window styling.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(activity);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The empty handler is enough to close the dialog, because tapping a dialog button
        // dismisses it by default.
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        //display
        alertDialog.create().show();

    }

    //===========================//
    //Get musculoSinergista + muscle image
    //===========================//
    private static int[] getMusculoSinergistaAndImage(Activity activity, String muscAgonista){

        // Index 0 is a string resource ID for the secondary muscle and index 1 a drawable ID for
        // the body image; 0 in either slot means none, and callers hide the matching view in that
        // case.
        int[] sinergistaResIDAndImageResID = new int[2];
        sinergistaResIDAndImageResID[0] = 0;
        sinergistaResIDAndImageResID[1] = 0;

        // Matches against localised resource strings, so the input has to be in the current
        // language and match exactly, including case. For example, the dorsal string yields the
        // biceps string and the dorsal body image; unmatched names return {0, 0}.
        if (muscAgonista.equals(activity.getString(R.string.peitoral))) {
            sinergistaResIDAndImageResID[0] = R.string.triceps;
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_peito;
        } else if (muscAgonista.equals(activity.getString(R.string.dorsal))) {
            sinergistaResIDAndImageResID[0] = R.string.biceps;
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_dorsal;
        } else if (muscAgonista.equals(activity.getString(R.string.lombares))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_lombares;
        } else if (muscAgonista.equals(activity.getString(R.string.ombros))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_deltoide;
        } else if (muscAgonista.equals(activity.getString(R.string.trapezios))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_trapezios;
        } else if (muscAgonista.equals(activity.getString(R.string.gemeos))) {
            sinergistaResIDAndImageResID[0] = R.string.solear;
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_gemeos;
        } else if (muscAgonista.equals(activity.getString(R.string.abdominais))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_abdominal_superior;
        } else if (muscAgonista.equals(activity.getString(R.string.triceps))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_triceps;
        } else if (muscAgonista.equals(activity.getString(R.string.biceps))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_biceps;
        } else if (muscAgonista.equals(activity.getString(R.string.quadriceps))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_quadriceps;
        } else if (muscAgonista.equals(activity.getString(R.string.adutores))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_adutores;
        } else if (muscAgonista.equals(activity.getString(R.string.abdutores))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_abdutores;
        } else if (muscAgonista.equals(activity.getString(R.string.biceps_fem))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_biceps_femurais;
        } else if (muscAgonista.equals(activity.getString(R.string.gluteos))) {
            sinergistaResIDAndImageResID[1] = R.drawable.corpo_humano_gluteos;
        }

        // Only three names fill both slots; the others set just the image.
        return sinergistaResIDAndImageResID;
    }

    //===========================//
    //Set dynamic padding
    //===========================//
    public static void setDynamicPaddingWidthFixedWidth(Context context, final TextView textView, int viewWidth){

        // Top and bottom padding are kept and only the horizontal padding is recalculated.
        int paddingTop = textView.getPaddingTop();
        int paddingBottom = textView.getPaddingBottom();

        //Given a dynamic size for the text view, find spaces on both sides to this size maintain the proportion of the view
        textView.setPadding(0, paddingTop, 0, paddingBottom);

        //Get width after for set 0 padding
        textView.measure(0, 0);
        // Horizontal padding is first reset to 0 so the measurement gives the bare text width;
        // measure(0, 0) measures it with no width limit.
        int textViewWidth = textView.getMeasuredWidth();
        // viewWidth is in dp and the result is in pixels: 100 dp at density 2.0 is 200 px, and
        // text measuring 120 px leaves (200 - 120) / 2 = 40 px on each side. Integer division
        // drops an odd leftover pixel, and text wider than the target gives negative padding.
        int padding = (LayoutUtilities.dp2px(context, viewWidth) - textViewWidth) / 2;
        //Set padding to ratioTextView
        textView.setPadding(padding, paddingTop, padding, paddingBottom);

    }

    //===========================//
    //showNPSInquiry inquiry
    //===========================//
    @SuppressLint("SetJavaScriptEnabled") @SuppressWarnings("deprecation")
    public static void showNPSInquiry(final Activity activity, final int idQuestionariosNPS, int idTipoQuestionario){

        //Shared preferences
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        //Get current inquiry link
        StringBuilder builder = new StringBuilder(ConstantsNew.URL_INQUIRY);
        // The URL is a chain of path segments: member number, the letter c, questionnaire type,
        // questionnaire ID, fixed 6, fixed 1, then the access token. With member 123, type 2 and
        // ID 45 the part after the base is 123/c/2/45/6/1/ followed by the token.
        builder.append(sharedPreferences.getString("numSocio", "")).append("/");
        builder.append("c").append("/");
        builder.append(idTipoQuestionario).append("/");
        builder.append(idQuestionariosNPS).append("/");
        //new nps, so level is equal to 6
        builder.append(6).append("/");
        //new nps, so page is equal to 1
        builder.append(1).append("/");
        // An empty token or member number still produces a URL, just with an empty segment.
        builder.append(sharedPreferences.getString("accessToken", ""));
        //Final nps inquiry url
        final String npsInquiryUrl = builder.toString();
        //======================================//

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        //================================//
        //Create AlertDialog
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(activity);
        LayoutInflater builderDialogInflater = LayoutInflater.from(activity);
        // Focusable so that the hidden EditText and the WebView inside can take keyboard focus.
        final View builderDialogView = builderDialogInflater.inflate(R.layout.nps_inquiry, null);
        builderDialogView.setFocusable(true);
        builderDialog.setView(builderDialogView);
        final AlertDialog dialog = builderDialog.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
        // Resize mode shrinks the dialog when the keyboard opens, so the questionnaire fields stay
        // visible above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.9f);
        }
        //================================//

        //Main layout minimumHeight
        LinearLayout linearLayoutFirst = builderDialogView.findViewById(R.id.linearLayoutFirst);
        // Forces the content to at least the full screen height, so the dialog covers the screen
        // while the page loads.
        linearLayoutFirst.setMinimumHeight(height);

        //Inquiry webView
        final WebView webView = builderDialogView.findViewById(R.id.webView);
        final EditText editText = builderDialogView.findViewById(R.id.editText);
        // The EditText is never shown; it only serves as a focus target so the soft keyboard can
        // be opened for the page.
        editText.setVisibility(View.GONE);
        // Kept hidden until onPageFinished, so a blank or half-loaded page is never visible.
        webView.setVisibility(View.GONE);
        // JavaScript has to be on, since the page reports back to the app through console messages
        // handled below; caching is disabled so every open fetches the current questionnaire.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A fully transparent background lets the dialog's dim show through around the page
        // content.
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every link the page follows is loaded inside this WebView instead of handing it
                // to a browser.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires for every finished page, including redirects, and only ever makes the view
                // visible.
                webView.setVisibility(View.VISIBLE);
            }
        });

        // Console messages act as the page-to-app signal channel: one exact text opens the
        // keyboard, and any other message closes the questionnaire.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                // Must match exactly; console text with extra spaces or other wording takes the
                // closing branch.
                if (cm.message().toString().equals("openKeyboardAndroid")) {

                    try {
                        editText.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Failures while opening the keyboard are swallowed, so the questionnaire
                        // stays open even if the keyboard does not appear.
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    } catch (Exception e) {
                        //Nothing
                    }

                } else {

                    //Reset idQuestionariosNPS
                    sharedPreferences.edit().remove("idQuestionariosNPS").apply();
                    //Reset idTipoQuestionarioNPS
                    sharedPreferences.edit().remove("idTipoQuestionarioNPS").apply();
                    // Both pending-questionnaire keys are cleared before closing, so any console
                    // output other than the keyboard signal ends the questionnaire as completed.
                    dialog.dismiss();

                }

                // Returning true marks the message as handled, so it is not also passed to the
                // default console logging.
                return true;
            }
        });

        //Carregando o html na WebView
        final Handler handlerWebView = new Handler();
        // The Handler binds to the looper of the calling thread, so this method must run on the UI
        // thread; posting defers the load until after the current message, when the dialog is
        // already showing.
        handlerWebView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(npsInquiryUrl);
            }
        });
        //================================//

        //Click listeners
        final TextView textViewBack = builderDialogView.findViewById(R.id.textViewBack);
        // Closing from back keeps both stored questionnaire keys, unlike the ignore action and the
        // page's closing message.
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView textViewIgnore = builderDialogView.findViewById(R.id.textViewIgnore);
        // Removes only idQuestionariosNPS, leaves idTipoQuestionarioNPS in place, tells the server
        // to stop notifying about this questionnaire, and closes the dialog without waiting for
        // the reply.
        textViewIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Reset idQuestionariosNPS
                sharedPreferences.edit().remove("idQuestionariosNPS").apply();
                //Force notification to ignore this inquiry
                JSONObject data = new JSONObject();
                try {
                    // The questionnaire ID is sent as a JSON number under fk_idQuestionarios.
                    data.put("fk_idQuestionarios", idQuestionariosNPS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringEntity entity = null;
                entity = new StringEntity(data.toString(), "UTF-8");
                // Token is refreshed from preferences right before the call, as in the contact
                // request.
                RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL, "apiInquiries.php?method=ignoreNPSInquiryNotification", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        //Read response
                        try {
                            // The decoded body is discarded; success and failure both end
                            // silently, with no message to the user.
                            new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        //Nothing
                    }
                });

                // Dismissed immediately; the server call continues in the background.
                dialog.dismiss();

            }
        });

    }

    //===========================//
    //Encode and decode UTF 8 MB4 string
    //===========================//
    private static final Pattern UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
    /**
     * Backslash followed by exactly three octal digits, read in the second decoding pass.
     * UNICODE_HEX_PATTERN above matches a backslash, the letter u and exactly four hex digits, in
     * either case.
     */
    private static final Pattern UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})");
    /**
     * Returns the same string object when the switch is 1 or when every character is plain ASCII,
     * so the common case builds nothing.
     */
    public static String encodeToNonLossyAscii(String input) {

        if (emojiIndisponivel == 1)
            return input;

        // Encode an input string into a non lossy ascii, by converting any
        // characters above 0xFF to \\u[UNICODE_HEX_CODE], for example:
        //      \\uD83D

        if (Charset.forName("US-ASCII").newEncoder().canEncode(input)) {
            // Pure ASCII input passes through untouched, so encoding it is free and reversible.
            return input;
        } else {
            // Works on UTF-16 chars, not code points, so a character outside the basic plane such
            // as an emoji is written as its two surrogate halves, each as its own escape.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                // Characters below 0x100, including Latin-1 letters such as é at 0xE9, are copied
                // unchanged even though they are not ASCII.
                if (c < 0x80) {
                    sb.append(c);
                } else {
                    if (c < 0x100) {
                        sb.append(c);
                    } else {
                        String cString = String.format("%04x", (int) c);
                        sb.append("\\u").append(cString);
                    }
                }
            }

            return sb.toString();
        }
    }
    /**
     * Undoes encodeToNonLossyAscii in two passes, hex escapes first and then octal escapes; when
     * the switch is 1 the input is returned as is.
     */
    public static String decodeFromNonLossyAscii(String input) {

        if (emojiIndisponivel == 1)
            return input;

        // Return back the original input string, by converting the encoded
        // \\u[HEX_CODE] or \\[OCT_CODE] back to the proper unicode chars
        Matcher matcher = UNICODE_HEX_PATTERN.matcher(input);
        // Sized to the input length since decoding only shortens the text: each six-character
        // escape becomes one char.
        StringBuffer sb = new StringBuffer(input.length());
        while (matcher.find()) {
            String ch = Character.toString((char) Integer.parseInt(matcher.group(1), 16));
            matcher.appendReplacement(sb, ch);
        }
        // Copies the text after the last match; without it everything after the final escape would
        // be lost.
        matcher.appendTail(sb);

        input = sb.toString();
        // The octal pass runs on the already hex-decoded text, so a three-digit octal escape such
        // as \101 becomes A.
        matcher = UNICODE_OCT_PATTERN.matcher(input);
        sb = new StringBuffer(input.length());
        while (matcher.find()) {
            String ch = Character.toString((char) Integer.parseInt(matcher.group(1), 8));
            matcher.appendReplacement(sb, ch);
        }
        matcher.appendTail(sb);

        // Text with no escapes comes back equal to the input, since appendTail copies it whole.
        return sb.toString();
    }

}
