/*
 * Runs as a no-argument action that starts a voice call to peerKey when online, otherwise
 * shows a long toast instead.
 */
package com.veltanix.emergency

import android.widget.Toast

internal class ChatVoiceCallAction(private val isOnlineMode: Boolean, private val activity: MainActivity, private val peerKey: String) : () -> Unit {
    override fun invoke() {
        if (isOnlineMode) activity.startCall(peerKey, false)
        else Toast.makeText(activity, "Calls need internet — switch to Online mode.", Toast.LENGTH_LONG).show()
    }
}
