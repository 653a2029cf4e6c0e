/*
 * Decodes a signed, line-based licence key in an older format into a LicenseKey. The signature is
 * checked first. The whole text is then parsed into a field map, and OutdatedLicenseTypeDetector
 * reads that map to pick one of three decoders, each of which receives the same fields. A missing
 * or rejected signature throws IllegalArgumentException before any field parsing or decoding
 * happens.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated

import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.service.fields.PlainLicenseFieldsMarshaller
import com.alravia.common_lib.common_licensing_model.service_outdated.impl.ManuallyGeneratedOutdatedLicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.impl.PayProGlobalOutdatedLicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.impl.TwoCheckoutOutdatedLicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.signature_verification.OutdatedSignatureVerifier
import com.alravia.common_lib.common_licensing_model.service_outdated.type.OutdatedLicenseType
import com.alravia.common_lib.common_licensing_model.service_outdated.type.OutdatedLicenseTypeDetector

class OutdateLicenseKeyDecoder_delete_after_Oct_2026(
    private val outdatedSignatureVerifier: OutdatedSignatureVerifier,
    private val payProGlobalOutdatedLicenseKeyDecoder: PayProGlobalOutdatedLicenseKeyDecoder,
    private val twoCheckoutOutdatedLicenseKeyDecoder: TwoCheckoutOutdatedLicenseKeyDecoder,
    private val manuallyGeneratedOutdatedLicenseKeyDecoder: ManuallyGeneratedOutdatedLicenseKeyDecoder
) {

    fun parseLicenseKey(signedLicenseKey: String): LicenseKey {

        // Verification must come first, so that a key with an invalid signature never reaches the
        // field parser or a decoder.
        verifyOutdatedSignature(signedLicenseKey)

        val fields = PlainLicenseFieldsMarshaller.parse(signedLicenseKey)

        val outdatedLicenseType = OutdatedLicenseTypeDetector.getLicenseType(fields)

        // This when has no else branch, so every OutdatedLicenseType value needs its own branch
        // here.
        return when (outdatedLicenseType) {

            OutdatedLicenseType.PAYPRO_GLOBAL -> payProGlobalOutdatedLicenseKeyDecoder.parseLicenseKey(fields)

            OutdatedLicenseType.TWO_CHECKOUT -> twoCheckoutOutdatedLicenseKeyDecoder.parseLicenseKey(fields)

            OutdatedLicenseType.GENERATED_MANUALLY -> manuallyGeneratedOutdatedLicenseKeyDecoder.parseLicenseKey(fields)

        }
    }

    /**
     * Every line is trimmed before it is filtered and joined with "\n". Indentation, blank lines
     * and CRLF endings therefore do not change the signed payload: "  EMAIL=x  \r\n" contributes
     * just "EMAIL=x".
     */
    private fun verifyOutdatedSignature(signedLicenseKey: String) {
        // Signed data: all non-empty lines except comments and the signature line
        val data = signedLicenseKey.lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("SIGNATURE=") }
            .joinToString("\n")

        // Only the first SIGNATURE= line is used, and every SIGNATURE= line is left out of the
        // payload. A missing signature throws the same exception type as a failed check.
        val signature = signedLicenseKey.lineSequence()
            .map(String::trim)
            .filter { it.startsWith("SIGNATURE=") }
            .map { it.removePrefix("SIGNATURE=") }
            .firstOrNull() ?: throw IllegalArgumentException("missing signature")


        // require turns a rejected data/signature pair into an IllegalArgumentException with this
        // message.
        require(outdatedSignatureVerifier.isSignatureValid(data, signature)) { "invalid license signature" }
    }

}
