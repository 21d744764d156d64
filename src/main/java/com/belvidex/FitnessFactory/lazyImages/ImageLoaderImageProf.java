package com.belvidex.FitnessFactory.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.belvidex.FitnessFactory.R;
import com.squareup.picasso.Picasso;

import java.util.HashSet;

/**
 * Loads staff (teacher) photos into image views over Picasso, which keeps them in its memory
 * cache and its HTTP disk cache. The userphoto drawable shows while a photo loads and when it
 * cannot be fetched.
 */
public class ImageLoaderImageProf {

    // Every URL this loader has shown, so clearCache can drop each one from Picasso's memory.
    private static final HashSet<String> urlsCarregados = new HashSet<String>();

    private Context context;

    public ImageLoaderImageProf(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView) {
        urlsCarregados.add(url);
        Picasso.get()
                .load(url)
                .placeholder(R.drawable.userphoto)
                .error(R.drawable.userphoto)
                .into(imageView);
    }

    /**
     * Forgets the photos held in memory, so the next DisplayImage fetches each one again.
     */
    public void clearCache() {
        for (String url : urlsCarregados) {
            Picasso.get().invalidate(url);
        }
        urlsCarregados.clear();
    }
}
