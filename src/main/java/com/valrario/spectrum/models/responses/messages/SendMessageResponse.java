/*
 * Result of a send: the new message's ID plus the DeviceModel entries returned with it.
 */
package com.valrario.spectrum.models.responses.messages;

public class SendMessageResponse {
    private int MessageID;

    private DeviceModel[] Devices;

    public int getMessageID() {
        return MessageID;
    }

    public DeviceModel[] getDevices() {
        return Devices;
    }
}
