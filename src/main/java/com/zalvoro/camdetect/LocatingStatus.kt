/*
 * Picks a locating message by the pending target count, read when this runs. A count above 1 shows
 * a 1-based position, so index 0 of 2 reads "1/2". A count of 0 or 1 shows the single found-target
 * message.
 */
package com.zalvoro.camdetect

internal class LocatingStatus(
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            activity.status.text = if (activity.pendingSentinelTargetCount > 1) {
                "正在定位设备 ${activity.pendingSentinelTargetIndex + 1}/${activity.pendingSentinelTargetCount}"
            } else {
                "已找到目标"
            }
        }
    }
}
