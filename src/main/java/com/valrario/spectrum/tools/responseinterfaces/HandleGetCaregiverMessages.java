package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling response after getting messages.
 */

public interface HandleGetCaregiverMessages
{
    /**
     * Gets the raw bridge Response; decoding the message list is left to the implementer.
     */
    void handleGetCaregiverMessages(Response response);
}
