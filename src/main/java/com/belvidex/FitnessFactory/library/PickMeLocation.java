/*
 * Plain holder for one pick-up store, with every field public and kept as text, including the
 * coordinates and the status.
 */
package com.belvidex.FitnessFactory.library;

import java.util.ArrayList;

/**
 * A pick-up store for supplement orders. horariosArray holds, for Monday (0) to Sunday (6),
 * [morning open, morning close, afternoon open, afternoon close].
 */
public class PickMeLocation {

    public String number;
    public String name;
    public String address;
    public String doorNumber;
    public String storeNumber;
    public String postalCode;
    public String postalCodeLocation;
    public String status;
    /**
     * Latitude and longitude are strings, so any code that places the store on a map must parse
     * them first.
     */
    public String latitude;
    public String longitude;
    public String PhoneNumber;
    public String email;
    public ArrayList<ArrayList<String>> horariosArray;

    /** horarios is copied: the caller reuses its list. */
    public PickMeLocation(String number, String name, String address, String doorNumber, String storeNumber,
                          String postalCode, String postalCodeLocation, String status, String latitude,
                          String longitude, String PhoneNumber, String email, ArrayList<ArrayList<String>> horarios) {
        this.number = number;
        this.name = name;
        this.address = address;
        this.doorNumber = doorNumber;
        this.storeNumber = storeNumber;
        this.postalCode = postalCode;
        this.postalCodeLocation = postalCodeLocation;
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.PhoneNumber = PhoneNumber;
        this.email = email;
        // Only the outer list is copied. Each day's inner list is still shared with the caller, so
        // changes to a day's entries show here too, and a null horarios throws
        // NullPointerException.
        this.horariosArray = new ArrayList<ArrayList<String>>(horarios);
    }
}
