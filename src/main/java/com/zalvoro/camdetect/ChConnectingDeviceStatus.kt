/*
 * Shows connect progress with a 1-based device index, so pending index 0 of 3 reads "1/3". Both
 * fields are read when this runs.
 */
package com.zalvoro.camdetect

internal class ChConnectingDeviceStatus(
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
