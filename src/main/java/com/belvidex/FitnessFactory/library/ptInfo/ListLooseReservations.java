package com.belvidex.FitnessFactory.library.ptInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide store of loose reservations, plus other reservations grouped by period id.
 */
public class ListLooseReservations {
    // Singleton instance
    private static ListLooseReservations singletonInstance;

    public ListLooseReservations() {
        this.looseReservations = new ArrayList<>();
        this.otherReservations = new HashMap<>();
    }

    public static ListLooseReservations getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListLooseReservations();
        }
        // Created on first call. After removeSingletonInstance the next call returns a new, empty
        // store. Callers holding the old reference keep the old data.
        return singletonInstance;
    }

    // Destrois the instance
    public static void removeSingletonInstance(){
        singletonInstance = null;
    }

    // Add a new loose reservation
    public void addLooseReservation(PtPayment payment){
        this.looseReservations.add(payment);
    }

    // Return an array list with the loose reservations
    public ArrayList<PtPayment> getLooseReservations() {
        // Returns the stored list itself, so a caller's changes alter the store.
        return looseReservations;
    }

    // Add a new period of non loose reservation payments
    public void addOtherReservation(Integer idPeriod, PtPayment payment){

        // The list for a period id is created on its first payment.
        if(!otherReservations.containsKey(idPeriod))
            otherReservations.put(idPeriod, new ArrayList<PtPayment>());

        otherReservations.get(idPeriod).add(payment);
    }

    // Get the payemnts of a period
    public ArrayList<PtPayment> getOtherReservations(Integer idPeriod) {
        // Returns null for a period id with no payments.
        return otherReservations.get(idPeriod);
    }

    // List of loose reservations
    private ArrayList<PtPayment> looseReservations;

    // List of non loose reservations
    private HashMap<Integer, ArrayList<PtPayment>> otherReservations;
}
