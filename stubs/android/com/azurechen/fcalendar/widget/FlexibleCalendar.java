/*
 * Small replacement for the azurechen FlexibleCalendar month view (com.azurechen.fcalendar), which can't be had
 * here; written from its caller VirtualGymListAppointments alone.
 *
 * What it does: it shows one month (the CalendarAdapter's at first): a title row with the month and "<" / ">" to
 * change it, a row of weekday names, and the days in up to six weeks. A day with status tags gets a dot coloured
 * by its worst status (2 late or cancelled: red; another unknown code: orange; 1 confirmed: green; 0 done: grey),
 * a training (gym entry) day a blue bar, the selected day a light circle. A tap on a day selects it and calls
 * onDaySelect and onItemClick; changing the month (arrows, nextMonth/prevMonth, nextWeek/prevWeek or select
 * into another month) calls onMonthChange; nextWeek/prevWeek call onWeekChange. It is always in the expanded
 * month state (getState() 0). Paging is ignored while canChangeCalendar is false.
 *
 * Geometry (pixels): title row 16sp text + 2 * 8dp; weekday row 12sp text + 8dp; then six rows sharing the rest
 * of the height; seven columns of width / 7.
 */
package com.azurechen.fcalendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FlexibleCalendar extends View {

    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);
    }

    private static final int STATE_EXPANDED = 0;
    private static final int ROWS = 6;

    /** While false, the calendar does not page. */
    public boolean canChangeCalendar = true;

    private CalendarAdapter adapter;
    private CalendarListener listener;
    private int year, month, week;
    private Day selectedDay;

    private final float density;
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int touchSlop;
    private boolean gestureSeen;
    private float gestureX, gestureY;

    public FlexibleCalendar(Context context) {
        this(context, null);
    }

    public FlexibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setTextSize(16 * scaledDensity);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(14 * scaledDensity);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Calendar today = Calendar.getInstance();
        showDay(new Day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)));
    }

    // ---- the members the app calls ----

    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
        Calendar start = adapter.getCalendar();
        showDay(new Day(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)));
        invalidate();
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return STATE_EXPANDED;
    }

    public int getYear() {
        return year;
    }

    /** Zero-based. */
    public int getMonth() {
        return month;
    }

    public void setYear(int year) {
        this.year = year;
        invalidate();
    }

    public void setMonth(int month) {
        this.month = month;
        invalidate();
    }

    /** The row of the shown month that holds the selected day (0 = first). */
    public int getCurrentWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
        invalidate();
    }

    public Day getSelectedDay() {
        return selectedDay;
    }

    /** Selects a day; a day of another month shows that month. */
    public void select(Day day) {
        boolean otherMonth = showDay(day);
        invalidate();
        if (otherMonth && listener != null) listener.onMonthChange();
    }

    public void nextMonth() {
        moveMonth(1);
    }

    public void prevMonth() {
        moveMonth(-1);
    }

    public void nextWeek() {
        moveWeek(7);
    }

    public void prevWeek() {
        moveWeek(-7);
    }

    /** Tags a day (month zero-based) with status codes; reloadEvents shows them. */
    public void addEventTagNoReload(int year, int month, int day, ArrayList<Integer> states) {
        adapter.addEventTag(year, month, day, states);
    }

    public void reloadEvents() {
        invalidate();
    }

    public void addTrainningDays(ArrayList<Calendar> days) {
        adapter.getTrainningDays().addAll(days);
        invalidate();
    }

    /** A copy of the training days. */
    public ArrayList<Calendar> getTrainningDays() {
        return new ArrayList<Calendar>(adapter.getTrainningDays());
    }

    public void clearTrainningDays() {
        adapter.getTrainningDays().clear();
        invalidate();
    }

    // ---- paging ----

    /** Shows the day's month with the day selected; true when that is another month than the one shown before. */
    private boolean showDay(Day day) {
        boolean otherMonth = day.getYear() != year || day.getMonth() != month;
        year = day.getYear();
        month = day.getMonth();
        selectedDay = day;
        week = rowOf(day.getDay());
        return otherMonth;
    }

    private void moveMonth(int months) {
        if (!canChangeCalendar) return;
        Calendar first = firstOfMonth();
        first.add(Calendar.MONTH, months);
        int day = Math.min(selectedDay.getDay(), first.getActualMaximum(Calendar.DAY_OF_MONTH));
        showDay(new Day(first.get(Calendar.YEAR), first.get(Calendar.MONTH), day));
        invalidate();
        if (listener != null) listener.onMonthChange();
    }

    private void moveWeek(int days) {
        if (!canChangeCalendar) return;
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(selectedDay.getYear(), selectedDay.getMonth(), selectedDay.getDay());
        day.add(Calendar.DATE, days);
        boolean otherMonth = showDay(new Day(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
        invalidate();
        if (listener != null) {
            if (otherMonth) listener.onMonthChange();
            listener.onWeekChange(week);
        }
    }

    // ---- geometry ----

    private Calendar firstOfMonth() {
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month, 1);
        return first;
    }

    /** Empty cells before day 1 in the first row. */
    private int leadingCells() {
        Calendar first = firstOfMonth();
        return (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
    }

    private int rowOf(int day) {
        return (leadingCells() + day - 1) / 7;
    }

    private float titleHeight() {
        return titlePaint.getFontSpacing() + 16 * density;
    }

    private float weekdayHeight() {
        return textPaint.getFontSpacing() * 12 / 14 + 8 * density;
    }

    private float gridTop() {
        return titleHeight() + weekdayHeight();
    }

    private float cellHeight() {
        return (getHeight() - gridTop()) / ROWS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(320 * density) : MeasureSpec.getSize(widthMeasureSpec);
        float cell = Math.min(width / 7f, 44 * density);
        int wanted = Math.round(gridTop() + ROWS * cell);
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float cellWidth = width / 7f;
        float cellHeight = cellHeight();
        canvas.drawColor(Color.WHITE);

        // title: month, arrows
        float titleBaseline = 8 * density - titlePaint.ascent();
        String title = new SimpleDateFormat("MMMM yyyy").format(firstOfMonth().getTime());
        canvas.drawText(title, (width - titlePaint.measureText(title)) / 2, titleBaseline, titlePaint);
        canvas.drawText("<", 16 * density, titleBaseline, titlePaint);
        canvas.drawText(">", width - 16 * density - titlePaint.measureText(">"), titleBaseline, titlePaint);

        // weekday names
        Calendar first = firstOfMonth();
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.GRAY);
        float small = textPaint.getTextSize();
        textPaint.setTextSize(small * 12 / 14);
        for (int c = 0; c < 7; c++) {
            int dayOfWeek = (first.getFirstDayOfWeek() - 1 + c) % 7 + 1;
            String name = names[dayOfWeek];
            canvas.drawText(name, c * cellWidth + (cellWidth - textPaint.measureText(name)) / 2,
                    titleHeight() + 4 * density - textPaint.ascent(), textPaint);
        }
        textPaint.setTextSize(small);

        // days
        Calendar today = Calendar.getInstance();
        int leading = leadingCells();
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        float top = gridTop();
        for (int day = 1; day <= days; day++) {
            int cell = leading + day - 1;
            float left = (cell % 7) * cellWidth;
            float cellTop = top + (cell / 7) * cellHeight;
            float centerX = left + cellWidth / 2;
            float centerY = cellTop + cellHeight / 2;
            float radius = Math.min(cellWidth, cellHeight) / 2 - 2 * density;

            if (selectedDay != null && selectedDay.getYear() == year && selectedDay.getMonth() == month && selectedDay.getDay() == day) {
                fillPaint.setColor(Color.rgb(0xbb, 0xde, 0xfb));
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
            }

            boolean isToday = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month
                    && today.get(Calendar.DAY_OF_MONTH) == day;
            textPaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setColor(isToday ? Color.rgb(0x15, 0x65, 0xc0) : Color.BLACK);
            String text = String.valueOf(day);
            canvas.drawText(text, centerX - textPaint.measureText(text) / 2,
                    centerY - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);

            if (adapter != null) {
                List<Integer> states = adapter.getEventTags(year, month, day);
                if (!states.isEmpty()) {
                    fillPaint.setColor(statusColor(states));
                    canvas.drawCircle(centerX, centerY + radius * 0.65f, 3 * density, fillPaint);
                }
                if (isTrainningDay(day)) {
                    fillPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
                    canvas.drawRect(centerX - radius / 2, cellTop + cellHeight - 4 * density,
                            centerX + radius / 2, cellTop + cellHeight - 2 * density, fillPaint);
                }
            }
        }
    }

    /** The colour of a day's worst status. */
    private static int statusColor(List<Integer> states) {
        boolean other = false, confirmed = false;
        for (Integer state : states) {
            if (state == null) continue;
            if (state == 2) return Color.rgb(0xe5, 0x39, 0x35);
            if (state == 1) confirmed = true;
            else if (state != 0) other = true;
        }
        if (other) return Color.rgb(0xfb, 0x8c, 0x00);
        if (confirmed) return Color.rgb(0x43, 0xa0, 0x47);
        return Color.rgb(0x9e, 0x9e, 0x9e);
    }

    private boolean isTrainningDay(int day) {
        for (Calendar c : adapter.getTrainningDays()) {
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day) {
                return true;
            }
        }
        return false;
    }

    // ---- touch: a tap on a day selects it, on an arrow pages ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch listener may take the down event; then the gesture starts at the first event seen here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (!gestureSeen) {
                    gestureSeen = true;
                    gestureX = event.getX();
                    gestureY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!gestureSeen || (Math.abs(event.getX() - gestureX) <= touchSlop && Math.abs(event.getY() - gestureY) <= touchSlop)) {
                    performClick();
                    tapAt(event.getX(), event.getY());
                }
                gestureSeen = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                gestureSeen = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void tapAt(float x, float y) {
        float width = getWidth();
        if (y < titleHeight()) {
            if (x < width / 4) prevMonth();
            else if (x > width * 3 / 4) nextMonth();
            return;
        }
        if (y < gridTop()) return;
        int column = (int) (x / (width / 7f));
        int row = (int) ((y - gridTop()) / cellHeight());
        int day = row * 7 + column - leadingCells() + 1;
        if (column < 0 || column > 6 || row < 0 || row >= ROWS
                || day < 1 || day > firstOfMonth().getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return;
        }
        showDay(new Day(year, month, day));
        invalidate();
        if (listener != null) {
            listener.onDaySelect();
            listener.onItemClick(this);
        }
    }
}
