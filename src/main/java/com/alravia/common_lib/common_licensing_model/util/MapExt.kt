package com.alravia.common_lib.common_licensing_model.util

/**
 * throws exception if required key is not found in the map
 */
fun <K : Any, V : Any> Map<K, V>.getRequired(key: K): V = checkNotNull(get(key)) { "required key '$key' is missing in the map: $this" }
