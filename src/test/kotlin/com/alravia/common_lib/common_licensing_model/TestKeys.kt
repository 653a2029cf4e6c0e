/*
 * Test helpers that make fresh Base64 RSA key pairs and secrets, and a clock frozen at a given UTC
 * wall-clock time.
 */
package com.alravia.common_lib.common_licensing_model

import com.alravia.common_lib.common_crypto.codec.toBase64
import com.alravia.common_lib.common_licensing_model.service.keys.SerializedKeyPair
import com.alravia.common_lib.common_time.current.CurrentTimestampProvider

import java.security.KeyPairGenerator
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.random.Random

fun newRsaKeyPair(): SerializedKeyPair {
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    return SerializedKeyPair(keyPair.private.encoded.toBase64(), keyPair.public.encoded.toBase64())
}

/**
 * 32 random bytes as Base64, the same shape as the secret in the example.
 */
fun newSecretKey(): String = Random.nextBytes(32).toBase64()

/**
 * Every call returns the same epoch millis, the UTC instant of the given wall-clock time.
 */
fun fixedTimeAtUtc(utc: LocalDateTime) = CurrentTimestampProvider { utc.toInstant(ZoneOffset.UTC).toEpochMilli() }
