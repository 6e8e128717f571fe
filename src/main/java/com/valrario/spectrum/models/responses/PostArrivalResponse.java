/*
 * A read-only holder for the client's name and address returned after an arrival is posted. It has
 * no setters or constructor arguments, so reflective JSON mapping fills the private fields,
 * matching the capitalised field names as keys.
 */
package com.valrario.spectrum.models.responses;

/**
 * The client's name and address, answered when a arrival is posted.
 */
public class PostArrivalResponse {
    private String FirstName;
    private String LastName;
    private String Street;
    private String City;
    private String State;
    private String Zip;

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getStreet() {
        return Street;
    }

    public String getCity() {
        return City;
    }

    public String getState() {
        return State;
    }

    public String getZip() {
        return Zip;
    }
}
