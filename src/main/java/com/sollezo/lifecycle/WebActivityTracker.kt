/*
 * Measures the milliseconds from startTracking to notifyReturn and passes them once to the stored
 * callback. If nothing is stored, notifyReturn does nothing.
 */
package com.sollezo.lifecycle

object WebActivityTracker {
    private var openTime: Long = 0L
    private var callback: ((Long) -> Unit)? = null

    fun startTracking(onReturned: (Long) -> Unit) {
        openTime = System.currentTimeMillis()
        this.callback = onReturned
    }

    fun notifyReturn() {
        val delay = System.currentTimeMillis() - openTime
        callback?.invoke(delay)
        callback = null
    }
}
