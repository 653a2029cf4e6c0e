/*
 * Holds the data of a non-floating license key, which adds a seat number to the fields shared
 * through LicenseKey.
 */
package com.alravia.common_lib.common_licensing_model.model

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * LicenseKeySigner writes seatNumber as SEAT_NUMBER with IS_FLOATING set to false.
 */
data class RegularLicenseKey(
    override val id : String,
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
    val seatNumber: Int,
) : LicenseKey
