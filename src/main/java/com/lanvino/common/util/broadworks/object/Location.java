/*
 * Serializable holder of one number: an active flag, a phone number and a description, with empty
 * strings by default. clone builds a new Location from the three fields, so setting a field on the
 * copy leaves the original unchanged.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/** One BroadWorks Anywhere number, as kept in Locations. */
public class Location implements Serializable {
    private boolean active;
    private String phoneNumber = "";
    private String description = "";

    public Location() {}

    /**
     * Stores the given strings as they are, including null.
     */
    public Location(boolean active, String phoneNumber, String description) {
        this.active = active;
        this.phoneNumber = phoneNumber;
        this.description = description;
    }

    public void setActive(boolean active) { this.active = active; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public void setDescription(String description) { this.description = description; }

    @Override
    public Location clone() { return new Location(active, phoneNumber, description); }
}
