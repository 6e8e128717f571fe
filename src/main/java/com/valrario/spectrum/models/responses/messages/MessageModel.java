/*
 * Read-only message record; wasDelivered derives a delivered state from its sender, recipient and
 * new flag relative to the current user's name.
 */
package com.valrario.spectrum.models.responses.messages;

public class MessageModel {
    private int MessageID;

    private int EmployeeID;

    private String DateTimeStamp;

    private int MsgSendMethod;

    private String UserName;

    private String Notes;

    private boolean TextMsgRcvdNew;

    private String MessageFrom;

    private String MessageTo;

    public int getEmployeeID() {
        return EmployeeID;
    }

    public int getMsgSendMethod() {
        return MsgSendMethod;
    }

    public int getMessageID() {
        return MessageID;
    }

    public String getDateTimeStamp() {
        return DateTimeStamp;
    }

    public String getUserName() {
        return UserName;
    }

    public String getNotes() {
        return Notes;
    }

    public boolean isTextMsgRcvdNew() {
        return TextMsgRcvdNew;
    }

    public String getMessageFrom() {
        return MessageFrom;
    }

    public String getMessageTo() {
        return MessageTo;
    }

    /**
     * Returns false when the message is addressed to myName or to "Office", ignoring case.
     * Otherwise it returns true unless the message is flagged new and was sent by myName. Example:
     * a message sent by myName to another name and flagged new gives false; the same message
     * unflagged gives true. MessageTo must be non-null, and MessageFrom must be non-null when the
     * flag is set.
     */
    public boolean wasDelivered(String myName){
        if (getMessageTo().equalsIgnoreCase(myName)) return false;
        if (getMessageTo().equalsIgnoreCase("Office")) return false;
        return !isTextMsgRcvdNew() || !getMessageFrom().equalsIgnoreCase(myName);
    }
}
