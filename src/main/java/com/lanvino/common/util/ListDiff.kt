package com.lanvino.common.util

/** Old versions in removedItems and unchangedItems, new ones in addedItems and updatedItems. */
class DiffResult<T>(val removedItems: List<T>, val addedItems: List<T>, val updatedItems: List<T>, val unchangedItems: List<T>)

/** Compares by key; a matched pair that is not equal counts as updated. */
fun <T, K> List<T>.diff(newList: List<T>, key: (T) -> K): DiffResult<T> {
    val old = associateBy(key)
    val newKeys = newList.map(key).toSet()
    val (kept, added) = newList.partition { key(it) in old }
    val (unchanged, updated) = kept.partition { old[key(it)] == it }
    return DiffResult(filter { key(it) !in newKeys }, added, updated, unchanged.map { old.getValue(key(it)) })
}
