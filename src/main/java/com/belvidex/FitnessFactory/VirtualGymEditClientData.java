/*
 * Lets the signed-in member edit their profile (name, phone, email, birth date and photo) and send
 * the changes to the server in one multipart POST. onCreate fills the fields from the
 * "com.virtualgym" SharedPreferences and from a JPEG byte array passed in the Intent. A new photo
 * comes from the camera or the gallery through onActivityResult. There it is rotated by its EXIF
 * data, scaled, shown as a circle and written to temp.jpg in the app's pictures folder. editU
 * validates the fields, and makeHttpRequest then uploads them with a bearer token. On a "success"
 * code that counts as accepted, the values are copied back into the preferences and the activity
 * finishes with RESULT_OK. If the reply carries a "status" outside 200-299, the activity registers
 * as a TokenObserver, and onTokenChange either repeats the request or sends the user to the login
 * screen.
 */
package com.belvidex.FitnessFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.FitnessFactory.library.Constants;
import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.belvidex.FitnessFactory.library.LayoutUtilities;
import com.belvidex.FitnessFactory.library.ListaPlanoTreino;
import com.belvidex.FitnessFactory.library.RestClient;
import com.belvidex.FitnessFactory.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.FitnessFactory.library.tokenObserver.Subject;
import com.belvidex.FitnessFactory.library.tokenObserver.TokenObserver;
import com.belvidex.FitnessFactory.navigationdrawer.NavigationDrawerFragment;

import cz.msebera.android.httpclient.Header;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a TokenObserver, it receives onTokenChange once AccessTokenUtilities has tried to renew the
 * access token after a rejected upload.
 */
public class VirtualGymEditClientData extends AppCompatActivity implements TokenObserver
{

    /**
     * Set to 1 only while a token renewal started by makeHttpRequest is pending; onTokenChange
     * uses it to decide whether to resend the upload and then clears it back to null.
     */
    private Integer requestToReload = null;

    /**
     * Request codes for startActivityForResult that tell apart, in onActivityResult, a camera
     * capture (1) from a gallery pick (2).
     */
    private int CAMERA_PIC_REQUEST = 1;

    private int RESULT_LOAD_IMAGE = 2;

    /**
     * The temp.jpg file written by savebitmap for the chosen photo; makeHttpRequest uploads it as
     * "image_source". It stays null until a photo has been picked.
     */
    private File fileSavedNotRedimention;

    private ImageView imageViewPhoto;

    private EditText editTextUserPhone;

    private EditText editTextName;

    private EditText editTextEmail;

    private EditText editTextUserBirth;

    private String textViewPhotoPath;

    private Bitmap imgBitmapUser;

    /**
     * Becomes false as soon as a camera or gallery result arrives and back to true when the server
     * answers with codes 1 through 6. If it is still false in onDestroy, temp.jpg is deleted
     * because the photo was never accepted.
     */
    private boolean existeFoto = true;

    private File fileImage;

    //progress dialog de editar cliente
    ProgressDialog progressDialog;

    //variavel para a data de nascimento
    private Date dataNasc;

    /**
     * The bitmap last written to temp.jpg, kept so that success codes 1, 2, 5 and 6 can write it
     * again with savebitmap.
     */
    Bitmap bitmapNotRedimention;

    //data formatada
    private String formattedBirthDate;

    public NavigationDrawerFragment.MenuListAdapter mAdapter;

    //Observer de tokens
    private Subject mAccessTokenUtilities;

    /* *************************************************************************
     * Expressao regular de validacao de data
     * ************************************************************************/
    private static final String DATE_PATTERN = "(0?[1-9]|[12][0-9]|3[01])-(0?[1-9]|1[012])-((19|20)\\d\\d)";

    /**
     * Match date format
     */
    private Pattern pattern;
    /**
     * Both are overwritten on every validateDate call, so they only hold the state of the last
     * date checked.
     */
    private Matcher matcher;

    /**
     * Request code for the runtime permission request; it shares the value 1 with
     * CAMERA_PIC_REQUEST, but the two come back through different callbacks.
     */
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;

    String CAMERA_PERMISSION = android.Manifest.permission.CAMERA;

    String WRITE_EXTERNAL_STORAGE_PERMISSION = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait. onResume repeats the lock so that it is applied again
        // whenever the activity comes back to the front.
        if(!ConstantsNew.tablet){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_virtual_gym_edit_client_data);

        //shared com os dados do utilizador
        SharedPreferences userData = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        //importar os estilos
        importarAssets();

        // If the "imagemBitMap" extra is missing, byteArray is null and reading its length throws.
        // The catch then leaves the image view empty instead of crashing.
        try
        {
            byte[] byteArray = getIntent().getByteArrayExtra("imagemBitMap");
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imageViewPhoto.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            imageViewPhoto.setImageBitmap(null);
        }

        // Each field falls back to an empty string when the preference was never stored. The birth
        // date is stored in the same dd-MM-yyyy text form that validateDate expects.
        editTextUserPhone.setText(userData.getString("numeroTelemovel", ""));

        editTextName.setText(userData.getString("nome", ""));

        editTextEmail.setText(userData.getString("email", ""));

        editTextUserBirth.setText(userData.getString("dataNascimentoCompleta", ""));

        // These enable the up arrow; a tap on it reaches the default branch of
        // onOptionsItemSelected and finishes the activity.
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!ConstantsNew.tablet){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Rotate Bitmap
     * @param source, bitmap to rotate
     * @param angle, number of degrees to rotate
     * @return rotated bitmap
     */
    public static Bitmap rotate(Bitmap source, int angle)
    {
        // Rotates around the origin, and createBitmap then fits the result to its new bounds, so a
        // 90 or 270 degree turn swaps width and height (400x300 becomes 300x400). An angle of 0
        // gives the same size.
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();
        m.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, m, true);
    }

    /**
     * Binds the four edit texts and the photo view, and puts a 20dp icon at the left of each
     * field.
     */
    public void importarAssets()
    {
        //get imageView from xml
        imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhotoOfUser);

        editTextUserPhone = (EditText) findViewById(R.id.editTextNumberOfUserPhone);

        LayoutUtilities.setLeftDrawable(this.getApplicationContext(),editTextUserPhone, R.drawable.text_field_icon_telephone_black_new, LayoutUtilities.dp2px(this.getApplicationContext(), 20));

        editTextName = (EditText) findViewById(R.id.editTextNameUser);

        LayoutUtilities.setLeftDrawable(this.getApplicationContext(),editTextName, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(this.getApplicationContext(), 20));

        editTextEmail = (EditText) findViewById(R.id.editTextUserEmail);

        LayoutUtilities.setLeftDrawable(this.getApplicationContext(),editTextEmail, R.drawable.text_field_icon_email_black_new, LayoutUtilities.dp2px(this.getApplicationContext(), 20));

        editTextUserBirth = (EditText) findViewById(R.id.editTextUserBirthDate);

        LayoutUtilities.setLeftDrawable(this.getApplicationContext(),editTextUserBirth, R.drawable.text_field_icon_calendar_black_new, LayoutUtilities.dp2px(this.getApplicationContext(), 20));

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        System.gc();
        Runtime.getRuntime().gc();

        //ficheiro (foto) em temporario, sair sem confirma-la
        if (!existeFoto) {

            // Only the copy in the app's pictures folder is removed, the same path that savebitmap
            // writes.
            deleteRecursive(new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "temp.jpg"));

        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed(){
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED and knows nothing
        // was saved.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_client_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Any item other than the camera and save actions, including the up arrow, simply
            // closes the screen.
            case R.id.camera:
                editPhotoUser();
                break;
            case R.id.editClient:
                editU();
                break;
            default:
                finish();
                break;
        }
        return true;
    }

    /**
     * Validate given date with regular expression
     *
     * @param date
     * date for validation
     * @return true valid date fromat, false invalid date format
     */
    public boolean validateDate(String date)
    {
        // Accepts a 1-2 digit day (1-31), a 1-2 digit month (1-12) and a 4-digit year from 1900 to
        // 2099, separated by hyphens. Group 1 is the day, 2 the month and 3 the year.
        pattern = Pattern.compile(DATE_PATTERN);
        matcher = pattern.matcher(date);

        if (matcher.matches())
        {
            // reset and find run the match again so the groups can be read. Because matches()
            // already succeeded, find always succeeds here.
            matcher.reset();

            if (matcher.find())
            {
                String day = matcher.group(1);
                String month = matcher.group(2);
                int year = Integer.parseInt(matcher.group(3));

                // Day 31 is rejected for April, June, September and November, whether or not the
                // month has a leading zero. For example, "31-04-2000" and "31-11-2000" both return
                // false.
                if (day.equals("31")
                        && (month.equals("4") || month.equals("6") || month
                        .equals("9") || month.equals("11")
                        || month.equals("04") || month.equals("06") || month
                        .equals("09"))) {
                    return false; // only 1,3,5,7,8,10,12 has 31 days
                } else if (month.equals("2") || month.equals("02")) {
                    // leap year
                    if (year % 4 == 0) {
                        // Any year divisible by 4 is treated as a leap year, so "29-2-1996" passes
                        // while "29-02-1999" fails. Days 30 and 31 of February are always
                        // rejected.
                        if (day.equals("30") || day.equals("31")) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        if (day.equals("29") || day.equals("30")
                                || day.equals("31")) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * Guardamos a photo em temp.jpg na pasta de imagens da app
     */
    private File savebitmap(Bitmap bmp)
    {

        // Writes to getExternalFilesDir(PICTURES), the same folder that onDestroy cleans. mkdirs
        // is needed because the folder may not exist yet.
        String root = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();

        File myDir = new File(root);

        myDir.mkdirs();

        // The name is always temp.jpg, so each call overwrites the photo from the previous pick.
        final File file = new File(myDir, "temp" + ".jpg");

        try
        {
            OutputStream outStream = new FileOutputStream(file);

            // Quality 100 gives the largest JPEG. On any write failure the method returns null,
            // and makeHttpRequest then has no file to attach.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        }

        catch (Exception e)
        {
            e.printStackTrace();

            return null;
        }

        return file;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent photo)
    {
        super.onActivityResult(requestCode, resultCode, photo);

        //foto retirada no momento entao
        if (requestCode == CAMERA_PIC_REQUEST)
        {
            try
            {
                // The flag is cleared first, so even if decoding below fails, onDestroy will still
                // try to delete temp.jpg.
                existeFoto = false;

                // Without an output Uri, the camera app returns only a small thumbnail bitmap in
                // the "data" extra. That thumbnail is what gets displayed and uploaded.
                Bitmap bitmap = (Bitmap)photo.getExtras().get("data");

                //redimencionar a photo
                Bitmap photoOfUser = getResizedBitmap(bitmap, 512);

                // The view shows a 512-wide scaled copy clipped to a circle. The unscaled
                // thumbnail is the one saved for upload.
                Bitmap CroppedImage = getRoundedShape(photoOfUser);

                imageViewPhoto.setImageBitmap(CroppedImage);

                fileSavedNotRedimention = savebitmap(bitmap);

                bitmapNotRedimention = bitmap;

            }

            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        //photo vem da galeria
        else if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != photo)
        {

            try
            {

                // Unlike the camera branch, this one runs only for RESULT_OK with a non-null
                // Intent, so a cancelled gallery pick leaves the state unchanged.
                Uri photoUri = photo.getData();

                existeFoto = false;

                // Loads the full-size image and turns it upright using the EXIF orientation. For
                // example, a photo tagged ROTATE_90 is rotated by 90 degrees.
                Bitmap bitmap = rotate(MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri), getRotationVariables(photoUri));

                //redimencionar a photo
                Bitmap photoOfUser = getResizedBitmap(bitmap, 512);

                // Here the circle is drawn from the full-size rotated bitmap, while the 512-wide
                // copy is the one saved and later uploaded.
                Bitmap CroppedImage = getRoundedShape(bitmap);

                //guardar a photo
                fileSavedNotRedimention = savebitmap(photoOfUser);

                bitmapNotRedimention = photoOfUser;

                //photo user convertida
                imageViewPhoto.setImageBitmap(CroppedImage);

            }

            catch (IOException e)
            {
                e.printStackTrace();
            }

        }

    }

    private int getRotationVariables(Uri photoUri)
    {
        // Resolves the Uri to a local File and reads its EXIF tag. When no file can be resolved,
        // getExifRotation receives null and the result is 0, meaning no rotation.
        return ImageOrientationUtil.getExifRotation(ImageOrientationUtil.getFromMediaUri(this, getContentResolver(), photoUri));
    }


    public Bitmap getRoundedShape(Bitmap scaleBitmapImage)
    {

        // The width stays 220 and the height becomes 220 divided by the width/height ratio. For
        // example, 512x384 gives a ratio of 1.333 and a 220x165 target.
        int targetWidth = 220;

        int targetHeight = 220;
        float imageWidth = scaleBitmapImage.getWidth();
        float imageHeight = scaleBitmapImage.getHeight();

        float imageRatio = imageWidth / imageHeight;


        // A ratio from two positive sizes is above 0, so for any real bitmap the height is the
        // value that gets adjusted.
        if(imageRatio > 0){
            targetHeight =(int) (targetHeight /imageRatio);
        }else {
            targetWidth =(int) (targetWidth * imageRatio);

        }
        // ARGB_8888 keeps an alpha channel, so the pixels outside the circle stay transparent.
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        // The circle is centred in the target, and its radius is half the shorter side (82.5 for
        // 220x165). Clipping to this path before drawing keeps only the disc.
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
        canvas.clipPath( path );

        // The whole source is scaled into the target rectangle. Since both share the same aspect
        // ratio, the picture is not distorted.
        canvas.drawBitmap(scaleBitmapImage,new Rect(0, 0, scaleBitmapImage.getWidth(), scaleBitmapImage.getHeight() ), new Rect(0, 0, targetWidth, targetHeight),null);
        return targetBitmap;
    }




    /**
     * Scales so the width becomes n and the height keeps the aspect ratio. With n = 512, a
     * 1024x768 image becomes 512x384 and a 600x800 image becomes 512x682.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int n) {
        int outWidth=n;
        int outHeight=n;
        float imageWidth = bm.getWidth();
        float imageHeight = bm.getHeight();

        float imageRatio = imageWidth / imageHeight;


        if(imageRatio > 0){
            outHeight =(int) (n /imageRatio);
        }else {
            outWidth =(int) (n * imageRatio);

        }

        // The last argument turns on bilinear filtering for a smoother downscale.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                bm, outWidth, outHeight, true);

        return resizedBitmap;
    }


    /**
     * Takes a View so it fits the click-handler signature; it just runs the same validation and
     * save as the menu action.
     */
    public void editUser(View view)
    {
        editU();
    }

    public void editU()
    {
        Boolean hasError = false;

        // The name is the only required field. The phone number and birth date may be left empty.
        if (TextUtils.isEmpty(editTextName.getText()))
        {
            editTextName.setError(getString(R.string.edit_text_name_error));

            hasError = true;
        }

        // Only the length is checked: up to 9 characters pass, so "912345678" is accepted and
        // "+351912345678" is rejected.
        if (editTextUserPhone.getText().toString().length() > 9)
        {
            editTextUserPhone.setError(getString(R.string.edit_text_user_phone_error));

            hasError = true;
        }

        // An empty birth date skips validation; makeHttpRequest then fails to parse it and sends
        // no date.
        if (!validateDate(editTextUserBirth.getText().toString()) && editTextUserBirth.getText().toString().length() > 0)
        {
            editTextUserBirth.setError(getString(R.string.edit_text_user_birth_error));

            hasError = true;
        }

        // All errors are set before this check, so every invalid field shows its message at once
        // and nothing is sent.
        if (!hasError)
        {
            makeHttpRequest();
        }
    }

    /**
     * Method Check the entered e-mail address is valid or not.
     *
     */
    private boolean validateEmailAddress()
    {
        //Get the text from edittext
        Editable etext = editTextEmail.getText();

        String regex = "^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(etext);
        return matcher.matches();
    }

    public void makeHttpRequest()
    {

        // This dialog stays up until the response handler, onFailure or the token renewal
        // dismisses it.
        progressDialog = ProgressDialog.show(VirtualGymEditClientData.this, "", getString(R.string.edit_client_1));
        //AWS
        final String AWS_ENDPOINT_NAME = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";

        String url = RestClient.baseUrl(Constants.BASE_URL) + AWS_ENDPOINT_NAME;

        //parametros a enviar para o servidor
        RequestParams params = new RequestParams();

        SharedPreferences userData = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        /*
         * converter a data de dd-MM-yyyy para yyyy/MM/dd
         */
        String x = editTextUserBirth.getText().toString();

        SimpleDateFormat bdformat = new SimpleDateFormat("dd-MM-yyyy");

        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd");

        // If parsing fails, for example when the birth date field is empty, formattedBirthDate
        // stays null and no date is sent. Example: "5-3-1990" is sent as "1990/03/05".
        Date d;

        // Reset on every call, so a date parsed on an earlier attempt is never resent after the
        // field has been cleared.
        formattedBirthDate = null;

        try{

            // SimpleDateFormat accepts one-digit day and month values, so "5-3-1990" parses.
            d = bdformat.parse(x);

            System.out.println("New Format :   " + sdformat.format(d));

            formattedBirthDate=sdformat.format(d);

        }

        catch (ParseException e){ }

        try
        {
            // Sends the temp.jpg from the last photo pick as a multipart file. A
            // FileNotFoundException only means the request goes out without the image.
            params.put("image_source", fileSavedNotRedimention);
        }

        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }


        params.put("tipo", "user");
        params.put("numSocio", userData.getString("numSocio", ""));
        params.put("email", editTextEmail.getText().toString());
        params.put("numeroTelemovel", editTextUserPhone.getText().toString());
        // May be null when the birth date could not be parsed.
        params.put("dataNascimento", formattedBirthDate);
        params.put("nome", editTextName.getText().toString());


        AsyncHttpClient client = new AsyncHttpClient();


        SharedPreferences settings = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // If no token is stored, the header carries the literal word "accessToken", and the server
        // should then answer with a failing status.
        String token = settings.getString("accessToken", "accessToken");

        client.addHeader("Authorization", "Bearer "+token );

        // The handler runs on the main thread, so it can touch the views, the Toasts and the
        // dialog directly.
        client.post(url, params, new AsyncHttpResponseHandler()
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String jsonResponse = "";
                try{

                    // Decodes the body as UTF-8. If decoding fails, the empty string cannot be
                    // parsed as JSON and the outer catch dismisses the dialog.
                    jsonResponse = new String(response,"UTF-8");


                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();

                }

                try {


                    JSONObject statusJSONObject = new JSONObject(jsonResponse);

                    if (statusJSONObject.has("status")){
                        // A "status" outside 200-299 means the token was rejected. The activity
                        // subscribes to token changes, marks the request for a retry and hands the
                        // progress dialog to the token renewal. The return skips reading
                        // "success".
                        if(statusJSONObject.getInt("status")<200 || statusJSONObject.getInt("status")>299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditClientData.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditClientData.this, getApplicationContext(), progressDialog);
                            return;

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A missing "success" key or a non-numeric value throws here. The final catch then
                // only dismisses the dialog and leaves the screen open.
                try
                {
                    //resultado do php
                    JSONObject jsonWS = new JSONObject(jsonResponse);

                    SharedPreferences userData = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = userData.edit();

                    boolean value = true;


                    // Codes 1, 2, 5 and 6 leave value true and save the profile. Codes 0, 3, 4 and
                    // any other number keep the user on the screen.
                    switch (Integer.parseInt(jsonWS.getString("success")))
                    {
                        case 0:
                            value = false;

                            Toast.makeText(VirtualGymEditClientData.this, getString(R.string.update_client_error_toast), Toast.LENGTH_LONG).show();
                            break;

                        case 1:
                            existeFoto = true;

                            // Deletes a temp.jpg in a fixed folder on shared external storage,
                            // then writes the kept bitmap to the app's own temp.jpg again.
                            deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/BelviDex - FitnessFactory/Users", "temp.jpg"));

                            savebitmap(bitmapNotRedimention);

                            Toast.makeText(VirtualGymEditClientData.this, getString(R.string.update_client_photo), Toast.LENGTH_LONG).show();

                            break;

                        case 2:

                            existeFoto = true;

                            // When textViewPhotoPath is null, this does the same as code 1. The
                            // choice of toast depends only on whether a photo file was attached.
                            if (textViewPhotoPath == null)
                            {
                                deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/BelviDex - FitnessFactory/Users", "temp.jpg"));

                                savebitmap(bitmapNotRedimention);
                            }

                            if (fileSavedNotRedimention != null)
                            {
                                Toast.makeText(VirtualGymEditClientData.this, getString(R.string.update_client_photo_error_toast), Toast.LENGTH_LONG).show();
                            }

                            else
                            {
                                Toast.makeText(VirtualGymEditClientData.this, getString(R.string.update_client_photo), Toast.LENGTH_LONG).show();
                            }

                            break;

                        // Shows the member number from the preferences between the two halves of
                        // the error message.
                        case 3:
                            value = false;

                            existeFoto = true;

                            Toast.makeText(VirtualGymEditClientData.this, getString(R.string.update_client_user_error_toast1)
                                    + userData.getString("numSocio", "")
                                    +".\n"+
                                    getString(R.string.update_client_user_error_toast2),
                                    Toast.LENGTH_LONG).show();

                            break;

                        case 4:
                            value = false;

                            existeFoto = true;

                            Toast.makeText(VirtualGymEditClientData.this, getString(R.string.update_client_error_toast), Toast.LENGTH_LONG).show();

                            break;

                        // Codes 5 and 6 repeat the photo handling of codes 1 and 2 but show no
                        // toast.
                        case 5:

                            existeFoto = true;

                            deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/BelviDex - FitnessFactory/Users", "temp.jpg"));

                            savebitmap(bitmapNotRedimention);

                            break;

                        case 6:

                            existeFoto = true;

                            if (textViewPhotoPath == null)
                            {
                                deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/BelviDex - FitnessFactory/Users", "temp.jpg"));

                                savebitmap(bitmapNotRedimention);
                            }

                            break;

                        default:
                            value = false;

                            break;
                    }

                    // Only the text fields are saved locally. The stored birth date keeps the
                    // dd-MM-yyyy form typed by the user, not the yyyy/MM/dd form sent to the
                    // server.
                    if (value)
                    {
                        editor.putString("email", editTextEmail.getText().toString());
                        editor.putString("nome", editTextName.getText().toString());
                        editor.putString("numeroTelemovel", editTextUserPhone.getText().toString());
                        editor.putString("dataNascimentoCompleta", editTextUserBirth.getText().toString());
                        // Marks that the profile was edited, for whichever screen reads this key.
                        editor.putString("imagemEditada", "SIM");

                        editor.apply();

                        Intent returnIntent = new Intent();

                        // RESULT_OK tells the calling screen to reload the profile data.
                        setResult(Activity.RESULT_OK, returnIntent);

                        progressDialog.dismiss();

                        VirtualGymEditClientData.this.finish();
                    }
                    else
                    {
                        progressDialog.dismiss();
                    }

                }
                catch (Exception e)
                {
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error)
            {
                // Network or HTTP errors only show a toast and keep the screen open, so the user
                // can retry.
                progressDialog.dismiss();

                Toast.makeText(getBaseContext(), getString(R.string.update_client_error_toast), Toast.LENGTH_LONG).show();

            }

        });

    }

    public static void deleteRecursive(File fileOrDirectory)
    {
        // Children are removed first because File.delete cannot remove a directory that still has
        // entries. For a plain file, only the final delete runs.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Another View-signature wrapper, this one opening the photo-source dialog.
     */
    public void addNewPhototoUser(View v)
    {
        editPhotoUser();
    }

    public void editPhotoUser()
    {
        //add into the alertDialog menu the options for the type of pictures
        ArrayList<String> updateProfilePicture = new ArrayList<String>();

        updateProfilePicture.add(getString(R.string.choose_photo_gallery));

        updateProfilePicture.add(getString(R.string.choose_camera));

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditClientData.this);

        builder.setTitle(getString(R.string.update_profile_pic_dialog))

                .setItems(updateProfilePicture.toArray(new CharSequence[updateProfilePicture.size()]), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int tipo)
                    {
                        // The dialog items are in list order, so index 0 is the gallery and every
                        // other index is the camera.
                        if(tipo == 0)
                        {
                            updateNewPhotoFromGallery();
                        }

                        else
                        {
                            updateNewPhotoFromCamera();
                        }

                    }

                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

    }

    public void updateNewPhotoFromCamera()
    {
        // On Android 6.0 and later, the camera is started only after the runtime permissions are
        // granted. Earlier versions grant them at install time, so the camera starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, VirtualGymEditClientData.this);
        }

        else {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);

        }
    }

    public void updateNewPhotoFromGallery()
    {
        // Gallery picks need no runtime permission check here; the result comes back with
        // RESULT_LOAD_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * If either permission is missing, it asks for both, and onRequestPermissionsResult starts the
     * camera. Otherwise the camera starts at once.
     */
    private void checkMultiplePermissions(final int responseCode,final Context context){
        String[] PERMISSIONS = {
                CAMERA_PERMISSION,
                WRITE_EXTERNAL_STORAGE_PERMISSION,
        };

        if (!hasPermissions(context, PERMISSIONS)) {
            ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, responseCode);
        } else {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        }
    }

    private boolean hasPermissions(Context context, String... permissions) {
        // Returns true below Android 6.0 or when the context or the list is null. Otherwise it
        // returns false at the first permission that is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // The indices follow the order used in checkMultiplePermissions: 0 is CAMERA and 1
                // is WRITE_EXTERNAL_STORAGE. Both must be granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
                } else {

                    // user rejected the permission
                    boolean showRationale = false;

                    // The rationale flag is true if the system would still show the request for
                    // either permission. It is false after the user chose not to be asked again,
                    // and that case gets the other message.
                    showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA_PERMISSION);
                    showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE_PERMISSION);

                    if (showRationale) {
                        showAlertDialogMessage(this.getString(R.string.camera_permission_negated_title), this.getString(R.string.camera_permission_negated_message2));
                    } else {
                        showAlertDialogMessage(this.getString(R.string.camera_permission_negated_title), this.getString(R.string.camera_permission_negated_message));
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows a one-button alert whose button only closes the dialog.
     */
    public void showAlertDialogMessage(String title, String messageDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(messageDialog);
        String positiveText = "Ok";
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog dialog = builder.create();
        // Any exception thrown while showing the dialog is swallowed, so the message is skipped
        // rather than crashing the activity.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /*
     * Auxilizar para defenir imagem rotated
     * */
    public static class ImageOrientationUtil {

        private static final String SCHEME_FILE = "file";
        private static final String SCHEME_CONTENT = "content";

        // 태그 정보가 지원되는 이미지 형식에서만 사용하라.
        // JPEG 또는, JPEG 파일에 내장 TIFF 형식의 파일
        public static int getExifRotation(File imageFile) {
            // 0 means "no rotation", both for a missing file and for any orientation tag other
            // than the three plain rotations (for example, flipped or undefined).
            if (imageFile == null) return 0;
            try {
                // 이미지 파일에서 회전 정보를 읽어 들일
                ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }

            } catch (IOException e) {
                // 파일 형식은 EXIF 정보를 지원하지 않는 경우
                return 0;
            }
        }

        public static File getFromMediaUri(Context context, ContentResolver resolver, Uri uri) {
            if (uri == null) return null;

            if (SCHEME_FILE.equals(uri.getScheme())) {
                return new File(uri.getPath());
            } else if (SCHEME_CONTENT.equals(uri.getScheme())) {
                String filePath = null;
                String[] filePathColumn = { MediaStore.Images.Media.DATA,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME };

                Cursor cursor = null;
                try {
                    // Asks for both the DATA and DISPLAY_NAME columns, because the column used
                    // depends on which app provided the Uri.
                    cursor = resolver.query(uri, filePathColumn, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String columnKey = MediaStore.Images.Media.DATA;
                        // For Uris from this gallery provider, the DISPLAY_NAME column is read
                        // instead of DATA.
                        if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                            columnKey = MediaStore.Images.ImageColumns.DISPLAY_NAME;
                        }

                        // A column index of -1 or an empty value leaves filePath null, so the
                        // method returns null.
                        int columnIndex = cursor.getColumnIndex(columnKey);
                        if (columnIndex != -1) {
                            String realPath = cursor.getString(columnIndex);
                            if (!TextUtils.isEmpty(realPath)) {
                                filePath = realPath;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // 위의 방법으로 _data 컬럼을 찾을 수 없는 경우 로칼파일로 복사한다.
                    return getFromMediaUriPfd(context, resolver, uri);
                } catch (SecurityException ignored) {
                    // Nothing we can do
                } finally {
                    // The cursor is closed in every path, including the early return through the
                    // copying fallback.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (filePath != null) {
                    return new File(filePath);
                }

            }

            return null;
        }

        /**
         * 임시 파일 이름을 반환합니다.
         */
        private static String getTempFilename(Context context) throws IOException {
            // createTempFile adds a unique number between the "image" prefix and the "tmp" suffix,
            // so repeated copies never overwrite each other in the cache folder.
            File outputDir = context.getCacheDir();
            File outputFile = File.createTempFile("image", "tmp", outputDir);
            return outputFile.getAbsolutePath();
        }

        /**
         * 로칼 임시 파일로 복사; 파일 경로가 반환된다.
         */
        private static File getFromMediaUriPfd(Context context, ContentResolver resolver, Uri uri) {
            // Used when the provider does not expose a file path. It copies the content into a
            // cache file so that ExifInterface can read it from disk.
            if (uri == null) return null;

            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                // Opens the content read-only through the resolver, which also works when no file
                // path is exposed.
                FileDescriptor fd = resolver.openFileDescriptor(uri, "r").getFileDescriptor();
                input = new FileInputStream(fd);

                String tempFilename = getTempFilename(context);
                output = new FileOutputStream(tempFilename);

                int read;
                // Copies in 4 KB blocks until read returns -1 at the end of the stream.
                byte[] bytes = new byte[4096];
                while ((read = input.read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }

                // The finally block still closes both streams after this return. An IOException
                // anywhere ends with null.
                return new File(tempFilename);
            } catch (IOException ignored) {
                // Nothing we can do
            } finally {
                closeSilently(input);
                closeSilently(output);
            }

            return null;
        }


        /**
         * Null is ignored and any error on close is swallowed, so it can be called for each stream
         * in a finally block.
         */
        public static void closeSilently(Closeable c) {
            if (c == null) return;
            try {
                c.close();
            } catch (Throwable t) {
                // ignore
            }
        }

    }

    @Override
    public void onTokenChange(Integer tokenStatus) {
        // A status of 1 means a new token is ready. Any other value means renewal failed and the
        // session ends.
        if(tokenStatus==1){

            // Resends the upload only if makeHttpRequest asked for the renewal. The field is
            // cleared either way, so a later token change does not repeat it.
            if (requestToReload!=null && requestToReload ==1){
                makeHttpRequest();
            }
            requestToReload=null;

        }else{

            //removemos a nossa instancia preparados para dar um refresh
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            // Removing the stored password means the login screen cannot sign in again with the
            // old credentials.
            SharedPreferences userData = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            //removemos o password guardado
            userData.edit().remove("password").apply();
            userData.edit().remove("mTitle").apply();
            // Tells the menu to set itself up again after the next login.
            ConstantsNew.firstTimeMenu = true;
            Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class );
            // CLEAR_TOP removes any activities above an existing login screen in the back stack.
            // This one is finished before the login screen opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }

    }
}
