/*
 * Serializable pair of flags, active and ring splash, both false after the no-argument
 * constructor.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class DoNotDisturb : Serializable {
    var isActive: Boolean = false
    /**
     * True if call Ring Splash is enabled.
     */
    var isRingSplash: Boolean = false

    constructor() {}

    constructor(active: Boolean, ringSplash: Boolean) {
        this.isActive = active
        this.isRingSplash = ringSplash
    }

    override fun toString(): String {
        return "DoNotDisturb [active=" + isActive + ", ringSplash=" + isRingSplash + "]"
    }

    /**
     * Returns a new instance with the same two flags; changing either object afterwards leaves the
     * other unchanged.
     */
    fun clone(): DoNotDisturb {
        return DoNotDisturb(isActive, isRingSplash)
    }

    companion object {
        private const val serialVersionUID: Long = 1415675601369902766L
    }
}
