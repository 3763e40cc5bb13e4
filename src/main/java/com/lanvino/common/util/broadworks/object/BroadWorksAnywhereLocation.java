/*
 * Serializable bean for one BroadWorks Anywhere location: a phone number and a description, both
 * starting as empty strings, plus four flags. Every field has a plain getter and setter with no
 * checks. The diversion inhibitor, answer confirmation and call control flags are stored
 * separately from active.
 */
package com.lanvino.common.util.broadworks.object;

/** A BroadWorks Anywhere location as the server creates it: the number and its call-control options. */
public class BroadWorksAnywhereLocation implements java.io.Serializable {
    /**
     * Java starts these at false until a setter runs.
     */
    private boolean active, useDiversionInhibitor, answerConfirmationRequired, broadworksCallControl;
    private String phoneNumber = "", description = "";

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isUseDiversionInhibitor() { return useDiversionInhibitor; }
    public void setUseDiversionInhibitor(boolean b) { useDiversionInhibitor = b; }
    public boolean isAnswerConfirmationRequired() { return answerConfirmationRequired; }
    public void setAnswerConfirmationRequired(boolean b) { answerConfirmationRequired = b; }
    public boolean isBroadworksCallControl() { return broadworksCallControl; }
    public void setBroadworksCallControl(boolean b) { broadworksCallControl = b; }
}
