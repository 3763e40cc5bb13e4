/*
 * Serializable holder of an active flag and a forward-to number, copied field by field by clone.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class CallForwardingBusy : Serializable {
    var isActive: Boolean = false
    var forwardToPhoneNumber: String = ""

    constructor() {
        forwardToPhoneNumber = ""
    }

    constructor(active: Boolean, forwardToPhoneNumber: String) {
        this.isActive = active
        this.forwardToPhoneNumber = forwardToPhoneNumber
    }

    override fun toString(): String {
        return "CallForwardingBusy [active=" + isActive + ", forwardToPhoneNumber=" + forwardToPhoneNumber + "]"
    }

    /**
     * Both fields are immutable values, so this constructor call yields a fully independent copy
     * that can be changed freely.
     */
    fun clone(): CallForwardingBusy {
        return CallForwardingBusy(isActive, forwardToPhoneNumber)
    }

    companion object {
        private const val serialVersionUID: Long = 1132672814144327250L
    }
}
