/*
 * Part of a small replacement for the app's own fork of a week-view calendar (com.alamkanak.weekview), written
 * from its callers: one event of the week view, a box from its start to its end time, or a box in the day's
 * header row when it is all-day; it carries the app's Reservation.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

public class WeekViewEvent {

    long id;
    String name;
    Calendar startTime;
    Calendar endTime;
    int color;
    boolean allDay;
    Reservation reservation;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }
}
