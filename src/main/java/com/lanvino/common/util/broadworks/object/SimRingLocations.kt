/*
 * Holds an ordered, mutable list of SimRingLocation entries and lets callers add, read, replace
 * and remove them by index or by value, or read them all as an enumeration, iterator or array.
 * Every method works on the single list in simRinglocationList. Every method except clone
 * dereferences that list with !!, so if it is null (as a constructor argument or after cloning a
 * null list) they throw NullPointerException. The index getter and setter check bounds themselves,
 * while removeSimRingLocationAt leaves that check to the list.
 */
package com.lanvino.common.util.broadworks.`object`

import java.io.Serializable
import java.util.Collections
import java.util.Enumeration

/**
 * With no argument the list starts empty; a list passed in is kept as the same object, so later
 * changes through either reference show in both.
 */
class SimRingLocations @JvmOverloads constructor(private var simRinglocationList: MutableList<SimRingLocation>? = arrayListOf()) : Serializable {
    @Throws(IndexOutOfBoundsException::class)
    fun addSimRingLocation(vSimRingLocation: SimRingLocation): SimRingLocations {
        simRinglocationList!!.add(vSimRingLocation)
        return this
    }

    @Throws(IndexOutOfBoundsException::class)
    fun addSimRingLocation(index: Int, vSimRingLocation: SimRingLocation): SimRingLocations {
        simRinglocationList!!.add(index, vSimRingLocation)
        return this
    }

    fun enumerateSimRingLocation(): Enumeration<SimRingLocation> {
        return Collections.enumeration(simRinglocationList)
    }

    @Throws(IndexOutOfBoundsException::class)
    fun getSimRingLocation(index: Int): SimRingLocation {
        // With three entries, index 3 fails and the message reads range [0..2]; on an empty list
        // it reads [0..-1].
        if (index >= 0 && index < simRinglocationList!!.size) {
            return simRinglocationList!![index]
        } else {
            throw IndexOutOfBoundsException("getSimRingLocation: Index value '" + index + "' not in range [0.." + (simRinglocationList!!.size - 1) + "]")
        }
    }

    /**
     * toTypedArray builds a new array, so changing that array leaves the list untouched.
     */
    fun getSimRingLocation(): Array<SimRingLocation> {
        return simRinglocationList!!.toTypedArray()
    }

    /**
     * The list is cleared first, so afterwards it holds exactly the array's elements in array
     * order; an empty array leaves it empty.
     */
    fun setSimRingLocation(vSimRingLocationArray: Array<SimRingLocation>) {
        simRinglocationList!!.clear()
        val max = vSimRingLocationArray.size
        for (i in 0 until max) {
            simRinglocationList!!.add(vSimRingLocationArray[i])
        }
    }

    /**
     * Getter for the number of SimRingLocation added to this object.
     * @return the length of this collection
     */
    fun getSimRingLocationCount(): Int {
        return simRinglocationList!!.size
    }

    fun iterateSimRingLocation(): Iterator<SimRingLocation> {
        return simRinglocationList!!.iterator()
    }

    fun removeAllSimRingLocation() {
        simRinglocationList!!.clear()
    }

    /**
     * Removes only the first entry equal to the argument and returns false when none matches.
     */
    fun removeSimRingLocation(vSimRingLocation: SimRingLocation): Boolean {
        return simRinglocationList!!.remove(vSimRingLocation)
    }

    fun removeSimRingLocationAt(index: Int): SimRingLocation {
        return simRinglocationList!!.removeAt(index)
    }

    @Throws(IndexOutOfBoundsException::class)
    fun setSimRingLocation(index: Int, vSimRingLocation: SimRingLocation) {
        if (index >= 0 && index < simRinglocationList!!.size) {
            simRinglocationList!![index] = vSimRingLocation
        } else {
            throw IndexOutOfBoundsException("setSimRingLocation: Index value '" + index + "' not in range [0.." + (simRinglocationList!!.size - 1) + "]")
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("SimRingLocations [")
        sb.append("simRinglocationList=")
        sb.append(simRinglocationList)
        sb.append("]")
        return sb.toString()
    }

    /**
     * Each entry is cloned, so the copy shares no SimRingLocation objects with this one, and a
     * null list stays null.
     */
    fun clone(): SimRingLocations {
        val simRinglocationList: MutableList<SimRingLocation>?
        if (this.simRinglocationList != null) {
            simRinglocationList = arrayListOf()
            for (orig in this.simRinglocationList!!) {
                simRinglocationList.add(orig.clone())
            }
        } else {
            simRinglocationList = null
        }
        return SimRingLocations(simRinglocationList)
    }

    companion object {
        private const val serialVersionUID: Long = -2496067747805932851L
    }
}
