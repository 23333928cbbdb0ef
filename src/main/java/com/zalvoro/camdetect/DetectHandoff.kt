/*
 * Starts detection only if the activity is not paused and detectionGeneration still equals the
 * token. It clears preparing before calling detect().
 */
package com.zalvoro.camdetect

internal class DetectHandoff(
    private val activity: MainActivity,
    private val handoffToken: Int,
) : () -> Unit {
    override fun invoke() {
        if (!activity.activityPaused && activity.detectionGeneration.get() == handoffToken) {
            activity.preparing = false
            activity.detect()
        }
    }
}
