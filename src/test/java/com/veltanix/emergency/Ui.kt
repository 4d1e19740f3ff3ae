/*
 * Test helpers: find, click and type into the views that MainActivity draws, and run the main
 * looper until a condition holds (online callbacks arrive from other threads).
 */
package com.veltanix.emergency

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Walks the tree depth-first, putting each view before its children. For example, a layout holding
 * two TextViews gives [layout, first, second].
 */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()


fun Activity.all(): List<View> = views(window.decorView)

/**
 * EditText is a TextView, so typed text is included. Joining with newlines lets an assertion such
 * as "Video call\nBea\nCalling…" match consecutive TextViews.
 */
fun Activity.texts(): String = all().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

fun Activity.click(label: String) {
    // Idling first applies pending screen changes, so the view being searched for exists.
    idle()
    // Matches by prefix, taking the first match in tree order. EditTexts are skipped, so text
    // typed into a field can never be clicked as a label.
    val v = all().firstOrNull { it is TextView && it !is EditText && it.text.toString().startsWith(label) }
        ?: fail("No \"$label\" in:\n${texts()}")
    (v as View).performClick()
    // Runs the work the click handler posted, so the next texts() call sees the new screen.
    idle()
}

/**
 * Fields are found by their tag, not by their text. Only the text is set, and no click or idle
 * follows.
 */
fun Activity.type(tag: String, text: String) {
    val field = all().firstOrNull { it is EditText && it.tag == tag } as? EditText
    field?.setText(text) ?: fail("No field $tag")
}

/**
 * Unlike click, a missing box makes first() throw NoSuchElementException rather than fail with the
 * screen's texts.
 */
fun Activity.check(label: String, on: Boolean) {
    (all().first { it is CheckBox && it.text.startsWith(label) } as CheckBox).isChecked = on
    idle()
}

/**
 * Runs the tasks queued on the paused main looper that are due now. Callbacks posted from other
 * threads take effect only when this runs.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Polls in real time. Each round idles first, so work posted from other threads is applied before
 * the check. With the default 20, the end is now + 20000 ms. Each failed check sleeps 50 ms so
 * those threads can make progress.
 */
fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for $what")
}

fun app(): android.app.Application = org.robolectric.RuntimeEnvironment.getApplication()

/** Makes Robolectric's network report internet, as OnlineManager.currentInternet() reads it. */
fun withInternet() {
    val cm = app().getSystemService(android.net.ConnectivityManager::class.java)!!
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // A fresh capabilities object with only NET_CAPABILITY_INTERNET is attached to whichever
    // network is active at the time of the call.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * A second device beside MainActivity: its own ids, TrustDb, NearbyManager and OnlineManager,
 * recording what they report.
 */
class Device(val name: String) : NearbyManager.Listener, OnlineManager.Listener {
    val myId = java.util.UUID.randomUUID().toString()
    /**
     * A new random UUID on each Device gives it a new Trust ID, distinct from MainActivity's.
     */
    val trustId = TrustId.fromDeviceId(myId)
    /**
     * Prefixing database files with the device name keeps Bea's TrustDb apart from MainActivity's
     * in the same files directory.
     */
    private val context = object : android.content.ContextWrapper(app()) {
        override fun getDatabasePath(file: String) = java.io.File(app().filesDir, "$name-$file")
    }
    val db = TrustDb(context)
    val nearby = NearbyManager(context, myId, trustId, { name }, db, this)
    val online = OnlineManager(context, myId, trustId, db, this)
    /**
     * A copy-on-write list, because online callbacks may add to it from another thread while the
     * test thread reads it.
     */
    val messages = java.util.concurrent.CopyOnWriteArrayList<TrustMessage>()
    val listings = mutableListOf<AssistanceListing>()

    /** Stores a message of mine and sends it, as MainActivity does: online to a Trust ID, else over the mesh. */
    fun say(body: String, recipientTrustId: String? = null, priority: Int = Priority.NORMAL, online: Boolean = false) {
        val m = TrustMessage(senderId = myId, senderName = name, recipientId = null, senderTrustId = trustId,
            recipientTrustId = recipientTrustId, body = body, priority = priority, mine = true,
            mode = if (online) TrustMessage.MODE_ONLINE else TrustMessage.MODE_OFFLINE)
        db.insertMessage(m)
        // An online message is only stored, then flushQueue is asked to send the queue. An offline
        // one is broadcast at once.
        if (online) this.online.flushQueue() else nearby.broadcastMessage(m)
        idle()
    }

    /**
     * Only messages reported as new are recorded, so a repeated delivery does not grow the list.
     */
    override fun onMessageReceived(msg: TrustMessage, isNew: Boolean) { if (isNew) messages += msg }
    override fun onOnlineMessage(msg: TrustMessage, isNew: Boolean) { if (isNew) messages += msg }
    override fun onListingReceived(listing: AssistanceListing, isNew: Boolean) { if (isNew) listings += listing }
    override fun onPeersChanged() {}
    override fun onDelivered(messageId: String) {}
    override fun onStatusChanged(status: String) {}
    override fun onOnlineDelivered(messageId: String) {}
    override fun onPresenceChanged() {}
    override fun onCallSignal(signal: org.json.JSONObject) {}
    override fun onOnlineStatusChanged(connected: Boolean, hasInternet: Boolean) {}
}
