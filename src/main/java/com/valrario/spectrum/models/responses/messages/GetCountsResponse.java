/*
 * Gson fills this from the counts JSON by the exact key MessageCounts.
 */
package com.valrario.spectrum.models.responses.messages;

public class GetCountsResponse {

    private MessageCountModel[] MessageCounts;

    public MessageCountModel[] getMessageCounts() {
        return MessageCounts;
    }
}
