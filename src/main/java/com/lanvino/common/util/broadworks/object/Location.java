package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One BroadWorks Anywhere number, as kept in Locations.
 */
public class Location implements Serializable {
    private static final long serialVersionUID = 4810447725128419721L;

    private boolean active;
    private String phoneNumber = "";
    private String description = "";

    public Location() {
    }

    public Location(boolean active, String phoneNumber, String description) {
        this.active = active;
        this.phoneNumber = phoneNumber;
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The fields are a boolean and immutable strings, so the copy shares no mutable state.
     */
    @Override
    public Location clone() {
        return new Location(active, phoneNumber, description);
    }

    @Override
    public String toString() {
        return "Location [active=" + active + ", phoneNumber=" + phoneNumber + ", description=" + description + "]";
    }
}
