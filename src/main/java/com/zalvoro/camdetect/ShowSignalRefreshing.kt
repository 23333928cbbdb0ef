/*
 * Renders a waiting-for-refresh view that still shows the target as locked and calibrate as
 * disabled. When an estimate was retained, its signal score stays on the bar and in the percentage
 * text.
 */
package com.zalvoro.camdetect

import androidx.core.content.ContextCompat

class ShowSignalRefreshing(
    private val activity: MainActivity,
    private val retainedEstimate: RssiProximityEstimator.Estimate?,
    private val telemetry: BleSource.LiveTelemetry,
    private val rssiAgeMs: Long,
    private val rateKbps: Double
) : () -> Unit {
    override fun invoke() {
        activity.btnCalibrate.setEnabled(false)
        activity.distanceText.setText("等待信号刷新")
        // With no retained estimate, the bar and signal text keep their current values instead of
        // being zeroed.
        if (retainedEstimate != null) {
            activity.signalBar.setProgress(retainedEstimate.signalScore)
            activity.signalText.setText("${retainedEstimate.signalScore}%")
        }
        activity.setTextIfChanged(activity.trendText, "信号更新中")
        activity.trendText.setTextColor(ContextCompat.getColor(activity, R.color.zalvoro_text_primary))
        activity.guidanceText.setText("请短暂停留")
        activity.setTextIfChanged(activity.targetText, activity.targetLabel(telemetry.targetId) + "已锁定")
        activity.qualityText.setText("保留最近一次真实读数，刷新后继续引导")
        // rssiAgeMs prints as a whole number and the rate is rounded, so 850 and 512.4 give 850 ms
        // and 512 kbps.
        activity.technicalText.setText(
            String.format(
                "最近数据 %d ms 前 · 流量 %.0f kbps",
                rssiAgeMs,
                rateKbps
            )
        )
    }
}
