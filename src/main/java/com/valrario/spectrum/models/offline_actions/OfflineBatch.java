/*
 * Records an arrival or departure captured offline so it can be sent later. Each constructor fills
 * the fields for its kind, stamps today's date string and the full post date at creation, and
 * draws a random data ID. PostArrivalTimeBody and PostDepartureTimeBody copy from it through its
 * getters and use the post date as the event time. Client ID starts at -1 until setClientID
 * replaces it, and both body classes copy whatever value it holds when they are built.
 */
package com.valrario.spectrum.models.offline_actions;

import com.valrario.spectrum.tools.Constants;
import com.valrario.spectrum.tools.Utils;

import java.util.Date;
import java.util.Random;

public class OfflineBatch {
    /**
     * The constructors set this to Constants.ArrivalOffline or Constants.DepartureOffline. setType
     * can store any int, and for other values getTypeString returns an empty string.
     */
    private int type;
    private int CustomerID;
    private int ClientID;
    private int EmployeeID;
    private String Pin;
    private double Latitude;
    private double Longitude;

    private String Milage;
    private String MenuOptions;
    private String Notes;
    private String Signature;
    private String formattedDate;
    /**
     * Taken once at construction, and no setter exists for it, so the time sent later is the
     * moment of capture.
     */
    private Date postDate;
    /**
     * Drawn from a new Random for each instance, in the range 0 to Integer.MAX_VALUE - 1, so it is
     * never negative.
     */
    private int dataID;

    /**
     * In the arrival variant the departure-only text fields are set to empty strings, not null.
     */
    public OfflineBatch(int customerID, int employeeID, String pin, double latitude, double longitude) {
        //arrival
        type = Constants.ArrivalOffline;
        CustomerID = customerID;
        // Both constructors start with -1 here, and only setClientID changes it.
        ClientID = -1;
        EmployeeID = employeeID;
        Pin = pin;
        Latitude = latitude;
        Longitude = longitude;
        Milage = "";
        MenuOptions = "";
        Notes = "";
        Signature = "";
        // Both timestamps are read from Utils at the same point, so formattedDate and postDate
        // describe the same capture.
        formattedDate = Utils.getTodayString();
        postDate = Utils.getFullDate();
        dataID = (new Random()).nextInt(Integer.MAX_VALUE);
    }

    /**
     * The departure variant stores mileage, menu options, notes and signature exactly as passed,
     * with no null check.
     */
    public OfflineBatch(int customerID, int employeeID, String pin, double latitude, double longitude,
                        String milage, String menuOptions, String notes, String signature) {
        //departure offline
        type = Constants.DepartureOffline;
        CustomerID = customerID;
        ClientID = -1;
        EmployeeID = employeeID;
        Pin = pin;
        Milage = milage;
        MenuOptions = menuOptions;
        Notes = notes;
        Latitude = latitude;
        Longitude = longitude;
        Signature = signature;
        formattedDate = Utils.getTodayString();
        postDate = Utils.getFullDate();
        dataID = (new Random()).nextInt(Integer.MAX_VALUE);
    }

    public int getType() {
        return type;
    }

    /**
     * Maps the type code to a label, and any code other than the two offline constants gives an
     * empty string.
     */
    public String getTypeString() {
        if (type == Constants.ArrivalOffline) return "Arrival";
        if (type == Constants.DepartureOffline) return "Departure";
        return "";
    }

    public int getCustomerID() {
        return CustomerID;
    }

    public int getClientID() {
        return ClientID;
    }

    public int getEmployeeID() {
        return EmployeeID;
    }

    public String getPin() {
        return Pin;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public String getMilage() {
        return Milage;
    }

    public String getMenuOptions() {
        return MenuOptions;
    }

    public String getNotes() {
        return Notes;
    }

    public String getSignature() {
        return Signature;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public int getDataID() {
        return dataID;
    }

    public void setClientID(int clientID) {
        ClientID = clientID;
    }

    public void setType(int type) {
        this.type = type;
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

    public void setMilage(String milage) {
        Milage = milage;
    }

    public void setMenuOptions(String menuOptions) {
        MenuOptions = menuOptions;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public void setSignature(String signature) {
        Signature = signature;
    }

    public void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public void setDataID(int dataID) {
        this.dataID = dataID;
    }

    public Date getPostDate() {
        return postDate;
    }
}
