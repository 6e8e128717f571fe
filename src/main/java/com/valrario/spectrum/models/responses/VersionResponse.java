/*
 * Holds one version string, which getVersion returns as stored, possibly null.
 */
package com.valrario.spectrum.models.responses;

public class VersionResponse {
    private String Version;

    public String getVersion() {
        return Version;
    }
}
