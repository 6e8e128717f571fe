/*
 * Result of a mark-read call, holding only a success flag.
 */
package com.valrario.spectrum.models.responses.messages;

public class MarkReadResponse {

    private boolean Success;

    public boolean isSuccess() {
        return Success;
    }
}
