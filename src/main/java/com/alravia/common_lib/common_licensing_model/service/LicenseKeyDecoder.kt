/*
 * Turns a signed license string back into a LicenseKey. parseLicenseKey splits the string into
 * named fields with a LicenseFieldsMarshaller built from the same key lists as LicenseKeySigner.
 * It checks the signature over all other fields before reading any value. It then converts each
 * field and builds a FloatingLicenseKey or a RegularLicenseKey according to IS_FLOATING. A missing
 * field, a bad signature or a malformed value ends the parse with an exception, never with a
 * partial key.
 */
package com.alravia.common_lib.common_licensing_model.service

import com.alravia.common_lib.common_crypto.asymmetric.SignatureVerifier
import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.FloatingLicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.service.fields.LicenseFieldsMarshaller
import com.alravia.common_lib.common_licensing_model.service.fields.PlainLicenseFieldsMarshaller

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.TreeMap

class LicenseKeyDecoder(
    serializedPublicKeyForSignatureVerification: String,
    serializedSecretKeyForObfuscation: String
) {

    private val signatureVerifier = SignatureVerifier(serializedPublicKeyForSignatureVerification)
    /**
     * Built from the signer's own constants, so both sides name and order the fields in the same
     * way.
     */
    private val licenseFieldsMarshaller = LicenseFieldsMarshaller(
        serializedSecretKeyForObfuscation,
        LicenseKeySigner.PLAIN_FIELD_KEYS,
        LicenseKeySigner.FIELD_KEYS_ORDER
    )

    /**
     * Missing fields, a bad signature, unknown enum names, booleans other than exactly "true" or
     * "false", and non-numeric counts raise IllegalArgumentException or its subclass
     * NumberFormatException. A malformed date or timestamp raises DateTimeParseException.
     */
    fun parseLicenseKey(signedLicenseKey: String): LicenseKey {
        val fields = licenseFieldsMarshaller.parse(signedLicenseKey)
        val signatureFromLicense = fields["SIGNATURE"] ?: throw IllegalArgumentException("Missing signature")
        // Runs before any field is converted, so values from an edited key never reach a
        // LicenseKey.
        verifySignature(fields, signatureFromLicense)
        val id = getRequired(fields, "ID")
        val validUntilDate = LocalDate.parse(getRequired(fields, "VALID_UNTIL_DATE"), LicenseKeySigner.DATE_FORMATTER)
        // "null" is a key without renewal information; otherwise only exactly "true" or "false" is accepted.
        val isAutoRenewal = getRequired(fields, "IS_AUTO_RENEWAL").let { if (it == "null") null else it.toBooleanStrict() }
        val isPerpetual = getRequired(fields, "IS_PERPETUAL").toBooleanStrict()
        // valueOf needs the exact constant name, case included, that the signer wrote through
        // toString.
        val agreementType = AgreementType.valueOf(getRequired(fields, "AGREEMENT_TYPE"))
        val source = LicenseSource.valueOf(getRequired(fields, "SOURCE"))
        val customerEmail = getRequired(fields, "CUSTOMER_EMAIL")
        val gateway = PaymentGateway.valueOf(getRequired(fields, "GATEWAY"))
        val orderId = getRequired(fields, "ORDER_ID")
        val subscriptionId = getRequired(fields, "SUBSCRIPTION_ID")
        // The pattern keeps only milliseconds, so a key issued at 10:15:30.123456 decodes to
        // 10:15:30.123.
        val issuedAtUtc = LocalDateTime.parse(getRequired(fields, "ISSUED_AT_UTC"), LicenseKeySigner.DATE_TIME_FORMATTER)
        val isFloating = getRequired(fields, "IS_FLOATING").toBooleanStrict()
        // QUANTITY is read only for floating keys and SEAT_NUMBER only for the others, so the
        // unused one may be absent.
        return if (isFloating) {
            val quantity = getRequired(fields, "QUANTITY").toInt()
            FloatingLicenseKey(
                id,
                validUntilDate,
                isAutoRenewal,
                isPerpetual,
                agreementType,
                source,
                customerEmail,
                gateway,
                orderId,
                subscriptionId,
                issuedAtUtc,
                quantity
            )
        } else {
            val seatNumber = getRequired(fields, "SEAT_NUMBER").toInt()
            RegularLicenseKey(
                id,
                validUntilDate,
                isAutoRenewal,
                isPerpetual,
                agreementType,
                source,
                customerEmail,
                gateway,
                orderId,
                subscriptionId,
                issuedAtUtc,
                seatNumber
            )
        }
    }

    private fun verifySignature(fields: Map<String, String>, signatureFromLicense: String) {
        // The sorted copy without SIGNATURE gives the same string the signer signed in signFields,
        // whatever order parse returned. The parsed map stays unchanged.
        val fieldsWithoutSignature = TreeMap(fields)
        fieldsWithoutSignature.remove("SIGNATURE")
        val serializedFields = PlainLicenseFieldsMarshaller.serialize(fieldsWithoutSignature)
        val isSignatureValid = signatureVerifier.isSignatureValid(serializedFields, signatureFromLicense)
        require(isSignatureValid) { "invalid license signature" }
    }

    /**
     * A present but empty value passes here and fails later only if its conversion rejects it.
     */
    private fun getRequired(fields: Map<String, String>, key: String): String {
        return fields[key] ?: throw IllegalArgumentException("missing required field [$key]")
    }


}
