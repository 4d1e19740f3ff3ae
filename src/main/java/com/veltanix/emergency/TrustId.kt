/*
 * Derives a short, display-ready code from a device identifier and checks codes that users type or
 * scan. fromDeviceId hashes the identifier, maps the first eight hash bytes onto the alphabet, and
 * passes the result to format. parse strips and checks the input the same way before calling
 * format, so both paths return the same TRUST-XXXX-XXXX shape.
 */
package com.veltanix.emergency

import java.security.MessageDigest

/**
 * Human-readable, shareable identity for a device.
 *
 * A short, stable, *deterministic* Trust ID is derived from the device's id, so the same device
 * always maps to the same ID.
 *
 * The ID is generated client-side and is NOT registered with any server; the keyspace is
 * 31^8 (≈852 billion) codes.
 */
object TrustId {

    // Crockford-ish base32: no 0/O/1/I/L to avoid visual and handwriting confusion.
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // 31 distinct symbols
    /**
     * Both fromDeviceId and parse depend on this length, so it cannot exceed the 32-byte SHA-256
     * digest.
     */
    private const val CODE_LENGTH = 8

    /**
     * Deterministically derive a shareable ID from any stable device identifier.
     * Same device id in, same `TRUST-XXXX-XXXX` out.
     */
    fun fromDeviceId(deviceId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(deviceId.toByteArray(Charsets.UTF_8))

        val sb = StringBuilder()
        for (i in 0 until CODE_LENGTH) {
            // Take one hash byte per symbol, index into the alphabet modulo its size.
            val b = digest[i].toInt() and 0xFF
            // The byte is masked to 0..255 before the modulo. For example, byte 0xFF gives 255 %
            // 31 = 7, which is 'H'.
            sb.append(ALPHABET[b % ALPHABET.length])
        }
        return format(sb.toString())
    }

    /** Format a raw 8-char code as `TRUST-ABCD-EFGH` for display and QR encoding. */
    fun format(code: String): String =
        "TRUST-" + code.take(4) + "-" + code.drop(4)

    /**
     * Normalize a user-typed or scanned ID to the canonical `TRUST-XXXX-XXXX` form.
     * Accepts `TRUST-ABCD-EFGH`, `trustabcdefgh`, `TRUSTABCDEFGH`, etc.
     * Returns null if it doesn't look like a valid Trust ID.
     */
    fun parse(input: String): String? {
        val cleaned = input.uppercase()
            .filter { it.isLetterOrDigit() }
            .let { if (it.startsWith("TRUST")) it.removePrefix("TRUST") else it }

        if (cleaned.length != CODE_LENGTH) return null
        if (cleaned.any { it !in ALPHABET }) return null
        return format(cleaned)
    }
}
