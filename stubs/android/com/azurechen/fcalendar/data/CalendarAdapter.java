/*
 * Part of a small replacement for the azurechen FlexibleCalendar month view (com.azurechen.fcalendar), which
 * can't be had here; written from its caller VirtualGymListAppointments. It holds what FlexibleCalendar shows:
 * the day it opens on, the status tags of each day and the training (gym entry) days.
 */
package com.azurechen.fcalendar.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarAdapter {

    private final Calendar calendar;
    private final Map<String, List<Integer>> tags = new HashMap<String, List<Integer>>();
    private final ArrayList<Calendar> trainningDays = new ArrayList<Calendar>();

    public CalendarAdapter(Context context, Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    /** The day the calendar opens on. */
    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }

    /** Adds status codes to a day (month zero-based). */
    public void addEventTag(int year, int month, int day, List<Integer> states) {
        String key = key(year, month, day);
        if (!tags.containsKey(key)) tags.put(key, new ArrayList<Integer>());
        tags.get(key).addAll(states);
    }

    /** The status codes of a day, empty when none. */
    public List<Integer> getEventTags(int year, int month, int day) {
        List<Integer> states = tags.get(key(year, month, day));
        return states != null ? states : new ArrayList<Integer>();
    }

    public ArrayList<Calendar> getTrainningDays() {
        return trainningDays;
    }

    private static String key(int year, int month, int day) {
        return year + "-" + month + "-" + day;
    }
}
