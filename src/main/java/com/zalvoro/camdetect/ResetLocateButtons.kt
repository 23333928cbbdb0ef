/*
 * Returns the locate controls to their idle state and lets the activity recompute the calibrate
 * button.
 */
package com.zalvoro.camdetect

class ResetLocateButtons(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.btnLocate.setText("开始定位")
        activity.btnRebaseline.setEnabled(false)
        // Retarget is enabled only when the activity has a non-null source.
        activity.btnRetarget.setEnabled(activity.source != null)
        activity.updateCalibrationButtonState()
    }
}
