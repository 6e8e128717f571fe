package com.valrario.spectrum.tools.responseinterfaces;

import com.afollestad.bridge.Response;

/**
 * Interface that lays out methods for handling the response after marking a message.
 */

public interface HandleMarkMessage {
    /**
     * Gets the raw bridge Response; the implementer decides what success or failure means.
     */
    void handleMarkMessage(Response response);
}
