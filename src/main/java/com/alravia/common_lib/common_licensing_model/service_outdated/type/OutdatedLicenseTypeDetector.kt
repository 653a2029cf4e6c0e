/*
 * Picks an outdated license's type from its fields; the checks run in order, so a REFNO key
 * outranks any manual marker, and unmatched or empty maps fall through to PAYPRO_GLOBAL.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.type

object OutdatedLicenseTypeDetector {
    fun getLicenseType(fields: Map<String, String>): OutdatedLicenseType {
        return if (fields.containsKey("REFNO")) {
            OutdatedLicenseType.TWO_CHECKOUT
        } else if (fields["LICENSE TYPE"] == "GEN" || fields["LICENSE_TYPE"] == "GEN" || fields["GENERATED"] == "Manual") {
            OutdatedLicenseType.GENERATED_MANUALLY
        } else {
            OutdatedLicenseType.PAYPRO_GLOBAL
        }
    }
}
