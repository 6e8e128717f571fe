/*
 * Read-only caregiver record; a null first or last name reads as an empty string.
 */
package com.valrario.spectrum.models.responses.messages;

public class CaregiverModel {

    private double EmployeeID;

    private String FirstName;

    private String LastName;

    public double getEmployeeID() {
        return EmployeeID;
    }

    public String getFirstName() {
        return FirstName==null?"":FirstName;
    }

    public String getLastName() {
        return LastName==null?"":LastName;
    }
    /**
     * A first name of "Ann" with no last name yields "Ann " with a trailing space.
     */
    public String getFirstLastName(){
        return getFirstName() + " " + getLastName();
    }
}
