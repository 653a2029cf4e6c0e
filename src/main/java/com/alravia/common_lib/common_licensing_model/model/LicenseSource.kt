/*
 * Lists the four origins a license key can be tagged with.
 */
package com.alravia.common_lib.common_licensing_model.model

enum class LicenseSource {
    TEST, PURCHASE, GENERATED_MANUALLY, EVALUATION
}
