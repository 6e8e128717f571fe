/*
 * Wrapper exposing the CaregiverModel array of a caregiver-list response.
 */
package com.valrario.spectrum.models.responses.messages;

public class GetCaregiversResponse {

    private CaregiverModel[] Caregivers;

    public CaregiverModel[] getCaregivers() {
        return Caregivers;
    }
}
