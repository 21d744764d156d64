package com.belvidex.FitnessFactory;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alamkanak.weekview.CustomWeekView;

import static org.robolectric.Shadows.shadowOf;

/** Taps a time of the shown day on the week-view stand-in, using the geometry its header comment gives. */
final class WeekViewTap {

    private WeekViewTap() {
    }

    /**
     * Scrolls the day so the hour is the first one shown (as a member's drag would) and taps the box at hour:minute. With
     * no all-day row, the hours start under the header row, each hour 50dp high; the day column fills the right side.
     */
    static void tap(CustomWeekView week, int hour, int minute) {
        week.goToHour(hour);
        shadowOf(Looper.getMainLooper()).idle();
        float hourHeight = 50 * week.getResources().getDisplayMetrics().density;
        float x = week.getWidth() * 3 / 4f;
        float y = week.getHeaderTextHeight() + minute / 60f * hourHeight;
        long now = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
