/*
 * Routes a license key text to one of two decoders and returns whatever that decoder parses; the
 * format check scans the text line by line before any decoding.
 */
package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.service.LicenseKeyDecoder
import com.alravia.common_lib.common_licensing_model.service_outdated.OutdateLicenseKeyDecoder_delete_after_Oct_2026

class LicenseKeyDecoderFacade(
    private val licenseKeyDecoder: LicenseKeyDecoder,
    private val outdatedLicenseKeyDecoder: OutdateLicenseKeyDecoder_delete_after_Oct_2026,
) {


    fun parseLicenseKey(licenseKeyText: String): LicenseKey {
        return if (hasNewFormat(licenseKeyText))
            licenseKeyDecoder.parseLicenseKey(licenseKeyText)
        else {
            outdatedLicenseKeyDecoder.parseLicenseKey(licenseKeyText)
        }
    }

    private fun hasNewFormat(licenseKeyText: String): Boolean {
        // Any line counts, not just the first; matching is case-sensitive, so "id=" or " ID="
        // fails and empty text goes to the outdated decoder.
        return licenseKeyText.lineSequence().any {
            it.startsWith("ID=")
        }
    }

}
