/*
 * Serializable holder of an active flag, a forward-to number and a ring count. Its clone passes
 * all three to the three-argument constructor.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class CallForwardingNoAnswer : Serializable {
    var isActive: Boolean = false
    var forwardToPhoneNumber: String = ""
    /**
     * Kept as text and never parsed in this class, so no numeric range or digit check happens when
     * it is set or copied.
     */
    var numberOfRings: String = ""

    constructor() {
        forwardToPhoneNumber = ""
        numberOfRings = ""
    }

    constructor(active: Boolean, forwardToPhoneNumber: String, numberOfRings: String) {
        this.isActive = active
        this.forwardToPhoneNumber = forwardToPhoneNumber
        this.numberOfRings = numberOfRings
    }

    override fun toString(): String {
        return "CallForwardingNoAnswer [active=" + isActive + ", forwardToPhoneNumber=" + forwardToPhoneNumber + ", numberOfRings=" + numberOfRings + "]"
    }

    fun clone(): CallForwardingNoAnswer {
        return CallForwardingNoAnswer(isActive, forwardToPhoneNumber, numberOfRings)
    }

    companion object {
        private const val serialVersionUID: Long = -431553226445798860L
    }
}
