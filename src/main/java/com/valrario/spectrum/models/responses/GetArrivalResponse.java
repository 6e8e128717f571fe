/*
 * Wraps a single timestamp string, which getTimestamp returns as stored.
 */
package com.valrario.spectrum.models.responses;

public class GetArrivalResponse {
    private String Timestamp;

    public GetArrivalResponse() {
    }

    public String getTimestamp() {
        return Timestamp;
    }
}
