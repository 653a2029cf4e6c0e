/*
 * Turns a field map into one text token and back: serialize writes key=value text, deflates it,
 * XORs it with the Base64-decoded secret key and Base64-encodes it, while parse runs these steps
 * in reverse order.
 */
package com.alravia.common_lib.common_licensing_model.service.fields

import com.alravia.common_lib.common_crypto.codec.fromBase64
import com.alravia.common_lib.common_crypto.codec.toBase64

import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterOutputStream

class ObfuscatedLicenseFieldsMarshaller(serializedSecretKey: String) {

    private val secretKey: ByteArray

    init {
        // Only the empty string is rejected here; the key is decoded once and reused by every
        // call.
        if (serializedSecretKey.isEmpty()) throw IllegalArgumentException("secret key cannot be empty")
        secretKey = serializedSecretKey.fromBase64()
    }

    fun serialize(fields: Map<String, String>): String {
        val plainSerializedFields = PlainLicenseFieldsMarshaller.serialize(fields)
        val compressedStream = ByteArrayOutputStream()
        // Closing the deflater through use finishes the compressed data, so compressedStream is
        // read only once it is complete.
        DeflaterOutputStream(compressedStream).use { deflaterStream ->
            deflaterStream.write(plainSerializedFields.toByteArray())
        }
        val encryptedData = encryptDecrypt(compressedStream.toByteArray())
        return encryptedData.toBase64()
    }

    fun parse(obfuscatedText: String): Map<String, String> {
        val encryptedData = obfuscatedText.fromBase64()
        val decryptedData = encryptDecrypt(encryptedData)
        val byteStream = ByteArrayOutputStream()
        // As in serialize, use closes the inflater so every inflated byte reaches byteStream
        // before it is decoded as UTF-8.
        InflaterOutputStream(byteStream).use { inflaterStream ->
            inflaterStream.write(decryptedData)
        }
        return PlainLicenseFieldsMarshaller.parse(byteStream.toString(Charsets.UTF_8))
    }

    // XOR with the repeating secret key; applying it twice restores the input
    private fun encryptDecrypt(data: ByteArray): ByteArray {
        // The key index wraps: with a 3-byte key, byte 4 uses key[1]; 0x0F XOR 0x05 gives 0x0A,
        // and XOR 0x05 again gives 0x0F.
        return ByteArray(data.size) { i ->
            (data[i].toInt() xor secretKey[i % secretKey.size].toInt()).toByte()
        }
    }
}
