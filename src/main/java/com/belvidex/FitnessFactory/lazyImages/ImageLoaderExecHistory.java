package com.belvidex.FitnessFactory.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads exercise images of the training history over Picasso. The placeholder given by the
 * caller (the exercise type's "no image" drawable) shows while loading and when loading fails.
 */
public class ImageLoaderExecHistory {

    private Context context;

    public ImageLoaderExecHistory(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView, int placeholder) {
        Picasso.get()
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView);
    }
}
