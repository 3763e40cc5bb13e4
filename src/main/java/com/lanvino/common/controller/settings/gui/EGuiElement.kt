package com.lanvino.common.controller.settings.gui

/**
 * The BroadWorks settings GUI: each service group and the preferences under it.
 */
enum class EGuiElement(override val parent: IGuiElement? = null) : IGuiElement {
    BWChooseAccount,
    BWUsername,
    BWPassword,
    BWXspServer,
    BWEnterpriseCallsEnabled,

    BroadworksAnywhere,
    BWAnywhereEnabled(BroadworksAnywhere),
    BWAnywhereNumbers(BroadworksAnywhere),

    BroadworksCallForwardAlways,
    BWCFAlwaysEnabled(BroadworksCallForwardAlways),
    BWCFAlwaysNumber(BroadworksCallForwardAlways),
    BWCFAlwaysRingSplash(BroadworksCallForwardAlways),

    BroadworksCallForwardBusy,
    BWCFBusyEnabled(BroadworksCallForwardBusy),
    BWCFBusyNumber(BroadworksCallForwardBusy),

    BroadworksCallForwardNoAnswer,
    BWCFNoAnswerEnabled(BroadworksCallForwardNoAnswer),
    BWCFNoAnswerNumber(BroadworksCallForwardNoAnswer),
    BWCFNoAnswerNumOfRings(BroadworksCallForwardNoAnswer),

    BroadworksDoNotDisturb,
    BWDndEnabled(BroadworksDoNotDisturb),
    BWDndRingSplash(BroadworksDoNotDisturb),

    BroadworksRemoteOffice,
    BWRemoteOfficeEnabled(BroadworksRemoteOffice),
    BWRemoteOfficeNumber(BroadworksRemoteOffice),

    BroadworksSimultaneousRing,
    BWSimultaneousRingEnabled(BroadworksSimultaneousRing),
    BWSimultaneousRingDoNotRingOnCall(BroadworksSimultaneousRing),
    BWSimultaneousRingNumbers(BroadworksSimultaneousRing),
}
