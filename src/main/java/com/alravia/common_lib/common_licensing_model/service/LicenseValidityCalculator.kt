/*
 * Decides whether a license key may run this build and is still in force, comparing UTC times
 * against a per-instance build timestamp and the provider's current time.
 */
package com.alravia.common_lib.common_licensing_model.service

import com.alravia.common_lib.common_licensing_model.model.LicenseKey
import com.alravia.common_lib.common_time.current.CurrentTimestampProvider
import com.alravia.common_lib.common_time.ext.fromLocalTimezoneToUtc
import com.alravia.common_lib.common_time.ext.toLocalDateTimeAtUtc

import java.time.LocalDateTime

class LicenseValidityCalculator(private val currentTimestampProvider: CurrentTimestampProvider, private val buildTimestampUtc: LocalDateTime) {

    /**
     * A perpetual key whose build predates issue plus a year and a day returns true with no clock
     * check; otherwise, as for other keys, strict isAfter makes the key inactive at the exact
     * expiry instant.
     */
    fun isLicenseCompatibleWithBuildAndIsActive(licenseKey: LicenseKey): Boolean {
        return when {
            // a perpetual license covers any build made within one year and one day of issue
            licenseKey.isPerpetual ->
                if (buildTimestampUtc.isBefore(
                        licenseKey
                            .issuedAtUtc
                            .plusYears(1)
                            .plusDays(1)
                    )
                )
                    true
                else getLicenseExpirationTimestampUtc(licenseKey)
                    .isAfter(currentTimestampProvider.currentEpochMillis().toLocalDateTimeAtUtc())

            else ->
                getLicenseExpirationTimestampUtc(licenseKey)
                    .isAfter(currentTimestampProvider.currentEpochMillis().toLocalDateTimeAtUtc())
        }
    }

    /**
     * Expiry is the midnight that ends validUntilDate locally, then moved to UTC: a date D gives
     * D+1 at 00:00, so all of D stays valid.
     */
    fun getLicenseExpirationTimestampUtc(licenseKey: LicenseKey): LocalDateTime {
        return licenseKey
            .validUntilDate
            .atStartOfDay()
            .plusDays(1)
            .fromLocalTimezoneToUtc()
    }
}
