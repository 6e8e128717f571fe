/*
 * Holds the customer ID, CG name and message ID given to the constructor. There are no setters, so
 * these values can only be read back through the getters.
 */
package com.valrario.spectrum.models.requests;

public class ArrivalNoteReadBody {
    private int CustomerID;
    private String CGName;
    private int MessageID;

    public ArrivalNoteReadBody(int customerID, String cgName, int messageID) {
        CustomerID = customerID;
        CGName = cgName;
        MessageID = messageID;
    }

    public int getCustomerID() {
        return CustomerID;
    }

    public String getCGName() {
        return CGName;
    }

    public int getMessageID() {
        return MessageID;
    }
}
