/*
 * Holds the customer ID, message ID and PIN, all set only by the constructor.
 */
package com.valrario.spectrum.models.requests;

public class MarkReadBody {
    private int CustomerID;
    private int MessageID;
    private String Pin;

    public MarkReadBody(int customerID, int messageID, String pin) {
        CustomerID = customerID;
        MessageID = messageID;
        Pin = pin;
    }
}
