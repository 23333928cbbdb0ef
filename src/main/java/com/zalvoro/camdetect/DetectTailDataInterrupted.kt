/*
 * Invoking it sets only the status text, reporting that interrupted tail data was not used.
 */
package com.zalvoro.camdetect

// 收尾采样阶段目标数据中断 → 不使用缺口数据
class DetectTailDataInterrupted(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无结论：收尾采样时目标数据中断，未使用缺口数据；请重新检测。"
    }
}
