/*
 * Callback that disables the activity's calibrate button each time it runs.
 */
package com.zalvoro.camdetect

class DisableCalibrateButton(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.btnCalibrate.setEnabled(false)
    }
}
