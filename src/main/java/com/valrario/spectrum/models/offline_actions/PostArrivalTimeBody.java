/*
 * Copies an offline arrival's fields out of an OfflineBatch once, in the constructor, and takes
 * ArrivalTime from the batch's post date. Setters called on the batch afterwards do not change
 * this body.
 */
package com.valrario.spectrum.models.offline_actions;

import java.util.Date;

public class PostArrivalTimeBody {
    private int CustomerID;
    private int ClientID;
    private int EmployeeID;
    private String Pin;
    private double Latitude;
    private double Longitude;
    private Date ArrivalTime;

    public PostArrivalTimeBody(OfflineBatch offlineBatch) {
        CustomerID = offlineBatch.getCustomerID();
        ClientID = offlineBatch.getClientID();
        EmployeeID = offlineBatch.getEmployeeID();
        Pin = offlineBatch.getPin();
        Latitude = offlineBatch.getLatitude();
        Longitude = offlineBatch.getLongitude();
        ArrivalTime = offlineBatch.getPostDate();
    }
}
