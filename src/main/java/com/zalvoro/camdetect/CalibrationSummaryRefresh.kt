package com.zalvoro.camdetect

import kotlin.jvm.functions.Function0

internal class CalibrationSummaryRefresh(
    private val isCancelled: Function0<Boolean>,
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        if (!isCancelled()) {
            // Refreshes the summary before the button state; a cancelled attempt skips both.
            activity.updateCalibrationSummary()
            activity.updateCalibrationButtonState()
        }
    }
}
