/*
 * Carries only the customer ID, employee ID and key, with no position or hours.
 */
package com.valrario.spectrum.models.requests;

public class AvailabilityUnavailable {
    private int CustomerID;
    private int EmployeeID;
    private String Key;

    public AvailabilityUnavailable(int customerID, int employeeID, String key) {
        CustomerID = customerID;
        EmployeeID = employeeID;
        Key = key;
    }
}
