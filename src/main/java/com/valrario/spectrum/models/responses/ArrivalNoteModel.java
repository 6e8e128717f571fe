/*
 * Carries one note's message ID, sender and text. The constructor sets them, and nothing changes
 * them afterwards.
 */
package com.valrario.spectrum.models.responses;

public class ArrivalNoteModel {
    private int MessageID;
    private String FromUser;
    private String Text;

    public ArrivalNoteModel(int messageID, String fromUser, String text) {
        MessageID = messageID;
        FromUser = fromUser;
        Text = text;
    }

    public int getMessageID() {
        return MessageID;
    }

    public String getFromUser() {
        return FromUser;
    }

    public String getText() {
        return Text;
    }
}
