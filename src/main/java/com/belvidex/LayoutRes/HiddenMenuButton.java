package com.belvidex.LayoutRes;

import android.graphics.Bitmap;

/**
 * A swipe-menu button with a colour, an icon and a type. The screens subclass it and act on the
 * type in onButtonClick (1 delete, 2 archive, 3 mark as unread).
 */
public abstract class HiddenMenuButton implements SwipeControllerButtonHandler {

    private Integer color;
    private Bitmap icon;
    private Integer type;

    public HiddenMenuButton(Integer color, Bitmap icon, Integer type) {
        this.color = color;
        this.icon = icon;
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    @Override
    public Integer getColor() {
        return color;
    }

    @Override
    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public abstract void onButtonClick(int position);
}
