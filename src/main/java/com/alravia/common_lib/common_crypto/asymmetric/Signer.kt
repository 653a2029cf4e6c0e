/*
 * Produces the Base64 signatures that SignatureVerifier checks, with the private key parsed once
 * when the Signer is built, so a bad key fails at construction.
 */
package com.alravia.common_lib.common_crypto.asymmetric

import com.alravia.common_lib.common_crypto.codec.toBase64

import java.security.PrivateKey
import java.security.Signature

/**
 * Shared with SignatureVerifier; changing it makes every signature made earlier fail verification.
 */
internal const val SIGNATURE_ALGORITHM = "SHA256withRSA"

/**
 * Signs UTF-8 text with SHA256withRSA and returns the signature as Base64.
 */
class Signer(serializedPrivateKey: String) {

    private val privateKey: PrivateKey = KeysMarshaller.parsePrivateKey(serializedPrivateKey)

    fun sign(data: String): String {
        // A fresh Signature per call keeps one sign from sharing state with another.
        val signingService = Signature.getInstance(SIGNATURE_ALGORITHM)
        signingService.initSign(privateKey)
        signingService.update(data.toByteArray())
        return signingService.sign().toBase64()
    }
}
