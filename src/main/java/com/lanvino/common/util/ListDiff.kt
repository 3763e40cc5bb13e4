package com.lanvino.common.util

/**
 * The outcome of comparing an old list with a new one by key.
 * updatedItems and addedItems hold the new versions; removedItems and unchangedItems the old ones.
 */
class DiffResult<T>(
    val removedItems: List<T>,
    val addedItems: List<T>,
    val updatedItems: List<T>,
    val unchangedItems: List<T>
)

/**
 * Items are matched by key. A matched pair that is not equal counts as updated.
 */
fun <T, K> List<T>.diff(newList: List<T>, key: (T) -> K): DiffResult<T> {
    val oldByKey = associateBy(key)
    val newKeys = newList.mapTo(HashSet(), key)
    val removed = filter { key(it) !in newKeys }
    val added = ArrayList<T>()
    val updated = ArrayList<T>()
    val unchanged = ArrayList<T>()
    for (item in newList) {
        val k = key(item)
        when {
            k !in oldByKey -> added.add(item)
            oldByKey[k] == item -> unchanged.add(oldByKey.getValue(k))
            else -> updated.add(item)
        }
    }
    return DiffResult(removed, added, updated, unchanged)
}
