/*
 * Holds a message with customer ID, employee ID, PIN and an optional reply target, all fixed by
 * the constructor.
 */
package com.valrario.spectrum.models.requests;

public class SendCaregiverMsgBody {
    private int CustomerID;
    /**
     * Stored as a double, so an int ID passed in widens to double exactly.
     */
    private double EmployeeID;
    private String Pin;
    private String Message;
    private Double ReplyToMessageID; //if message is reply-to, pass ID here, else pass null

    public SendCaregiverMsgBody(int customerID, double employeeID, String pin, String message, Double replyToMessageID) {
        CustomerID = customerID;
        EmployeeID = employeeID;
        Pin = pin;
        Message = message;

        ReplyToMessageID = replyToMessageID;
    }
}
