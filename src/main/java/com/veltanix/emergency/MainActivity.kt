/*
 * The app's single screen host. It owns the database, the device's ids, the mesh (NearbyManager)
 * and the online channel (OnlineManager), and draws every screen in code: home, conversations,
 * SOS, the help board, emergency info, contacts, my Trust ID, settings and calls. Each change
 * redraws the current screen through render(), keeping what was typed into its fields.
 */
package com.veltanix.emergency

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : Activity(), NearbyManager.Listener, OnlineManager.Listener {
    lateinit var db: TrustDb
    lateinit var nearby: NearbyManager
    lateinit var online: OnlineManager
    /**
     * Device id, created once as a random UUID and kept in the "deviceId" preference so it
     * survives restarts; myTrustId is derived from it with TrustId.fromDeviceId, so both stay
     * stable across launches.
     */
    lateinit var myId: String
    lateinit var myTrustId: String
    /**
     * Chooses the help-board form: true for an offer, false for a request. Only the board's two
     * buttons set it, and it picks the form heading.
     */
    var postIsOffer = true
    /**
     * Whether the board shows its posting form; go() clears it on every screen change, so the form
     * is closed whenever the board is reopened.
     */
    var showPostForm = false

    /** One voice or video call, to or from the Trust ID [peer]. */
    class Call(val id: String, val peer: String, val name: String, val video: Boolean, val outgoing: Boolean) {
        /**
         * The state text also drives the call screen: renderCall shows Accept and Decline only
         * while it equals "Incoming call", and accepting on either side sets "In call".
         */
        var state = if (outgoing) "Calling…" else "Incoming call"
        /**
         * Set right after construction in startCall and when a ring arrives; renderCall and
         * sendCandidates dereference it with !!, so a live call is expected to have media.
         */
        var media: CallMedia? = null
    }
    /**
     * At most one call at a time; while it is non-null, render draws the call screen instead of
     * the chosen screen. The private setter leaves starting and ending calls to this class.
     */
    var call: Call? = null
        private set

    private lateinit var prefs: SharedPreferences
    private lateinit var box: LinearLayout
    /**
     * Keyed by view tag, holding a String for each tagged text field and an Int position for each
     * tagged spinner; rebuilt by render from the outgoing view tree just before that tree is
     * replaced.
     */
    private var drafts = mapOf<Any, Any>()
    /**
     * Name of the screen to draw; render treats any value it does not list as home.
     */
    private var screen = "home"
    /** The open conversation: null = everyone nearby, a TRUST- id = a contact, else a device id. */
    private var chatPeer: String? = null
    /** Sends on the network off the main thread, in order. */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Read from preferences on every use, so flipping the Settings checkbox changes mode() and the
     * home status line at once.
     */
    private val onlineMode get() = prefs.getBoolean("online", false)

    /**
     * With no saved name, falls back to the last four characters of the Trust ID, e.g.
     * TRUST-ABCD-EFGH gives "TRUST user EFGH".
     */
    fun displayName(): String = prefs.getString("name", null) ?: "TRUST user ${myTrustId.takeLast(4)}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("trust", MODE_PRIVATE)
        myId = prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
        // The ids must exist before the managers are built, since both take them; the name goes in
        // as a lambda so a later rename is seen without rebuilding NearbyManager.
        myTrustId = TrustId.fromDeviceId(myId)
        db = TrustDb(this)
        nearby = NearbyManager(this, myId, myTrustId, { displayName() }, db, this)
        online = OnlineManager(this, myId, myTrustId, db, this)
        nearby.lowPower = prefs.getBoolean("lowPower", false)
        // Asks for the mesh radio, audio and camera permissions with request code 1; onCreate
        // carries on without waiting for the answer.
        requestPermissions(PERMISSIONS, 1)
        nearby.start()
        // The online channel starts only when the "online" preference is on; the mesh is started
        // on every launch.
        if (onlineMode) online.start()
        // Handled before the first render, so launching from an invite link opens straight on the
        // contacts screen.
        handleInvite(intent)
        render()
    }

    /**
     * An invite opened while the activity is already running goes through the same handling, then
     * the screen is redrawn to show it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInvite(intent)
        render()
    }

    /**
     * Stops both channels and releases any call media before the activity goes away.
     */
    override fun onDestroy() {
        nearby.stop()
        online.stop()
        call?.media?.close()
        super.onDestroy()
    }

    /** An invite link (see [Invite.link]) adds its Trust ID as a contact. */
    private fun handleInvite(intent: Intent?) {
        val uri = intent?.data ?: return
        // Any other link is ignored silently; only links under the invite base URL add a contact.
        if (!uri.toString().startsWith(Invite.INVITE_BASE_URL)) return
        // An id that TrustId.parse rejects shows the toast and stops; toast() returns Unit, which
        // fits this function's return.
        val tid = TrustId.parse(uri.getQueryParameter("id") ?: "") ?: return toast("Not a valid Trust ID")
        // My own Trust ID is ignored, so opening my own invite never adds me as a contact.
        if (tid == myTrustId) return
        // A missing or blank name falls back to the Trust ID itself; upsert means opening the same
        // link twice keeps one contact.
        db.upsertContact(Contact(tid, uri.getQueryParameter("name")?.ifBlank { null } ?: tid))
        toast("Added ${db.contact(tid)?.name} to contacts")
        // Only sets the screen; both callers call render() afterwards.
        screen = "contacts"
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Every navigation resets the conversation peer and closes the post form, so a screen opened
     * without a peer shows the broadcast conversation.
     */
    private fun go(to: String, peer: String? = null) {
        screen = to; chatPeer = peer; showPostForm = false
        render()
    }

    // ---- Views ----

    private fun text(s: CharSequence, size: Float = 16f, color: Int = Color.DKGRAY, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(color); setPadding(0, 8, 0, 8)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }.also { box.addView(it) }

    /**
     * An icon of 0 sets no drawable.
     */
    private fun button(label: String, icon: Int = 0, action: () -> Unit) = Button(this).apply {
        text = label; setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0); setOnClickListener { action() }
    }.also { box.addView(it) }

    /** A text field; [key] keeps what was typed across redraws. */
    private fun field(key: String, hint: String, number: Boolean = false) = EditText(this).apply {
        // The tag is the key keepDrafts stores under, so two fields on one screen need different
        // keys or their texts would overwrite each other.
        tag = key; this.hint = hint
        if (number) inputType = InputType.TYPE_CLASS_NUMBER
        (drafts[key] as? String)?.let { setText(it) }
    }.also { box.addView(it) }

    /**
     * Walks the whole tree depth first and records only tagged fields and spinners. The Spinner
     * branch must stay above ViewGroup: a Spinner is itself a ViewGroup and would otherwise be
     * walked into instead of recording its position.
     */
    private fun keepDrafts(v: View?, out: MutableMap<Any, Any>) {
        when {
            v is EditText && v.tag != null -> out[v.tag] = v.text.toString()
            v is Spinner && v.tag != null -> out[v.tag] = v.selectedItemPosition
            v is ViewGroup -> for (i in 0 until v.childCount) keepDrafts(v.getChildAt(i), out)
        }
    }

    fun render() {
        // Read from the old views before setContentView replaces them; on the first draw there are
        // no tagged fields, so the map is empty.
        drafts = HashMap<Any, Any>().also { keepDrafts(findViewById(android.R.id.content), it) }
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // A call replaces whatever screen is chosen; screen is left as it was, so ending the call
        // returns to it.
        if (call != null) renderCall() else {
            // Every screen except home gets a Back button leading home.
            if (screen != "home") button("Back", R.drawable.ic_back) { go("home") }
            when (screen) {
                "chat" -> renderChat()
                "sos" -> renderSos()
                "board" -> renderBoard()
                "info" -> renderInfo()
                "contacts" -> renderContacts()
                "myid" -> renderMyId()
                "settings" -> renderSettings()
                else -> renderHome()
            }
        }
        // The whole content is replaced on each render, so every lambda refers to views from the
        // draw that made it.
        setContentView(ScrollView(this).apply { addView(box) })
    }

    private fun renderHome() {
        text("TRUST", 28f, Color.rgb(183, 28, 28), bold = true)
        text("${displayName()} · $myTrustId")
        text(nearby.status, 14f)
        // Connected is checked before internet, so a live connection always reads "connected" even
        // if hasInternet is also true.
        if (onlineMode) text(when {
            online.connected -> "Online: connected"
            online.hasInternet -> "Online: connecting…"
            else -> "Online: no internet"
        }, 14f)
        button("SOS — emergency alert", R.drawable.ic_sos) { go("sos") }
        // A null peer is the broadcast conversation, so this counts only unread messages to
        // everyone nearby.
        val unread = db.unreadCount(null)
        button("Everyone nearby" + if (unread > 0) " ($unread unread)" else "", R.drawable.ic_broadcast) { go("chat") }
        button("Help board", R.drawable.ic_help) { go("board") }
        // Sums each contact's unread count in that contact's current mode, so the total changes
        // when online mode is switched.
        val contactsUnread = db.contacts().sumOf { db.unreadCount(it.trustId, mode(it.trustId)) }
        button("Contacts" + if (contactsUnread > 0) " ($contactsUnread unread)" else "", R.drawable.ic_people) { go("contacts") }
        button("My Trust ID", R.drawable.ic_shield) { go("myid") }
        button("Emergency info", R.drawable.ic_info) { go("info") }
        button("Settings", R.drawable.ic_settings) { go("settings") }
        text("Nearby devices", 18f, bold = true)
        // Only devices that have sent their hello are listed; each button opens the chat keyed by
        // that device id.
        val peers = greetedPeers()
        if (peers.isEmpty()) text("No one nearby yet.", 14f)
        for (p in peers) {
            val n = db.unreadCount(p.deviceId)
            button(p.name + if (n > 0) " ($n unread)" else "", R.drawable.ic_chat) { go("chat", p.deviceId) }
        }
    }

    /** Conversations with a contact go by the chosen mode; the others always go over the mesh. */
    private fun mode(peer: String? = chatPeer) =
        if (onlineMode && peer?.startsWith("TRUST-") == true) TrustMessage.MODE_ONLINE else TrustMessage.MODE_OFFLINE

    /** Nearby devices that have told who they are (their hello). */
    private fun greetedPeers() = nearby.connectedPeers.values.filter { it.deviceId != null }

    /**
     * Null when the device never greeted or has since gone out of range.
     */
    private fun nearbyPeer(deviceId: String) = greetedPeers().firstOrNull { it.deviceId == deviceId }

    /**
     * Names a conversation: a Trust ID that is not a contact shows as the raw id, and a device no
     * longer nearby shows as "Nearby device".
     */
    private fun peerName(peer: String?): String = when {
        peer == null -> "Everyone nearby"
        peer.startsWith("TRUST-") -> db.contact(peer)?.name ?: peer
        else -> nearbyPeer(peer)?.name ?: "Nearby device"
    }

    private fun renderChat() {
        val peer = chatPeer
        // Worked out once per draw and used both to pick the messages and to label their delivery
        // state.
        val mode = mode()
        text(peerName(peer), 22f, bold = true)
        if (peer != null) {
            // Call buttons appear only in a one-to-one chat, never in the broadcast one; their
            // actions are built with the online flag as it is at draw time.
            button("Voice call", R.drawable.ic_call, ChatVoiceCallAction(onlineMode, this, peer))
            button("Video call", R.drawable.ic_video, ChatVideoCallAction(onlineMode, this, peer))
        }
        // Marked read before listing, on every redraw of the chat, so the home screen's unread
        // counts drop once the chat has been seen.
        db.markConversationRead(peer, myId, myTrustId, mode)
        for (m in db.conversation(peer, myId, myTrustId, mode)) {
            val emergency = m.priority == Priority.EMERGENCY
            // Only my messages get a suffix. "Delivered" wins over everything; online messages
            // otherwise show sent or queued, and undelivered mesh messages show nothing.
            val state = when {
                !m.mine -> ""
                m.delivered -> " ✓ delivered"
                mode == TrustMessage.MODE_ONLINE -> if (m.sent) " · sent" else " · queued"
                else -> ""
            }
            text((if (emergency) "🆘 EMERGENCY · " else "") + "${if (m.mine) "Me" else m.senderName}: ${m.body}$state",
                color = if (emergency) Color.rgb(183, 28, 28) else Color.DKGRAY, bold = emergency)
        }
        // Keyed "message", so half-typed text survives the redraws that incoming messages cause.
        val input = field("message", "Message")
        button("Send", R.drawable.ic_send) {
            val body = input.text.toString().trim()
            // Blank input is ignored. The field is cleared before render because render copies
            // field text into drafts; clearing afterwards would bring the sent text back.
            if (body.isNotEmpty()) { send(peer, body, Priority.NORMAL); input.setText(""); render() }
        }
    }

    /** Stores a message of mine and sends it: over MQTT to a contact in online mode, else over the mesh. */
    private fun send(peer: String?, body: String, priority: Int) {
        val mode = mode(peer)
        // Contacts are told apart by the TRUST- prefix: a contact message carries
        // recipientTrustId, a device message recipientId, and a broadcast leaves both null.
        val contact = peer?.startsWith("TRUST-") == true
        val m = TrustMessage(
            senderId = myId, senderName = displayName(), recipientId = if (contact) null else peer,
            senderTrustId = myTrustId, recipientTrustId = if (contact) peer else null,
            body = body, priority = priority, mine = true, mode = mode
        )
        // Stored first so it appears in the conversation at once; in online mode the send only
        // flushes the stored queue on the io thread, instead of sending this message object
        // itself.
        db.insertMessage(m)
        if (mode == TrustMessage.MODE_ONLINE) io.execute { online.flushQueue() }
        else nearby.broadcastMessage(m)
    }

    private fun renderSos() {
        text("SOS", 28f, Color.rgb(183, 28, 28), bold = true)
        text("Sends an emergency alert to everyone nearby; it is relayed from device to device.", 14f)
        val input = field("sos", "What is happening, and where?")
        button("Send SOS", R.drawable.ic_sos) {
            send(null, "SOS: " + input.text.toString().trim().ifEmpty { "I need help" }, Priority.EMERGENCY)
            // Cleared before go() redraws, so the alert text is not restored as a draft.
            input.setText("")
            toast("SOS sent")
            go("chat")
        }
    }

    private fun renderBoard() {
        text("Help board", 22f, bold = true)
        // Both buttons only set the flags and redraw; the form is drawn inside this same screen.
        button("Offer help", R.drawable.ic_add) { postIsOffer = true; showPostForm = true; render() }
        button("Request help", R.drawable.ic_help) { postIsOffer = false; showPostForm = true; render() }
        if (showPostForm) {
            text(if (postIsOffer) "New offer" else "New request", 18f, bold = true)
            // Tagged "category", so the chosen position is kept in drafts and restored on each
            // redraw.
            val category = Spinner(this).apply {
                tag = "category"
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, AssistanceListing.CATEGORIES)
                (drafts["category"] as? Int)?.let { setSelection(it) }
            }.also { box.addView(it) }
            val hours = field("hours", "Hours it stays up (1–168, default 24)", number = true)
            val area = field("area", "Area (e.g. street or building)")
            val desc = field("desc", "Description")
            // Posting hands these live views to BuildHelpPostAction, which reads their contents
            // when the button is pressed.
            button("Post", R.drawable.ic_send, BuildHelpPostAction(hours, this, category, area, desc))
        }
        val now = System.currentTimeMillis()
        // Expired listings are deleted from the store before the query, not just hidden from it.
        db.purgeExpired(now)
        val listings = db.activeListings(now)
        if (listings.isEmpty()) text("No active listings.", 14f)
        for (l in listings) {
            // Rounds up to whole hours by adding 3,599,999 ms before dividing; e.g. 90 minutes
            // left gives (5,400,000 + 3,599,999) / 3,600,000 = 2, shown as "2h left".
            val hoursLeft = (l.expiry - now + 3599_999) / 3600_000
            text("${if (l.isOffer) "OFFER" else "REQUEST"} · ${l.category}\n${l.description}\n" +
                "${l.area} · by ${if (l.mine) "me" else l.ownerName} · ${hoursLeft}h left",
                color = if (l.isOffer) Color.rgb(27, 94, 32) else Color.rgb(13, 71, 161))
        }
    }

    private fun renderInfo() {
        text("Emergency contacts", 22f, bold = true)
        for (c in EmergencyData.CONTACTS) {
            button("${c.label} — ${c.number}", R.drawable.ic_phone) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c.number)))
            }
            text(c.detail, 14f)
        }
        for (t in EmergencyData.TOPICS) {
            text(t.title, 18f, bold = true)
            text(t.body, 14f)
        }
    }

    private fun renderContacts() {
        text("Contacts", 22f, bold = true)
        val idInput = field("contactId", "Trust ID (TRUST-XXXX-XXXX)")
        val nameInput = field("contactName", "Name")
        button("Add contact", R.drawable.ic_add) {
            // Null means the text is not a valid Trust ID; otherwise the parsed, normalised form
            // is what gets stored.
            val tid = TrustId.parse(idInput.text.toString())
            if (tid == null) toast("Not a valid Trust ID")
            else {
                // A blank name falls back to the Trust ID; upsert updates an existing contact with
                // the same id.
                db.upsertContact(Contact(tid, nameInput.text.toString().trim().ifEmpty { tid }))
                // Cleared before render so drafts does not restore the added id and name.
                idInput.setText(""); nameInput.setText("")
                render()
            }
        }
        val peers = greetedPeers()
        for (c in db.contacts()) {
            val n = db.unreadCount(c.trustId, mode(c.trustId))
            // Online comes from presence by Trust ID, nearby from the linked device id matching a
            // greeted peer. A contact with no linked device never matches, because greeted peers
            // all have a device id.
            val status = listOfNotNull(
                if (c.trustId in online.onlinePeers) "online" else null,
                if (peers.any { it.deviceId == c.deviceId }) "nearby" else null,
                if (n > 0) "$n unread" else null
            )
            text("${c.name}\n${c.trustId}" + if (status.isEmpty()) "" else " · " + status.joinToString(" · "), bold = n > 0)
            button("Message ${c.name}", R.drawable.ic_chat) { go("chat", c.trustId) }
            // Offers a link button for each greeted peer not already linked to this contact; the
            // !! holds because greetedPeers drops peers without a device id.
            for (p in peers) if (p.deviceId != c.deviceId) button("Link to nearby ${p.name}", R.drawable.ic_check_person) {
                db.linkContactDevice(c.trustId, p.deviceId!!); render()
            }
            button("Delete ${c.name}") { db.deleteContact(c.trustId); render() }
        }
    }

    private fun renderMyId() {
        text("My Trust ID", 22f, bold = true)
        text(myTrustId, 28f, Color.BLACK, bold = true)
        // Shows the same link that handleInvite reads the id and name back from.
        text(Invite.link(myTrustId, displayName()), 14f)
        // Copies only the bare Trust ID, not the invite link.
        button("Copy", R.drawable.ic_copy) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Trust ID", myTrustId))
            toast("Copied")
        }
        button("Share invite", R.drawable.ic_share) {
            // The send intent is wrapped in a chooser, so it ends up inside the chooser's
            // EXTRA_INTENT.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, Invite.shareText(myTrustId, displayName()))
            startActivity(Intent.createChooser(send, "Share your Trust ID"))
        }
    }

    private fun renderSettings() {
        text("Settings", 22f, bold = true)
        // Pre-filled with the current name only when no draft exists, so an unsaved edit survives
        // redraws.
        val name = field("name", "Display name").apply { if (drafts["name"] == null) setText(displayName()) }
        button("Save name") {
            val value = name.text.toString().trim()
            // An empty name is not saved; refreshName tells the mesh that the name has changed.
            if (value.isNotEmpty()) { prefs.edit().putString("name", value).apply(); nearby.refreshName(); toast("Saved") }
        }
        // The checkboxes have no tag, so they are not kept in drafts; each draw reads their state
        // afresh.
        CheckBox(this).apply {
            text = "Low power (search for devices less often)"; isChecked = nearby.lowPower
            // Saves the choice and applies it to the mesh at once, without a redraw.
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean("lowPower", on).apply(); nearby.lowPower = on }
        }.also { box.addView(it) }
        CheckBox(this).apply {
            text = "Online mode (messages to contacts and calls over the internet)"; isChecked = onlineMode
            setOnCheckedChangeListener { _, on ->
                prefs.edit().putBoolean("online", on).apply()
                // Starts or stops the online channel to match, then redraws so the screen reflects
                // the new mode.
                if (on) online.start() else online.stop()
                render()
            }
        }.also { box.addView(it) }
    }

    // ---- Calls ----

    private fun signal(c: Call, type: String, sdp: String? = null) {
        // Built on the calling thread with the current name, then sent on the single io thread so
        // signals leave in the order they were made.
        val json = CallSignal.build(type, c.id, myTrustId, displayName(), c.video, sdp = sdp)
        io.execute { online.sendCallSignal(c.peer, json) }
    }

    private fun sendCandidates(c: Call) {
        // Each local candidate goes out as its own "ice" signal; the call must already have media.
        for ((candidate, mid, index) in c.media!!.localCandidates()) {
            val json = CallSignal.build("ice", c.id, myTrustId, displayName(), c.video, candidate = candidate, sdpMid = mid, sdpMLineIndex = index)
            io.execute { online.sendCallSignal(c.peer, json) }
        }
    }

    /** Rings [peerKey] (a contact's Trust ID, or a nearby device that told its Trust ID). */
    fun startCall(peerKey: String, video: Boolean) {
        // A second call is refused silently while one is active.
        if (call != null) return
        // A Trust ID is called directly; a device id is called only if that nearby device shared
        // its Trust ID in its hello.
        val tid = if (peerKey.startsWith("TRUST-")) peerKey
            else nearbyPeer(peerKey)?.trustId
        if (tid == null) return toast("This device has no Trust ID to call")
        // The random call id ties every later signal to this call; the shown name comes from the
        // key the user pressed.
        val c = Call(UUID.randomUUID().toString(), tid, peerName(peerKey), video, outgoing = true)
        c.media = CallMedia(video)
        call = c
        // The ring carries the offer SDP, so the callee can store it before anyone answers.
        signal(c, "ring", c.media!!.createOffer())
        render()
    }

    /**
     * Releases the media, clears the call, tells the user why, and redraws the screen chosen
     * before the call.
     */
    private fun endCall(message: String) {
        call?.media?.close()
        call = null
        toast(message)
        render()
    }

    private fun handleCallSignal(p: CallSignal.Parsed) {
        val c = call
        if (p.type == "ring") {
            // A ring for another call while busy is answered "busy" through a throwaway Call
            // holding the caller's call id, so the caller can match it; the current call is left
            // alone.
            if (c != null && c.id != p.callId) {
                signal(Call(p.callId, p.from, p.name, p.video, false), "busy")
            } else if (c == null) {
                call = Call(p.callId, p.from, p.name, p.video, outgoing = false).apply {
                    // The offer is stored as the remote description; the answer is only created
                    // when the user accepts.
                    media = CallMedia(p.video).also { m -> p.sdp?.let { m.setRemoteDescription(it) } }
                }
                render()
            }
            return
        }
        // Every other signal must carry the current call's id; signals for ended or unknown calls
        // are dropped.
        if (c == null || c.id != p.callId) return
        when (p.type) {
            "accept" -> {
                // The caller applies the answer and only then sends its candidates, so candidates
                // go out once both descriptions are set.
                p.sdp?.let { c.media?.setRemoteDescription(it) }
                c.state = "In call"
                sendCandidates(c)
                render()
            }
            "ice" -> p.candidate?.let { c.media?.addIceCandidate(it) }
            "decline" -> endCall("${c.name} declined the call")
            "busy" -> endCall("${c.name} is busy")
            "hangup" -> endCall("Call ended")
        }
    }

    private fun renderCall() {
        val c = call!!
        val media = c.media!!
        text(if (c.video) "Video call" else "Voice call", 18f)
        text(c.name, 26f, Color.BLACK, bold = true)
        // Status plus flags, e.g. "In call · muted · speaker".
        text(c.state + (if (media.muted) " · muted" else "") + (if (media.speaker) " · speaker" else ""))
        // An incoming call shows only Accept and Decline; the return skips the in-call controls.
        // Outgoing calls still ringing get the controls straight away.
        if (c.state == "Incoming call") {
            button("Accept", R.drawable.ic_call) {
                c.state = "In call"
                // The answer is built from the offer stored when the ring arrived, then this
                // side's candidates follow.
                signal(c, "accept", media.createAnswer(media.remoteSdp ?: ""))
                sendCandidates(c)
                render()
            }
            // The peer is told first, then the call is ended locally.
            button("Decline") { signal(c, "decline"); endCall("Call declined") }
            return
        }
        // Each toggle flips the media flag and redraws so its label shows the opposite action.
        button(if (media.muted) "Unmute" else "Mute", R.drawable.ic_mic) { media.muted = !media.muted; render() }
        button(if (media.speaker) "Earpiece" else "Speaker", R.drawable.ic_speaker) { media.speaker = !media.speaker; render() }
        button("Hang up", R.drawable.ic_call) { signal(c, "hangup"); endCall("Call ended") }
    }

    // ---- NearbyManager.Listener ----

    override fun onPeersChanged() = runOnUiThread { render() }

    override fun onMessageReceived(msg: TrustMessage, isNew: Boolean) = runOnUiThread {
        // The long toast is only for new emergency messages that RelayLogic.isForMe accepts;
        // repeats neither toast nor redraw.
        if (isNew && msg.priority == Priority.EMERGENCY && RelayLogic.isForMe(msg, myId, myTrustId))
            Toast.makeText(this, "🆘 SOS from ${msg.senderName}", Toast.LENGTH_LONG).show()
        if (isNew) render()
    }

    override fun onListingReceived(listing: AssistanceListing, isNew: Boolean) = runOnUiThread { if (isNew) render() }

    override fun onDelivered(messageId: String) = runOnUiThread { render() }

    /**
     * Redraws only on home with no call. The box check skips status changes that arrive before the
     * first render, since nearby.start() runs before render in onCreate.
     */
    override fun onStatusChanged(status: String) = runOnUiThread { if (::box.isInitialized && screen == "home" && call == null) render() }

    // ---- OnlineManager.Listener (called on its own thread) ----

    override fun onOnlineMessage(msg: TrustMessage, isNew: Boolean) = runOnUiThread { if (isNew) render() }

    override fun onOnlineDelivered(messageId: String) = runOnUiThread { render() }

    override fun onPresenceChanged() = runOnUiThread { render() }

    /**
     * Signals that CallSignal.parse rejects are dropped.
     */
    override fun onCallSignal(signal: JSONObject) = runOnUiThread { CallSignal.parse(signal)?.let { handleCallSignal(it) } }

    /**
     * Uses the same first-render guard, and leaves the call screen untouched.
     */
    override fun onOnlineStatusChanged(connected: Boolean, hasInternet: Boolean) = runOnUiThread {
        if (::box.isInitialized && call == null) render()
    }

    companion object {
        /**
         * Requested once at startup: the location, Bluetooth and Wi-Fi permissions are for the
         * mesh radios, and audio and camera are for calls.
         */
        private val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.NEARBY_WIFI_DEVICES", "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA"
        )
    }
}
