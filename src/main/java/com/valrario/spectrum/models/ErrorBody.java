package com.valrario.spectrum.models;

/**
 * Model used for processing API error bodies
 */

class ErrorBody {

    public String getMessage() {
        return Message;
    }

    /**
     * Message text taken from an API error body.
     */
    String Message;

}
