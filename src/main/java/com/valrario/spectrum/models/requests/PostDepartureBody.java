/*
 * Holds departure fields that are set once in the constructor. Compared with PostDepartureTimeBody
 * it adds a caregiver signature and a service ID, and it carries no departure time.
 */
package com.valrario.spectrum.models.requests;

public class PostDepartureBody {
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
    private String CaregiverSignature;
    /**
     * Boxed Integer, so the service ID can be left null, while the other IDs are primitives that
     * always hold a number.
     */
    private Integer ServiceID;

    public PostDepartureBody(int customerID, int clientID, int employeeID, String pin,
                             String milage, String menuOptions, String notes, double latitude,
                             double longitude, String signature, String caregiverSignature, Integer serviceID) {
        CustomerID = customerID;
        ClientID = clientID;
        EmployeeID = employeeID;
        Pin = pin;
        Milage = milage;
        MenuOptions = menuOptions;
        Notes = notes;
        Latitude = latitude;
        Longitude = longitude;
        Signature = signature;
        CaregiverSignature = caregiverSignature;
        ServiceID = serviceID;
    }
}
