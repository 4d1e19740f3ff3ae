/*
 * Holds one message with its sender and recipient identities, body, lifetime limits and local
 * status flags. toJson writes it as a JSON object tagged "msg", and fromJson rebuilds it, filling
 * defaults for most missing keys. The delivered, mine and sent flags are never serialized, so a
 * parsed copy always starts with them false.
 */
package com.veltanix.emergency

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Data model for a TRUST message.
 *
 *  - [senderId] / [recipientId] are the raw device ids.
 *  - [senderTrustId] is the sender's human-readable TRUST-XXXX-XXXX (see [TrustId]).
 *  - [recipientTrustId] is the Trust ID of the recipient.
 *
 * senderTrustId/recipientTrustId are nullable on the wire so packets that don't send them still parse.
 */
data class TrustMessage(
    val id: String = UUID.randomUUID().toString(),

    // Raw device ids
    val senderId: String,
    val senderName: String,
    val recipientId: String?,

    // Human-readable shareable identities (nullable when absent from the packet)
    val senderTrustId: String? = null,
    val recipientTrustId: String? = null,

    // Payload
    val body: String,
    val timestamp: Long = System.currentTimeMillis(),
    val priority: Int = Priority.NORMAL,

    // TTL
    val expiry: Long = System.currentTimeMillis() + DEFAULT_TTL_MS,
    val hops: Int = 0,
    val maxHops: Int = 10,

    // Status
    var delivered: Boolean = false,
    val mine: Boolean = false,

    // MODE_OFFLINE or MODE_ONLINE
    val mode: String = MODE_OFFLINE,

    // Whether this device has sent it
    var sent: Boolean = false
) {
    /**
     * Nullable identity fields are written only when set, so an absent value leaves the key out
     * instead of writing JSON null. fromJson does not read "type".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", "msg")
        put("id", id)
        put("senderId", senderId)
        put("senderName", senderName)
        // fromJson treats a missing key and an explicit JSON null the same way, and both give a
        // null recipientId.
        recipientId?.let { put("recipientId", it) }
        senderTrustId?.let { put("senderTrustId", it) }
        recipientTrustId?.let { put("recipientTrustId", it) }
        put("body", body)
        put("timestamp", timestamp)
        put("priority", priority)
        put("expiry", expiry)
        put("hops", hops)
        put("maxHops", maxHops)
        put("mode", mode)
    }

    /**
     * DEFAULT_TTL_MS is 72 × 3,600,000 = 259,200,000 ms. It is used both by the constructor
     * default and by fromJson when a packet has no expiry.
     */
    companion object {
        const val MODE_OFFLINE = "offline"
        const val MODE_ONLINE = "online"

        /**
         * Only id and senderId are required, and getString throws when either is missing. The
         * timestamp and expiry defaults use the receiver's clock at parse time, so a packet
         * without an expiry lives 72 hours from receipt.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): TrustMessage {
            // optString without a fallback returns an empty string for a missing key. The takeIf
            // checks turn that into null for the trust ids, and ifEmpty maps an empty mode to
            // MODE_OFFLINE.
            return TrustMessage(
                id = o.getString("id"),
                senderId = o.getString("senderId"),
                senderName = o.optString("senderName", "Unknown"),
                recipientId = if (o.has("recipientId") && !o.isNull("recipientId")) o.getString("recipientId") else null,
                senderTrustId = o.optString("senderTrustId").takeIf { it.isNotEmpty() },
                recipientTrustId = o.optString("recipientTrustId").takeIf { it.isNotEmpty() },
                body = o.optString("body", ""),
                timestamp = o.optLong("timestamp", System.currentTimeMillis()),
                priority = o.optInt("priority", Priority.NORMAL),
                expiry = o.optLong("expiry", System.currentTimeMillis() + DEFAULT_TTL_MS),
                hops = o.optInt("hops", 0),
                maxHops = o.optInt("maxHops", 10),
                mode = o.optString("mode", MODE_OFFLINE).ifEmpty { MODE_OFFLINE },
            )
        }

        /** Default TTL: 72 hours */
        const val DEFAULT_TTL_MS = 72L * 60 * 60 * 1000
    }
}
