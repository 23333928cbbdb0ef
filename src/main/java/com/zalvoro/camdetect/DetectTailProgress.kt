/*
 * Shows the tail-sampling countdown after excitation ends. Invoking it puts the same
 * tailRemainingSec into both the status line and the stop-button label.
 */
package com.zalvoro.camdetect

// ②激励完成 → 收尾采样进度
class DetectTailProgress(
    private val activity: MainActivity,
    private val tailRemainingSec: Int,
) : () -> Unit {
    override fun invoke() {
        activity.run {
            status.text = "② 激励完成，正在采集响应尾段（约 $tailRemainingSec 秒）…"
            btnDetect.text = "停止手电验证（收尾 $tailRemainingSec 秒）"
        }
    }
}
