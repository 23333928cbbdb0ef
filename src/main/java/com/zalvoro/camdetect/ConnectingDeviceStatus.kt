/*
 * Shows connect progress as a 1-based position, so index 2 of 5 reads "3/5". The index and count
 * are read when this runs.
 */
package com.zalvoro.camdetect

internal class ConnectingDeviceStatus(
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            activity.status.text =
                "正在连接设备 ${activity.pendingSentinelTargetIndex + 1}/${activity.pendingSentinelTargetCount}…"
        }
    }
}
