/*
 * Shows the app's main menu as a grid of tiles, one per title in MenuTitles.menuToShow, and
 * returns the tapped tile's title to the calling activity through setResult before finishing.
 * onCreate reads badge counts and plan details from the "com.virtualgym" SharedPreferences and the
 * intent extras, and fills the header texts. It then starts DownloadFilesTask to fetch the member
 * photo and calls configureGridLayout, which builds the tiles from arrayButtons. DownloadFilesTask
 * stores the bitmap in a shared field on its worker thread. On the UI thread it saves the bitmap
 * through ImageSaver and shows it clipped to a circle by getRoundedShape. onResume and logout send
 * the user back to the login screen when there is no module to show.
 */
package com.belvidex.FitnessFactory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.MenuTitles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Back presses are ignored, so the activity ends only through a tile tap (callOnActivityResult) or
 * logout. The caller reads the chosen title from the result extra "result_selected_item".
 */
public class VirtualGymMenu extends AppCompatActivity {

    /**
     * This Activity is the Menu of the application
     * In this activity we can control which buttons to show
     */

    private TextView nomeGestorCliente, codigo, dataFinalPlanoTreino;
    /**
     * Badge counts are read as strings from preferences, with a default of "0".
     * configureGridLayout hides a badge only when its value is exactly "0", and sizes the badge
     * text by digit count.
     */
    private String numNotificacoes;
    private String numQuestionarios;
    private ImageView photo;
    /**
     * Written by DownloadFilesTask.doInBackground on a worker thread and read in onPostExecute on
     * the UI thread. It stays null when the download or decoding fails.
     */
    private Bitmap getImageOfUser;
    /**
     * Member number from preferences (default empty). It is used as the photo file name in the
     * download URL.
     */
    private String numSocio;
    private String numUnreadedPlans;


    /**
     * Plan details copied from the intent extras. Each one stays null when its key is absent.
     */
    private String nomePlano, dataFinalizacaoPlano, tipoPlanoTreino, esquema;

    private LinearLayout linearLayoutCamposMenu, linearLayoutCodigo;

    /**
     * Module titles in display order. configureGridLayout makes one tile for each entry.
     */
    public ArrayList<String> arrayButtons;

    private TextView numeroNot;

    private LinearLayout linearLayoutNotifications;

    private TextView labelNumberOfNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait and tablets keep free rotation. onResume repeats this
        // check.
        if (!ConstantsNew.tablet)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.menu);
        getSupportActionBar().hide();

        // All menu state is kept in this private preferences file. logout also edits it, removing
        // "mTitle".
        SharedPreferences prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        numNotificacoes = prefs.getString("numNotificacoes", "0");

        numQuestionarios = prefs.getString("numInquiries","0");

        numUnreadedPlans = prefs.getString("numUnreadedPlans","0");

        int openNPSOnLogin = prefs.getInt("openNPSOnLogin", 0);

        // The NPS inquiry opens only when the flag is 1 and both ids are stored. Because
        // contains() is checked first, the -1 defaults are never returned here.
        if (openNPSOnLogin == 1 && prefs.contains("idQuestionariosNPS") && prefs.contains("idTipoQuestionarioNPS")) {

            //abre a página do NPS
            LayoutUtilities.showNPSInquiry(this, prefs.getInt("idQuestionariosNPS", -1), prefs.getInt("idTipoQuestionarioNPS", -1));

        }

        photo = (ImageView) this.findViewById(R.id.imageViewPhotoOfUser);

        numSocio = prefs.getString("numSocio", "");

        // createFile here only builds a File object for the Users folder. The folder itself is
        // made later, when save calls getAlbumStorageDir.
        final ImageSaver imagePath = new ImageSaver(getBaseContext());
        imagePath.setFileName("temp.jpg");
        imagePath.setDirectoryName("" +
                Environment.getExternalStorageDirectory()
                + "/GymApp - Club" + "/Users");
        imagePath.createFile();

        // Runs the photo download off the UI thread. The header photo is filled in onPostExecute,
        // which may happen after the grid is built.
        new DownloadFilesTask().execute();

        nomeGestorCliente = (TextView) findViewById(R.id.textViewGestorCliente);
        dataFinalPlanoTreino = (TextView) findViewById(R.id.textViewDataFinalPlano);
        codigo = findViewById(R.id.textViewCodigo);
        linearLayoutCodigo = findViewById(R.id.linearLayoutCodigo);
        linearLayoutCamposMenu = findViewById(R.id.linearLayoutCamposMenu);

        String lastPlanO = prefs.getString("LastTrainingPlanMenu", "");
        String lastPlanDateO = prefs.getString("LastTrainingPlanDateMenu", "");

        String testGestor = prefs.getString("gestorClienteMenu", "");

        // The literal text "null" is treated like an empty value, so it falls back to the default
        // grid_menu_1 label.
        if (!testGestor.equals("") && !testGestor.equals("null"))
        {
            nomeGestorCliente.setText(prefs.getString("gestorClienteMenu", getString(R.string.grid_menu_1)).toUpperCase());
        } else
            {
                nomeGestorCliente.setText(R.string.grid_menu_1);
            }

        // Status 6 hides the manager-and-code row. 6 is also the default when the key is missing.
        if (prefs.getInt("fk_idStatusClientes", 6) == 6) {
            findViewById(R.id.linearLayoutGestAndCod).setVisibility(View.GONE);
        }

        //Get Training Plan name, tipo and esquema
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("nomePlano"))
            {
                nomePlano = extras.getString("nomePlano");
            }
            if (extras.containsKey("dataFinalizacaoPlano"))
            {
                dataFinalizacaoPlano = extras.getString("dataFinalizacaoPlano");
            }
            if (extras.containsKey("tipoPlanoTreino"))
            {
                tipoPlanoTreino = extras.getString("tipoPlanoTreino");
            }
            if (extras.containsKey("esquema"))
            {
                esquema = extras.getString("esquema");
            }
        }

        // The plan summary needs both a stored last-plan name and a stored date. The type is then
        // mapped from grid_menu_4 to grid_menu_2 and from grid_menu_5 to grid_menu_3 before
        // display.
        if (!lastPlanO.equals("") && !lastPlanDateO.equals("")) {

            if (tipoPlanoTreino.equals(getString(R.string.grid_menu_4))) {
                tipoPlanoTreino = getString(R.string.grid_menu_2);
            } else if (tipoPlanoTreino.equals(getString(R.string.grid_menu_5))) {
                tipoPlanoTreino = getString(R.string.grid_menu_3);
            }

            StringBuilder dataPlanoTreino;

            // Builds two lines: the type, then an optional esquema part, the plan name and the end
            // date. Example with esquema "3": type, newline, grid_menu_6 + "3 | ", grid_menu_7 +
            // name + " | " + date.
            dataPlanoTreino = new StringBuilder();
            dataPlanoTreino.append(tipoPlanoTreino);
            dataPlanoTreino.append("\n");

            try {
                // The esquema is only shown when it is a number other than 0
                if (Integer.parseInt(esquema) != 0) {
                    dataPlanoTreino.append(getString(R.string.grid_menu_6)).append(esquema);
                    dataPlanoTreino.append(" | ");
                }
            } catch (Exception er) {
            }

            dataPlanoTreino.append(getString(R.string.grid_menu_7)).append(nomePlano);
            dataPlanoTreino.append(" | ").append(dataFinalizacaoPlano);
            dataFinalPlanoTreino.setText(dataPlanoTreino.toString());

        } else {
            //Check if SharedPreferences have previous saved plans
            if (prefs.contains("numEsquema") && prefs.contains("id_planoTreino"))
                dataFinalPlanoTreino.setText(R.string.grid_menu_9);
            else
                {
                // grid_menu_9 means plan ids are stored without a last-plan name and date.
                // grid_menu_8 covers the case with no plan data at all.
                dataFinalPlanoTreino.setText(R.string.grid_menu_8);
                }
        }

        // The code row is always hidden, whatever the status check above decided for the outer
        // row.
        linearLayoutCodigo.setVisibility(View.GONE);

        linearLayoutCamposMenu.setWeightSum(2);

        arrayButtons = new ArrayList<>();

        //get ARRAY of modules
        ///////////////////////////
        String arrayPrefs = prefs.getString("arrayModulos", null);
        String[] arrayPrefsNeworder;
        ArrayList<String> listaNeworder;
        Gson gson = new Gson();
        // Gson turns the JSON text stored under "arrayModulos" into a String array, which
        // Arrays.asList wraps before it is copied into an ArrayList.
        arrayPrefsNeworder = gson.fromJson(arrayPrefs, String[].class);
        listaNeworder = new ArrayList<>(Arrays.asList(arrayPrefsNeworder));
        ///////////////////////////

        // menuToShow has the modules to show
        for (String s : MenuTitles.menuToShow){
            // Copying keeps menuToShow order, and that order sets tile placement: left to right,
            // then top to bottom.
            arrayButtons.add(s);
        }

        // Must run after arrayButtons is filled, because the grid is built only from that list.
        configureGridLayout();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (! ConstantsNew.tablet)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A null menuToShow skips this check. An empty one logs out and returns, so logout is not
        // started a second time by the grid check below.
        if (MenuTitles.menuToShow != null && MenuTitles.menuToShow.size() == 0)
        {
            logout();
            return;
        }

        GridLayout layout = findViewById(R.id.mainGridLayout);

        // An empty grid means arrayButtons had no titles, so the user is sent back to login.
        if (layout.getChildCount() == 0)
        {
            logout();
        }

    }

    /**
     * Resets session state in three places (the plan singleton, the "mTitle" preference and the
     * firstTimeMenu flag), then opens the login activity.
     */
    private void logout()
    {
        //invalidates previous user plan
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

        // apply() writes to disk asynchronously, but the in-memory preferences already lack the
        // key once it returns.
        getSharedPreferences("com.virtualgym", MODE_PRIVATE).edit().remove("mTitle").apply();

        ConstantsNew.firstTimeMenu = true;
        Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

        // Clears the activities above the login
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Starting Login Activity
        finish();
        // finish() only marks this activity to close, so startActivity still runs. CLEAR_TOP
        // removes any activities above an existing login instance in the task.
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Do not allow for Back Pressed
    }

    //Downloads the user photo
    @SuppressLint("StaticFieldLeak")
    private class DownloadFilesTask extends AsyncTask<Void, Void, Void>{

        /**
         * Fetches <numSocio>.jpg over HTTPS and decodes it into getImageOfUser. The nested finally
         * blocks close the stream and then disconnect, even when decoding throws. Any IOException
         * is printed and the field keeps its old value.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                String url = "https://cdn.gym-media.example/app/images/club/users/" + numSocio + ".jpg";
                URL urlv = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlv.openConnection();
                try {
                    InputStream inputStream = connection.getInputStream();
                    try {
                        // decodeStream returns null for data that is not an image. onPostExecute
                        // treats that the same as a failed download.
                        getImageOfUser = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    connection.disconnect();
                }
            }
            catch (MalformedURLException e){
                e.printStackTrace();
            }
            catch (IOException e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after the download, so the photo view can be updated here. Without
         * a bitmap, the photo view is left unchanged.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (getImageOfUser != null){
                final ImageSaver imagePath = new ImageSaver(getBaseContext());
                imagePath.setFileName("temp.jpg");
                imagePath.setDirectoryName("" +
                        Environment.getExternalStorageDirectory()
                        + "/GymApp - Club" + "/Users");
                // Saves the original bitmap, not the rounded one, under the name temp.jpg in the
                // Users folder.
                imagePath.save(getImageOfUser);
                photo.setImageBitmap(getRoundedShape(getImageOfUser));
            }
        }

    }

    //SaveImage Files
    public class ImageSaver {

        private Context context;
        private String directoryName = Environment.getExternalStorageDirectory() + "/GymApp - Club" + "/Users";
        private String fileName = "media.jpg";
        /**
         * Selects the createFile branch. save forces it to true, so only save creates the folder
         * on disk.
         */
        private boolean external;

        public ImageSaver(Context context){
            this.context = context;
        }

        /**
         * Setters return this so that calls can be chained.
         */
        public ImageSaver setFileName(String fileName){
            this.fileName = fileName;
            return this;
        }

        public ImageSaver setExternal(boolean external){
            this.external = external;
            return this;
        }

        public ImageSaver setDirectoryName(String directoryName){
            this.directoryName = directoryName;
            return this;
        }


        /**
         * Writes the bitmap as PNG data to the file given by createFile. PNG is lossless, so the
         * quality value of 100 is ignored. Errors are printed, and the stream is closed in finally
         * only if it was opened.
         */
        public void save(Bitmap bitmapImage){
            FileOutputStream fos = null;
            try {
                // Forces the branch that runs mkdirs, so the folder is created before the stream
                // opens.
                external = true;
                fos = new FileOutputStream(createFile());
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Both branches resolve to GymApp - Club/Users under the external storage root, and only
         * the external branch also creates the folder. The method returns a File object and
         * creates no file on disk.
         */
        private File createFile(){
            File directory;
            if(external){
                directory = getAlbumStorageDir(this.directoryName);
            }
            else
            {
                directory = new File(Environment.getExternalStorageDirectory(), "GymApp - Club/Users");
            }
            return new File(directory, fileName);
        }

        private File getAlbumStorageDir(String albumName) {
            // Users folder on the external storage; the given name is not used
            File file = new File(Environment.getExternalStorageDirectory(), "GymApp - Club/Users");
            // mkdirs() returns false both when the folder already exists and when it cannot be
            // made, so the log line also appears on every call after the first. mkdir() is a
            // second attempt that covers a single missing level.
            if (!file.mkdirs()) {
                Log.i("ImageSaver", "Directory not created");
                file.mkdir();
            }
            return file;
        }

        /**
         * Writable only when the state is MEDIA_MOUNTED. Read-only media count as readable but not
         * as writable.
         */
        public boolean isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
        }

        public boolean isExternalStorageReadable() {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }

        /**
         * Reads the file at createFile's path and returns null when it is missing, unreadable or
         * not decodable. Unlike save, it does not set external, so while external is false it
         * never creates the folder.
         */
        public Bitmap load(){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(createFile());
                Bitmap b = BitmapFactory.decodeStream(fis);
                return b;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    /**
     * Scales the image to 220 px wide, keeping its aspect ratio, and clips it to the largest
     * centred circle. Example, 300x400: ratio 0.75 gives a 220x293 target, and the circle has
     * centre (109.5, 146) and radius 110, so the top and bottom are cut away.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = 220;
        int targetHeight = 220;

        float widthTemp = scaleBitmapImage.getWidth();
        float heightTemp = scaleBitmapImage.getHeight();
        float dimensaoRatio = widthTemp/heightTemp;

        // Every bitmap has a width and height of at least 1, so the ratio is positive and this
        // branch always runs.
        if (dimensaoRatio > 0)
        {
            targetWidth = 220;
            targetHeight = (int) (targetWidth / dimensaoRatio);
        }
        else
        {
            targetHeight = 220;
            targetWidth = (int) (targetHeight * dimensaoRatio);
        }

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        // Clipping before drawing limits the drawn pixels to the circle. Outside it, the new
        // ARGB_8888 bitmap stays transparent.
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        // The source rect is the whole image and the target rect is the whole output, so the image
        // is scaled to fit rather than cropped before clipping.
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }

    /**
     * Returns the tile title to the activity that started this one: RESULT_OK with the title in
     * "result_selected_item", then finish().
     */
    private void callOnActivityResult(String column){

        Intent resultIntent = new Intent();

        resultIntent.putExtra("result_selected_item", column);

        setResult(Activity.RESULT_OK, resultIntent);

        finish();

    }

    /**
     * Rebuilds the grid from arrayButtons. It picks 2 or 4 columns by screen size, then inflates
     * one square tile per title. Each tile gets a shaded background, an icon, a label, an optional
     * badge and a click listener that returns the title.
     */
    public void configureGridLayout(){

        LayoutInflater mainInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final GridLayout gridLayout = (GridLayout) this.findViewById(R.id.mainGridLayout);

        int horizontalMarginForisc = 25;
        int verticalMarginForisc = 15;

        // Masked screen size class. LARGE and XLARGE screens (>= LARGE) get four columns and
        // doubled margins.
        int ratio = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        int columns = 2;

        if (ratio >= Configuration.SCREENLAYOUT_SIZE_LARGE){

            columns = 4;
            horizontalMarginForisc = 50;
            verticalMarginForisc = 30;

        }

        // Clears earlier tiles so that a second call does not add duplicates.
        gridLayout.removeAllViews();

        gridLayout.setColumnCount(columns);

        // rows counts the tile's position within the current row (1..columns).
        // dividirBackgroundColor is the current row's alpha, in percent.
        int rows = 1;
        int dividirBackgroundColor = 90;

        boolean decrementar = true;

        for(String s : arrayButtons) {

            View v = mainInflater.inflate(R.layout.main_grid_layout, null);

            final LinearLayout backgroundDrawableColor = v.findViewById(R.id.linearLayoutBackground);


            ViewGroup.LayoutParams params = backgroundDrawableColor.getLayoutParams();


            // When rows passes columns, a new row starts and the shade steps by 20, bouncing
            // between 90 and 50: at 90 it starts going down, at 50 it starts going up. With 2
            // columns, tiles 1-2 get 90, 3-4 get 70, 5-6 get 50, 7-8 get 70 and 9-10 get 90.
            if (dividirBackgroundColor == 90) {
                decrementar = false;
            } else if (dividirBackgroundColor == 50) {
                decrementar = true;
            }

            if (decrementar && rows > columns) {
                rows = 1;
                dividirBackgroundColor += 20;
            } else {
                if (!decrementar && rows > columns) {
                    rows = 1;
                    dividirBackgroundColor -= 20;
                }
            }

            double percentagem = dividirBackgroundColor / 100.0;


            int maxColor = 255;
            // 90, 70 and 50 percent give alpha 230, 179 and 128, which are e6, b3 and 80 in hex.
            // All are two digits.
            int defaultColor = Math.round((float) (percentagem * maxColor));

            // Gives # + two alpha digits + gymColor. parseColor accepts this only as #AARRGGBB, so
            // gymColor must be six hex digits.
            String hex = "#" + Integer.toHexString(defaultColor) + getResources().getString(R.string.gymColor);

            backgroundDrawableColor.setBackgroundColor(Color.parseColor(hex.toUpperCase()));

            // square cells sized to fill the screen width
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Square side is the screen width minus (columns + 1) margins, divided by columns.
            // Example: 1080 px with 2 columns and margin 25 gives (1080 - 75) / 2 = 502.
            params.height = params.width = (size.x - (columns + 1) * horizontalMarginForisc) / columns;
            backgroundDrawableColor.setLayoutParams(params);

            final ImageView typeImageOfMenu = v.findViewById(R.id.imageViewOfType);
            final TextView textOfModule = (TextView) v.findViewById(R.id.textViewOfType);

            LinearLayout linearLayoutNotifications = (LinearLayout) v.findViewById(R.id.linearLayoutNotifications);
            TextView labelNumberOfNotifications = (TextView) v.findViewById(R.id.labelNumberOfNotifications);

            // The badge starts hidden, and only the plan, notification and inquiry tiles can show
            // it.
            linearLayoutNotifications.setVisibility(View.INVISIBLE);

            // Icon and label are chosen by comparing the title with the MenuTitles constants, and
            // the first equal constant wins. A title that matches none keeps an empty label and
            // gets no icon.
            if (s.equals(MenuTitles.title_Plano_Treino)){

                typeImageOfMenu.setBackgroundResource(R.drawable.house_icon);
                textOfModule.setText(s.toUpperCase());

                linearLayoutNotifications.setVisibility(View.VISIBLE);
                labelNumberOfNotifications.setVisibility(View.VISIBLE);

                // The badge is hidden only for exactly "0". Otherwise its text size shrinks with
                // digit count: 1 digit 12, 2 digits 10, 3 digits 8, more 6. The notification and
                // inquiry tiles below use the same rule.
                if (numUnreadedPlans.equals("0"))
                {
                    linearLayoutNotifications.setVisibility(View.GONE);
                }
                else
                {
                    linearLayoutNotifications.setVisibility(View.VISIBLE);

                    labelNumberOfNotifications.setText(numUnreadedPlans);
                    if (numUnreadedPlans.length() == 1) {
                        labelNumberOfNotifications.setTextSize(12);
                    } else if (numUnreadedPlans.length() == 2) {
                        labelNumberOfNotifications.setTextSize(10);
                    } else if (numUnreadedPlans.length() == 3) {
                        labelNumberOfNotifications.setTextSize(8);
                    } else {
                        labelNumberOfNotifications.setTextSize(6);
                    }
                }

            } else if (s.equals(MenuTitles.title_Metas)){
                typeImageOfMenu.setBackgroundResource(R.drawable.goal_icon);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_Notifications)){
                typeImageOfMenu.setBackgroundResource(R.drawable.notifications_icon);
                textOfModule.setText(s.toUpperCase());
                linearLayoutNotifications.setVisibility(View.VISIBLE);
                labelNumberOfNotifications.setVisibility(View.VISIBLE);

                if (numNotificacoes.equals("0"))
                {
                    linearLayoutNotifications.setVisibility(View.GONE);
                }
                else
                {
                    linearLayoutNotifications.setVisibility(View.VISIBLE);

                    labelNumberOfNotifications.setText(numNotificacoes);
                    if (numNotificacoes.length() == 1) {
                        labelNumberOfNotifications.setTextSize(12);
                    } else if (numNotificacoes.length() == 2) {
                        labelNumberOfNotifications.setTextSize(10);
                    } else if (numNotificacoes.length() == 3) {
                        labelNumberOfNotifications.setTextSize(8);
                    } else {
                        labelNumberOfNotifications.setTextSize(6);
                    }
                }

            } else if (s.equals(MenuTitles.title_Avaliacao_Fisica)){
                typeImageOfMenu.setBackgroundResource(R.drawable.physical_condiction_icon);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_marcacoes)){
                typeImageOfMenu.setBackgroundResource(R.drawable.text_field_icon_calendar_menu);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_Mapa_de_Aulas)){
                typeImageOfMenu.setBackgroundResource(R.drawable.group_classes_icon);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_Lista_Suplementacao)){
                typeImageOfMenu.setBackgroundResource(R.drawable.supplement_icon);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_Plano_Alimentar)){
                typeImageOfMenu.setBackgroundResource(R.drawable.food_plan_icon);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_Lista_Compras)){
                typeImageOfMenu.setBackgroundResource(R.drawable.shopping_list_icon);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_info_pt)) {
                typeImageOfMenu.setBackgroundResource(R.drawable.icon_client_services);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_Content)) {
                typeImageOfMenu.setBackgroundResource(R.drawable.contents_multimedia);
                textOfModule.setText(s.toUpperCase());
            } else if(s.equals(MenuTitles.title_ShareApp)) {
                typeImageOfMenu.setBackgroundResource(R.drawable.partilhar);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_disp_pt)){
                typeImageOfMenu.setBackgroundResource(R.drawable.esperaconfirmacao);
                textOfModule.setText(s.toUpperCase());
            } else if (s.equals(MenuTitles.title_inquiries)){
                typeImageOfMenu.setBackgroundResource(R.drawable.icon_inquiries);
                textOfModule.setText(s.toUpperCase());
                linearLayoutNotifications.setVisibility(View.VISIBLE);
                labelNumberOfNotifications.setVisibility(View.VISIBLE);

                if (numQuestionarios.equals("0"))
                {
                    linearLayoutNotifications.setVisibility(View.GONE);
                }
                else
                {
                    linearLayoutNotifications.setVisibility(View.VISIBLE);

                    labelNumberOfNotifications.setText(numQuestionarios);
                    if (numQuestionarios.length() == 1) {
                        labelNumberOfNotifications.setTextSize(12);
                    } else if (numQuestionarios.length() == 2) {
                        labelNumberOfNotifications.setTextSize(10);
                    } else if (numQuestionarios.length() == 3) {
                        labelNumberOfNotifications.setTextSize(8);
                    } else {
                        labelNumberOfNotifications.setTextSize(6);
                    }
                }
            } else if (MenuTitles.extraTitleLinks.containsKey(s)) {
                // Titles found only in extraTitleLinks look up an icon name in extraTitleIcon.
                // getIdentifier returns 0 for an unknown drawable name, and that leaves the tile
                // with no background image.
                String icon = MenuTitles.extraTitleIcon.get(s);

                int resourceId = getResources().getIdentifier(icon, "drawable", getPackageName());

                typeImageOfMenu.setBackgroundResource(resourceId);
                textOfModule.setText(s.toUpperCase());
            }

            // Left padding and top/bottom padding space the tiles apart; the right side gets none.
            v.setPadding(horizontalMarginForisc,verticalMarginForisc, 0, verticalMarginForisc);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Dispatch compares the upper-cased label shown on the tile, then returns the
                    // title in its original case. For example, a label equal to
                    // title_Metas.toUpperCase() returns title_Metas.
                    if (textOfModule.getText().toString().equals(MenuTitles.title_Plano_Treino.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Plano_Treino);
                    } else if(textOfModule.getText().toString().equals(getString(R.string.title_Historico).toUpperCase())) {
                        callOnActivityResult(getString(R.string.title_Historico));
                    } else if(textOfModule.getText().toString().equals(MenuTitles.title_Metas.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Metas);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Notifications.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Notifications);
                    } else if(textOfModule.getText().toString().equals(getString(R.string.title_Dados_Treino).toUpperCase())){
                        callOnActivityResult(getString(R.string.title_Dados_Treino));
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Avaliacao_Fisica.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Avaliacao_Fisica);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Mapa_de_Aulas.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Mapa_de_Aulas);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Lista_Suplementacao.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Lista_Suplementacao);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Plano_Alimentar.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Plano_Alimentar);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Lista_Compras.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Lista_Compras);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_marcacoes.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_marcacoes);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_info_pt.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_info_pt);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_Content.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_Content);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_disp_pt.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_disp_pt);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_inquiries.toUpperCase())){
                        callOnActivityResult(MenuTitles.title_inquiries);
                    } else if (textOfModule.getText().toString().equals(MenuTitles.title_ShareApp.toUpperCase())) {
                        callOnActivityResult(MenuTitles.title_ShareApp);
                    } else {
                        // Extra titles are matched by upper-casing each key, and the first key
                        // equal to the label wins. A label that matches nothing, such as an empty
                        // one, does nothing.
                        for (String title : MenuTitles.extraTitleLinks.keySet()) {

                            if (title.toUpperCase().equals(textOfModule.getText().toString())) {
                                callOnActivityResult(title);
                                break;
                            }

                        }
                    }

                }

            });

            // add the button to the GridLayout
            gridLayout.addView(v);
            // next position in the row
            rows++;
        }
    }

}
