/*
 * Per-sender tally with total and new counts; Utils.calculateNewMessages sums the new counts, and
 * only the sender name has a setter.
 */
package com.valrario.spectrum.models.responses.messages;

public class MessageCountModel {
    private String MessageFrom;

    private int EmployeeID;

    private int MessagesCount;

    private int NewCount;

    public String getMessageFrom() {
        return MessageFrom;
    }

    public int getEmployeeID() {
        return EmployeeID;
    }

    public int getMessagesCount() {
        return MessagesCount;
    }

    public int getNewCount() {
        return NewCount;
    }

    public void setMessageFrom(String messageFrom) {
        MessageFrom = messageFrom;
    }
}
