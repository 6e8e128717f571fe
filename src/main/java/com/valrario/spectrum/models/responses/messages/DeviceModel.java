/*
 * Read-only device entry that SendMessageResponse carries as an array, pairing a message ID and a
 * device ID with integer type and application codes and a raw JSON string.
 */
package com.valrario.spectrum.models.responses.messages;

public class DeviceModel {
    private int MessageID;

    private String DeviceID;

    private int DeviceType;

    private int Application;

    private String JSON;

    public int getMessageID() {
        return MessageID;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public int getDeviceType() {
        return DeviceType;
    }

    public int getApplication() {
        return Application;
    }

    public String getJSON() {
        return JSON;
    }
}
