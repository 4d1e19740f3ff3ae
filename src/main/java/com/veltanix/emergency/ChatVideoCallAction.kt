/*
 * Runs as a no-argument action that starts a video call to peerKey when online, otherwise
 * shows a long toast instead.
 */
package com.veltanix.emergency

import android.widget.Toast

internal class ChatVideoCallAction(private val isOnlineMode: Boolean, private val activity: MainActivity, private val peerKey: String) : () -> Unit {
    override fun invoke() {
        if (isOnlineMode) activity.startCall(peerKey, true)
        else Toast.makeText(activity, "Calls need internet — switch to Online mode.", Toast.LENGTH_LONG).show()
    }
}
