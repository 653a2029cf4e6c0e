/*
 * Builds a LicenseKey from the field map of an older, manually issued key. The SKU code resolves
 * to a ProductSku, and three exhaustive mappings turn that value into the expiry, the perpetual
 * flag and the agreement type. The FLS code yields a FloatingLicenseKey with a quantity; every
 * other SKU yields a RegularLicenseKey with a seat number. The order id and validity come from
 * EMAIL, ISSUE DATE, SEAT and VALID_UNTIL, while the auto-renewal flag and the payment ids are
 * constants.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.impl

import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.FloatingLicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.util.getRequired
import java.time.LocalDate
import java.time.LocalDateTime

object ManuallyGeneratedOutdatedLicenseKeyDecoder {

    /**
     * Decode both floating and regular licence keys.
     */
    fun parseLicenseKey(fields: Map<String, String>): LicenseKey {

        // ISSUE DATE must be in ISO form (yyyy-MM-dd); any other form makes LocalDate.parse throw
        // DateTimeParseException.
        val issueDate: LocalDate = getIssueDate(fields)

        // The issue time is midnight at the start of the issue date, with no time zone applied.
        val issuedAtUtc: LocalDateTime = issueDate.atStartOfDay()

        val productSku = getProductSku(fields)

        val email = fields.getRequired("EMAIL")

        // SEAT defaults to 1 when absent, and a non-numeric value throws NumberFormatException.
        val seat = fields["SEAT"]?.toInt() ?: 1

        // The order id depends only on email, issue date and seat, so two keys share an order id
        // whenever those three values match.
        val orderId = "O-${email}-${issueDate}-${seat}"

        // An explicit VALID_UNTIL overrides the SKU-based expiry.
        val validUntilDate = getValidUntilDate(fields, issuedAtUtc, productSku)

        // Manually generated keys never auto-renew.
        val isAutoRenewal = false

        val perpetual = isPerpetual(productSku)

        val agreementType = agreementType(productSku)

        val licenseSource = LicenseSource.GENERATED_MANUALLY

        val paymentGateway = PaymentGateway.MANUAL

        // These fixed placeholder ids are the same for every manually generated key.
        val paymentId = "orderId-MANUAL"
        val paymentSubscriptionId = "subscriptionId-MANUAL"

        // Only the FLS code gives a floating key. Regular keys carry the seat, while floating keys
        // carry a quantity instead.
        return if (productSku != ProductSku.FLOATING_LICENSE) {

            RegularLicenseKey(
                orderId,
                validUntilDate,
                isAutoRenewal,
                perpetual,
                agreementType,
                licenseSource,
                email,
                paymentGateway,
                paymentId,
                paymentSubscriptionId,
                issuedAtUtc,
                seat
            )

        } else {

            // QUANTITY wins over PRODUCT_QUANTITY. With neither field present, decoding fails with
            // a RuntimeException that lists all fields.
            val quantity = fields["QUANTITY"]?.toInt()
                ?: fields["PRODUCT_QUANTITY"]?.toInt()
                ?: throw RuntimeException("QUANTITY field is required for floating licenses; fields=$fields")

            FloatingLicenseKey(
                orderId,
                validUntilDate,
                isAutoRenewal,
                perpetual,
                agreementType,
                licenseSource,
                email,
                paymentGateway,
                paymentId,
                paymentSubscriptionId,
                issuedAtUtc,
                quantity
            )

        }
    }


    private fun getIssueDate(fields: Map<String, String>): LocalDate = LocalDate.parse(fields.getRequired("ISSUE DATE"))

    private fun getProductSku(fields: Map<String, String>): ProductSku {

        // A key with no SKU field is treated as commercial perpetual, and an unrecognised code
        // throws. The codes DCP and DPC both map to the same SKU.
        val productCode = fields["SKU"] ?: return ProductSku.PRO_COMMERCIAL_PERPETUAL

        return when (productCode) {
            "CLS" -> ProductSku.FREE_EDUCATIONAL
            "DCP" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
            "DPC" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
            "DPE" -> ProductSku.PRO_EDUCATIONAL_PERPETUAL
            "DPP" -> ProductSku.PRO_PERSONAL_PERPETUAL
            "FLS" -> ProductSku.FLOATING_LICENSE
            else -> throw RuntimeException("unknown LICENSE TYPE value [$productCode]; fields=$fields")
        }
    }

    /**
     * Without VALID_UNTIL, the expiry is the issue time plus one month or one year, plus one day.
     * For example, a perpetual key issued on day D expires one year after D plus one day.
     * plusMonths clamps on short months: day 31 becomes day 30 of the next month, and plusDays
     * then moves it to day 1.
     */
    private fun getValidUntilDate(fields: Map<String, String>, issuedAtUtc: LocalDateTime, productSku: ProductSku): LocalDate {
        return (
                fields["VALID_UNTIL"]?.let { value -> LocalDate.parse(value) }
                    ?: run {
                        var localDateTime = issuedAtUtc
                        localDateTime = when (productSku) {
                            // Monthly subscriptions
                            ProductSku.PRO_EDUCATIONAL_MONTHLY,
                            ProductSku.PRO_COMMERCIAL_MONTHLY,
                            ProductSku.SILVER_SUPPORT,
                            ProductSku.PRO_PERSONAL_MONTHLY -> localDateTime.plusMonths(1)
                            // Perpetual licenses: one year
                            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
                            ProductSku.PRO_PERSONAL_PERPETUAL,
                            ProductSku.PRO_COMMERCIAL_PERPETUAL,
                            ProductSku.FREE_EDUCATIONAL,
                            ProductSku.FLOATING_LICENSE -> localDateTime.plusYears(1)
                        }
                        // This pushes the expiry one day past the exact anniversary.
                        localDateTime = localDateTime.plusDays(1)
                        localDateTime.toLocalDate()
                    }
                )
    }

    /**
     * Monthly and support SKUs are not perpetual, while perpetual, free and floating SKUs are.
     * Because there is no else branch, any new ProductSku value must be added here.
     */
    private fun isPerpetual(productSku: ProductSku): Boolean {
        return when (productSku) {
            // Monthly subscriptions
            ProductSku.PRO_EDUCATIONAL_MONTHLY,
            ProductSku.PRO_COMMERCIAL_MONTHLY,
            ProductSku.SILVER_SUPPORT,
            ProductSku.PRO_PERSONAL_MONTHLY -> false

            // Perpetual licenses
            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
            ProductSku.PRO_PERSONAL_PERPETUAL,
            ProductSku.PRO_COMMERCIAL_PERPETUAL,
            ProductSku.FREE_EDUCATIONAL,
            ProductSku.FLOATING_LICENSE -> true
        }
    }

    /**
     * Floating and support SKUs count as commercial. FREE_EDUCATIONAL maps to FREE, not
     * EDUCATIONAL.
     */
    private fun agreementType(productSku: ProductSku): AgreementType {
        return when (productSku) {
            // Commercial subscriptions
            ProductSku.PRO_COMMERCIAL_PERPETUAL,
            ProductSku.FLOATING_LICENSE,
            ProductSku.SILVER_SUPPORT,
            ProductSku.PRO_COMMERCIAL_MONTHLY -> AgreementType.COMMERCIAL
            // Educational subscriptions
            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
            ProductSku.PRO_EDUCATIONAL_MONTHLY -> AgreementType.EDUCATIONAL
            // Private person subscriptions
            ProductSku.PRO_PERSONAL_PERPETUAL,
            ProductSku.PRO_PERSONAL_MONTHLY -> AgreementType.PERSONAL
            // Free licenses
            ProductSku.FREE_EDUCATIONAL -> AgreementType.FREE
        }
    }

}
