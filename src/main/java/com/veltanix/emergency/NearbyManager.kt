/*
 * Runs the device's side of a peer-to-peer relay mesh over Nearby Connections: it advertises and
 * discovers under one service id, requests connections to endpoints it finds and accepts every
 * connection offered to it. Each peer is sent a "hello" once connected, and replies to that hello
 * fill in the peer's identity, mark delivered messages and start a sync of held messages and
 * active listings. Incoming JSON payloads are routed by their "type" to storage in TrustDb and to
 * the Listener. Shared state lives in connectedPeers, discovered and the main-thread handler that
 * times low-power discovery.
 */
package com.veltanix.emergency

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mesh transport. Uses Google "Nearby Connections" with the P2P_CLUSTER
 * strategy, which lets a device be a client to some peers and a server to
 * others at the same time, as multi-hop relaying needs.
 */
class NearbyManager(
    private val context: Context,
    private val myId: String,
    private val myTrustId: String,
    private val displayName: () -> String,
    private val db: TrustDb,
    private val listener: Listener
) {
    /**
     * Callbacks raised from the Nearby callbacks and the status setter; isNew is true only when
     * the item was newly written to the database.
     */
    interface Listener {
        fun onPeersChanged()
        fun onMessageReceived(msg: TrustMessage, isNew: Boolean)
        fun onListingReceived(listing: AssistanceListing, isNew: Boolean)
        fun onDelivered(messageId: String)
        fun onStatusChanged(status: String)
    }

    /**
     * Starts as a placeholder with a null deviceId; handleJson then mutates deviceId, name and
     * trustId in place when the peer's hello arrives.
     */
    data class Peer(
        val endpointId: String,
        var deviceId: String?,      // filled in once we exchange "hello"
        var name: String,
        var trustId: String? = null  // filled in from the peer's "hello", if it sends one
    )

    private val client: ConnectionsClient = Nearby.getConnectionsClient(context)
    /**
     * Posts the low-power discovery on/off timers; stop and restartDiscovery clear every pending
     * post at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Keyed by Nearby's endpointId (the radio connection), not deviceId,
    // because we can be mid-handshake on one before we know the other.
    val connectedPeers = LinkedHashMap<String, Peer>()
    /**
     * Endpoints with a connection request in flight, so repeated onEndpointFound events don't
     * issue duplicate requests.
     */
    private val discovered = HashSet<String>()
    var running = false
        private set

    /**
     * Every assignment, even of the same text, is forwarded to the listener.
     */
    var status = "Stopped"
        private set(value) {
            field = value
            listener.onStatusChanged(value)
        }

    /**
     * Changing it while running restarts discovery so the new duty cycle takes effect right away.
     */
    var lowPower = false
        set(value) {
            field = value
            if (running) restartDiscovery()
        }

    fun start() {
        // Calling start twice is a no-op, which avoids a second advertise or discovery call.
        if (running) return
        running = true
        startAdvertising()
        startDiscovery()
        status = "Searching for nearby TRUST devices…"
    }

    fun stop() {
        running = false
        // Clearing timers here keeps a pending low-power callback from restarting discovery after
        // stop.
        handler.removeCallbacksAndMessages(null)
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        connectedPeers.clear()
        discovered.clear()
        status = "Stopped"
        listener.onPeersChanged()
    }

    private fun startAdvertising() {
        val options = AdvertisingOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER)
            .build()
        client.startAdvertising(displayName(), SERVICE_ID, lifecycleCallback, options)
            .addOnFailureListener { status = "Advertising failed: ${it.message}" }
    }

    private fun startDiscovery() {
        val options = DiscoveryOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER)
            .build()
        client.startDiscovery(SERVICE_ID, discoveryCallback, options)
            .addOnFailureListener { status = "Discovery failed: ${it.message}" }

        // In low-power mode discovery runs 20 s, pauses 40 s, then startDiscovery runs again and
        // reschedules itself, so it scans for 20 of every 60 seconds. Each timer rechecks running
        // and lowPower before acting.
        if (lowPower) {
            handler.postDelayed({
                if (running && lowPower) {
                    client.stopDiscovery()
                    handler.postDelayed({ if (running && lowPower) startDiscovery() }, 40_000)
                }
            }, 20_000)
        }
    }

    private fun restartDiscovery() {
        // Cancels the old cycle's timers so two duty cycles never run at once.
        handler.removeCallbacksAndMessages(null)
        client.stopDiscovery()
        if (running) startDiscovery()
    }

    /** Call after the device name changes so it shows to peers. */
    fun refreshName() {
        if (!running) return
        // Advertising is restarted because the name is passed only when advertising begins.
        client.stopAdvertising()
        startAdvertising()
    }

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Skips endpoints already connected or with a request pending.
            if (connectedPeers.containsKey(endpointId) || discovered.contains(endpointId)) return
            discovered.add(endpointId)
            // On failure the id is dropped from discovered so a later sighting can retry.
            client.requestConnection(displayName(), endpointId, lifecycleCallback)
                .addOnFailureListener { discovered.remove(endpointId) }
        }
        override fun onEndpointLost(endpointId: String) {
            discovered.remove(endpointId)
        }
    }

    private val lifecycleCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Auto-accept every incoming connection.
            client.acceptConnection(endpointId, payloadCallback)
        }
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // Removed whatever the outcome, so a failed connection can be retried on the next
            // discovery.
            discovered.remove(endpointId)
            if (result.status.isSuccess) {
                // The peer is known only by endpointId until its hello arrives.
                connectedPeers[endpointId] = Peer(endpointId, null, "Connecting…")
                status = "Connected to ${connectedPeers.size} device(s)"
                // Each side sends hello after connecting, so each learns the other's device id.
                sendHello(endpointId)
                listener.onPeersChanged()
            }
        }
        override fun onDisconnected(endpointId: String) {
            connectedPeers.remove(endpointId)
            status = if (connectedPeers.isEmpty()) "Searching for nearby TRUST devices…"
                     else "Connected to ${connectedPeers.size} device(s)"
            listener.onPeersChanged()
        }
    }

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Payloads that are not byte payloads give null here and are dropped.
            val text = payload.asBytes()?.toString(Charsets.UTF_8) ?: return
            try {
                handleJson(endpointId, JSONObject(text))
            } catch (e: Exception) { /* malformed payload, ignore */ }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private fun sendJson(endpointId: String, json: JSONObject) {
        client.sendPayload(endpointId, Payload.fromBytes(json.toString().toByteArray(Charsets.UTF_8)))
    }

    /**
     * The acks list carries ids of messages already received for this device, so the peer can mark
     * them delivered.
     */
    private fun sendHello(endpointId: String) {
        val o = JSONObject().apply {
            put("type", "hello")
            put("deviceId", myId)
            put("trustId", myTrustId)
            put("name", displayName())
            put("acks", JSONArray(db.receivedIdsForMe(myId, myTrustId)))
        }
        sendJson(endpointId, o)
    }

    private fun handleJson(endpointId: String, o: JSONObject) {
        when (o.optString("type")) {
            "hello" -> {
                // getString throws if deviceId is missing, and the catch in onPayloadReceived then
                // drops the hello.
                val deviceId = o.getString("deviceId")
                // A hello from an endpoint not in connectedPeers is ignored.
                val peer = connectedPeers[endpointId] ?: return
                peer.deviceId = deviceId
                // A Trust ID counts only when it is the one derived from the device id.
                peer.trustId = o.optString("trustId").takeIf { it == TrustId.fromDeviceId(deviceId) }
                peer.name = o.optString("name", "TRUST device")
                // Links the contact only when the Trust ID passed the check above.
                peer.trustId?.let { db.linkContactDevice(it, deviceId) }
                // Mark messages this device already confirmed as delivered, if they went to it.
                val acks = o.optJSONArray("acks")
                if (acks != null) {
                    for (i in 0 until acks.length()) {
                        val id = acks.optString(i)
                        if (id.isNotEmpty()) { db.markDelivered(id, deviceId, peer.trustId); listener.onDelivered(id) }
                    }
                }
                listener.onPeersChanged()
                // Sync waits for hello because forwarding decisions need the peer's device id.
                syncToPeer(endpointId, deviceId)
            }
            "msg" -> {
                val msg = TrustMessage.fromJson(o)
                val now = System.currentTimeMillis()
                val isForMe = RelayLogic.isForMe(msg, myId, myTrustId)
                // The seen-set holds at most this one id, built from a database lookup rather than
                // an in-memory history.
                val dedupSet = if (db.messageExists(msg.id)) setOf(msg.id) else emptySet()
                val shouldStore = RelayLogic.shouldStore(msg.id, dedupSet, msg.expiry, now)
                var newlyStored = false
                if (shouldStore) {
                    // Held if it still needs to travel further; delivered if it's mine.
                    newlyStored = db.insertMessage(msg, !isForMe)
                }
                // Reply with an ack so the sender can mark the message delivered.
                if (isForMe) {
                    val ackJson = JSONObject().apply {
                        put("type", "ack")
                        put("messageId", msg.id)
                        put("fromId", myId)
                    }
                    sendJson(endpointId, ackJson)
                }
                // newlyStored stays false for duplicates, and for messages shouldStore rejects.
                listener.onMessageReceived(msg, newlyStored)
            }
            "ack" -> {
                val id = o.optString("messageId")
                val peer = connectedPeers[endpointId]
                // If the endpoint has already disconnected, peer is null and markDelivered gets
                // null ids.
                if (id.isNotEmpty()) { db.markDelivered(id, peer?.deviceId, peer?.trustId); listener.onDelivered(id) }
            }
            "listing" -> {
                val listing = AssistanceListing.fromJson(o)
                val now = System.currentTimeMillis()
                val fresh = !RelayLogic.isExpired(listing.expiry, now)
                // The && short-circuits, so an expired listing is never inserted and is reported
                // with isNew false.
                val newlyStored = fresh && db.insertListing(listing)
                listener.onListingReceived(listing, newlyStored)
            }
        }
    }

    /** When a new peer appears, hand it everything still worth forwarding. */
    private fun syncToPeer(endpointId: String, peerDeviceId: String) {
        val now = System.currentTimeMillis()
        for (msg in db.heldMessages(now)) {
            val already = db.wasSentTo(msg.id, peerDeviceId)
            if (RelayLogic.shouldForward(msg, myId, peerDeviceId, already, now, myTrustId)) {
                val hopped = msg.copy(hops = msg.hops + 1)
                sendJson(endpointId, hopped.toJson())
                db.recordSentTo(msg.id, peerDeviceId)
            }
        }
        for (listing in db.activeListings(now)) {
            // A listing is never sent back to the device that owns it.
            if (listing.ownerId == peerDeviceId) continue
            sendJson(endpointId, listing.toJson())
        }
    }

    /** Send a message to everyone currently connected. */
    fun broadcastMessage(msg: TrustMessage) {
        // Sent with hops unchanged. Only peers whose hello has arrived get a sent record, so a
        // peer mid-handshake may receive the message again through syncToPeer.
        for (peer in connectedPeers.values) {
            sendJson(peer.endpointId, msg.toJson())
            peer.deviceId?.let { db.recordSentTo(msg.id, it) }
        }
    }

    fun broadcastListing(listing: AssistanceListing) {
        // Unlike syncToPeer, no owner filter or sent record is applied here.
        for (peer in connectedPeers.values) sendJson(peer.endpointId, listing.toJson())
    }

    companion object {
        /**
         * Advertising and discovery both use this id, so only devices using the same string find
         * each other.
         */
        const val SERVICE_ID = "com.veltanix.emergency"
    }
}
