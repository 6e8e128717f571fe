package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling the response after getting message count.
 */

public interface HandleGetMessagesCount
{
    /**
     * Gets the raw bridge Response; the implementer reads the count out of the body.
     */
    void handleGetMessagesCount(Response response);
}
