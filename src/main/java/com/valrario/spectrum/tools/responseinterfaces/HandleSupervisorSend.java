package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling the response after sending a supervisor a
 * message.
 */

public interface HandleSupervisorSend
{
    /**
     * Kept apart from the caregiver send, so one class can handle both sends separately.
     */
    void handleSupervisorSend(Response response);
}
