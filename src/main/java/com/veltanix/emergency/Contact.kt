/*
 * Contact record. createdAt defaults to the current epoch milliseconds when the object is
 * constructed.
 */
package com.veltanix.emergency

data class Contact(
    val trustId: String,
    val name: String,
    val deviceId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
