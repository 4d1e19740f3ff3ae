/*
 * Stand-in for Google Play services' Nearby Connections (com.google.android.gms.nearby.connection),
 * which is not served here: only the members NearbyManager calls. The radio is replaced by an
 * in-process registry keyed by service id, so clients in one JVM find, connect to and send bytes
 * to each other. Callbacks arrive on the main looper, as the real client's do.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

class Strategy private constructor(val name: String) {
    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions(val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(s: Strategy) = apply { strategy = s }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions(val strategy: Strategy?) {
    class Builder {
        private var strategy: Strategy? = null
        fun setStrategy(s: Strategy) = apply { strategy = s }
        fun build() = DiscoveryOptions(strategy)
    }
}

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)
class ConnectionInfo(val endpointName: String, val isIncomingConnection: Boolean)
class ConnectionResolution(val status: Status) {
    class Status(val isSuccess: Boolean)
}
class PayloadTransferUpdate

class Payload private constructor(private val bytes: ByteArray) {
    fun asBytes(): ByteArray? = bytes
    companion object {
        @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class ConnectionsClient {
    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)
    private class Link(val callback: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var connected = false
    }

    /**
     * Ids here run "EP1", "EP2"… in creation order across the whole JVM, while the real client's
     * endpoint ids are short random strings.
     */
    val endpointId = "EP" + nextEndpoint++
    private var advert: Advert? = null
    private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
    private val links = HashMap<String, Link>()
    private val handler = Handler(Looper.getMainLooper())

    private fun ok() = Task<Void>()

    /**
     * The options' strategy is never read, so all clients form one mesh, while the real client
     * matches advertisers and discoverers only when both use the same strategy.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback,
                         options: AdvertisingOptions): Task<Void> {
        advert = Advert(name, serviceId, callback)
        clients.forEach { it.found(this) }
        return ok()
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        discovery = serviceId to callback
        clients.forEach { found(it) }
        return ok()
    }

    /** Tells this client's discovery about [other], if it advertises the service sought. */
    private fun found(other: ConnectionsClient) {
        val (serviceId, callback) = discovery ?: return
        val ad = other.advert ?: return
        if (other !== this && ad.serviceId == serviceId)
            handler.post { callback.onEndpointFound(other.endpointId, DiscoveredEndpointInfo(serviceId, ad.name)) }
    }

    fun stopAdvertising() {
        advert = null
        for (c in clients) c.discovery?.let { (_, cb) -> if (c !== this) c.handler.post { cb.onEndpointLost(endpointId) } }
    }

    fun stopDiscovery() {
        discovery = null
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val other = client(endpointId)
        val ad = other?.advert
        if (other == null || ad == null) return Task(IllegalStateException("Endpoint unknown"))
        if (links.containsKey(endpointId)) return Task(IllegalStateException("Already connected to endpoint"))
        links[endpointId] = Link(callback)
        other.links[this.endpointId] = Link(ad.callback)
        handler.post { callback.onConnectionInitiated(endpointId, ConnectionInfo(ad.name, false)) }
        other.handler.post { ad.callback.onConnectionInitiated(this.endpointId, ConnectionInfo(name, true)) }
        return ok()
    }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
        val link = links[endpointId] ?: return Task(IllegalStateException("No pending connection"))
        link.payloads = callback
        val other = client(endpointId) ?: return ok()
        val back = other.links[this.endpointId] ?: return ok()
        if (back.payloads != null) {
            link.connected = true; back.connected = true
            handler.post { link.callback.onConnectionResult(endpointId, ConnectionResolution(ConnectionResolution.Status(true))) }
            other.handler.post { back.callback.onConnectionResult(this.endpointId, ConnectionResolution(ConnectionResolution.Status(true))) }
        }
        return ok()
    }

    /**
     * No onPayloadTransferUpdate is ever posted, while the real client reports each payload's
     * transfer status through that callback.
     */
    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val other = client(endpointId)
        val back = other?.links?.get(this.endpointId)
        if (links[endpointId]?.connected != true || back == null) return Task(IllegalStateException("Not connected"))
        other.handler.post { if (back.connected) back.payloads?.onPayloadReceived(this.endpointId, payload) }
        return ok()
    }

    fun stopAllEndpoints() {
        for ((id, link) in links) {
            val other = client(id) ?: continue
            val back = other.links.remove(endpointId) ?: continue
            if (link.connected) other.handler.post { back.callback.onDisconnected(endpointId) }
        }
        links.clear()
    }

    init { clients += this }

    companion object {
        private var nextEndpoint = 1
        private val clients = ArrayList<ConnectionsClient>()
        private fun client(endpointId: String) = clients.firstOrNull { it.endpointId == endpointId }
    }
}
