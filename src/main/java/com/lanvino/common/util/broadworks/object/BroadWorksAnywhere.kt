/*
 * Holds a serializable pair of a click-to-dial alert flag and an optional Locations collection. It
 * can produce an independent copy whose Locations is rebuilt through Locations.clone.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class BroadWorksAnywhere : Serializable {
    var isAlertAllLocationsForClickToDialCalls: Boolean = false
    var locations: Locations? = null

    constructor() {}

    constructor(alertAllLocationsForClickToDialCalls: Boolean, locations: Locations?) {
        this.isAlertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls
        this.locations = locations
    }

    override fun toString(): String {
        return "BroadWorksAnywhere [alertAllLocationsForClickToDialCalls=" + isAlertAllLocationsForClickToDialCalls + ", locations=" + locations + "]"
    }

    /**
     * Copies the flag and clones the Locations, so later changes to the copy's list don't reach
     * this object. A null Locations stays null in the copy.
     */
    fun clone(): BroadWorksAnywhere {
        return BroadWorksAnywhere(
            isAlertAllLocationsForClickToDialCalls,
            locations?.clone()
        )
    }

    companion object {
        private const val serialVersionUID: Long = 2606558184147712449L
    }
}
