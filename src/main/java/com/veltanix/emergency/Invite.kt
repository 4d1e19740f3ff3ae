/*
 * Builds an invite URL that carries the ID and the URL-encoded display name as query parameters,
 * and wraps that URL in share text.
 */
package com.veltanix.emergency

import java.net.URLEncoder

/**
 * Builds invite links and share text for a Trust ID.
 */
object Invite {
    const val INVITE_BASE_URL = "https://trust-nearby.example"

    fun link(trustId: String, displayName: String): String {
        // Only the name is encoded; trustId goes into the URL exactly as given.
        return "$INVITE_BASE_URL?id=$trustId&name=${encode(displayName)}"
    }

    /** Text to share an invite link. */
    fun shareText(trustId: String, displayName: String): String =
        "Message me on TRUST — no internet needed. Add me: ${link(trustId, displayName)} (my ID: $trustId)"

    // URL-encode with %20 for spaces instead of '+'
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
