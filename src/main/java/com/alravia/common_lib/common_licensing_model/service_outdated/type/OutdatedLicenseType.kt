/*
 * Lists the three outdated license kinds that OutdatedLicenseTypeDetector chooses between.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.type

enum class OutdatedLicenseType {
    PAYPRO_GLOBAL, TWO_CHECKOUT, GENERATED_MANUALLY
}
