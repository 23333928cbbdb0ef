/*
 * Puts the controls back in their idle state after a cancelled torch run and shows a no-conclusion
 * result, unless the activity is paused.
 */
package com.zalvoro.camdetect

internal class DetectionCancelUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        // While paused, the whole update is skipped and no view is touched.
        if (activity.activityPaused) return
        activity.rootScroll.keepScreenOn = false
        activity.status.text = "手电验证已取消，本轮未输出结论"
        activity.showDetectionResult("⚪【已取消】本轮未完成，未输出检测结论。")
        activity.btnDetect.isEnabled = true
        activity.btnDetect.text = "手电确认"
        activity.btnLocate.isEnabled = true
        // Retarget is enabled only when a source exists and its telemetry reports connected; a
        // null source or null telemetry leaves it disabled.
        activity.btnRetarget.isEnabled =
            activity.source?.telemetry()?.connected == true
        activity.updateCalibrationButtonState()
    }
}
