/*
 * Wrapper exposing the MessageModel array of a message-list response.
 */
package com.valrario.spectrum.models.responses.messages;

public class GetMessagesResponse {

    private MessageModel[] Messages;

    public MessageModel[] getMessages() {
        return Messages;
    }
}
