/*
 * Stand-in for the calls' media engine (a WebRTC peer connection with camera and microphone),
 * which can't run on these machines. It makes the offer/answer SDP and the ICE candidates that
 * the call signals carry, keeps what the other side sends, and holds the mute and speaker
 * switches; no audio or video flows.
 */
package com.veltanix.emergency

import java.util.UUID

class CallMedia(private val video: Boolean) {
    private val session = UUID.randomUUID().toString().take(8)
    var remoteSdp: String? = null
        private set
    val remoteCandidates = mutableListOf<String>()
    var muted = false
    var speaker = false
    var closed = false
        private set

    private fun sdp(type: String) = "v=0\r\no=- $session 1 IN IP4 127.0.0.1\r\ns=$type\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" +
        (if (video) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "")

    fun createOffer(): String = sdp("offer")

    fun createAnswer(offer: String): String {
        remoteSdp = offer
        return sdp("answer")
    }

    fun setRemoteDescription(sdp: String) { remoteSdp = sdp }

    /** The local candidates, as (candidate, sdpMid, sdpMLineIndex). */
    fun localCandidates(): List<Triple<String, String, Int>> =
        (if (video) listOf("audio", "video") else listOf("audio")).mapIndexed { i, mid ->
            Triple("candidate:$session$i 1 udp 2122260223 127.0.0.1 ${50000 + i} typ host", mid, i)
        }

    fun addIceCandidate(candidate: String) { remoteCandidates += candidate }

    fun close() { closed = true }
}
