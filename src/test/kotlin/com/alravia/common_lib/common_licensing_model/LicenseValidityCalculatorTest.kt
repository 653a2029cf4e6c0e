/*
 * Pins the calculator's time rules with a fixed clock. A key is active up to, but not at, the
 * midnight after validUntilDate in the JVM's zone, converted to UTC. A perpetual key stays usable
 * long after that, but only for builds made less than a year and a day after issue.
 */
package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.service.LicenseValidityCalculator

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicenseValidityCalculatorTest {

    @Test
    fun `keys are active until midnight after validUntilDate and perpetual keys cover builds within a year and a day`() {
        val issuedAtUtc = LocalDateTime.of(2025, 1, 10, 8, 0)
        val key = RegularLicenseKey(
            "R-1", LocalDate.of(2025, 2, 11), true, false, AgreementType.PERSONAL, LicenseSource.PURCHASE,
            "buyer@example.com", PaymentGateway.PAY_PRO_GLOBAL, "order-1", "subscription-1", issuedAtUtc, 1
        )
        // midnight after validUntilDate in the JVM's time zone, as UTC wall-clock time
        val expirationUtc = LocalDateTime.ofInstant(LocalDate.of(2025, 2, 12).atStartOfDay(ZoneId.systemDefault()).toInstant(), ZoneOffset.UTC)
        // Both times default to the issue moment; the build time goes in as
        // LicenseValidityCalculator's second argument.
        fun calculator(nowUtc: LocalDateTime, buildUtc: LocalDateTime = issuedAtUtc) = LicenseValidityCalculator(fixedTimeAtUtc(nowUtc), buildUtc)

        assertEquals(expirationUtc, calculator(issuedAtUtc).getLicenseExpirationTimestampUtc(key))
        // One second before expiry the key is active, and at the expiry instant it is not, so the
        // bound is exclusive.
        assertTrue(calculator(expirationUtc.minusSeconds(1)).isLicenseCompatibleWithBuildAndIsActive(key))
        assertFalse(calculator(expirationUtc).isLicenseCompatibleWithBuildAndIsActive(key))

        val perpetualKey = key.copy(isPerpetual = true)
        val muchLater = expirationUtc.plusYears(3)
        // Three years past expiry, a build one minute short of issue plus one year and one day
        // passes, while one exactly at that bound fails, so that bound is exclusive too.
        assertTrue(calculator(muchLater, issuedAtUtc.plusYears(1).plusDays(1).minusMinutes(1)).isLicenseCompatibleWithBuildAndIsActive(perpetualKey))
        assertFalse(calculator(muchLater, issuedAtUtc.plusYears(1).plusDays(1)).isLicenseCompatibleWithBuildAndIsActive(perpetualKey))
    }
}
