/*
 * Verifies Base64 SHA256withRSA signatures over text with a public key parsed once at
 * construction, so a malformed key fails when the verifier is built.
 */
package com.alravia.common_lib.common_crypto.asymmetric

import com.alravia.common_lib.common_crypto.codec.fromBase64

import java.security.PublicKey
import java.security.Signature

/**
 * Checks a Base64 signature made by Signer with the matching private key.
 */
class SignatureVerifier(serializedPublicKey: String) {

    private val publicKey: PublicKey = KeysMarshaller.parsePublicKey(serializedPublicKey)

    fun isSignatureValid(data: String, signature: String): Boolean {
        // Each call gets its own Signature, because that object holds state between initVerify,
        // update and verify.
        val verifyingService = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifyingService.initVerify(publicKey)
        verifyingService.update(data.toByteArray())
        // Text that is not valid Base64 throws from fromBase64 instead of returning false.
        return verifyingService.verify(signature.fromBase64())
    }
}
