/*
 * Reports an early finish on strong evidence. Invoking it writes the elapsed time and mean uplink
 * bitrate, then hands showDetectionResult a summary built from the Analyzer result's correlation,
 * lag, feature, p score and noise threshold.
 */
package com.zalvoro.camdetect

// 达到强证据提前结束（强相关 + 错位对照通过）
class DetectDoneWithEvidence(
    private val activity: MainActivity,
    private val elapsedSec: Int,
    private val res: Analyzer.Result,
) : () -> Unit {
    override fun invoke() {
        activity.run {
            status.text = "检测完成 · 用时 $elapsedSec 秒"
            bitrate.text = "平均上行码率:%.0f kbps".format(res.meanKbps)
            showDetectionResult(buildString {
                appendLine("✅【强证据，已提前结束】无线活动与手电明暗序列高度同步。")
                appendLine("这表示目标很可能响应了当前被照区域；建议保持位置再复测一次，并近距离检查。")
                appendLine()
                // The threshold printed here is a fixed literal, not read from res.
                appendLine("提前条件：相关强度 ≥ %.2f，且明显高于错位对照噪声。".format(0.75))
                appendLine("相关峰 r = %+.3f  @迟延 %.1fs  (%s)".format(res.r, res.lagSec, res.feature))
                appendLine("错位对照工程分数 p = %.4f".format(res.p))
                // The doubled percent sign prints a single literal percent in format.
                appendLine("噪声门限(95%%) = %.3f".format(res.null95))
            })
        }
    }
}
