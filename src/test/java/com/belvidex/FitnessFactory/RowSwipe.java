package com.belvidex.FitnessFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A member's swipe on a RecyclerView row that has SwipeController buttons behind it, then a tap on one of them.
 * Robolectric draws nothing by itself, so the list is drawn after the moves and after the release, as the screen
 * would, for ItemTouchHelper to hand the row's position to SwipeController.
 */
final class RowSwipe {

    private RowSwipe() {
    }

    /** Swipes the list's row (on screen) to the left and taps the index-th of its buttonCount buttons. */
    static void swipeAndTap(RecyclerView list, View row, int index, int buttonCount, float buttonWidth) {
        float y = row.getTop() + row.getHeight() / 2f;
        float startX = row.getRight() - 10;
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, startX, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, down, down + step * 16, MotionEvent.ACTION_MOVE, startX - step * (row.getWidth() * 0.08f), y);
            draw(list);
        }
        touch(list, down, down + 200, MotionEvent.ACTION_UP, startX - row.getWidth() * 0.8f, y);
        draw(list);
        // the row springs back to its open position
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(list);

        float buttonX = row.getRight() - (buttonCount - index - 0.5f) * buttonWidth;
        long tap = SystemClock.uptimeMillis();
        touch(list, tap, tap, MotionEvent.ACTION_DOWN, buttonX, y);
        touch(list, tap, tap + 50, MotionEvent.ACTION_UP, buttonX, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void draw(RecyclerView list) {
        list.draw(new Canvas(Bitmap.createBitmap(Math.max(1, list.getWidth()), Math.max(1, list.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
