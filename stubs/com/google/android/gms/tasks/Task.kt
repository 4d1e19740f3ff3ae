/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which is not served
 * here: only what NearbyManager calls. A task is done when it is made; a failed one hands its
 * error to each failure listener.
 */
package com.google.android.gms.tasks

class Task<T>(private val error: Exception? = null) {
    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (error != null) listener.onFailure(error)
        return this
    }
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
