/*
 * Part of a small replacement for the app's own fork of a week-view calendar (com.alamkanak.weekview), written
 * from its callers: the app's reservation model kept in that package (a personal-trainer request or free slot of
 * VirtualGymCheckPtAvailability, a gym block or own booking of VirtualGymGymReservationsFragment).
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.Comparator;

public class Reservation {

    public Calendar start, end, regist, startOriginal, endOriginal;
    public int idReservation, id, idDuration, duration, state, fk_numSocio, fk_numFuncionario, nReservations, lotacao;
    public Integer fk_idTarefas;
    public String nickname;
    public boolean definitive;

    /** Count of concurrent requests over this slot, as text (passed on as the "freq" extra). */
    private String frequency = "0";

    /** A personal-trainer request as the server lists it. */
    public Reservation(Integer idReservation, Calendar regist, Calendar start, Calendar end, Integer idDuration,
                       Integer duration, Integer state, Integer fk_numSocio, Integer fk_numFuncionario) {
        this.idReservation = idReservation;
        this.regist = regist;
        this.start = start;
        this.end = end;
        this.idDuration = idDuration;
        this.duration = duration;
        this.state = state;
        this.fk_numSocio = fk_numSocio;
        this.fk_numFuncionario = fk_numFuncionario;
    }

    /** A free slot, a blank or a header of one duration. */
    public Reservation(Calendar start, Calendar end, Integer duration, int state, Integer idDuration) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
        this.idDuration = idDuration;
    }

    /** An availability block of the trainer. */
    public Reservation(Integer idReservation, Calendar start, Calendar end, int state, int idDuration) {
        this.idReservation = idReservation;
        this.start = start;
        this.end = end;
        this.state = state;
        this.idDuration = idDuration;
    }

    /** A gym block (its occupancy nReservations of lotacao) or an own booking. */
    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int lotacao, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.lotacao = lotacao;
        this.state = state;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public static Comparator<Reservation> orderByStart = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation a, Reservation b) {
            return a.start.compareTo(b.start);
        }
    };

    public static Comparator<Reservation> orderByRegist = new Comparator<Reservation>() {
        @Override
        public int compare(Reservation a, Reservation b) {
            return a.regist.compareTo(b.regist);
        }
    };
}
