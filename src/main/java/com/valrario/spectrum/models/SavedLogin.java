/*
 * Holds one saved login's user, password and company. All three are set only by the constructor
 * and exposed through getters. SavedLoginAdapter reads the user to label its rows.
 */
package com.valrario.spectrum.models;

/**
 * Model that represents a saved login
 */

public class SavedLogin {

    public static String ALL_LOGINS_SHARED_PREFS_KEY = "st_logins";

    private String User;
    private String Pass;
    private String Company;

    public SavedLogin(String user, String pass, String company) {
        User = user;
        Pass = pass;
        Company = company;
    }

    public String getUser() {
        return User;
    }

    public String getPass() {
        return Pass;
    }

    public String getCompany() {
        return Company;
    }
}
