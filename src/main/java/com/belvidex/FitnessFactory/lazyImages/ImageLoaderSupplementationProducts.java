package com.belvidex.FitnessFactory.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.HashSet;

/**
 * Loads supplement product images into image views over Picasso, which keeps them in its memory
 * cache and its HTTP disk cache. The view is left empty while an image loads.
 */
public class ImageLoaderSupplementationProducts {

    // Every URL this loader has shown, so clearCache can drop each one from Picasso's memory.
    private static final HashSet<String> urlsCarregados = new HashSet<String>();

    private Context context;

    public ImageLoaderSupplementationProducts(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView) {
        // A product without an image link (empty text) just leaves the view empty.
        if (url != null && url.trim().length() == 0) {
            url = null;
        }
        if (url != null) {
            urlsCarregados.add(url);
        }
        Picasso.get()
                .load(url)
                .into(imageView);
    }

    /**
     * Forgets the images held in memory, so the next DisplayImage fetches each one again.
     */
    public void clearCache() {
        for (String url : urlsCarregados) {
            Picasso.get().invalidate(url);
        }
        urlsCarregados.clear();
    }
}
