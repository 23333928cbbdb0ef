package com.zalvoro.camdetect

import kotlin.jvm.functions.Function0

internal class DetectHandoff(
    private val activity: MainActivity,
    private val handoffToken: Int,
) : Function0<Unit> {
    override fun invoke() {
        // Handoffs arriving while paused or from an older detection generation are dropped.
        if (!activity.activityPaused && activity.detectionGeneration.get() == handoffToken) {
            activity.preparing = false
            activity.detect()
        }
    }
}
