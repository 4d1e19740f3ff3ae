package com.veltanix.emergency

/** Outbound priority levels. */
object Priority {
    const val NORMAL = 0
    const val EMERGENCY = 1
}
