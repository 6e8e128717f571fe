/*
 * Compile-time constants shared across the app: location update intervals, a no-location
 * coordinate value, codes 996 to 999, date patterns, device type and application codes, and two
 * offline action kinds.
 */
package com.valrario.spectrum.tools;

public class Constants {

    public static final int LOC_UPDATE = 30_000;
    public static final int LOC_UPDATE_FAST = 15_000;
    public static final double NO_LOCATION = 0.0;
    public static final int Signature = 997;
    public static final int CaregiverSignature = 996;
    public static final int Miles = 998;
    public static final int Notes = 999;

    public static final int SECOND_DELAY = 1_000;

    /**
     * Utils formats with this pattern in getCovidResponseDate and getStringFromCalendar and parses
     * with it in getTimeString; the Z letter writes a numeric offset such as +0200.
     */
    public static final String DATE_FORMAT = "yyy-MM-dd'T'HH:mm:ss.SSSSSSSZ";
    /**
     * This pattern has no zone; Utils.getLocalFromUTC parses it as UTC.
     */
    public static final String DATE_FORMAT_NO_Z = "yyy-MM-dd'T'HH:mm:ss.SSS";

    public static final int DevTyp_FCM = 0;
    public static final int DevTyp_APN = 1;
    public static final int DevTyp_GCM = 2;
    public static final int DevTyp_SMS = 3;
    public static final int DevTyp_FIREBASE = 4;

    public static final int APP_FL = 0;
    public static final int APP_SVT = 1;

    public static final int ArrivalOffline = 0;
    public static final int DepartureOffline = 1;
}
