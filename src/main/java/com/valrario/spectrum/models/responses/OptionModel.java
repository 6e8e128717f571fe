/*
 * Holds a menu option with a number, a description and a selected flag that the constructor sets
 * to false and setSelected changes. ServiceType is not set by the constructor and stays null until
 * setServiceType is called.
 */
package com.valrario.spectrum.models.responses;

public class OptionModel {
    private int Number;
    private String Description;
    private boolean selected;
    private String ServiceType;

    public int getNumber() {
        return Number;
    }

    public String getDescription() {
        return Description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public OptionModel(int number, String description) {
        Number = number;
        Description = description;
        selected = false;
    }

    public String getServiceType() {
        return ServiceType;
    }

    public void setServiceType(String serviceType) {
        ServiceType = serviceType;
    }
}
