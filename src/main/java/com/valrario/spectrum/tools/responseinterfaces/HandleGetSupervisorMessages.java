package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling the response after getting messages.
 */

public interface HandleGetSupervisorMessages
{
    /**
     * Separate from the caregiver variant, so one class can implement both and tell the responses
     * apart.
     */
    void handleGetSupervisorMessages(Response response);
}
