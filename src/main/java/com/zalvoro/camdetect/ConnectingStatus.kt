/*
 * Sets the connecting status, unless the cancellation check reports true when this runs.
 */
package com.zalvoro.camdetect

internal class ConnectingStatus(
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            activity.status.text = "正在连接…"
        }
    }
}
