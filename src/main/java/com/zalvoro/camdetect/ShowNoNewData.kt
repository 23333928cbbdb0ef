/*
 * Renders the no-fresh-data view from one telemetry snapshot and traffic rate. Signal readouts are
 * zeroed and calibrate is disabled. The trend, guidance and target texts depend on whether a
 * target id is set.
 */
package com.zalvoro.camdetect

import androidx.core.content.ContextCompat

class ShowNoNewData(
    private val activity: MainActivity,
    private val telemetry: BleSource.LiveTelemetry,
    private val rateKbps: Double
) : () -> Unit {
    override fun invoke() {
        activity.track.push(0f, false)
        activity.signalBar.setProgress(0)
        activity.btnCalibrate.setEnabled(false)
        activity.distanceText.setText("暂无新数据 · 暂不显示距离参考")
        activity.signalText.setText("--")
        // A targetId of 0 means no target is locked, so the texts say the search is restarting
        // instead of naming a silent target.
        activity.setTextIfChanged(
            activity.trendText,
            if (telemetry.targetId == 0) "正在重新寻找目标…" else "目标暂时静默"
        )
        activity.trendText.setTextColor(ContextCompat.getColor(activity, R.color.zalvoro_text_primary))
        activity.guidanceText.setText(
            if (telemetry.targetId == 0) {
                "本模式用于跟踪正在传输的无线视频活动"
            } else {
                "保持探测器位置，等待新流量后再判断"
            }
        )
        activity.setTextIfChanged(
            activity.targetText,
            if (telemetry.targetId == 0) "尚未锁定疑似视频目标"
            else activity.targetLabel(telemetry.targetId) + "暂时没有新鲜数据"
        )
        activity.qualityText.setText("数据质量：暂无新数据，暂不判断趋势")
        // %.0f rounds the rate to whole kbps, so 1234.6 shows as 1235, and candidateCount fills
        // %d.
        activity.technicalText.setText(
            String.format("流量 %.0f kbps · 候选 %d 个", rateKbps, telemetry.candidateCount)
        )
    }
}
