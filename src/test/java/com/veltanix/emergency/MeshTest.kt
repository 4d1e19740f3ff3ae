/*
 * The mesh jobs between MainActivity and other devices over the Nearby Connections stand-in:
 * broadcast with unread counts, private messages with delivery, relay through a middle device,
 * SOS, help listings and linking a nearby device to a contact.
 */
package com.veltanix.emergency

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeshTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val devices = mutableListOf<Device>()

    /** Starts MainActivity, then a device named [name] beside it, and waits until they greeted. */
    private fun startWith(name: String): Pair<MainActivity, Device> {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        val b = device(name)
        // Waits until the activity shows the device's name, which means the two have exchanged
        // hellos.
        waitFor("$name nearby") { a.texts().contains("\n$name") }
        return a to b
    }

    /**
     * Registered before starting, so cleanup covers the device even if a later step fails.
     */
    private fun device(name: String) = Device(name).also { devices += it; it.nearby.start(); idle() }

    @After
    fun stop() {
        devices.forEach { it.nearby.stop(); it.db.close() }
        controller.pause().stop().destroy()
    }

    @Test
    fun broadcastReachesPeersWithUnreadCountsUntilRead() {
        val (a, b) = startWith("Bea")
        a.click("Everyone nearby")
        a.type("message", "Water at the school")
        a.click("Send")
        // Bea got exactly one message, still unread on her side.
        assertEquals("Water at the school", b.messages.single().body)
        assertEquals(1, b.db.unreadCount(null))
        a.click("Back")
        b.say("Thanks")
        assertTrue(a.texts().contains("Everyone nearby (1 unread)"))
        a.click("Everyone nearby")
        // Opening the chat marks Bea's reply read, and "✓ delivered" shows Bea acknowledged the
        // broadcast.
        assertTrue(a.texts().contains("Me: Water at the school ✓ delivered\nBea: Thanks"))
        assertEquals(0, a.db.unreadCount(null))
    }

    @Test
    fun privateMessageShowsDeliveredOnTheSendersSide() {
        val (a, b) = startWith("Bea")
        a.click("Bea")
        a.type("message", "Are you safe?")
        a.click("Send")
        // A private message is addressed by device id.
        assertEquals(b.myId, b.messages.single().recipientId)
        assertTrue(a.texts().contains("Me: Are you safe? ✓ delivered"))
    }

    @Test
    fun relayCarriesAMessageThroughAMiddleDeviceButNotExpiredOrUsedUpOnes() {
        val (a, b) = startWith("Bea")
        // Cy exists but is not started, so it is out of range when the message is sent.
        val c = Device("Cy").also { devices += it }
        a.db.upsertContact(Contact(c.trustId, "Cy"))
        a.click("Contacts")
        a.click("Message Cy")
        a.type("message", "Meet at the bridge")
        a.click("Send")
        // Offline, a contact message travels the mesh, and Bea holds it to pass on later.
        assertTrue(b.db.heldMessages(System.currentTimeMillis()).any { it.body == "Meet at the bridge" })
        // The test expects this one, at 10 hops, never to reach Cy.
        val spent = TrustMessage(senderId = a.myId, senderName = "A", recipientId = null, body = "Too far", hops = 10)
        b.db.insertMessage(spent, true)
        b.db.insertMessage(spent.copy(id = "old", body = "Too old", expiry = System.currentTimeMillis() + 300), true)
        // Outlasts the 300 ms expiry set on the "old" message.
        Thread.sleep(400)
        // With A stopped, only Bea can carry the message to Cy.
        a.nearby.stop()
        c.nearby.start()
        waitFor("relay to Cy") { c.messages.isNotEmpty() }
        idle()
        val got = c.messages.single()
        assertEquals("Meet at the bridge", got.body)
        // One hop, through Bea.
        assertEquals(1, got.hops)
        assertEquals(a.myTrustId, got.senderTrustId)
    }

    @Test
    fun sosGoesOutAndComesInAsAnEmergency() {
        val (a, b) = startWith("Bea")
        a.click("SOS")
        a.type("sos", "Fire on the 3rd floor")
        a.click("Send SOS")
        assertEquals("SOS sent", ShadowToast.getTextOfLatestToast())
        val sos = b.messages.single()
        assertEquals(Priority.EMERGENCY, sos.priority)
        assertEquals("SOS: Fire on the 3rd floor", sos.body)
        b.say("SOS: Trapped in car", priority = Priority.EMERGENCY)
        // An emergency message from Bea raises the SOS toast on A.
        assertEquals("🆘 SOS from Bea", ShadowToast.getTextOfLatestToast())
        assertTrue(a.texts().contains("🆘 EMERGENCY · Bea: SOS: Trapped in car"))
    }

    @Test
    fun helpListingsTravelBothWaysAndExpiredOnesAreDropped() {
        val (a, b) = startWith("Bea")
        a.click("Help board")
        a.click("Offer help")
        a.type("area", "Elm St")
        a.type("desc", "Spare power banks")
        a.click("Post")
        assertEquals("Spare power banks", b.listings.single().description)
        val need = AssistanceListing(ownerId = b.myId, ownerName = "Bea", category = "Drinking water", isOffer = false,
            area = "Park", description = "Need water")
        b.db.insertListing(need)
        b.nearby.broadcastListing(need)
        // Already expired when sent; A must not show it.
        b.nearby.broadcastListing(need.copy(id = "old", description = "Stale", expiry = System.currentTimeMillis() - 1))
        idle()
        assertTrue(a.texts().contains("REQUEST · Drinking water\nNeed water\nPark · by Bea"))
        assertFalse(a.texts().contains("Stale"))
        val c = device("Cy")
        // A new device should receive both live listings, A's offer and Bea's request, but not the
        // stale one.
        waitFor("listings for Cy") { c.listings.size == 2 }
    }

    @Test
    fun contactsLinkToNearbyDevices() {
        // The contacts are added before Bea starts, so the link comes from Bea's hello.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        val b = Device("Bea")
        a.db.upsertContact(Contact(b.trustId, "Bea B"))
        a.db.upsertContact(Contact("TRUST-ABCD-EFGH", "Dan"))
        devices += b
        b.nearby.start()
        waitFor("Bea nearby") { a.texts().contains("\nBea") }
        assertEquals("linked by its hello", b.myId, a.db.contact(b.trustId)!!.deviceId)
        a.click("Contacts")
        assertTrue(a.texts().contains("Bea B\n${b.trustId} · nearby"))
        // Links Dan's contact to Bea's device by hand, after which Dan also shows as nearby.
        a.click("Link to nearby Bea")
        assertEquals(b.myId, a.db.contact("TRUST-ABCD-EFGH")!!.deviceId)
        assertTrue(a.texts().contains("Dan\nTRUST-ABCD-EFGH · nearby"))
    }
}
