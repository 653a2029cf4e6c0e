/*
 * Turns the field map of a 2Checkout license key into a RegularLicenseKey, the only key type it
 * builds. It is a stateless object. parseLicenseKey reads the order reference, parses the issue
 * date as midnight, resolves the SKU from LICENSE TYPE and then fills the key from the helpers, so
 * the first missing or malformed field in that order is the one that throws. Unlike the PayPro
 * Global decoder, it reads no clock and has no fallback for a key without a product type.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.impl

import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.util.getRequired

import java.time.LocalDate
import java.time.LocalDateTime

object TwoCheckoutOutdatedLicenseKeyDecoder {

    private fun getProductSku(fields: Map<String, String>): ProductSku {
        // The field name here has a space, not an underscore. UPGRADE is treated as commercial
        // perpetual. Only perpetual SKUs come out of this table, so every key gets a valid-until
        // date of issue plus one year plus one day.
        return when (fields["LICENSE TYPE"]) {
            "COM" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
            "EDU" -> ProductSku.PRO_EDUCATIONAL_PERPETUAL
            "PER" -> ProductSku.PRO_PERSONAL_PERPETUAL
            "UPGRADE" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
            null -> throw RuntimeException("the license doesn't have either a `LICENSE TYPE` field: fields=$fields")
            else -> throw RuntimeException("unknown LICENSE TYPE value [${fields["LICENSE TYPE"]}]; fields=$fields")
        }
    }

    private fun getIssueDate(fields: Map<String, String>): LocalDate {
        return LocalDate.parse(fields.getRequired("ISSUE DATE"))
    }

    private fun getValidUntilDate(issuedAtUtc: LocalDateTime, productSku: ProductSku): LocalDate {
        return when (productSku) {
            ProductSku.SILVER_SUPPORT,
            ProductSku.PRO_COMMERCIAL_MONTHLY,
            ProductSku.PRO_PERSONAL_MONTHLY,
            ProductSku.PRO_EDUCATIONAL_MONTHLY,
            -> issuedAtUtc.plusMonths(1)

            ProductSku.FLOATING_LICENSE,
            ProductSku.PRO_COMMERCIAL_PERPETUAL,
            ProductSku.PRO_PERSONAL_PERPETUAL,
            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
            ProductSku.FREE_EDUCATIONAL,
            -> issuedAtUtc.plusYears(1)
        }.plusDays(1).toLocalDate()
    }

    private fun agreementType(productSku: ProductSku): AgreementType {
        return when (productSku) {
            ProductSku.FLOATING_LICENSE,
            ProductSku.PRO_COMMERCIAL_PERPETUAL,
            ProductSku.SILVER_SUPPORT,
            ProductSku.PRO_COMMERCIAL_MONTHLY,
            -> AgreementType.COMMERCIAL

            ProductSku.PRO_PERSONAL_PERPETUAL,
            ProductSku.PRO_PERSONAL_MONTHLY,
            -> AgreementType.PERSONAL

            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
            ProductSku.PRO_EDUCATIONAL_MONTHLY,
            -> AgreementType.EDUCATIONAL
            ProductSku.FREE_EDUCATIONAL -> AgreementType.FREE
        }
    }

    fun parseLicenseKey(fields: Map<String, String>): LicenseKey {
        val orderId = fields.getRequired("REFNO")
        val issueDate = getIssueDate(fields)
        val issuedAtUtc = issueDate.atStartOfDay()
        val productSku = getProductSku(fields)
        val customerEmail = fields.getRequired("EMAIL")
        val seatNumber = fields["SEAT"]?.toInt() ?: 1
        // The key id joins REFNO and seat, for example 2CO-123-1 when SEAT is absent. The renewal
        // slot is null and the perpetual slot is always true. LICENSE_REF fills the slot that the
        // PayPro Global decoder fills with SUBSCRIPTION_ID.
        return RegularLicenseKey(
            "2CO-${orderId}-${seatNumber}",
            getValidUntilDate(issuedAtUtc, productSku),
            null,
            true,
            agreementType(productSku),
            LicenseSource.PURCHASE,
            customerEmail,
            PaymentGateway.TWO_CHECKOUT,
            orderId,
            fields.getRequired("LICENSE_REF"),
            issuedAtUtc,
            seatNumber,
        )
    }
}
