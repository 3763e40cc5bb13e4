/*
 * Serializable holder of an active flag and a remote office number, copied by clone through the
 * two-argument constructor.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable

class RemoteOffice : Serializable {
    var isActive: Boolean = false
    var remoteOfficeNumber: String = ""

    constructor() {
        remoteOfficeNumber = ""
    }

    constructor(active: Boolean, remoteOfficeNumber: String) {
        this.isActive = active
        this.remoteOfficeNumber = remoteOfficeNumber
    }

    override fun toString(): String {
        return "RemoteOffice [active=" + isActive + ", remoteOfficeNumber=" + remoteOfficeNumber + "]"
    }

    fun clone(): RemoteOffice {
        return RemoteOffice(isActive, remoteOfficeNumber)
    }

    companion object {
        /**
         * Fixed version id for Java serialization; changing it makes previously serialized
         * RemoteOffice data fail to deserialize.
         */
        private const val serialVersionUID: Long = -7551325299173969753L
    }
}
