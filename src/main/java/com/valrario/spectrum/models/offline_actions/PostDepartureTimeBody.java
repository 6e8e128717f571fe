/*
 * Reads every departure field from an OfflineBatch once, in the constructor, and takes
 * DepartureTime from the batch's post date. There is no type check, so a batch built by the
 * arrival constructor yields empty-string mileage, menu options, notes and signature.
 */
package com.valrario.spectrum.models.offline_actions;

import java.util.Date;

public class PostDepartureTimeBody {
    private int CustomerID;
    private int ClientID;
    private int EmployeeID;
    private String Pin;
    private String Milage;
    private String MenuOptions;
    private String Notes;
    private double Latitude;
    private double Longitude;
    private String Signature;
    private Date DepartureTime;

    public PostDepartureTimeBody(OfflineBatch offlineBatch) {
        CustomerID = offlineBatch.getCustomerID();
        ClientID = offlineBatch.getClientID();
        EmployeeID = offlineBatch.getEmployeeID();
        Pin = offlineBatch.getPin();
        Milage = offlineBatch.getMilage();
        MenuOptions = offlineBatch.getMenuOptions();
        Notes = offlineBatch.getNotes();
        Latitude = offlineBatch.getLatitude();
        Longitude = offlineBatch.getLongitude();
        Signature = offlineBatch.getSignature();
        DepartureTime = offlineBatch.getPostDate();
    }
}
