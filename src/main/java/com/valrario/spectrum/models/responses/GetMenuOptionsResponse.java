/*
 * Wraps an array of OptionModel. getOptions returns the stored array itself, or null if it was
 * never set.
 */
package com.valrario.spectrum.models.responses;

public class GetMenuOptionsResponse {
    private OptionModel[] Options;

    public GetMenuOptionsResponse() {
    }

    public OptionModel[] getOptions() {
        return Options;
    }
}
