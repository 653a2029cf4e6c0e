package com.alravia.common_lib.common_crypto.asymmetric

import com.alravia.common_lib.common_crypto.codec.fromBase64

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Reads RSA keys serialized as Base64 of their standard encodings: X.509 for the public half,
 * PKCS#8 for the private half.
 */
object KeysMarshaller {

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo. Bad Base64 throws IllegalArgumentException,
     * and decodable bytes that are not an RSA X.509 key throw InvalidKeySpecException.
     */
    fun parsePublicKey(serializedPublicKey: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(serializedPublicKey.fromBase64()))

    /**
     * Expects Base64 of a PKCS#8 private key. It fails the same way as parsePublicKey on bad
     * input.
     */
    fun parsePrivateKey(serializedPrivateKey: String): PrivateKey =
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(serializedPrivateKey.fromBase64()))
}
