/*
 * Writes each map entry as a key=value line and reads such text back into a map sorted by key.
 */
package com.alravia.common_lib.common_licensing_model.service.fields

import java.util.TreeMap

object PlainLicenseFieldsMarshaller {

    fun serialize(fields: Map<String, String>): String {
        val builder = StringBuilder()
        // Nothing is escaped, so a round trip needs keys without = and values without line breaks.
        fields.forEach { (key, value) ->
            builder.append(key)
                .append("=")
                .append(value)
                .append("\n")
        }
        return builder.toString()
    }


    fun parse(licenseKeyText: String): Map<String, String> {
        val fields: MutableMap<String, String> = TreeMap()
        licenseKeyText.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toList()
            .forEach { line ->
                val idx = line.indexOf("=")
                // Only the first = splits, and lines without = or with an empty key are dropped:
                // a=b=c gives key a, value b=c; a later duplicate key wins.
                if (idx > 0) {
                    val key = line.substring(0, idx)
                    val value = line.substring(idx + 1)
                    fields[key] = value
                }
            }
        return fields
    }

}
