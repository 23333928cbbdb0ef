/*
 * Shows an interrupted locate with a retry prompt, a zero track sample and signal bar, placeholder
 * distance and signal texts, and calibrate disabled.
 */
package com.zalvoro.camdetect

class ShowLocateInterrupted(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.setText("定位中断，请重试")
        activity.track.push(0f, false)
        activity.signalBar.setProgress(0)
        activity.distanceText.setText("暂无有效距离参考")
        activity.signalText.setText("--")
        activity.qualityText.setText("数据质量：定位已中断")
        activity.btnCalibrate.setEnabled(false)
    }
}
