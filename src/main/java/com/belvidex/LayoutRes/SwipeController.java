package com.belvidex.LayoutRes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Swipe-to-reveal for RecyclerView rows. A row swiped to the left uncovers its buttons (each
 * buttonWidth pixels wide, in list order, right-aligned, drawn with the button's colour and icon)
 * and is never removed. Released past half of the buttons' width, the row stays open. While a
 * row is open, a tap on one of its buttons calls that button's onButtonClick with the row's
 * adapter position, and any other touch closes the row.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    private final ArrayList<SwipeControllerButtonHandler> buttons;
    private final float buttonWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RecyclerView recyclerView;
    // Row under the finger, and how far it was pulled the last time it was drawn while held.
    private RecyclerView.ViewHolder swipingHolder;
    private float lastActiveDx;
    // Row whose buttons stay shown after the finger left it.
    private RecyclerView.ViewHolder openHolder;

    /** Draws the open row's buttons while the row rests at its open position. */
    private final RecyclerView.ItemDecoration buttonsDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (openHolder != null) {
                drawButtons(c, openHolder);
            }
        }
    };

    /**
     * While a row is open, takes every gesture: when it ends, a tap on a button runs the button,
     * and anything else just closes the row. RecyclerView hands a listener that takes a gesture
     * its later events through onInterceptTouchEvent or onTouchEvent, so both look for the end.
     */
    private final RecyclerView.OnItemTouchListener buttonsTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (openHolder == null) {
                return false;
            }
            onOpenRowTouch(e);
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            onOpenRowTouch(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    public SwipeController(ArrayList<SwipeControllerButtonHandler> buttons, float buttonWidth) {
        this.buttons = buttons;
        this.buttonWidth = buttonWidth;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Never reached: the threshold and escape velocity below keep a swipe from completing.
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float totalWidth = totalWidth();
            if (isCurrentlyActive) {
                swipingHolder = viewHolder;
                lastActiveDx = dX;
            } else if (viewHolder == swipingHolder) {
                // The finger has just left the row.
                swipingHolder = null;
                if (lastActiveDx <= -totalWidth / 2) {
                    openButtons(recyclerView, viewHolder);
                }
            }

            if (viewHolder == openHolder) {
                dX = -totalWidth;
            } else {
                dX = Math.max(dX, -totalWidth);
            }
            if (dX < 0) {
                drawButtons(c, viewHolder);
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The helper puts a released row back in place; an open row stays pulled aside.
        if (viewHolder == openHolder) {
            viewHolder.itemView.setTranslationX(-totalWidth());
        }
    }

    private void onOpenRowTouch(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_UP || openHolder == null) {
            return;
        }
        int index = buttonAt(openHolder, e.getX(), e.getY());
        int position = openHolder.getAdapterPosition();
        // The row is closed first, so a button that reloads the list finds no row left open.
        closeButtons();
        if (index >= 0 && position != RecyclerView.NO_POSITION) {
            buttons.get(index).onButtonClick(position);
        }
    }

    private float totalWidth() {
        return buttonWidth * buttons.size();
    }

    private void openButtons(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        closeButtons();
        this.recyclerView = recyclerView;
        openHolder = viewHolder;
        recyclerView.addItemDecoration(buttonsDecoration);
        recyclerView.addOnItemTouchListener(buttonsTouchListener);
    }

    private void closeButtons() {
        if (openHolder == null) {
            return;
        }
        openHolder.itemView.setTranslationX(0f);
        openHolder = null;
        recyclerView.removeItemDecoration(buttonsDecoration);
        recyclerView.removeOnItemTouchListener(buttonsTouchListener);
        recyclerView.invalidate();
    }

    /** The rectangle of button i behind the row: right-aligned, in list order from the left. */
    private RectF buttonRect(RecyclerView.ViewHolder viewHolder, int i) {
        float right = viewHolder.itemView.getRight();
        float left = right - (buttons.size() - i) * buttonWidth;
        return new RectF(left, viewHolder.itemView.getTop(), left + buttonWidth, viewHolder.itemView.getBottom());
    }

    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        for (int i = 0; i < buttons.size(); i++) {
            SwipeControllerButtonHandler button = buttons.get(i);
            RectF rect = buttonRect(viewHolder, i);
            paint.setColor(button.getColor());
            c.drawRect(rect, paint);
            Bitmap icon = button.getIcon();
            if (icon != null) {
                c.drawBitmap(icon, rect.centerX() - icon.getWidth() / 2f, rect.centerY() - icon.getHeight() / 2f, null);
            }
        }
    }

    /** Index of the button under (x, y), or -1. */
    private int buttonAt(RecyclerView.ViewHolder viewHolder, float x, float y) {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttonRect(viewHolder, i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }
}
