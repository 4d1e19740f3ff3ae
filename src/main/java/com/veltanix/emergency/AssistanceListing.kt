/*
 * Holds one community listing that offers or requests help, and turns it into JSON and back again.
 * toJson writes a listing tagged with "type": "listing", and fromJson rebuilds it. The mine flag
 * is never written to JSON, so a listing that goes through a round trip comes back with mine set
 * to false.
 */
package com.veltanix.emergency

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * A single community assistance listing posted by a member (e.g. 'Have spare power banks').
 */
data class AssistanceListing(
    val id: String = UUID.randomUUID().toString(),
    val ownerId: String,
    val ownerName: String,
    val ownerTrustId: String? = null,
    val category: String,
    val isOffer: Boolean,        // true = offering help, false = requesting help
    val area: String,
    val description: String,
    val createdAt: Long = System.currentTimeMillis(),
    val expiry: Long = System.currentTimeMillis() + 24 * 60 * 60 * 1000L,
    val mine: Boolean = false    // runtime only
) {
    /**
     * Writes every field except mine. ownerTrustId is left out when it is null, and fromJson reads
     * a missing key as an empty string, which it then turns back into null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", "listing")
        put("id", id); put("ownerId", ownerId); put("ownerName", ownerName)
        ownerTrustId?.let { put("ownerTrustId", it) }
        put("category", category); put("isOffer", isOffer); put("area", area)
        put("description", description); put("createdAt", createdAt); put("expiry", expiry)
    }

    companion object {
        /**
         * fromJson does not check a category against this list. When the category is missing it
         * falls back to "Other", which is not in the list.
         */
        val CATEGORIES = listOf(
            "Phone charging", "Power banks and batteries", "Solar charging",
            "Generator access", "Drinking water", "Food and essential supplies",
            "Transportation", "Temporary shelter", "Neighbour check-ins",
            "Accessibility assistance", "Charging for essential medical devices",
            "Communication assistance"
        )

        /**
         * A missing id or ownerId throws, because both are read with getString. A missing expiry
         * defaults to the current time, so that listing is already due. The constructor instead
         * defaults expiry to 24 × 60 × 60 × 1000 = 86,400,000 ms after now.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = AssistanceListing(
            id = o.getString("id"),
            ownerId = o.getString("ownerId"),
            ownerName = o.optString("ownerName", "Unknown"),
            ownerTrustId = o.optString("ownerTrustId").ifEmpty { null },
            category = o.optString("category", "Other"),
            isOffer = o.optBoolean("isOffer", true),
            area = o.optString("area", ""),
            description = o.optString("description", ""),
            createdAt = o.optLong("createdAt", System.currentTimeMillis()),
            expiry = o.optLong("expiry", System.currentTimeMillis())
        )
    }
}
