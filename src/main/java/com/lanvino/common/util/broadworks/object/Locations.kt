/*
 * Wraps a mutable list of Location entries behind add, get, set, remove and iteration methods, and
 * is itself serializable. Every method except toString and clone dereferences the list with !!, so
 * an instance built with a null list throws NullPointerException from them. The index-based get
 * and set check bounds themselves and report the valid range. Add and remove by index leave that
 * check to the list. Clone rebuilds the list by calling clone on each element.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable
import java.util.Collections
import java.util.Enumeration

class Locations : Serializable {
    /**
     * Serialized along with the object; it is the same instance that the list constructor
     * receives, not a copy of it.
     */
    private var locationList: MutableList<Location>? = null

    constructor() {
        locationList = ArrayList()
    }

    /**
     * Stores the caller's list reference directly, so later changes made through either side are
     * seen by both.
     */
    constructor(locationList: MutableList<Location>?) {
        this.locationList = locationList
    }

    @Throws(IndexOutOfBoundsException::class)
    fun addLocation(vLocation: Location): Locations {
        this.locationList!!.add(vLocation)
        return this
    }

    @Throws(IndexOutOfBoundsException::class)
    fun addLocation(index: Int, vLocation: Location): Locations {
        // The index may equal the current size to append; a larger or negative index makes the
        // list throw.
        this.locationList!!.add(index, vLocation)
        return this
    }

    /**
     * Collections.enumeration walks the live list, so changing the list while the enumeration is
     * in use can fail with ConcurrentModificationException.
     */
    fun enumerateLocation(): Enumeration<Location> {
        return Collections.enumeration(this.locationList)
    }

    @Throws(IndexOutOfBoundsException::class)
    fun getLocation(index: Int): Location {
        if ((index >= 0) && (index < this.locationList!!.size)) {
            return this.locationList!!.get(index)
        } else {
            // With three entries, index 3 fails with range [0..2]; an empty list reports [0..-1].
            throw IndexOutOfBoundsException("getLocation: Index value '" + index + "' not in range [0.." + (locationList!!.size - 1) + "]")
        }
    }

    fun getLocation(): Array<Location>? {
        return this.locationList!!.toTypedArray()
    }

    /**
     * Clears before copying, so the old entries are gone even when the array is empty; elements
     * are then added in array order.
     */
    fun setLocation(vLocationArray: Array<Location>) {
        //-- copy array
        this.locationList!!.clear()
        val len = vLocationArray.size
        for (i in 0..<len) {
            this.locationList!!.add(vLocationArray[i])
        }
    }

    fun getLocationCount(): Int {
        return this.locationList!!.size
    }

    /**
     * Calling remove on the returned iterator deletes from this object's own list.
     */
    fun iterateLocation(): MutableIterator<Location> {
        return this.locationList!!.iterator()
    }

    fun removeAllLocation() {
        this.locationList!!.clear()
    }

    fun removeLocation(vLocation: Location): Boolean {
        return this.locationList!!.remove(vLocation)
    }

    fun removeLocationAt(index: Int): Location {
        return this.locationList!!.removeAt(index)
    }

    @Throws(IndexOutOfBoundsException::class)
    fun setLocation(index: Int, vLocation: Location) {
        if ((index >= 0) && (index < this.locationList!!.size)) {
            this.locationList!![index] = vLocation
        } else {
            throw IndexOutOfBoundsException("setLocation: Index value '" + index + "' not in range [0.." + (locationList!!.size - 1) + "]")
        }
    }

    override fun toString(): String {
        return "Locations [locationList=" + this.locationList + "]"
    }

    fun clone(): Locations {
        // A null list stays null in the copy instead of becoming empty.
        var locationList: MutableList<Location>? = null
        if (this.locationList != null) {
            locationList = ArrayList<Location>()
            for (el in this.locationList!!) {
                locationList.add(el.clone())
            }
        }

        return Locations(locationList)
    }

    companion object {
        private const val serialVersionUID: Long = -267431738169745990L
    }
}
