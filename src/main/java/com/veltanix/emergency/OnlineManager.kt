/*
 * Keeps an MQTT session over TLS to the first reachable broker while the device has internet, and
 * bridges it to the local store and the listener. start registers a connectivity callback and
 * starts a daemon thread running loop, which calls session for each broker in turn. session
 * handshakes, subscribes, announces presence, flushes queued messages, then reads packets until
 * the stream ends or fails. Writes from any thread go through write under writeLock. QoS 1
 * publishes that carry a message id wait in pendingPubAcks until their PUBACK marks them sent.
 */
package com.veltanix.emergency

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import org.json.JSONObject
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Online side-channel that runs alongside the mesh. Keeps a TLS MQTT session
 * over the internet while it is available and reconnects when it returns.
 */
class OnlineManager(
    private val context: Context,
    private val myId: String,
    private val myTrustId: String,
    private val db: TrustDb,
    private val listener: Listener
) {
    interface Listener {
        fun onOnlineMessage(msg: TrustMessage, isNew: Boolean)
        fun onOnlineDelivered(messageId: String)
        /** Peer presence changed (somebody came online / went offline). */
        fun onPresenceChanged()
        /** Raw call-signal JSON arrived. */
        fun onCallSignal(signal: JSONObject)
        /**
         * Called from the connectivity callback on every change, and from setConnected only when
         * connected actually flips.
         */
        fun onOnlineStatusChanged(connected: Boolean, hasInternet: Boolean)
    }

    /**
     * Set through setConnected (or directly by loop for hasInternet), so listener calls and
     * onlinePeers stay in step; the loop, the pinger and outside callers all read these.
     */
    @Volatile var connected = false
        private set
    @Volatile var hasInternet = false
        private set

    /**
     * Trust ids whose last presence payload was "online"; cleared whenever the session drops,
     * because presence is only tracked while subscribed.
     */
    val onlinePeers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Replaced per session and nulled by closeSocket; the pinger compares socket by identity to
     * stop once its own session is gone.
     */
    private var socket: SSLSocket? = null
    private var out: OutputStream? = null
    private val writeLock = Any()
    /**
     * Monitor used by wake so the network callback can cut a reconnect wait short.
     */
    private val wakeLock = Object()
    private var running = false
    private var thread: Thread? = null
    private var cm: ConnectivityManager? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Raw counter; nextId folds it to 16 bits and skips 0.
     */
    private val nextPacketId = AtomicInteger(1)
    /** packetId -> message id awaiting PUBACK. */
    private val pendingPubAcks = ConcurrentHashMap<Int, String>()

    fun start() {
        // Prevents a second start from adding another callback and loop thread.
        if (running) return
        running = true
        cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        hasInternet = currentInternet()
        // onAvailable assumes internet and wakes the loop so it retries at once; onLost re-queries
        // because another network may still carry internet.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                hasInternet = true
                listener.onOnlineStatusChanged(connected, true)
                wake()
            }
            override fun onLost(network: Network) {
                hasInternet = currentInternet()
                listener.onOnlineStatusChanged(connected, hasInternet)
            }
        }
        netCallback = cb
        try {
            // If registration fails, loop still polls currentInternet every 5 s while offline.
            cm?.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
        } catch (_: Exception) { /* best-effort */ }

        thread = Thread({ loop() }, "trust-online").apply { isDaemon = true; start() }
    }

    fun stop() {
        // running is cleared first so loop exits after the closed socket ends session; the
        // graceful close still publishes "offline" because connected is true until the loop clears
        // it.
        running = false
        try { netCallback?.let { cm?.unregisterNetworkCallback(it) } } catch (_: Exception) {}
        closeSocket(graceful = true)
        thread?.interrupt()
    }

    /**
     * Returns false before start (cm is null) or if the query throws.
     */
    private fun currentInternet(): Boolean = try {
        val caps = cm?.getNetworkCapabilities(cm?.activeNetwork)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) { false }

    private fun wake() { synchronized(wakeLock) { wakeLock.notifyAll() } }
    private fun sleepInterruptibly(ms: Long) {
        synchronized(wakeLock) { try { wakeLock.wait(ms) } catch (_: InterruptedException) {} }
    }

    /** Outer reconnect loop: only while internet is present; idle when offline. */
    private fun loop() {
        // After a failed pass over every broker the wait doubles, 3 s, 6, 12, 24, then capped at
        // 30 s; a session that returns normally resets it to 3 s.
        var backoff = 3000L
        while (running) {
            if (!currentInternet()) {
                hasInternet = false
                setConnected(false)
                sleepInterruptibly(5000L)
                continue
            }
            hasInternet = true
            var ok = false
            for ((host, port) in brokers()) {
                if (!running) break
                try {
                    session(host, port)
                    ok = true
                    break
                } catch (_: Exception) {
                    // try next broker
                } finally {
                    // Runs on success and failure alike, so the socket is closed and connected
                    // cleared before the next broker or the wait.
                    closeSocket(graceful = false)
                    setConnected(false)
                }
            }
            if (!running) break
            if (ok) backoff = 3000L
            sleepInterruptibly(backoff)
            backoff = if (ok) 3000L else minOf(backoff * 2, 30000L)
        }
    }

    private fun session(host: String, port: Int) {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        val s = factory.createSocket() as SSLSocket
        socket = s
        // Check that the broker's certificate names the host dialled.
        s.sslParameters = s.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        // 15 s connect timeout; the 45 s read timeout exceeds the 30 s ping interval, so a timeout
        // throws out of session and the loop counts it as a failed attempt.
        s.connect(InetSocketAddress(host, port), 15000)
        s.soTimeout = 45000
        s.startHandshake()
        out = s.getOutputStream()
        val inp = DataInputStream(s.getInputStream())

        // A random suffix gives each session a distinct client id; the presence topic and
        // "offline" are passed to MqttWire.connect with a 60 s keepalive.
        val clientId = myTrustId + "-" + UUID.randomUUID().toString().take(8)
        write(MqttWire.connect(clientId, 60, OnlineTopics.presence(myTrustId), "offline".toByteArray()))

        val connack = MqttWire.readPacket(inp) ?: throw IllegalStateException("EOF waiting for CONNACK")
        // CONNACK is packet type 2; return code 0 means accepted
        if (connack.type != 2 || connack.body.size < 2 || connack.body[1].toInt() != 0) {
            throw IllegalStateException("CONNACK refused")
        }

        // subscribe inbox + call + presence
        write(MqttWire.subscribe(nextId(), listOf(
            OnlineTopics.inbox(myTrustId),
            OnlineTopics.call(myTrustId),
            OnlineTopics.PRESENCE_WILDCARD
        )))
        // announce presence
        publishRaw(OnlineTopics.presence(myTrustId), "online".toByteArray(), 1, true, null)

        // Must precede flushQueue, which returns early while not connected.
        setConnected(true)
        flushQueue()

        // Tied to this socket by identity; it stops when the socket is replaced, connected drops
        // or it is interrupted in finally.
        val pinger = Thread({
            while (running && socket === s && connected) {
                try {
                    Thread.sleep(30000L)
                    if (socket === s && connected) write(MqttWire.pingReq())
                } catch (_: Exception) { break }
            }
        }, "trust-online-ping").apply { isDaemon = true; start() }

        try {
            while (running) {
                val pkt = MqttWire.readPacket(inp) ?: break
                when (pkt.type) {
                    // PUBLISH
                    3 -> {
                        val (topic, pid, payload) = MqttWire.parsePublish(pkt.flags, pkt.body)
                        // QoS sits in bits 1–2 of the fixed-header flags, e.g. flags 0b0010 gives
                        // qos 1; the PUBACK goes out before the payload is handled.
                        val qos = (pkt.flags shr 1) and 0x03
                        if (qos == 1 && pid > 0) write(MqttWire.pubAck(pid))
                        handlePublish(topic, payload)
                    }
                    // PUBACK
                    4 -> {
                        val pid = MqttWire.packetIdOf(pkt.body)
                        // remove makes a repeated PUBACK a no-op; only publishes given a messageId
                        // are ever registered.
                        val msgId = pendingPubAcks.remove(pid)
                        if (msgId != null) {
                            db.markSent(msgId)                 // broker accepted
                            listener.onOnlineDelivered(msgId)
                        }
                    }
                    else -> { /* PINGRESP/SUBACK: ignore */ }
                }
            }
        } finally {
            pinger.interrupt()
        }
    }

    private fun handlePublish(topic: String, payload: ByteArray) {
        // Presence topics are handled first; any payload but "online" counts as offline, and
        // add/remove report whether the set changed, so repeats do not notify.
        OnlineTopics.trustIdFromPresence(topic)?.let { peerTrustId ->
            if (peerTrustId == myTrustId) return
            val online = String(payload).trim() == "online"
            val changed = if (online) onlinePeers.add(peerTrustId) else onlinePeers.remove(peerTrustId)
            if (changed) listener.onPresenceChanged()
            return
        }
        if (topic == OnlineTopics.call(myTrustId)) {
            // Malformed call JSON is dropped.
            try { listener.onCallSignal(JSONObject(String(payload))) } catch (_: Exception) {}
            return
        }
        if (topic != OnlineTopics.inbox(myTrustId)) return
        val json = try { JSONObject(String(payload)) } catch (_: Exception) { return }
        when (json.optString("type")) {
            "msg" -> {
                val m = try { TrustMessage.fromJson(json) } catch (_: Exception) { return }
                // Only accept traffic addressed to me and not sent by me.
                if (m.recipientTrustId != myTrustId || m.senderTrustId == myTrustId) return
                // New only if unseen, unexpired and actually inserted.
                val now = System.currentTimeMillis()
                // Wrapping the stored-id check as a one-element set reuses shouldStore; the &&
                // short-circuits, so a known or expired message is never inserted and isNew is
                // false.
                val seen = if (db.messageExists(m.id)) setOf(m.id) else emptySet()
                val isNew = RelayLogic.shouldStore(m.id, seen, m.expiry, now) &&
                    db.insertMessage(m.copy(mode = TrustMessage.MODE_ONLINE), false)
                // ack back (best-effort, QoS1) to the sender's inbox
                val senderTid = m.senderTrustId
                // The ack is sent even for duplicates, so a sender that missed an earlier ack gets
                // another.
                if (senderTid != null) {
                    val ackTopic = OnlineTopics.inbox(senderTid)
                    val ack = JSONObject().apply {
                        put("type", "ack"); put("messageId", m.id); put("from", myTrustId)
                    }
                    publishRaw(ackTopic, ack.toString().toByteArray(), 1, false, null)
                }
                listener.onOnlineMessage(m, isNew)
            }
            "ack" -> {
                val id = json.optString("messageId")
                if (id.isNotEmpty()) {
                    db.markDelivered(id, null, json.optString("from")); listener.onOnlineDelivered(id)
                }
            }
        }
    }

    /** Publish a call signal. Best-effort, not queued while offline. */
    fun sendCallSignal(recipientTrustId: String, signal: JSONObject) {
        // messageId is null, so nothing waits for a PUBACK; offline, write throws, publishRaw
        // swallows it and the signal is lost.
        publishRaw(OnlineTopics.call(recipientTrustId), signal.toString().toByteArray(), 1, false, null)
    }

    /** Publish every pending online message; each is marked sent on its PUBACK. */
    fun flushQueue() {
        if (!connected) return
        // Messages without a recipient trust id are skipped since they have no inbox topic.
        for (m in db.pendingOnlineMessages(System.currentTimeMillis())) {
            val recipTid = m.recipientTrustId ?: continue
            val topic = OnlineTopics.inbox(recipTid)
            // Carry the whole envelope so the recipient can ack it, and the
            // messageId so we mark it sent only on broker ack.
            publishRaw(topic, m.toJson().toString().toByteArray(), 1, false, m.id)
        }
    }

    private fun publishRaw(topic: String, payload: ByteArray, qos: Int, retain: Boolean, messageId: String?) {
        val pid = nextId()
        // Registered before the write so a PUBACK read quickly on the session thread finds it;
        // removed again if the write fails.
        if (messageId != null) pendingPubAcks[pid] = messageId
        try {
            write(MqttWire.publish(topic, payload, qos, packetId = pid, retain = retain))
        } catch (_: Exception) {
            if (messageId != null) pendingPubAcks.remove(pid)
            // Closing the socket makes the blocked read in session fail, ending the session so the
            // loop reconnects.
            closeSocket(graceful = false)
        }
    }

    private fun nextId(): Int {
        // At counter 65536 the id folds to 0, so the next value, 65537, gives 1.
        var id = nextPacketId.getAndIncrement() and 0xFFFF
        if (id == 0) id = nextPacketId.getAndIncrement() and 0xFFFF
        return id
    }

    private fun write(bytes: ByteArray) {
        synchronized(writeLock) {
            // out is null between sessions, so writes fail instead of blocking.
            val o = out ?: throw IllegalStateException("not connected")
            o.write(bytes); o.flush()
        }
    }

    private fun setConnected(value: Boolean) {
        if (connected != value) {
            connected = value
            if (!value) onlinePeers.clear()
            listener.onOnlineStatusChanged(value, hasInternet)
        }
    }

    private fun closeSocket(graceful: Boolean) {
        try {
            // Only while connected: publish retained "offline", then DISCONNECT; errors are
            // ignored so the socket is still closed.
            if (graceful && connected) {
                // mark offline, then clean disconnect
                publishRaw(OnlineTopics.presence(myTrustId), "offline".toByteArray(), 1, true, null)
                write(MqttWire.disconnect())
            }
        } catch (_: Exception) {}
        try {
            socket?.close()
        } catch (_: Exception) {}
        socket = null
        out = null
    }

    companion object {
        /** The broker list, or the one broker that the system property trust.broker names (host:port). */
        private fun brokers() = System.getProperty("trust.broker")
            ?.let { listOf(it.substringBeforeLast(":") to it.substringAfterLast(":").toInt()) } ?: BROKERS

        /**
         * Tried in list order each pass; the system property trust.broker, split at its last
         * colon, replaces this list with one broker.
         */
        private val BROKERS = listOf(
            "broker.hivemq.com" to 8883,
            "test.mosquitto.org" to 8883
        )
    }
}
