/*
 * Carries customer and employee IDs, a key, a position and an hour count, all fixed by the
 * constructor, with no getters or setters.
 */
package com.valrario.spectrum.models.requests;

public class AvailabilityAvailable {
    private int CustomerID;
    private int EmployeeID;
    private String Key;
    private double Latitude;
    private double Longitude;
    private int Hours;

    /**
     * Key is the last argument here even though it is declared third, so callers must pass it
     * after hours.
     */
    public AvailabilityAvailable(int customerID, int employeeID, double latitude, double longitude, int hours, String key) {
        CustomerID = customerID;
        EmployeeID = employeeID;
        Key = key;
        Latitude = latitude;
        Longitude = longitude;
        Hours = hours;
    }
}
