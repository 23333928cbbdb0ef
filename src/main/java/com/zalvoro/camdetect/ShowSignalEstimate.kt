package com.zalvoro.camdetect

import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * Shows a fresh estimate of the followed target: signal, the distance once calibrated, the trend
 * with its guidance, and a new bar on the track.
 */
class ShowSignalEstimate(
    private val activity: MainActivity,
    private val estimate: RssiProximityEstimator.Estimate,
    private val telemetry: BleSource.LiveTelemetry,
    private val rateKbps: Double,
) : () -> Unit {
    override fun invoke() {
        activity.signalBar.setProgress(estimate.signalScore)
        activity.setTextIfChanged(activity.signalText, "${estimate.signalScore}%")
        activity.setTextIfChanged(
            activity.distanceText,
            if (activity.distanceCalibrated) {
                String.format(
                    "实验性距离参考：约 %.1f 米（%.1f–%.1f 米）",
                    estimate.estimatedDistanceM,
                    estimate.distanceLowerM,
                    estimate.distanceUpperM,
                )
            } else {
                "实验性距离参考：未标定"
            },
        )
        val (trend, color, guidance) = when (estimate.trend) {
            RssiProximityEstimator.Trend.APPROACHING ->
                Triple("正在靠近", R.color.zalvoro_success, "信号在增强，继续朝这个方向移动")
            RssiProximityEstimator.Trend.LEAVING ->
                Triple("正在远离", R.color.zalvoro_warning, "信号在减弱，请换个方向")
            RssiProximityEstimator.Trend.STABLE ->
                Triple("信号平稳", R.color.zalvoro_text_primary, "缓慢移动探测器，观察信号变化")
        }
        activity.setTextIfChanged(activity.trendText, trend)
        activity.trendText.setTextColor(ContextCompat.getColor(activity, color))
        activity.setTextIfChanged(activity.guidanceText, guidance)
        activity.setTextIfChanged(activity.targetText, activity.targetLabel(telemetry.targetId) + "已锁定")
        activity.setTextIfChanged(
            activity.qualityText,
            String.format(
                "数据质量：可信度 %d%% · 波动 ±%.1f dB",
                (estimate.confidence * 100).roundToInt(),
                estimate.rssiUncertaintyDb,
            ),
        )
        activity.setTextIfChanged(
            activity.technicalText,
            String.format(
                "RSSI %.0f dBm · 平滑 %.1f dBm · 流量 %.0f kbps",
                estimate.rawRssiDbm,
                estimate.smoothedRssiDbm,
                rateKbps,
            ),
        )
        activity.track.push(estimate.signalScore / 100f, true)
        activity.updateCalibrationButtonState()
    }
}
