/*
 * Runs one licence key end to end: it generates an RSA pair, signs a RegularLicenseKey with the
 * private half and a random secret, reads the signed text back through a facade built from the
 * public half and the same secret, then asks LicenseValidityCalculator whether the key is active
 * and when it expires. Keys and secret are random, so the printed output differs on each run.
 */
package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_crypto.codec.toBase64
import com.alravia.common_lib.common_licensing_model.model.AgreementType
import com.alravia.common_lib.common_licensing_model.model.LicenseSource
import com.alravia.common_lib.common_licensing_model.model.PaymentGateway
import com.alravia.common_lib.common_licensing_model.model.RegularLicenseKey
import com.alravia.common_lib.common_licensing_model.service.LicenseKeySigner
import com.alravia.common_lib.common_licensing_model.service.LicenseValidityCalculator
import com.alravia.common_lib.common_time.current.CurrentTimestampProvider

import java.security.KeyPairGenerator
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.random.Random

/**
 * Example: signs a licence key, reads it back through the facade and tells whether it is active.
 */
fun main() {
    // 2048-bit RSA; the same generator makes both pairs.
    val keyPairGenerator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
    val keyPair = keyPairGenerator.generateKeyPair()
    // Only its public half is used, passed to the factory as the second public key; nothing here
    // is signed with it.
    val outdatedKeyPair = keyPairGenerator.generateKeyPair()
    // 32 random bytes as Base64; the same value goes to the signer and to the facade.
    val secretKey = Random.nextBytes(32).toBase64()
    // UTC wall-clock time, used both as the key's issue time and as the build time given to
    // LicenseValidityCalculator.
    val now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS)

    val licenseKey = RegularLicenseKey(
        "EXAMPLE-1", now.toLocalDate().plusYears(1), true, false, AgreementType.COMMERCIAL, LicenseSource.TEST,
        "customer@example.com", PaymentGateway.MANUAL, "order-1", "subscription-1", now, 1
    )
    val signedText = LicenseKeySigner(keyPair.private.encoded.toBase64(), secretKey).getSignedLicenseKey(licenseKey)
    println(signedText)

    // Real clock; the tests use fixedTimeAtUtc instead so the current time stays the same.
    val currentTimestampProvider = CurrentTimestampProvider { System.currentTimeMillis() }
    val facade = LicenseKeyDecoderFacadeFactory.create(
        keyPair.public.encoded.toBase64(), outdatedKeyPair.public.encoded.toBase64(), secretKey, currentTimestampProvider
    )
    val decodedKey = facade.parseLicenseKey(signedText)
    println(decodedKey)

    val validityCalculator = LicenseValidityCalculator(currentTimestampProvider, now)
    println("active and compatible with this build: ${validityCalculator.isLicenseCompatibleWithBuildAndIsActive(decodedKey)}")
    println("expires at (UTC): ${validityCalculator.getLicenseExpirationTimestampUtc(decodedKey)}")
}
