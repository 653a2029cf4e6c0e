/*
 * Holds a decoded license key that also carries a quantity, as one implementation of the sealed
 * LicenseKey interface; being a data class, equality covers all twelve properties.
 */
package com.alravia.common_lib.common_licensing_model.model

import java.time.LocalDate
import java.time.LocalDateTime

data class FloatingLicenseKey(
    override val id: String,
    override val validUntilDate: LocalDate,
    override val isAutoRenewal: Boolean?,
    override val isPerpetual: Boolean,
    override val agreementType: AgreementType,
    override val source: LicenseSource,
    override val customerEmail: String,
    override val gateway: PaymentGateway,
    override val orderId: String,
    override val subscriptionId: String,
    override val issuedAtUtc: LocalDateTime,
    val quantity: Int
) : LicenseKey
