/*
 * Signs requests by hashing the body with SHA-256, joining method, path, timestamp, device id and
 * that hash into a newline-separated canonical string, then taking HMAC-SHA256 of it with a
 * base64url-decoded secret and returning lowercase hex behind a version prefix.
 */
package com.mm.notifyhook.endpoint

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 request signing over a canonical string.
 */
object RequestSigner {
    private const val PREFIX = "v1="

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Upper-cases the method so "post" and "POST" yield the same string, and opens with the same
     * v1 version as PREFIX.
     */
    fun canonical(
        method: String,
        path: String,
        timestamp: String,
        deviceId: String,
        bodySha256Hex: String,
    ): String =
        "v1\n${method.uppercase()}\n$path\n$timestamp\n$deviceId\n$bodySha256Hex"

    /** Returns `v1=<hex>`. */
    fun sign(
        secretBase64Url: String,
        method: String,
        path: String,
        timestamp: String,
        deviceId: String,
        body: ByteArray,
    ): String {
        // The URL-safe decoder throws IllegalArgumentException on malformed base64url input, so a
        // bad secret fails here before any hashing.
        val secretBytes = Base64.getUrlDecoder().decode(secretBase64Url)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretBytes, "HmacSHA256"))
        val msg = canonical(method, path, timestamp, deviceId, sha256Hex(body))
            .toByteArray(Charsets.UTF_8)
        return PREFIX + mac.doFinal(msg).hex()
    }

    private fun ByteArray.hex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            val v = b.toInt() and 0xFF
            // Writes the high nibble then the low nibble in lowercase, so byte -1 masks to 255 and
            // becomes "ff".
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0x0F])
        }
        return sb.toString()
    }
}
