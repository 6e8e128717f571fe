package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling the response after sending a caregiver a
 * message.
 */

public interface HandleCaregiverSend
{
    /**
     * Receives the raw bridge Response; the implementer checks the status and parses the body.
     */
    void handleCaregiverSend(Response response);
}
