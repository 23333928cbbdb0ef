/*
 * Resets the live readout to a disconnected state. It sets the status, trend and guidance texts,
 * zeroes the signal bar and track sample, and clears the distance, signal and quality texts.
 */
package com.zalvoro.camdetect

class ShowDisconnected(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.setText("连接已断开")
        activity.trendText.setText("连接已断开")
        activity.guidanceText.setText("确认探测器仍在供电并靠近手机")
        activity.track.push(0f, false)
        activity.signalBar.setProgress(0)
        activity.distanceText.setText("实验性距离参考：未标定")
        activity.signalText.setText("--")
        activity.qualityText.setText("数据质量：连接已断开")
        // The calibration summary and button state are refreshed last, after every text above has
        // been reset.
        activity.updateCalibrationSummary()
        activity.updateCalibrationButtonState()
    }
}
