/*
 * Turns the field map of a PayPro Global license key into a RegularLicenseKey or, for floating
 * licenses, a FloatingLicenseKey. parseLicenseKey drives the work: it parses the issue date first,
 * because getProductSku needs that date for keys that carry neither SKU nor LICENSE_TYPE. It then
 * derives expiry, renewal, perpetual flag and agreement type from the resolved ProductSku through
 * the private helpers. The injected CurrentTimestampProvider is read only in that fallback case.
 * Unknown SKU or LICENSE_TYPE values, an unparseable date or a non-numeric number field end in an
 * exception, while absent SEAT and SUBSCRIPTION_RENEWAL_TYPE fields fall back to defaults.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.impl

import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.FloatingLicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.util.getRequired
import com.alravia.common_lib.common_time.current.CurrentTimestampProvider
import com.alravia.common_lib.common_time.ext.toLocalDateTimeAtUtc

import java.time.LocalDate
import java.time.LocalDateTime

class PayProGlobalOutdatedLicenseKeyDecoder(
    private val currentTimestampProvider: CurrentTimestampProvider,
) {

    private fun getProductSku(
        fields: Map<String, String>,
        issuedAtUtc: LocalDateTime,
    ): ProductSku {
        // SKU takes precedence, and LICENSE_TYPE is consulted only when SKU is absent. An SKU
        // value outside this table throws even if LICENSE_TYPE would be valid. Several codes share
        // a constant: COM and DPC both give PRO_COMMERCIAL_PERPETUAL.
        return when (fields["SKU"]) {
            "COM" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
            "DPC" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
            "DPE" -> ProductSku.PRO_EDUCATIONAL_PERPETUAL
            "DPP" -> ProductSku.PRO_PERSONAL_PERPETUAL
            "DSC" -> ProductSku.PRO_COMMERCIAL_MONTHLY
            "DSE" -> ProductSku.PRO_EDUCATIONAL_MONTHLY
            "DSP" -> ProductSku.PRO_PERSONAL_MONTHLY
            "EDU" -> ProductSku.PRO_EDUCATIONAL_PERPETUAL
            "PER" -> ProductSku.PRO_PERSONAL_PERPETUAL
            "FLS" -> ProductSku.FLOATING_LICENSE
            "SUS" -> ProductSku.SILVER_SUPPORT
            null -> {
                when (fields["LICENSE_TYPE"]) {
                    "COM" -> ProductSku.PRO_COMMERCIAL_PERPETUAL
                    "EDU" -> ProductSku.PRO_EDUCATIONAL_PERPETUAL
                    "PER" -> ProductSku.PRO_PERSONAL_PERPETUAL
                    null -> {
                        // issuedAtUtc is midnight and now usually is not. So a key issued on the
                        // same calendar day one year earlier already falls before oneYearAgo and
                        // throws, while one issued the following day passes.
                        val currentTimestampUtc = currentTimestampProvider.currentEpochMillis().toLocalDateTimeAtUtc()
                        val oneYearAgo = currentTimestampUtc.minusYears(1)
                        if(issuedAtUtc.isBefore(oneYearAgo)) {
                            throw RuntimeException("the license doesn't have either an SKU or an LICENSE_TYPE field: fields=$fields")
                        } else {
                            // keys issued within the last year without SKU or LICENSE_TYPE default to commercial
                            ProductSku.PRO_COMMERCIAL_PERPETUAL
                        }
                    }
                    else -> throw RuntimeException("unknown LICENSE_TYPE value [${fields["LICENSE_TYPE"]}]; fields=$fields")
                }
            }
            else -> throw RuntimeException("unknown SKU value [${fields["SKU"]}]; fields=$fields")
        }
    }

    private fun getIssueDate(fields: Map<String, String>): LocalDate {
        // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws DateTimeParseException
        // otherwise; the key name here has a space, unlike the underscored names used elsewhere.
        return LocalDate.parse(fields.getRequired("ISSUE DATE"))
    }

    /**
     * Monthly and support SKUs run one month and the rest one year, and both get one extra day
     * before the time is dropped. plusMonths and plusYears clamp to the last valid day, so an
     * issue on the 31st before a 30-day month gives the 30th, then the 1st.
     */
    private fun getValidUntilDate(issuedAtUtc: LocalDateTime, productSku: ProductSku): LocalDate {
        return when (productSku) {
            ProductSku.PRO_COMMERCIAL_MONTHLY,
            ProductSku.PRO_PERSONAL_MONTHLY,
            ProductSku.PRO_EDUCATIONAL_MONTHLY,
            ProductSku.SILVER_SUPPORT,
            -> issuedAtUtc.plusMonths(1)

            ProductSku.FLOATING_LICENSE,
            ProductSku.PRO_COMMERCIAL_PERPETUAL,
            ProductSku.PRO_PERSONAL_PERPETUAL,
            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
            ProductSku.FREE_EDUCATIONAL,
            -> issuedAtUtc.plusYears(1)

        }.plusDays(1).toLocalDate()
    }

    private fun isAutoRenewal(fields: Map<String, String>): Boolean {
        // Only an absent field or the exact, case-sensitive value Auto counts as auto-renewing;
        // any other text, including auto, gives false.
        return when (fields["SUBSCRIPTION_RENEWAL_TYPE"]) {
            null -> true
            "Auto" -> true
            else -> false
        }
    }

    private fun isPerpetual(productSku: ProductSku): Boolean {
        return when (productSku) {
            ProductSku.PRO_COMMERCIAL_MONTHLY -> false
            ProductSku.PRO_PERSONAL_MONTHLY -> false
            ProductSku.PRO_EDUCATIONAL_MONTHLY -> false
            ProductSku.SILVER_SUPPORT -> false
            ProductSku.FLOATING_LICENSE -> true
            ProductSku.PRO_EDUCATIONAL_PERPETUAL -> true
            ProductSku.PRO_PERSONAL_PERPETUAL -> true
            ProductSku.PRO_COMMERCIAL_PERPETUAL -> true
            ProductSku.FREE_EDUCATIONAL -> true
        }
    }

    /**
     * SILVER_SUPPORT and FLOATING_LICENSE count as commercial; FREE_EDUCATIONAL maps to FREE and
     * keeps the when exhaustive.
     */
    private fun agreementType(productSku: ProductSku): AgreementType {
        return when (productSku) {
            ProductSku.PRO_EDUCATIONAL_PERPETUAL,
            ProductSku.PRO_EDUCATIONAL_MONTHLY,
            -> AgreementType.EDUCATIONAL

            ProductSku.PRO_PERSONAL_PERPETUAL,
            ProductSku.PRO_PERSONAL_MONTHLY,
            -> AgreementType.PERSONAL
            ProductSku.FLOATING_LICENSE,
            ProductSku.PRO_COMMERCIAL_PERPETUAL,
            ProductSku.SILVER_SUPPORT,
            ProductSku.PRO_COMMERCIAL_MONTHLY,
            -> AgreementType.COMMERCIAL
            ProductSku.FREE_EDUCATIONAL -> AgreementType.FREE
        }
    }

    fun parseLicenseKey(fields: Map<String, String>): LicenseKey {
        val issuedAtUtc = getIssueDate(fields).atStartOfDay()
        val productSku = getProductSku(fields, issuedAtUtc)
        val orderId = fields.getRequired("ORDER_ID")
        // A missing SEAT gives seat 1, and a non-numeric one throws NumberFormatException. The
        // seat keeps key ids distinct per seat: ORDER_ID 123 with SEAT 2 gives PPG-123-2.
        val seatNumber = fields["SEAT"]?.toInt() ?: 1
        val customerEmail = fields.getRequired("CUSTOMER_EMAIL")
        val subscriptionId = fields.getRequired("SUBSCRIPTION_ID")
        return when (productSku) {
            ProductSku.FLOATING_LICENSE -> {
                // A present PRODUCT_QUANTITY wins, and a non-numeric one throws instead of falling
                // through. The per-order table is read only when the field is absent, and an order
                // missing from both throws.
                val quantity = fields["PRODUCT_QUANTITY"]?.toInt()
                    ?: FLS_QUANTITY_BY_ORDER_ID_TO_DELETE_AFTER_SEP_2026[orderId]
                    ?: throw RuntimeException("missing PRODUCT_QUANTITY field for floating license and no default found for orderId=$orderId; fields=$fields")
                FloatingLicenseKey(
                    "PPG-${orderId}-${seatNumber}",
                    getValidUntilDate(issuedAtUtc, productSku),
                    isAutoRenewal(fields),
                    isPerpetual(productSku),
                    agreementType(productSku),
                    LicenseSource.PURCHASE,
                    customerEmail,
                    PaymentGateway.PAY_PRO_GLOBAL,
                    orderId,
                    subscriptionId,
                    issuedAtUtc,
                    quantity,
                )
            }

            else -> {
                // Regular keys carry the seat number in the final slot, where floating keys carry
                // the quantity; every other argument is computed the same way.
                RegularLicenseKey(
                    "PPG-${orderId}-${seatNumber}",
                    getValidUntilDate(issuedAtUtc, productSku),
                    isAutoRenewal(fields),
                    isPerpetual(productSku),
                    agreementType(productSku),
                    LicenseSource.PURCHASE,
                    customerEmail,
                    PaymentGateway.PAY_PRO_GLOBAL,
                    orderId,
                    subscriptionId,
                    issuedAtUtc,
                    seatNumber,
                )
            }
        }
    }

    companion object {
        /*
         * fallback quantities for floating licenses whose key has no PRODUCT_QUANTITY field
         */
        private val FLS_QUANTITY_BY_ORDER_ID_TO_DELETE_AFTER_SEP_2026 = mapOf(
            "30416895" to 1,
            "30513239" to 1,
            "30644345" to 10,
            "30653169" to 2,
        )
    }
}
