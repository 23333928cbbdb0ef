/*
 * Puts the controls back in their idle state after detection by re-enabling the buttons and
 * clearing keep-screen-on.
 */
package com.zalvoro.camdetect

internal class DetectionIdleUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // Nothing changes while the activity is paused or a detection worker is still active, so a
        // running job keeps its locked controls.
        if (activity.activityPaused || activity.detectionWorkerActive) return
        activity.rootScroll.keepScreenOn = false
        activity.btnDetect.isEnabled = true
        activity.btnDetect.text = "手电确认"
        activity.btnLocate.isEnabled = true
        activity.btnRetarget.isEnabled = activity.source?.telemetry()?.connected == true
        activity.updateCalibrationButtonState()
    }
}
