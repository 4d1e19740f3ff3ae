/*
 * Stand-in for Google Play services' Nearby Connections entry point, which is not served here.
 * Each call gives a new client of the in-process mesh in ConnectionsClient.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient()
}
