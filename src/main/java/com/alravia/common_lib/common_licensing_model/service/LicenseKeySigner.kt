/*
 * Produces the signed text form of a LicenseKey. getFields flattens the key into string fields,
 * and signFields signs their key-sorted plain serialization. serialize then adds the result as
 * SIGNATURE before LicenseFieldsMarshaller encodes everything. getSignedLicenseKey wraps that
 * output between fixed header and footer lines. LicenseKeyDecoder reverses each step using the
 * formatters and key lists in the companion, so changing a format, a field name or the order here
 * changes what the decoder accepts.
 */
package com.alravia.common_lib.common_licensing_model.service

import com.alravia.common_lib.common_crypto.asymmetric.Signer
import com.alravia.common_lib.common_licensing_model.model.FloatingLicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.service.fields.LicenseFieldsMarshaller
import com.alravia.common_lib.common_licensing_model.service.fields.PlainLicenseFieldsMarshaller

import java.time.format.DateTimeFormatter
import java.util.TreeMap

class LicenseKeySigner(
    serializedPrivateKeyForSigning: String,
    serializedSecretKeyForObfuscation: String,
) {

    private val signer = Signer(serializedPrivateKeyForSigning)
    private val licenseFieldsMarshaller = LicenseFieldsMarshaller(serializedSecretKeyForObfuscation, PLAIN_FIELD_KEYS, FIELD_KEYS_ORDER)


    fun getSignedLicenseKey(licenseKey: LicenseKey): String {
        // The header and footer text lie outside the signed fields.
        return "#### DBSCHEMA LICENSE KEY ####\n# NO CHANGES ALLOWED \u2014 license invalid if edited.\n${serialize(licenseKey)}#### END ####"
    }

    private fun serialize(licenseKey: LicenseKey): String {
        val allFields =  getFields(licenseKey)
        // The signature is made before SIGNATURE is added. The decoder removes SIGNATURE before
        // verifying, so both sides check the same field set.
        val signature =  signFields(allFields)
        val fields = HashMap<String,String>()
        fields.putAll(allFields)
        fields.put("SIGNATURE",signature)
        return licenseFieldsMarshaller.serialize(fields)
    }

    private fun getFields(licenseKey: LicenseKey): Map<String, String> {
        val fields = HashMap<String,String>()
        fields.put("ID",licenseKey.id)
        fields.put("VALID_UNTIL_DATE",DATE_FORMATTER.format(licenseKey.validUntilDate))
        // A null isAutoRenewal becomes the text "null", which the decoder maps back to null.
        fields.put("IS_AUTO_RENEWAL",licenseKey.isAutoRenewal.toString())
        fields.put("IS_PERPETUAL",licenseKey.isPerpetual.toString())
        // The decoder's valueOf round trip holds only while each enum's toString returns the
        // constant name.
        fields.put("AGREEMENT_TYPE",licenseKey.agreementType.toString())
        fields.put("SOURCE",licenseKey.source.toString())
        fields.put("CUSTOMER_EMAIL",licenseKey.customerEmail)
        fields.put("GATEWAY",licenseKey.gateway.toString())
        fields.put("ORDER_ID",licenseKey.orderId)
        fields.put("SUBSCRIPTION_ID",licenseKey.subscriptionId)
        fields.put("ISSUED_AT_UTC",DATE_TIME_FORMATTER.format(licenseKey.issuedAtUtc))

        // A LicenseKey of neither type gets no IS_FLOATING field, and LicenseKeyDecoder then
        // rejects it as missing that field.
        when (licenseKey) {
            is RegularLicenseKey ->{
                fields.put("IS_FLOATING","false")
                fields.put("SEAT_NUMBER", licenseKey.seatNumber.toString())
            }
            is FloatingLicenseKey ->{
                fields.put("IS_FLOATING","true")
                fields.put("QUANTITY",licenseKey.quantity.toString())
            }
        }
        return fields
    }

    private fun signFields(fields: Map<String, String>): String {
        // TreeMap sorts the keys, so the signed text does not depend on HashMap iteration order.
        // The decoder rebuilds the same sorted string.
        val treeMapCopy = TreeMap(fields);
        val plainSerializedFields = PlainLicenseFieldsMarshaller.serialize(treeMapCopy)
        return signer.sign(plainSerializedFields)
    }
    companion object {
        /**
         * Both formatters serve for writing here and for parsing in the decoder, so their patterns
         * fix the date text in every key.
         */
        val DATE_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val DATE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        val PLAIN_FIELD_KEYS = setOf(
            "ID",
            "VALID_UNTIL_DATE",
            "SEAT_NUMBER"
        );
        /**
         * The decoder's marshaller uses this same list, so both sides must keep it identical.
         */
        val FIELD_KEYS_ORDER = listOf(
            "ID",
            "ISSUED_AT_UTC",
            "VALID_UNTIL_DATE",
            "IS_PERPETUAL",
            "SEAT_NUMBER",
            "IS_AUTO_RENEWAL",
            "SOURCE",
            "GATEWAY",
            "ORDER_ID",
            "SUBSCRIPTION_ID",
            "AGREEMENT_TYPE",
            "CUSTOMER_EMAIL",
            "IS_FLOATING",
            "QUANTITY",
            "LICENSE_DATA",
            "SIGNATURE")
    }
}
