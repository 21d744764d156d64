/*
 * Small replacement for the app's own fork of a week-view calendar (com.alamkanak.weekview), which can't be had
 * here; written from its caller VirtualGymGymReservationsFragment alone. The week view of CustomWeekView, showing
 * in each gym block without a name its occupancy: as a percentage when percentagem is set (nReservations of
 * lotacao), else as "nReservations/lotacao"; with esconderLotacaoCinza set, grey blocks (state -1, outside the
 * booking window) show none. Both come from the reservation type's server settings.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.util.AttributeSet;

public class CustomWeekViewGymReservations extends CustomWeekView {

    public interface EventClickListener extends CustomWeekView.EventClickListener {
    }

    /** 1: occupancy shown as a percentage; 0: as reservations/capacity. */
    public int percentagem;
    /** 1: no occupancy on grey blocks (state -1). */
    public int esconderLotacaoCinza;

    public CustomWeekViewGymReservations(Context context) {
        super(context);
    }

    public CustomWeekViewGymReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    String eventLabel(WeekViewEvent event) {
        if (event.name != null && event.name.length() > 0) return event.name;
        Reservation reservation = event.reservation;
        if (reservation == null || reservation.lotacao <= 0) return "";
        if (esconderLotacaoCinza == 1 && reservation.state == -1) return "";
        if (percentagem == 1) return Math.round(100f * reservation.nReservations / reservation.lotacao) + "%";
        return reservation.nReservations + "/" + reservation.lotacao;
    }
}
