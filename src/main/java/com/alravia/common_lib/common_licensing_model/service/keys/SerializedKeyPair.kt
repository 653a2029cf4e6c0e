/*
 * Pairs a private key and a public key, each held as a serialized string.
 */
package com.alravia.common_lib.common_licensing_model.service.keys

class SerializedKeyPair(val serializedPrivateKey: String, val serializedPublicKey: String)
