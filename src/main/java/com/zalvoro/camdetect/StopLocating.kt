/*
 * Puts the controls into the active-locating state. The track is cleared, locate becomes a stop
 * button, rebaseline, retarget and detect are enabled, calibrate is disabled, and the status reads
 * preparing.
 */
package com.zalvoro.camdetect

class StopLocating(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.track.reset()
        activity.btnLocate.setText("停止定位")
        activity.btnLocate.setEnabled(true)
        activity.btnRebaseline.setEnabled(true)
        activity.btnRetarget.setEnabled(true)
        activity.btnCalibrate.setEnabled(false)
        activity.btnDetect.setEnabled(true)
        activity.status.setText("正在准备…")
    }
}
