package com.belvidex.LayoutRes;

import android.graphics.Bitmap;

/**
 * One button that SwipeController shows behind a swiped row: its colour and icon, and what a tap
 * on it does with the row's adapter position.
 */
public interface SwipeControllerButtonHandler {

    void onButtonClick(int position);

    Integer getColor();

    Bitmap getIcon();
}
