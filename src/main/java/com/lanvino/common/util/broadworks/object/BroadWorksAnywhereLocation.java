package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * A BroadWorks Anywhere location as the server creates it: the number plus its call-control options.
 */
public class BroadWorksAnywhereLocation implements Serializable {
    private static final long serialVersionUID = -5316964380273316475L;

    private boolean active;
    private String phoneNumber = "";
    private String description = "";
    private boolean useDiversionInhibitor;
    private boolean answerConfirmationRequired;
    private boolean broadworksCallControl;

    public BroadWorksAnywhereLocation() {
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

    public boolean isUseDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }

    public boolean isBroadworksCallControl() {
        return broadworksCallControl;
    }

    public void setBroadworksCallControl(boolean broadworksCallControl) {
        this.broadworksCallControl = broadworksCallControl;
    }

    @Override
    public String toString() {
        return "BroadWorksAnywhereLocation [active=" + active + ", phoneNumber=" + phoneNumber + ", description=" + description
                + ", useDiversionInhibitor=" + useDiversionInhibitor + ", answerConfirmationRequired=" + answerConfirmationRequired
                + ", broadworksCallControl=" + broadworksCallControl + "]";
    }
}
