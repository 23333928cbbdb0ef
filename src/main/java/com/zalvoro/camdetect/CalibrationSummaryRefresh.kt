/*
 * Refreshes the calibration summary and then the button state, unless the cancellation check
 * reports true when this runs.
 */
package com.zalvoro.camdetect

internal class CalibrationSummaryRefresh(
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            activity.updateCalibrationSummary()
            activity.updateCalibrationButtonState()
        }
    }
}
