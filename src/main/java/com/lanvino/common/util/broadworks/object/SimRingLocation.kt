/*
 * Serializable holder of an address and an answer confirmation flag, with a clone that builds an
 * equal new instance.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class SimRingLocation : Serializable {
    var address: String = ""
    var isAnswerConfirmationRequired: Boolean = false

    constructor() {
        address = ""
    }

    constructor(address: String, answerConfirmationRequired: Boolean) {
        this.address = address
        this.isAnswerConfirmationRequired = answerConfirmationRequired
    }

    override fun toString(): String {
        return "SimRingLocation [address=" + address + ", answerConfirmationRequired=" + isAnswerConfirmationRequired + "]"
    }

    /**
     * The address is an immutable String and the flag a primitive, so the copy shares nothing
     * mutable with this object.
     */
    fun clone(): SimRingLocation {
        return SimRingLocation(address, isAnswerConfirmationRequired)
    }

    companion object {
        private const val serialVersionUID: Long = 4238616864113110054L
    }
}
