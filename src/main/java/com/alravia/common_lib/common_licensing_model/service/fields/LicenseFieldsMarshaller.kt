/*
 * Splits license fields into readable key=value lines plus one LICENSE_DATA line holding all other
 * fields in scrambled form; parse reverses this, and both directions order fields with
 * sortedByKeysOrder against fieldKeysOrder.
 */
package com.alravia.common_lib.common_licensing_model.service.fields

import com.alravia.common_lib.common_licensing_model.service.map.sortedByKeysOrder

import java.util.HashMap

class LicenseFieldsMarshaller(
    serializedSecretKeyForObfuscation: String,
    private val plainFieldKeys: Set<String>,
    private val fieldKeysOrder: List<String>
) {

    private val obfuscatedLicenseFieldsMarshaller = ObfuscatedLicenseFieldsMarshaller(serializedSecretKeyForObfuscation)

    fun serialize(fields: Map<String, String>): String {
        val plainFields: MutableMap<String, String> = HashMap()
        val obfuscatedFields: MutableMap<String, String> = HashMap()
        // For example, {A=1,B=2} with plainFieldKeys {A} writes A=1 plainly and puts B=2 inside
        // LICENSE_DATA.
        fields.forEach { (key: String, value: String) ->
            if (plainFieldKeys.contains(key)) {
                plainFields[key] = value
            } else {
                obfuscatedFields[key] = value
            }
        }
        val finalFields = HashMap<String, String>()
        finalFields.putAll(plainFields)
        // Written even when no field is scrambled, and set after putAll, so it replaces any plain
        // field named LICENSE_DATA.
        finalFields["LICENSE_DATA"] = obfuscatedLicenseFieldsMarshaller.serialize(obfuscatedFields.sortedByKeysOrder(fieldKeysOrder))
        return PlainLicenseFieldsMarshaller.serialize(finalFields.sortedByKeysOrder(fieldKeysOrder))
    }

    fun parse(serializedFields: String): Map<String, String> {
        val allFields = HashMap<String, String>()
        val plainFields = PlainLicenseFieldsMarshaller.parse(serializedFields)
        allFields.putAll(plainFields)
        // Without LICENSE_DATA only the plain fields come back; with it, the raw payload is
        // dropped and the unpacked fields overwrite plain ones with the same key.
        plainFields["LICENSE_DATA"]?.let { serializedObfuscatedFields ->
            allFields.remove("LICENSE_DATA")
            val obfuscatedFields = obfuscatedLicenseFieldsMarshaller.parse(serializedObfuscatedFields)
            allFields.putAll(obfuscatedFields)
        }
        return allFields.sortedByKeysOrder(fieldKeysOrder)
    }

}
