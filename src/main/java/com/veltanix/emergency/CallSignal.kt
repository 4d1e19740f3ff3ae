/*
 * Converts call signaling messages to JSON objects and back. build writes fixed keys from its
 * arguments, and parse checks a JSONObject and returns a Parsed record, or null if the check
 * fails. The optional SDP and ICE candidate fields survive the round trip, but parse reads empty
 * strings back as null.
 */
package com.veltanix.emergency

import org.json.JSONObject

/**
 * Call signaling messages as JSON.
 * Types: ring | accept | ice | decline | hangup | busy
 */
object CallSignal {
    fun build(
        type: String,
        callId: String,
        fromTrustId: String,
        fromName: String,
        video: Boolean,
        sdp: String? = null,
        candidate: String? = null,
        sdpMid: String? = null,
        sdpMLineIndex: Int = 0,
    ): JSONObject {
        return JSONObject().apply {
            put("type", type)
            put("callId", callId)
            put("from", fromTrustId)
            put("name", fromName)
            put("video", video)
            if (sdp != null) put("sdp", sdp)
            // sdpMid and sdpMLineIndex are written only with a candidate. A null sdpMid is written
            // as an empty string, which parse turns back into null.
            if (candidate != null) {
                put("candidate", candidate)
                put("sdpMid", sdpMid ?: "")
                put("sdpMLineIndex", sdpMLineIndex)
            }
        }
    }

    data class Parsed(
        val type: String,
        val callId: String,
        val from: String,
        val name: String,
        val video: Boolean,
        val sdp: String?,
        val candidate: String?,
        val sdpMid: String?,
        val sdpMLineIndex: Int,
    )

    fun parse(o: JSONObject): Parsed? {
        val type = o.optString("type")
        val callId = o.optString("callId")
        /**
         * A missing "from" key reads as an empty string. The message is rejected unless
         * TrustId.parse accepts the value, and the result of TrustId.parse is stored, not the raw
         * text.
         */
        val from = TrustId.parse(o.optString("from")) ?: return null
        if (type !in setOf("ring", "accept", "ice", "decline", "busy", "hangup")) return null
        if (callId.isEmpty()) return null
        /**
         * When "name" is absent, it falls back to the parsed sender ID.
         */
        return Parsed(
            type = type,
            callId = callId,
            from = from,
            name = o.optString("name", from),
            video = o.optBoolean("video", false),
            sdp = o.optString("sdp").ifEmpty { null },
            candidate = o.optString("candidate").ifEmpty { null },
            sdpMid = o.optString("sdpMid").ifEmpty { null },
            sdpMLineIndex = o.optInt("sdpMLineIndex", 0),
        )
    }
}
