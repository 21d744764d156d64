package com.belvidex.FitnessFactory.library.ptInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide store of payments keyed by period id.
 */
public class ListPayments {
    // Singleton instance
    private static ListPayments singletonInstance;

    public ListPayments() {

        this.payments = new HashMap<>();
    }

    public static ListPayments getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListPayments();
        }
        return singletonInstance;
    }

    // Destroies the instance
    public static void removeSingletonInstance(){
        singletonInstance = null;
    }

    // Add a new period
    public void addPeriod(Integer idPeriod){
        // Replaces any existing list for this id, discarding its payments.
        payments.put(idPeriod, new ArrayList<PtPayment>());
    }

    // Add a payment to a period
    public void addPayment(Integer idPeriod, PtPayment payment){
        // addPeriod must have been called for this id first, or this throws.
        payments.get(idPeriod).add(payment);
    }

    // Return an array list with payments
    public ArrayList<PtPayment> getPayments(Integer idPeriod) {
        if (payments.containsKey(idPeriod))
            return payments.get(idPeriod);
        else
            return null;
    }

    // Payments per period
    private HashMap<Integer, ArrayList<PtPayment>> payments;
}
