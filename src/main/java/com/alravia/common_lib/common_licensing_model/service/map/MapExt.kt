/*
 * Reorders a map so that the listed keys come first, in list order, and all remaining keys follow.
 */
package com.alravia.common_lib.common_licensing_model.service.map

import java.util.LinkedHashMap
import java.util.TreeMap

fun <K : Any, V : Any> Map<K, V>.sortedByKeysOrder(keysOrder: List<K>): Map<K, V> {
    val sortedMap = LinkedHashMap<K, V>()
    // Listed keys that are missing from the map are skipped. A duplicate key in the list keeps its
    // first position.
    for( k in keysOrder ) this[k]?.let { fieldValue -> sortedMap[k] = fieldValue }
    // The remaining keys go in ascending natural order. TreeMap throws if the keys are not
    // mutually comparable.
    TreeMap(this).entries.forEach { (field, value) ->
        if( ! sortedMap.contains(field)) sortedMap[field] = value
    }
    return sortedMap
}
