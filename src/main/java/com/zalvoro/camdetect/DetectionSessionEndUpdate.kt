/*
 * Ends a detection session by always putting the controls back in their idle state, even while
 * paused. If no result text has been shown, it fills in an incomplete-run message built from the
 * recorded outcome and the current status text.
 */
package com.zalvoro.camdetect

import kotlin.jvm.internal.Ref

internal class DetectionSessionEndUpdate(
    private val activity: MainActivity,
    private val sessionOutcome: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        activity.rootScroll.keepScreenOn = false
        activity.btnDetect.isEnabled = true
        activity.btnDetect.text = "手电确认"
        activity.btnLocate.isEnabled = true
        activity.btnRetarget.isEnabled =
            activity.source?.telemetry()?.connected == true
        activity.updateCalibrationButtonState()
        // Blank result text means no earlier update showed a verdict, so an existing result is
        // never overwritten.
        if (activity.result.text.isBlank()) {
            activity.showDetectionResult(
                activity.incompleteDetectionResult(
                    sessionOutcome.element,
                    activity.status.text.toString(),
                ),
            )
        }
    }
}
