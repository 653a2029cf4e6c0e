package com.alravia.common_lib.common_crypto.codec

import java.util.Base64

/**
 * Standard Base64 without line breaks, so the text fits on one `KEY=value` line.
 */
fun ByteArray.toBase64(): String = Base64.getEncoder().encodeToString(this)

/**
 * Throws IllegalArgumentException when the text is not valid Base64.
 */
fun String.fromBase64(): ByteArray = Base64.getDecoder().decode(this)
