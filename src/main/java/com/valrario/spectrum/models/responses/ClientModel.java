/*
 * Holds a client's ID, position, distance and name parts, exposed only through getters, with no
 * setters and no constructor that takes values.
 */
package com.valrario.spectrum.models.responses;

public class ClientModel {
    private int ClientID;
    private double Latitude;
    private double Longitude;
    private double Distance;
    private String LastName;
    private String FirstName;
    private String MiddleName;

    public int getClientID() {
        return ClientID;
    }

    /**
     * Null first and last names become empty strings, so getFirstLastName never contains "null". A
     * client with neither name gives a single space.
     */
    public String getLastName() {
        return LastName == null ? "" : LastName;
    }

    public String getFirstName() {
        return FirstName == null ? "" : FirstName;
    }

    /**
     * Returned as stored, so it may be null, unlike the first and last names.
     */
    public String getMiddleName() {
        return MiddleName;
    }

    public String getFirstLastName() {
        return getFirstName() + " " + getLastName();
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public double getDistance() {
        return Distance;
    }
}
