/*
 * Encodes and decodes MQTT 3.1.1 packets as raw byte arrays, with no socket or connection state of
 * its own. Every outbound builder wraps its body through packet(), which adds the type/flags byte
 * and the variable-length remaining-length prefix. On input, readPacket splits the first byte into
 * type and flags and reads the length-prefixed body. parsePublish and packetIdOf then pick fields
 * out of that body. Multi-byte integers are written and read big-endian throughout.
 */
package com.veltanix.emergency

import java.io.ByteArrayOutputStream
import java.io.DataInputStream

/**
 * Hand-rolled MQTT 3.1.1 codec with a small protocol surface:
 * CONNECT/PUBLISH/SUBSCRIBE/PUBACK/PINGREQ/DISCONNECT out;
 * any packet in, with helpers for PUBLISH and packet ids.
 */
object MqttWire {

    /** MQTT "remaining length" varint encoding. */
    private fun remainingLength(len: Int): ByteArray {
        // Seven bits per byte, least significant group first, with the high bit marking that
        // another byte follows: 321 gives 65|0x80 = 0xC1, then 0x02.
        val out = ByteArrayOutputStream()
        var v = len
        // The do-while emits a single 0x00 byte for an empty body.
        do {
            var b = v % 128; v /= 128
            if (v > 0) b = b or 0x80
            out.write(b)
        } while (v > 0)
        return out.toByteArray()
    }

    private fun utf8(s: String): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        // Prefixes the UTF-8 bytes with their byte count as a two-byte big-endian length.
        return byteArrayOf((b.size shr 8).toByte(), b.size.toByte()) + b
    }

    private fun packet(typeAndFlags: Int, body: ByteArray): ByteArray =
        byteArrayOf(typeAndFlags.toByte()) + remainingLength(body.size) + body

    /** CONNECT with a Last-Will: if our link drops without DISCONNECT,
     *  the broker publishes [willPayload] to [willTopic] for us. */
    fun connect(clientId: String, keepAliveSec: Int, willTopic: String, willPayload: ByteArray): ByteArray {
        // Variable header holds the protocol name, level 4, the connect flags and a big-endian
        // two-byte keep-alive.
        val vh = utf8("MQTT") + byteArrayOf(4, 0b00101110.toByte()) +  // proto level 4; flags: will retain|will QoS 1|will|cleanSession
            byteArrayOf((keepAliveSec shr 8).toByte(), keepAliveSec.toByte())
        // Payload order is client id, will topic, then the will message with a raw two-byte
        // length, as the set will flag requires.
        val pl = utf8(clientId) + utf8(willTopic) +
            byteArrayOf((willPayload.size shr 8).toByte(), willPayload.size.toByte()) + willPayload
        return packet(0x10, vh + pl)
    }

    /** PUBLISH with QoS 0/1; qos 1 carries a packet id (broker PUBACKs). */
    fun publish(topic: String, payload: ByteArray, qos: Int, packetId: Int, retain: Boolean): ByteArray {
        // QoS goes in bits 1-2 and retain in bit 0, so QoS 1 with retain yields flags 0b011 and
        // header byte 0x33.
        val flags = (qos shl 1) or (if (retain) 1 else 0)
        var body = utf8(topic)
        // The packet id is present only for QoS above 0, matching what parsePublish expects when
        // it reads the body back.
        if (qos > 0) body += byteArrayOf((packetId shr 8).toByte(), packetId.toByte())
        body += payload
        // The payload has no length prefix; its end comes from the remaining length.
        return packet(0x30 or flags, body)
    }

    fun subscribe(packetId: Int, topics: List<String>, qos: Int = 1): ByteArray {
        var body = byteArrayOf((packetId shr 8).toByte(), packetId.toByte())
        // Each topic filter is followed by one requested-QoS byte.
        for (t in topics) body += utf8(t) + byteArrayOf(qos.toByte())
        return packet(0x82, body)   // SUBSCRIBE fixed header flags are MANDATORY 0010
    }

    /**
     * PINGREQ and DISCONNECT have empty bodies, so their remaining length is a single 0x00.
     */
    fun pubAck(packetId: Int) = packet(0x40, byteArrayOf((packetId shr 8).toByte(), packetId.toByte()))
    fun pingReq() = packet(0xC0, ByteArray(0))
    fun disconnect() = packet(0xE0, ByteArray(0))

    // ---- Reading (blocking) ----

    data class Packet(val type: Int, val flags: Int, val body: ByteArray)

    /** Reads one packet. Null on end of stream. Throws on malformed length. */
    fun readPacket(input: DataInputStream): Packet? {
        val first = input.read()
        if (first < 0) return null
        var multiplier = 1
        var length = 0
        var digit: Int
        do {
            // A stream that ends partway through the length returns null rather than throwing.
            digit = input.read(); if (digit < 0) return null
            // Bytes 0xC1 0x02 decode to 65 + 2*128 = 321.
            length += (digit and 0x7F) * multiplier
            multiplier *= 128
            if (multiplier > 128 * 128 * 128) throw IllegalArgumentException("malformed remaining length")
        } while ((digit and 0x80) != 0)
        val body = readBody(input, length)
        // High nibble is the packet type and low nibble the flags, so 0x32 is PUBLISH with QoS 1.
        return Packet(first shr 4, first and 0x0F, body)
    }

    /** Reads exactly [length] bytes, growing the buffer only as data arrives. */
    private fun readBody(input: DataInputStream, length: Int): ByteArray {
        // Initial capacity is capped so a large declared length doesn't allocate before data
        // arrives.
        val out = ByteArrayOutputStream(minOf(length, 8192))
        val buf = ByteArray(8192)
        var left = length
        while (left > 0) {
            val n = input.read(buf, 0, minOf(left, buf.size))
            // Unlike end of stream before a packet starts, an end of stream mid-body throws.
            if (n < 0) throw java.io.EOFException()
            out.write(buf, 0, n); left -= n
        }
        return out.toByteArray()
    }

    /** Parses an inbound PUBLISH body → Triple(topic, packetId(0 if qos0), payload). */
    fun parsePublish(flags: Int, body: ByteArray): Triple<String, Int, ByteArray> {
        var i = 0
        require(body.size >= 2) { "malformed publish" }
        val tlen = ((body[i].toInt() and 0xFF) shl 8) or (body[i + 1].toInt() and 0xFF); i += 2
        // Checks that the topic fits in the body before the String is built from it.
        require(tlen <= body.size - i) { "malformed publish topic length" }
        val topic = String(body, i, tlen, Charsets.UTF_8); i += tlen
        val qos = (flags shr 1) and 0x3
        var pid = 0
        if (qos > 0) {
            require(body.size - i >= 2) { "malformed publish packet id" }
            pid = ((body[i].toInt() and 0xFF) shl 8) or (body[i + 1].toInt() and 0xFF); i += 2
        }
        // Whatever follows the topic and optional id is the payload, possibly empty.
        return Triple(topic, pid, body.copyOfRange(i, body.size))
    }

    /** The packet id from a PUBACK/SUBACK body. */
    fun packetIdOf(body: ByteArray): Int {
        require(body.size >= 2) { "malformed packet id" }
        return ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
    }
}
