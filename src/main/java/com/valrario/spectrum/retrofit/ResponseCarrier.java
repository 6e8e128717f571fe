/*
 * An immutable result of ErrorUtils.checkResponse, built by it in three shapes. Success has the
 * body text and a null message. A server error has the body text and the server's message. A read
 * or parse failure has a null body and the exception's message.
 */
package com.valrario.spectrum.retrofit;

/**
 * What ErrorUtils made of a response body: its JSON text, and on failure the server's message.
 */
public class ResponseCarrier {

    private final boolean success;
    private final String response;
    private final String errorMessage;

    public ResponseCarrier(boolean success, String response, String errorMessage) {
        this.success = success;
        this.response = response;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Includes the full body text, which may be long.
        return "ResponseCarrier{success=" + success + ", response=" + response + ", errorMessage=" + errorMessage + "}";
    }
}
