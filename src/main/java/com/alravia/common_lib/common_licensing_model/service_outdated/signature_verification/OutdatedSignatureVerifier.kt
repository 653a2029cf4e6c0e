/*
 * Checks a Base64 SHA256withRSA signature over a string against a public key parsed once at
 * construction; each call uses a fresh Signature, so calls share no verification state.
 */
package com.alravia.common_lib.common_licensing_model.service_outdated.signature_verification

import com.alravia.common_lib.common_crypto.asymmetric.KeysMarshaller
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

class OutdatedSignatureVerifier(serializedPublicKey: String) {
    private val publicKey: PublicKey = KeysMarshaller.parsePublicKey(serializedPublicKey)
    private val signatureDecoder: Base64.Decoder = Base64.getDecoder()

    fun isSignatureValid(data: String, signature: String): Boolean {
        val signingService = Signature.getInstance("SHA256withRSA")
        signingService.initVerify(publicKey)
        signingService.update(data.toByteArray())
        // Malformed Base64 throws IllegalArgumentException instead of returning false.
        val signatureBytes = signatureDecoder.decode(signature)
        return signingService.verify(signatureBytes)
    }
}
