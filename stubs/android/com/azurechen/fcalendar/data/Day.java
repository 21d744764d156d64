/*
 * Part of a small replacement for the azurechen FlexibleCalendar month view (com.azurechen.fcalendar), which
 * can't be had here; written from its caller VirtualGymListAppointments: one day, its month zero-based.
 */
package com.azurechen.fcalendar.data;

public class Day {

    private final int year;
    private final int month;
    private final int day;

    public Day(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    /** Zero-based, as java.util.Calendar.MONTH. */
    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
