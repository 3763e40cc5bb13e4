/*
 * Serializable value holder for an active flag, a forward-to number and a ring splash flag. It has
 * a copying clone and a bracketed toString that lists all three fields by name.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class CallForwardingAlways : Serializable {
    var isActive: Boolean = false
    var forwardToPhoneNumber: String = ""
    /**
     * True if call Ring Splash is enabled.
     */
    var isRingSplash: Boolean = false

    constructor() {
        forwardToPhoneNumber = ""
    }

    constructor(active: Boolean, forwardToPhoneNumber: String, ringSplash: Boolean) {
        this.isActive = active
        this.forwardToPhoneNumber = forwardToPhoneNumber
        this.isRingSplash = ringSplash
    }

    override fun toString(): String {
        return "CallForwardingAlways [active=" + isActive + ", forwardToPhoneNumber=" + forwardToPhoneNumber + ", ringSplash=" + isRingSplash + "]"
    }

    /**
     * The String number can be passed as is because Strings are immutable, so the copy shares no
     * mutable state with this object.
     */
    fun clone(): CallForwardingAlways {
        return CallForwardingAlways(isActive, forwardToPhoneNumber, isRingSplash)
    }

    companion object {
        private const val serialVersionUID: Long = -1306950857738905979L
    }
}
