/*
 * When invoked, relabels the status line and detect button to show that result analysis has begun.
 */
package com.zalvoro.camdetect

// 数据采集完成 → 进入结果分析
class DetectAnalyzing(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.run {
            status.text = "结果分析 · 数据采集完成，正在生成结论…"
            btnDetect.text = "停止手电验证（分析中）"
        }
    }
}
