package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling the response after getting the on call caregivers.
 */

public interface HandleGetOnCallCaregivers
{
    /**
     * Receives the raw bridge Response; the implementer extracts the caregiver list.
     */
    void handleGetOnCallCaregivers(Response response);
}
