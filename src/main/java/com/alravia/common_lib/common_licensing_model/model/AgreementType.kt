/*
 * Lists the kinds of usage a license key may grant.
 */
package com.alravia.common_lib.common_licensing_model.model

enum class AgreementType {
    COMMERCIAL, PERSONAL, EDUCATIONAL, FREE
}
