/*
 * Part of a small replacement for the app's own fork of a week-view calendar (com.alamkanak.weekview), written
 * from its callers: the texts of the day headers and of the hour labels.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {

    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
