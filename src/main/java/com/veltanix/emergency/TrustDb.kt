/*
 * Keeps a local SQLite store for messages, assistance listings, a relay ledger of which message
 * went to which peer, and a contact book. Every method opens the helper's shared readable or
 * writable database and uses parameterized selections. Messages are split by a mode column into
 * offline and online sets, and most message queries filter on it. Reads treat a row as live while
 * its expiry is greater than the given time, and purgeExpired deletes exactly the rows with expiry
 * at or below that time.
 */
package com.veltanix.emergency

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Schema version 3. Opening an older file runs onUpgrade, and a new install runs onCreate.
 */
class TrustDb(context: Context) :
    SQLiteOpenHelper(context, "trust.db", null, 3) {

    /**
     * Builds the version 3 schema in one pass. On a new install onUpgrade is not run, so these
     * statements alone must match what every query below expects.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE messages(
                id TEXT PRIMARY KEY,
                sender_id TEXT NOT NULL,
                sender_name TEXT NOT NULL,
                recipient_id TEXT,
                sender_trust_id TEXT,
                recipient_trust_id TEXT,
                body TEXT NOT NULL,
                ts INTEGER NOT NULL,
                priority INTEGER NOT NULL,
                expiry INTEGER NOT NULL,
                hops INTEGER NOT NULL,
                max_hops INTEGER NOT NULL,
                delivered INTEGER NOT NULL DEFAULT 0,
                mine INTEGER NOT NULL DEFAULT 0,
                read INTEGER NOT NULL DEFAULT 0,
                mode TEXT NOT NULL DEFAULT 'offline',
                sent INTEGER NOT NULL DEFAULT 0)""")
        db.execSQL("""CREATE TABLE listings(
                id TEXT PRIMARY KEY,
                owner_id TEXT NOT NULL,
                owner_name TEXT NOT NULL,
                owner_trust_id TEXT,
                category TEXT NOT NULL,
                is_offer INTEGER NOT NULL,
                area TEXT NOT NULL,
                description TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                expiry INTEGER NOT NULL,
                mine INTEGER NOT NULL DEFAULT 0)""")
        // Per-message / per-peer delivery ledger recording which peer a message
        // has already been sent to.
        db.execSQL("""CREATE TABLE sent_to(
                message_id TEXT NOT NULL,
                peer_id TEXT NOT NULL,
                PRIMARY KEY(message_id, peer_id))""")
        // Local contact book mapping a TrustID to a display name and, once
        // known, a device id.
        db.execSQL("""CREATE TABLE contacts(
                trust_id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                device_id TEXT,
                created_at INTEGER NOT NULL)""")
    }

    /**
     * Each block checks the old version on its own, so a version 1 file runs both blocks. The
     * version 3 block runs first, so mode and sent already exist before the version 2 columns are
     * added.
     */
    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        if (old < 3) {
            db.execSQL("ALTER TABLE messages ADD COLUMN mode TEXT NOT NULL DEFAULT 'offline'")
            db.execSQL("ALTER TABLE messages ADD COLUMN sent INTEGER NOT NULL DEFAULT 0")
        }
        if (old < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN sender_trust_id TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN recipient_trust_id TEXT")
            // Unlike onCreate, existing rows get read=1 here, so messages that were already stored
            // when a version 1 file is opened count as read rather than unread.
            db.execSQL("ALTER TABLE messages ADD COLUMN read INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE listings ADD COLUMN owner_trust_id TEXT")
            // IF NOT EXISTS lets this statement run even when a contacts table is already present.
            db.execSQL("""CREATE TABLE IF NOT EXISTS contacts(
                    trust_id TEXT PRIMARY KEY,
                    name TEXT NOT NULL,
                    device_id TEXT,
                    created_at INTEGER NOT NULL)""")
        }
    }

    /**
     * Inserts a message, ignoring one whose id is already stored. By default a
     * message of mine is stored as read and a received one as unread.
     * Returns true if the row was inserted.
     */
    fun insertMessage(m: TrustMessage, read: Boolean = m.mine): Boolean {
        // Null recipient and TrustID fields are left out, so those columns stay SQL NULL. The
        // conversation and broadcast queries rely on that with their IS NULL tests.
        val v = ContentValues().apply {
            put("id", m.id); put("sender_id", m.senderId); put("sender_name", m.senderName)
            if (m.recipientId != null) put("recipient_id", m.recipientId)
            if (m.senderTrustId != null) put("sender_trust_id", m.senderTrustId)
            if (m.recipientTrustId != null) put("recipient_trust_id", m.recipientTrustId)
            put("body", m.body); put("ts", m.timestamp); put("priority", m.priority)
            put("expiry", m.expiry); put("hops", m.hops); put("max_hops", m.maxHops)
            put("delivered", if (m.delivered) 1 else 0)
            put("mode", m.mode); put("sent", if (m.sent) 1 else 0)
            put("mine", if (m.mine) 1 else 0); put("read", if (read) 1 else 0)
        }
        // With CONFLICT_IGNORE, a duplicate id makes the insert return -1, so false means the id
        // was already stored and the existing row is unchanged.
        return writableDatabase.insertWithOnConflict(
            "messages", null, v, SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    /**
     * True when at least one row matches, since moveToFirst fails on an empty cursor. The cursor
     * is closed by use.
     */
    fun messageExists(id: String): Boolean =
        readableDatabase.query(
            "messages", arrayOf("id"), "id=?", arrayOf(id), null, null, null
        ).use { it.moveToFirst() }

    /**
     * Marks a message delivered if it went to everyone or the acking peer, by [deviceId] or
     * [trustId], is its recipient. An unknown id updates zero rows and raises no error.
     */
    fun markDelivered(id: String, deviceId: String?, trustId: String?) {
        val v = ContentValues().apply { put("delivered", 1) }
        writableDatabase.update("messages", v,
            "id=? AND ((recipient_id IS NULL AND recipient_trust_id IS NULL) OR recipient_id=? OR recipient_trust_id=?)",
            arrayOf(id, deviceId ?: "", trustId ?: ""))
    }

    /**
     * Online messages I sent that are not yet marked sent, addressed to a
     * recipient TrustID. Expired ones are excluded.
     */
    fun pendingOnlineMessages(now: Long): List<TrustMessage> =
        readMessages("mode=? AND mine=1 AND sent=0 AND expiry > ? AND recipient_trust_id IS NOT NULL",
            arrayOf(TrustMessage.MODE_ONLINE, now.toString()))

    /** Marks a message as sent. */
    fun markSent(id: String) {
        // An unknown id updates zero rows and raises no error.
        val v = ContentValues().apply { put("sent", 1) }
        writableDatabase.update("messages", v, "id=?", arrayOf(id))
    }

    /**
     * Rows come back oldest first by ts. A null where loads the whole table. Nullable TEXT columns
     * come back as null, and a null mode falls back to "offline".
     */
    private fun readMessages(where: String?, args: Array<String>?): List<TrustMessage> {
        val out = mutableListOf<TrustMessage>()
        readableDatabase.query("messages", null, where, args, null, null, "ts ASC").use { c ->
            while (c.moveToNext()) out += TrustMessage(
                c.getString(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("sender_id")),
                c.getString(c.getColumnIndexOrThrow("sender_name")),
                c.getString(c.getColumnIndexOrThrow("recipient_id")),
                c.getString(c.getColumnIndexOrThrow("sender_trust_id")),
                c.getString(c.getColumnIndexOrThrow("recipient_trust_id")),
                c.getString(c.getColumnIndexOrThrow("body")),
                c.getLong(c.getColumnIndexOrThrow("ts")),
                c.getInt(c.getColumnIndexOrThrow("priority")),
                c.getLong(c.getColumnIndexOrThrow("expiry")),
                c.getInt(c.getColumnIndexOrThrow("hops")),
                c.getInt(c.getColumnIndexOrThrow("max_hops")),
                c.getInt(c.getColumnIndexOrThrow("delivered")) == 1,
                c.getInt(c.getColumnIndexOrThrow("mine")) == 1,
                c.getString(c.getColumnIndexOrThrow("mode")) ?: TrustMessage.MODE_OFFLINE,
                c.getInt(c.getColumnIndexOrThrow("sent")) == 1
            )
        }
        return out
    }

    /**
     * Loads every message of every mode and expiry, oldest first.
     */
    fun allMessages(): List<TrustMessage> = readMessages(null, null)

    /** A single conversation in `mode`: null = messages addressed to everyone; a TRUST- id =
     *  that contact (sent to or received from them); otherwise a device id. */
    fun conversation(
        peerKey: String?, myId: String, myTrustId: String,
        mode: String = TrustMessage.MODE_OFFLINE
    ): List<TrustMessage> = if (peerKey == null)
        /**
         * A broadcast conversation has neither recipient column set.
         */
        readMessages(
            "recipient_id IS NULL AND recipient_trust_id IS NULL AND mode=?",
            arrayOf(mode))
    else if (peerKey.startsWith("TRUST-"))
        /**
         * The TRUST- case matches two directions. The first is a message from that TrustID to my
         * TrustID or my device id. The second is a message from my device id to their TrustID. For
         * peerKey TRUST-X, the args bind in order as mode, TRUST-X, myTrust, myId, myId, TRUST-X.
         */
        readMessages(
            "mode=? AND ((sender_trust_id=? AND (recipient_trust_id=? OR recipient_id=?)) OR (sender_id=? AND recipient_trust_id=?))",
            arrayOf(mode, peerKey, myTrustId, myId, myId, peerKey))
    else
        readMessages(
            "mode=? AND ((sender_id=? AND recipient_id=?) OR (sender_id=? AND recipient_id=?))",
            arrayOf(mode, peerKey, myId, myId, peerKey))

    /**
     * The peerKey cases match those of conversation and unreadCount.
     */
    fun markConversationRead(
        peerKey: String?, myId: String, myTrustId: String,
        mode: String = TrustMessage.MODE_OFFLINE
    ) {
        val v = ContentValues().apply { put("read", 1) }
        when {
            // Marks all broadcast messages in the mode as read, my own included.
            peerKey == null -> writableDatabase.update("messages", v,
                "recipient_id IS NULL AND recipient_trust_id IS NULL AND mode=?", arrayOf(mode))
            // Only the sender column is tested here, so any message from that TrustID in the mode
            // is marked, whoever it was addressed to.
            peerKey.startsWith("TRUST-") -> writableDatabase.update("messages", v,
                "sender_trust_id=? AND mode=?", arrayOf(peerKey, mode))
            else -> writableDatabase.update("messages", v,
                "sender_id=? AND mode=?", arrayOf(peerKey, mode))
        }
    }

    /** Unread incoming messages in `mode` for one conversation; null = messages addressed to everyone. */
    fun unreadCount(peerKey: String?, mode: String = TrustMessage.MODE_OFFLINE): Int {
        // The key is sorted the same way as in conversation: null means broadcast, a TRUST- prefix
        // means a TrustID, and anything else means a device id. Only received rows count, because
        // of mine=0.
        val (where, args) = when {
            peerKey == null ->
                "read=0 AND mine=0 AND mode=? AND recipient_id IS NULL AND recipient_trust_id IS NULL" to
                    arrayOf(mode)
            peerKey.startsWith("TRUST-") ->
                "read=0 AND mine=0 AND mode=? AND sender_trust_id=?" to arrayOf(mode, peerKey)
            else ->
                "read=0 AND mine=0 AND mode=? AND sender_id=?" to arrayOf(mode, peerKey)
        }
        // COUNT(*) always yields one row. The 0 fallback only covers an empty cursor.
        return readableDatabase.query(
            "messages", arrayOf("COUNT(*)"), where, args, null, null, null
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    // ---- Offline mesh relay (store-carry-forward) ----
    // Unexpired offline messages, keeping only the newest `limit`.
    fun heldMessages(now: Long, limit: Int = 200): List<TrustMessage> =
        readMessages("expiry > ? AND mode=?",
            arrayOf(now.toString(), TrustMessage.MODE_OFFLINE)).takeLast(limit)

    /** Ids of received offline messages addressed to me, by device id or TrustID. */
    fun receivedIdsForMe(myId: String, myTrustId: String): List<String> =
        readMessages(
            "(recipient_id=? OR recipient_trust_id=?) AND mine=0 AND mode=?",
            arrayOf(myId, myTrustId, TrustMessage.MODE_OFFLINE)
        ).map { it.id }

    // Relay ledger: which message has already been sent to which peer.
    fun wasSentTo(messageId: String, peerId: String): Boolean =
        readableDatabase.query(
            "sent_to", arrayOf("message_id"), "message_id=? AND peer_id=?",
            arrayOf(messageId, peerId), null, null, null
        ).use { it.moveToFirst() }

    /**
     * The (message_id, peer_id) primary key makes this idempotent: recording the same pair twice
     * leaves a single row.
     */
    fun recordSentTo(messageId: String, peerId: String) {
        val v = ContentValues().apply { put("message_id", messageId); put("peer_id", peerId) }
        writableDatabase.insertWithOnConflict(
            "sent_to", null, v, SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    // ---- Contact book ----
    /** Adds or updates a contact. A null deviceId leaves an already stored device link untouched. */
    fun upsertContact(contact: Contact) {
        // device_id is only set when it is known. The update branch therefore leaves a stored link
        // in place, while name and created_at are overwritten.
        val v = ContentValues().apply {
            put("trust_id", contact.trustId); put("name", contact.name)
            if (contact.deviceId != null) put("device_id", contact.deviceId)
            put("created_at", contact.createdAt)
        }
        // This is a lookup followed by a separate insert or update, with no transaction around the
        // two steps.
        if (contact(contact.trustId) == null) {
            writableDatabase.insertWithOnConflict("contacts", null, v, SQLiteDatabase.CONFLICT_IGNORE)
        } else {
            writableDatabase.update("contacts", v, "trust_id=?", arrayOf(contact.trustId))
        }
    }

    /** Records which device currently hosts a contact. */
    fun linkContactDevice(trustId: String, deviceId: String) {
        // Only an existing contact is changed. An unknown trustId updates nothing and creates no
        // row.
        val v = ContentValues().apply { put("device_id", deviceId) }
        writableDatabase.update("contacts", v, "trust_id=?", arrayOf(trustId))
    }

    /**
     * Returns null when no row has this trustId. Because trust_id is the primary key, there is at
     * most one match.
     */
    fun contact(trustId: String): Contact? =
        readableDatabase.query(
            "contacts", null, "trust_id=?", arrayOf(trustId), null, null, null
        ).use { c ->
            if (!c.moveToFirst()) null else Contact(
                c.getString(c.getColumnIndexOrThrow("trust_id")),
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("device_id")),
                c.getLong(c.getColumnIndexOrThrow("created_at"))
            )
        }

    /**
     * Returns every contact sorted by name using SQLite's default text order.
     */
    fun contacts(): List<Contact> {
        val out = mutableListOf<Contact>()
        readableDatabase.query("contacts", null, null, null, null, null, "name ASC").use { c ->
            while (c.moveToNext()) out += Contact(
                c.getString(c.getColumnIndexOrThrow("trust_id")),
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("device_id")),
                c.getLong(c.getColumnIndexOrThrow("created_at"))
            )
        }
        return out
    }

    /**
     * Removes only the contact row. Messages that carry this TrustID are left as they are.
     */
    fun deleteContact(trustId: String) {
        writableDatabase.delete("contacts", "trust_id=?", arrayOf(trustId))
    }

    // ---- Assistance board ----
    fun insertListing(l: AssistanceListing): Boolean {
        // As with messages, a null ownerTrustId leaves the column NULL.
        val v = ContentValues().apply {
            put("id", l.id); put("owner_id", l.ownerId); put("owner_name", l.ownerName)
            if (l.ownerTrustId != null) put("owner_trust_id", l.ownerTrustId)
            put("category", l.category)
            put("is_offer", if (l.isOffer) 1 else 0); put("area", l.area)
            put("description", l.description); put("created_at", l.createdAt)
            put("expiry", l.expiry); put("mine", if (l.mine) 1 else 0)
        }
        // A duplicate listing id is ignored and returns false.
        return writableDatabase.insertWithOnConflict(
            "listings", null, v, SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    /**
     * Shows the newest listings first. A listing is active while its expiry is strictly greater
     * than now.
     */
    fun activeListings(now: Long): List<AssistanceListing> {
        val out = mutableListOf<AssistanceListing>()
        readableDatabase.query(
            "listings", null, "expiry > ?", arrayOf(now.toString()),
            null, null, "created_at DESC"
        ).use { c ->
            while (c.moveToNext()) out += AssistanceListing(
                c.getString(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("owner_id")),
                c.getString(c.getColumnIndexOrThrow("owner_name")),
                c.getString(c.getColumnIndexOrThrow("owner_trust_id")),
                c.getString(c.getColumnIndexOrThrow("category")),
                c.getInt(c.getColumnIndexOrThrow("is_offer")) == 1,
                c.getString(c.getColumnIndexOrThrow("area")),
                c.getString(c.getColumnIndexOrThrow("description")),
                c.getLong(c.getColumnIndexOrThrow("created_at")),
                c.getLong(c.getColumnIndexOrThrow("expiry")),
                c.getInt(c.getColumnIndexOrThrow("mine")) == 1
            )
        }
        return out
    }

    /**
     * The test expiry <= now is the exact opposite of the expiry > now used by the reads, so a row
     * with expiry equal to now is both hidden and deleted. This delete covers online messages that
     * were never sent, and listings that are mine as well as others'.
     */
    fun purgeExpired(now: Long) {
        writableDatabase.delete("messages", "expiry <= ?", arrayOf(now.toString()))
        writableDatabase.delete("listings", "expiry <= ?", arrayOf(now.toString()))
    }
}
