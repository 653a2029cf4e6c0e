/*
 * Feeds hand-built keys in the older line-based format to the facade and checks how each maps onto
 * the current model: ID prefix, gateway, agreement type, quantity, validity date and subscription
 * field. Each key is signed over its body lines with the outdated private key. The last test shows
 * that a missing signature, an edited body and a signature from the new pair are all refused.
 */
package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_crypto.asymmetric.Signer
import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.FloatingLicenseKey
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class OutdatedLicenseKeysTest {

    /**
     * One facade serves all tests. Its secret is fresh and plays no part in signed(), and its
     * clock is fixed, so outcomes that depend on the current time do not change between runs.
     */
    private companion object {
        val newKeyPair = newRsaKeyPair()
        val outdatedKeyPair = newRsaKeyPair()
        val facade = LicenseKeyDecoderFacadeFactory.create(
            newKeyPair.serializedPublicKey, outdatedKeyPair.serializedPublicKey, newSecretKey(),
            fixedTimeAtUtc(LocalDateTime.of(2026, 12, 12, 9, 0))
        )

        /**
         * Builds the outdated text as a comment line, the body lines, a blank line and then
         * SIGNATURE= over the body joined with newlines only. The comment and the blank line are
         * therefore outside what is signed. For example, signed("A=1", "B=2") signs just
         * "A=1\nB=2".
         */
        fun signed(vararg lines: String, privateKey: String = outdatedKeyPair.serializedPrivateKey): String =
            "# outdated licence key\n${lines.joinToString("\n")}\n\nSIGNATURE=${Signer(privateKey).sign(lines.joinToString("\n"))}\n"
    }

    @Test
    fun `PayPro Global keys take the floating quantity from the order table and default to commercial within a year`() {
        // SKU=FLS is expected to yield a FloatingLicenseKey with quantity 10 and ID
        // PPG-<ORDER_ID>-1. Validity should end a year and a day after the ISSUE DATE, and the
        // issue time should be that date at midnight.
        val floating = signed("ISSUE DATE=2026-03-01", "ORDER_ID=30644345", "CUSTOMER_EMAIL=buyer@example.com", "SUBSCRIPTION_ID=sub-1", "SKU=FLS")
        assertEquals(
            FloatingLicenseKey(
                "PPG-30644345-1", LocalDate.of(2027, 3, 2), true, true, AgreementType.COMMERCIAL, LicenseSource.PURCHASE,
                "buyer@example.com", PaymentGateway.PAY_PRO_GLOBAL, "30644345", "sub-1", LocalDateTime.of(2026, 3, 1, 0, 0), 10
            ),
            facade.parseLicenseKey(floating)
        )

        // With no SKU but SEAT=2, the result is a COMMERCIAL RegularLicenseKey with quantity 2,
        // and the seat count also ends the ID.
        val withoutProduct = signed("ISSUE DATE=2026-01-10", "ORDER_ID=111", "CUSTOMER_EMAIL=buyer@example.com", "SUBSCRIPTION_ID=sub-2", "SEAT=2")
        assertEquals(
            RegularLicenseKey(
                "PPG-111-2", LocalDate.of(2027, 1, 11), true, true, AgreementType.COMMERCIAL, LicenseSource.PURCHASE,
                "buyer@example.com", PaymentGateway.PAY_PRO_GLOBAL, "111", "sub-2", LocalDateTime.of(2026, 1, 10, 0, 0), 2
            ),
            facade.parseLicenseKey(withoutProduct)
        )

        // This differs from the previous key by an earlier ISSUE DATE and no SEAT line; parsing
        // throws a RuntimeException whose message starts with the SKU/LICENSE_TYPE text.
        val olderWithoutProduct = signed("ISSUE DATE=2025-12-11", "ORDER_ID=111", "CUSTOMER_EMAIL=buyer@example.com", "SUBSCRIPTION_ID=sub-2")
        val error = assertFailsWith<RuntimeException> { facade.parseLicenseKey(olderWithoutProduct) }
        assertTrue(error.message!!.startsWith("the license doesn't have either an SKU or an LICENSE_TYPE field"))
    }

    @Test
    fun `2Checkout keys carry no renewal information and take LICENSE_REF as the subscription`() {
        // The expected key has gateway TWO_CHECKOUT and ID 2CO-<REFNO>-<SEAT>. EDU maps to
        // EDUCATIONAL, LICENSE_REF becomes the subscription ID and isAutoRenewal is null. Validity
        // again ends a year and a day after issue.
        val key = signed("REFNO=777", "ISSUE DATE=2024-05-20", "LICENSE TYPE=EDU", "EMAIL=teacher@example.com", "LICENSE_REF=ref-9", "SEAT=3")
        assertEquals(
            RegularLicenseKey(
                "2CO-777-3", LocalDate.of(2025, 5, 21), null, true, AgreementType.EDUCATIONAL, LicenseSource.PURCHASE,
                "teacher@example.com", PaymentGateway.TWO_CHECKOUT, "777", "ref-9", LocalDateTime.of(2024, 5, 20, 0, 0), 3
            ),
            facade.parseLicenseKey(key)
        )
    }

    @Test
    fun `manual FLS keys with QUANTITY are floating and VALID_UNTIL overrides the computed date`() {
        // GENERATED=Manual is expected to give source GENERATED_MANUALLY and gateway MANUAL, with
        // placeholder order and subscription IDs, no auto-renewal and a perpetual flag. The ID
        // joins O-, the email, the issue date and 1, and VALID_UNTIL replaces the computed end
        // date.
        val key = signed("GENERATED=Manual", "SKU=FLS", "QUANTITY=5", "EMAIL=owner@example.com", "ISSUE DATE=2024-01-15", "VALID_UNTIL=2030-06-30")
        assertEquals(
            FloatingLicenseKey(
                "O-owner@example.com-2024-01-15-1", LocalDate.of(2030, 6, 30), false, true, AgreementType.COMMERCIAL,
                LicenseSource.GENERATED_MANUALLY, "owner@example.com", PaymentGateway.MANUAL, "orderId-MANUAL",
                "subscriptionId-MANUAL", LocalDateTime.of(2024, 1, 15, 0, 0), 5
            ),
            facade.parseLicenseKey(key)
        )
    }

    @Test
    fun `outdated keys without a valid signature from the outdated key pair are refused`() {
        val lines = arrayOf("LICENSE TYPE=GEN", "EMAIL=owner@example.com", "ISSUE DATE=2024-01-15")
        val unsigned = lines.joinToString("\n")
        // Text with no SIGNATURE line fails with "missing signature" before any body field is
        // read.
        assertEquals("missing signature", assertFailsWith<IllegalArgumentException> { facade.parseLicenseKey(unsigned) }.message)

        // The body is edited after signing, so the stored signature no longer matches.
        val edited = signed(*lines).replace("ISSUE DATE=2024-01-15", "ISSUE DATE=2026-01-15")
        assertEquals("invalid license signature", assertFailsWith<IllegalArgumentException> { facade.parseLicenseKey(edited) }.message)

        // The body is correct but signed by the new pair; the outdated format does not accept the
        // new pair's signature.
        val signedWithNewKeyPair = signed(*lines, privateKey = newKeyPair.serializedPrivateKey)
        assertEquals("invalid license signature", assertFailsWith<IllegalArgumentException> { facade.parseLicenseKey(signedWithNewKeyPair) }.message)
    }
}
