/*
 * Shows the quick-screen outcome. Invoking it writes the elapsed time and mean bitrate, then picks
 * a headline from the proximity flag and the QuickScreenPolicy decision. It passes that headline,
 * a caveat and the quick correlation figures to showDetectionResult.
 */
package com.zalvoro.camdetect

// 快速筛查完成：显示快速筛查结论
class DetectQuickDone(
    private val activity: MainActivity,
    private val elapsedSec: Int,
    private val completedQuickEvidence: Analyzer.Result,
    private val nearbyActiveTarget: Boolean,
    private val completedQuickDecision: QuickScreenPolicy.Decision,
) : () -> Unit {
    override fun invoke() {
        activity.run {
            status.text = "快速筛查完成 · 本轮 $elapsedSec 秒"
            bitrate.text = "平均上行码率:%.0f kbps".format(completedQuickEvidence.meanKbps)
            // nearbyActiveTarget is checked first, so it overrides every decision: true together
            // with NO_ACTIVITY still yields the near-target warning.
            val mainResult = when {
                nearbyActiveTarget -> "⚠【近距离目标】附近高度疑似有摄像头，请立即检查手机正对区域。"
                completedQuickDecision == QuickScreenPolicy.Decision.NO_ACTIVITY ->
                    "⚪【无线活动不足】当前没有足够的持续无线视频活动可供验证。"
                // Any other decision with no nearby target falls through to the anomaly message.
                completedQuickDecision == QuickScreenPolicy.Decision.NO_CLEAR_RESPONSE ->
                    "⭕【快速筛查未见明显光响应】可以检查下一区域。"
                else -> "⚠【本轮无结论】快速筛查状态异常。"
            }
            showDetectionResult(buildString {
                appendLine(mainResult)
                appendLine("这不等于排除摄像头；固定码率、夜视或画面未覆盖被照区域都可能没有明显响应。")
                appendLine()
                appendLine("快速相关 r = %+.3f  @迟延 %.1fs  (%s)".format(
                    completedQuickEvidence.r,
                    completedQuickEvidence.lagSec,
                    completedQuickEvidence.feature,
                ))
                // Unlike the strong-evidence report, no p value or noise threshold is printed.
                appendLine("本阶段只用于快速分流，不使用短窗口 p 值作确认。")
            })
        }
    }
}
