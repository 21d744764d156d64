package com.belvidex.FitnessFactory.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads a recipe image (over Picasso) into a file in the app's cache folder, off the UI
 * thread, and hands the file to the caller. The caller gets null when the image cannot be had.
 */
public class ImageLoaderRecipeDetails extends AsyncTask<Void, Void, File> {

    public interface AsyncImageDisplay {
        void displayImage(File file);
    }

    private Context context;
    private AsyncImageDisplay asyncImageDisplay;
    private String url;

    public ImageLoaderRecipeDetails(Context context, AsyncImageDisplay asyncImageDisplay, String url) {
        this.context = context;
        this.asyncImageDisplay = asyncImageDisplay;
        this.url = url;
    }

    @Override
    protected File doInBackground(Void... params) {
        FileOutputStream output = null;
        try {
            Bitmap bitmap = Picasso.get().load(url).get();

            File pasta = new File(context.getCacheDir(), "recipes");
            pasta.mkdirs();
            // One file per URL, so the same recipe overwrites its own image.
            File ficheiro = new File(pasta, Integer.toHexString(url.hashCode()) + ".jpg");

            output = new FileOutputStream(ficheiro);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.flush();
            return ficheiro;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (asyncImageDisplay != null) {
            asyncImageDisplay.displayImage(file);
        }
    }
}
