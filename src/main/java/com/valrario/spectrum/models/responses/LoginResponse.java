/*
 * Holds a login result whose getters normalise the raw values. The messaging code is narrowed to
 * the user-type constants, and the availability status to 0, 1 or -1. A null available-to time
 * becomes an empty string and a null ask-questions flag becomes false, while the IDs, names, login
 * and password are returned as stored.
 */
package com.valrario.spectrum.models.responses;

import com.valrario.spectrum.tools.UserTypeConstants;

public class LoginResponse {
    private int CustomerID;
    private int EmployeeID;
    private int Messaging;
    private String Login;
    private String Password;
    private String MyName;
    private String CompanyName;

    private Integer AvailableStatus;
    private String AvailableToDateTime;

    /**
     * A primitive boolean, so it reads false unless it was set true.
     */
    private boolean OfflineMode;
    private Boolean AskQuestions; //if we received 'null', means false

    public int getCustomerID() {
        return CustomerID;
    }

    public int getEmployeeID() {
        return EmployeeID;
    }

    //values other than 1, 2 and 3 map to 0
    public int getMessaging() {
        // Each matching case returns its own value, so the switch only filters. A new user type
        // needs its own case here, or it falls through to HIDE.
        switch (Messaging) {
            case UserTypeConstants.CAREGIVER:
                return UserTypeConstants.CAREGIVER;
            case UserTypeConstants.SUPERVISOR:
                return UserTypeConstants.SUPERVISOR;
            case UserTypeConstants.CAREGIVER_NO_MESSAGE:
                return UserTypeConstants.CAREGIVER_NO_MESSAGE;
        }
        return UserTypeConstants.HIDE;
    }

    public String getLogin() {
        return Login;
    }

    public String getPassword() {
        return Password;
    }


    public String getMyName() {
        return MyName;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public int getAvailableStatus() {
        // Null, or any value other than 0 and 1, gives -1. For example, a stored 2 returns -1 and
        // a stored 1 returns 1. The == comparisons unbox the Integer only after the null check has
        // passed.
        if (AvailableStatus == null || !(AvailableStatus == 0 || AvailableStatus == 1))
            return -1;
        else
            return AvailableStatus;
    }

    public String getAvailableToDateTime() {
        return AvailableToDateTime != null ? AvailableToDateTime : "";
    }

    public boolean hasOfflineMode() {
        return OfflineMode;
    }

    public boolean shouldAskQuestions() {
        return AskQuestions != null ? AskQuestions : false;
    }
}
