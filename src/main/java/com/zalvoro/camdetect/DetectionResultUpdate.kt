/*
 * Renders a finished analysis: the elapsed seconds go in the status and the mean upload bitrate in
 * its own view. The result block starts with a single verdict line, followed by the correlation
 * peak, the permutation p-value and the 95% noise threshold.
 */
package com.zalvoro.camdetect

internal class DetectionResultUpdate(
    private val activity: MainActivity,
    private val elapsedSec: Int,
    private val res: Analyzer.Result,
    private val nearbyActiveTarget: Boolean,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "检测完成 · 用时 $elapsedSec 秒"
        activity.bitrate.text = String.format("平均上行码率:%.0f kbps", res.meanKbps)
        activity.showDetectionResult(
            buildString {
                // The branches are checked in order: confirmed outranks suspected, which outranks
                // the nearby-target flag, and the not-found line appears only when all three are
                // false.
                appendLine(when {
                    res.confirmed -> "✅【强相关】无线活动随手电序列变化；建议保持位置再复测一次，然后近距离检查"
                    res.suspected -> "⚠【疑似】出现弱相关；靠近目标、调暗环境后复测"
                    nearbyActiveTarget -> "⚠【近距离目标】附近高度疑似有摄像头，请立即检查手机正对区域"
                    else -> "⭕【本轮未检出】未发现对应变化；不能据此排除摄像头"
                })
                appendLine()
                // For example, r = 0.4213 at lag 2.0 prints as "+0.421 @迟延 2.0s"; the decimal
                // separator follows the default locale.
                appendLine(String.format("相关峰 r = %+.3f  @迟延 %.1fs  (%s)",
                    res.r, res.lagSec, res.feature))
                appendLine(String.format("置换检验 p = %.4f", res.p))
                // The doubled percent sign prints a literal "%".
                appendLine(String.format("噪声门限(95%%) = %.3f", res.null95))
            }
        )
    }
}
