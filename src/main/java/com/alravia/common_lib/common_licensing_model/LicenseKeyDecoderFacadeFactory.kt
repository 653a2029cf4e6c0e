package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_licensing_model.service.LicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.OutdateLicenseKeyDecoder_delete_after_Oct_2026
import com.alravia.common_lib.common_licensing_model.service_outdated.impl.ManuallyGeneratedOutdatedLicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.impl.PayProGlobalOutdatedLicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.impl.TwoCheckoutOutdatedLicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.signature_verification.OutdatedSignatureVerifier
import com.alravia.common_lib.common_time.current.CurrentTimestampProvider

object LicenseKeyDecoderFacadeFactory {

    fun create(
        serializedPublicKeyForSignatureVerification: String,
        outdatedSerializedPublicKeyForSignatureVerification:String,
        serializedSecretKeyForObfuscation: String,
        currentTimestampProvider: CurrentTimestampProvider
    ) : LicenseKeyDecoderFacade{
        val licenseKeyDecoder = LicenseKeyDecoder(
            serializedPublicKeyForSignatureVerification,
            serializedSecretKeyForObfuscation
        )
        val outdatedSignatureVerifier = OutdatedSignatureVerifier(outdatedSerializedPublicKeyForSignatureVerification)
        val payProGlobalOutdatedLicenseKeyDecoder = PayProGlobalOutdatedLicenseKeyDecoder(currentTimestampProvider)
        // The last two decoders are referenced without constructor calls, so the same object
        // instances are shared by every facade this factory creates.
        val outdatedLicenseKeyDecoder = OutdateLicenseKeyDecoder_delete_after_Oct_2026 (
            outdatedSignatureVerifier,
            payProGlobalOutdatedLicenseKeyDecoder,
            TwoCheckoutOutdatedLicenseKeyDecoder,
            ManuallyGeneratedOutdatedLicenseKeyDecoder
        )
        return LicenseKeyDecoderFacade(licenseKeyDecoder, outdatedLicenseKeyDecoder)
    }

}
