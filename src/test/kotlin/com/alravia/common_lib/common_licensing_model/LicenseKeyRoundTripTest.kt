/*
 * Checks that LicenseKeySigner output parses back through the facade to a key equal to the input,
 * for a regular key, a floating key and a regular key with a null isAutoRenewal. It also checks
 * that the email does not appear in the signed text and that editing the ID line after signing is
 * refused with "invalid license signature".
 */
package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.FloatingLicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.service.LicenseKeySigner

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class LicenseKeyRoundTripTest {

    @Test
    fun `signed keys read back equal through the facade and an edited key is refused`() {
        val keyPair = newRsaKeyPair()
        val secretKey = newSecretKey()
        val signer = LicenseKeySigner(keyPair.serializedPrivateKey, secretKey)
        // The second public key comes from an unrelated fresh pair, and the clock is pinned at a
        // fixed UTC moment, so the result does not depend on when the test runs.
        val facade = LicenseKeyDecoderFacadeFactory.create(
            keyPair.serializedPublicKey, newRsaKeyPair().serializedPublicKey, secretKey,
            fixedTimeAtUtc(LocalDateTime.of(2026, 12, 12, 0, 0))
        )
        // The nonzero milliseconds (123) check that sub-second precision survives the round trip,
        // since assertEquals compares the whole key.
        val issuedAtUtc = LocalDateTime.of(2026, 3, 1, 10, 15, 30, 123_000_000)
        val regular = RegularLicenseKey(
            "R-1", LocalDate.of(2027, 3, 2), true, true, AgreementType.COMMERCIAL, LicenseSource.PURCHASE,
            "buyer@example.com", PaymentGateway.PAY_PRO_GLOBAL, "order-1", "subscription-1", issuedAtUtc, 3
        )
        val floating = FloatingLicenseKey(
            "F-1", LocalDate.of(2026, 4, 1), false, false, AgreementType.EDUCATIONAL, LicenseSource.TEST,
            "school@example.com", PaymentGateway.MANUAL, "order-2", "subscription-2", issuedAtUtc, 25
        )
        // copy keeps every other field, so this case differs from regular only in its id and the
        // null renewal flag.
        val withoutRenewalInformation = regular.copy(id = "R-2", isAutoRenewal = null)

        for (licenseKey in listOf(regular, floating, withoutRenewalInformation)) {
            assertEquals(licenseKey, facade.parseLicenseKey(signer.getSignedLicenseKey(licenseKey)))
        }

        val signedText = signer.getSignedLicenseKey(regular)
        assertFalse("buyer@example.com" in signedText, "the email must be obfuscated in LICENSE_DATA")
        // An edit made after signing; the facade has to reject it rather than return a key with
        // the new ID.
        val edited = signedText.replace("ID=R-1", "ID=R-9")
        assertEquals("invalid license signature", assertFailsWith<IllegalArgumentException> { facade.parseLicenseKey(edited) }.message)
    }
}
