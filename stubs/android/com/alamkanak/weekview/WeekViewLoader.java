/*
 * Part of a small replacement for the app's own fork of a week-view calendar (com.alamkanak.weekview), written
 * from its callers. The view turns each shown day into a period index with toWeekViewPeriodIndex and asks
 * onLoad for the events of that period, and of the periods just before and after it.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

public interface WeekViewLoader {

    double toWeekViewPeriodIndex(Calendar instance);

    List<? extends WeekViewEvent> onLoad(int periodIndex);
}
