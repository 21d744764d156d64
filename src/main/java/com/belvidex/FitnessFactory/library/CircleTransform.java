/*
 * Turns a bitmap into a square one whose visible part is a circle, for use as a Picasso
 * transformation step.
 */
package com.belvidex.FitnessFactory.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops an image to a circle (the same clip-path circle as
 * MainActivity.getRoundedShape), centred on the image's middle square.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // The side is the shorter edge, and x, y centre the square: a 300 by 200 source gives size
        // 200, x 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);

        Path path = new Path();
        path.addCircle(size / 2f, size / 2f, size / 2f, Path.Direction.CCW);
        canvas.clipPath(path);
        canvas.drawBitmap(source, new Rect(x, y, x + size, y + size), new Rect(0, 0, size, size), null);

        // Picasso expects the input to be recycled when a new bitmap is returned.
        source.recycle();
        return target;
    }

    @Override
    public String key() {
        return "circle";
    }
}
