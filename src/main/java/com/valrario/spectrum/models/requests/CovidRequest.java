/*
 * Gathers one submission of answered questions together with identity, PIN, position, a date
 * string, a name and a temperature. The constructor turns the given ArrayList of answers into an
 * array. Setters exist for every field except Temperature.
 */
package com.valrario.spectrum.models.requests;

import java.util.ArrayList;

public class CovidRequest {
    private int CustomerID;
    private int EmployeeID;
    private String Pin;
    private double Latitude;
    private double Longitude;
    private String Date;
    private CovidAnswer[] Answers;
    private String MyName;
    private double Temperature;

    public CovidRequest(int customerID, int employeeID, String pin, double latitude,
                        double longitude, String date, ArrayList<CovidAnswer> answers, String myName, double temperature) {
        CustomerID = customerID;
        EmployeeID = employeeID;
        Pin = pin;
        Latitude = latitude;
        Longitude = longitude;
        Date = date;
        // toArray with a zero-length array returns a new array sized to the list, so later edits
        // to the list do not reach Answers. A null list throws NullPointerException here.
        Answers = answers.toArray(new CovidAnswer[0]);
        MyName = myName;
        Temperature = temperature;
    }

    public void setCustomerID(int customerID) {
        CustomerID = customerID;
    }

    public void setEmployeeID(int employeeID) {
        EmployeeID = employeeID;
    }

    public void setPin(String pin) {
        Pin = pin;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public void setDate(String date) {
        Date = date;
    }

    /**
     * Stores the given array itself, whereas the constructor stores a fresh array.
     */
    public void setAnswers(CovidAnswer[] answers) {
        Answers = answers;
    }

    public void setMyName(String myName) {
        MyName = myName;
    }
}
