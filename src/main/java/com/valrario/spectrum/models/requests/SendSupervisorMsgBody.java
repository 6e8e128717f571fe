/*
 * Holds a message with customer and employee IDs, PIN and user name. The constructor fixes all
 * five values, and the class has no setters or getters.
 */
package com.valrario.spectrum.models.requests;

public class SendSupervisorMsgBody {
    private int CustomerID;
    private int EmployeeID;
    private String Pin;
    private String Message;
    private String UserName;

    public SendSupervisorMsgBody(int customerID, int employeeID, String pin, String message, String userName) {
        CustomerID = customerID;
        EmployeeID = employeeID;
        Pin = pin;
        Message = message;
        UserName = userName;
    }
}
