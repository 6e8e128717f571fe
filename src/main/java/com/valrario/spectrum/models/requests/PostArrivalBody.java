/*
 * Takes the client ID as an argument, whereas PostArrivalTimeBody copies it from an OfflineBatch,
 * and carries no arrival time.
 */
package com.valrario.spectrum.models.requests;

public class PostArrivalBody {
    private int CustomerID;
    private int ClientID;
    private int EmployeeID;
    private String Pin;
    private double Latitude;
    private double Longitude;

    public PostArrivalBody(int customerID, int clientID, int employeeID, String pin, double latitude, double longitude) {
        CustomerID = customerID;
        ClientID = clientID;
        EmployeeID = employeeID;
        Pin = pin;
        Latitude = latitude;
        Longitude = longitude;
    }
}
