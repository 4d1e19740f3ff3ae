package com.veltanix.emergency

/**
 * Pure routing/store policy. No Android types.
 */
object RelayLogic {

    fun isExpired(expiry: Long, now: Long) = now >= expiry

    /** Store only messages not seen before and not yet expired. */
    fun shouldStore(messageId: String, seenIds: Set<String>, expiry: Long, now: Long): Boolean =
        !seenIds.contains(messageId) && !isExpired(expiry, now)

    fun shouldForward(
        msg: TrustMessage, myId: String, peerId: String,
        alreadySentToPeer: Boolean, now: Long, myTrustId: String? = null
    ): Boolean {
        if (isExpired(msg.expiry, now)) return false
        if (msg.hops >= msg.maxHops) return false
        if (peerId == msg.senderId) return false
        if (alreadySentToPeer) return false
        if (msg.recipientId == myId) return false
        // A Trust ID addressee is terminal at its owner; never relay it further.
        if (myTrustId != null && msg.recipientTrustId == myTrustId) return false
        return true
    }

    /** True if this message is a broadcast or is addressed to us. */
    fun isForMe(msg: TrustMessage, myId: String, myTrustId: String? = null): Boolean =
        (msg.recipientId == null && msg.recipientTrustId == null) || msg.recipientId == myId ||
            (myTrustId != null && msg.recipientTrustId == myTrustId)

    /** Private = addressed to a device or a Trust ID. */
    fun isPrivate(msg: TrustMessage): Boolean = msg.recipientId != null || msg.recipientTrustId != null
}
