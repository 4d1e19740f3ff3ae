package com.veltanix.emergency

/**
 * MQTT topic structure:
 *
 *   inbox    : trust/v1/{trustId}/inbox      (QoS 1, non-retained)
 *   presence : trust/v1/{trustId}/presence   (QoS 1, RETAINED; online|offline)
 *   call     : trust/v1/{trustId}/call       (QoS 1, non-retained)
 *
 * Payloads are TrustMessage or ack JSON on the inbox, and signaling JSON for calls.
 */
object OnlineTopics {
    fun inbox(trustId: String) = "trust/v1/$trustId/inbox"
    fun presence(trustId: String) = "trust/v1/$trustId/presence"
    fun call(trustId: String) = "trust/v1/$trustId/call"
    const val PRESENCE_WILDCARD = "trust/v1/+/presence"

    /** Extract the Trust ID from a presence topic, or null. */
    fun trustIdFromPresence(topic: String): String? {
        val parts = topic.split("/")
        if (parts.size != 4 || parts[0] != "trust" || parts[1] != "v1" || parts[3] != "presence") return null
        return TrustId.parse(parts[2])
    }
}
