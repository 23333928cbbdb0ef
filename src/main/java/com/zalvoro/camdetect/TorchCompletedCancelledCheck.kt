/*
 * Works like DetectCancelledCheck: it asks the activity whether detectToken's run is cancelled.
 */
package com.zalvoro.camdetect

internal class TorchCompletedCancelledCheck(
    private val activity: MainActivity,
    private val detectToken: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.isDetectionCancelled(detectToken)
}
