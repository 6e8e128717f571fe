/*
 * Holds the email, PIN, device ID and device type passed in, and the constructor always sets
 * Application to 0.
 */
package com.valrario.spectrum.models.requests;

public class LoginBody {
    private String Email;
    private String Pin;
    private String DeviceID;
    private int DeviceType;
    private int Application;

    public LoginBody(String email, String pin, String deviceID, int deviceType) {
        Email = email;
        Pin = pin;
        DeviceID = deviceID;
        DeviceType = deviceType;
        Application = 0;
    }
}
