/*
 * Online mode against the local MQTT broker: messages to a contact queued while offline, then
 * sent, delivered and answered, with presence and status; voice and video calls between two
 * MainActivity devices.
 */
package com.veltanix.emergency

import android.net.ConnectivityManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    /**
     * Holds every controller that startOnline builds, so stop() can pause, stop and destroy each
     * activity after the test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Holds the extra devices a test makes. stop() stops their OnlineManager and closes their
     * TrustDb before the activities are torn down.
     */
    private val devices = mutableListOf<Device>()

    /** Starts MainActivity in online mode as a new device (its own device id). */
    private fun startOnline(): MainActivity {
        // commit() writes synchronously, so the activity built on the next line already reads
        // online mode and finds no stored "deviceId".
        app().getSharedPreferences("trust", 0).edit().putBoolean("online", true).remove("deviceId").commit()
        // idle() runs the work that starting the activity posted to the main looper, so the first
        // texts() call sees the settled screen.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it; idle() }.get()
    }

    @After
    fun stop() {
        devices.forEach { it.online.stop(); it.db.close() }
        started.forEach { it.pause().stop().destroy() }
    }

    @Test
    fun messagesQueueOfflineThenGoSentDeliveredAndAnswered() {
        val a = startOnline()
        // withInternet() has not run yet in this test, so Robolectric's network has no internet
        // capability and the send below can only be queued.
        assertTrue(a.texts().contains("Online: no internet"))
        val b = Device("Bea").also { devices += it }
        // Bea is written straight into A's database, so "Message Bea" shows in Contacts without
        // going through the add-contact screen.
        a.db.upsertContact(Contact(b.trustId, "Bea"))
        a.click("Contacts")
        a.click("Message Bea")
        a.type("message", "Online hello")
        a.click("Send")
        assertTrue(a.texts().contains("Me: Online hello · queued"))

        withInternet()
        b.online.start()
        waitFor("Bea connected") { b.online.connected }
        val cm = app().getSystemService(ConnectivityManager::class.java)!!
        // Bea is connected before this line. Calling onAvailable on each callback registered with
        // the shadow ConnectivityManager tells A the network has appeared, with Bea already there
        // to receive.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitFor("delivered") { a.texts().contains("Me: Online hello ✓ delivered") }
        // single() fails if Bea recorded the message twice or not at all. Device only records
        // messages that its listeners report as new.
        val got = b.messages.single()
        assertEquals("Online hello", got.body)
        assertEquals(TrustMessage.MODE_ONLINE, b.db.allMessages().single().mode)

        a.click("Back")
        assertTrue(a.texts().contains("Online: connected"))
        a.click("Contacts")
        // The contact line reads "Bea", then the Trust ID and presence. waitFor is needed because
        // presence arrives off the main thread.
        waitFor("Bea online") { a.texts().contains("Bea\n${b.trustId} · online") }
        b.say("Got it", recipientTrustId = a.myTrustId, online = true)
        // The test counts the reply as sent once Bea's database lists no pending online messages
        // at the current time.
        waitFor("sent on PUBACK") { b.db.pendingOnlineMessages(System.currentTimeMillis()).isEmpty() }
        waitFor("unread") { a.texts().contains("${b.trustId} · online · 1 unread") }
        a.click("Message Bea")
        assertTrue(a.texts().contains("Bea: Got it"))
    }

    /**
     * Internet is switched on before either activity starts, so both can connect. Each startOnline
     * clears "deviceId", so a and b get different myTrustId values. Only A gets Bea as a contact.
     */
    private fun twoOnline(): Pair<MainActivity, MainActivity> {
        withInternet()
        val a = startOnline()
        val b = startOnline()
        waitFor("both connected") { a.online.connected && b.online.connected }
        a.db.upsertContact(Contact(b.myTrustId, "Bea"))
        return a to b
    }

    @Test
    fun callRingsIsAcceptedExchangesIceMutesAndHangsUp() {
        val (a, b) = twoOnline()
        a.click("Contacts")
        a.click("Message Bea")
        a.click("Video call")
        assertTrue(a.texts().contains("Video call\nBea\nCalling…"))
        waitFor("ring") { b.texts().contains("Incoming call") }
        b.click("Accept")
        waitFor("ice both ways") {
            // Two remote candidates on each side match the video case of
            // CallMedia.localCandidates, which makes one candidate for audio and one for video.
            a.call?.state == "In call" && a.call!!.media!!.remoteCandidates.size == 2 &&
                b.call!!.media!!.remoteCandidates.size == 2
        }
        // Bea's CallMedia adds the m=video line to its answer only when it was made for video.
        // This checks that the video flag reached Bea's side.
        assertTrue(a.call!!.media!!.remoteSdp!!.contains("s=answer\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video"))
        assertTrue(b.call!!.media!!.remoteSdp!!.contains("s=offer"))
        a.click("Mute")
        a.click("Speaker")
        assertTrue(a.texts().contains("In call · muted · speaker"))
        a.click("Hang up")
        waitFor("hang up on Bea's side") { b.call == null }
        // Both activities share one Robolectric application, so the latest toast may come from
        // either device.
        assertEquals("Call ended", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun declineAndBusyEndTheCallOnTheCallersSide() {
        val (a, b) = twoOnline()
        a.startCall(b.myTrustId, false)
        waitFor("ring") { b.texts().contains("Incoming call") }
        b.click("Decline")
        waitFor("declined") { a.call == null }
        assertEquals("Bea declined the call", ShadowToast.getTextOfLatestToast())

        // Bea calls a Trust ID that no device here has, so Bea is still in that call (checked
        // below) when A's call reaches Bea.
        b.startCall("TRUST-ABCD-EFGH", false)
        a.startCall(b.myTrustId, false)
        waitFor("busy") { a.call == null }
        assertEquals("Bea is busy", ShadowToast.getTextOfLatestToast())
        assertEquals("TRUST-ABCD-EFGH", b.call!!.peer)
    }
}
