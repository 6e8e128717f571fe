/*
 * Exposes the nested body's message; a null Error makes getErrorMessage throw
 * NullPointerException.
 */
package com.valrario.spectrum.models;

public class ErrorResponse {
    public String getErrorMessage() {
        return Error.getMessage();
    }

    private ErrorBody Error;
}
