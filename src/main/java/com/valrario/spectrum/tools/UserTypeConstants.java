/*
 * Messaging type codes; MyFirebaseMessagingService compares the login's messaging value with
 * CAREGIVER.
 */
package com.valrario.spectrum.tools;

public class UserTypeConstants {

    public static final int HIDE = 0;
    public static final int CAREGIVER = 1;
    public static final int SUPERVISOR = 2;
    public static final int CAREGIVER_NO_MESSAGE = 3;

}
