/*
 * Builds an assistance listing from the post form's inputs, saves it to the local database,
 * broadcasts it through nearby, then closes the form and re-renders.
 */
package com.veltanix.emergency

import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

internal class BuildHelpPostAction(private val hoursInput: EditText, private val activity: MainActivity, private val categorySpinner: Spinner, private val areaInput: EditText, private val descInput: EditText) : () -> Unit {
    override fun invoke() {
        // Blank or non-numeric input falls back to 24 hours, and the result is clamped to 1..168,
        // so "500" becomes 168 and "0" becomes 1.
        val hours = (hoursInput.text.toString().toLongOrNull() ?: 24L).coerceIn(1L, 168L)
        val l = AssistanceListing(
            ownerId = activity.myId, ownerName = activity.displayName(), ownerTrustId = activity.myTrustId,
            category = categorySpinner.selectedItem.toString(), isOffer = activity.postIsOffer,
            area = areaInput.text.toString().trim(), description = descInput.text.toString().trim(),
            expiry = System.currentTimeMillis() + hours * 3600_000, mine = true
        )
        // Stored locally first, then the same listing object is broadcast.
        activity.db.insertListing(l); activity.nearby.broadcastListing(l)
        // The form flag is cleared before render so the redraw no longer shows the form.
        activity.showPostForm = false; Toast.makeText(activity, "Posted ✓", Toast.LENGTH_SHORT).show(); activity.render()
    }
}
