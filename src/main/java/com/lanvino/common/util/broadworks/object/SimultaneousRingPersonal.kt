package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

/**
 * This class represents the Simultaneous Ring Personal service settings.
 *
 * @property isActive Whether the service is enabled.
 * @property incomingCalls The setting value for incoming calls.
 * @property simRingLocations The simultaneous ring locations.
 */
class SimultaneousRingPersonal(
    var isActive: Boolean,
    var incomingCalls: String,
    var simRingLocations: SimRingLocations?
): Serializable {

    /**
     * Defaults: inactive, empty incomingCalls and no locations.
     */
    constructor(): this(false, "", null)

    override fun toString(): String {
        return "SimultaneousRingPersonal [active=" + isActive +
                ", incomingCalls=" + incomingCalls +
                ", simRingLocations=" + simRingLocations + "]"
    }

    fun clone(): SimultaneousRingPersonal {
        // Locations are deep-copied; a null stays null. The copy shares incomingCalls, which is an
        // immutable String.
        return SimultaneousRingPersonal(isActive, incomingCalls, simRingLocations?.clone())
    }

    companion object {
        private const val serialVersionUID = 6789012737663008338L
    }
}
