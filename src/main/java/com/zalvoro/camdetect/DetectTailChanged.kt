/*
 * Invoking it sets only the status text, reporting no conclusion because the target changed during
 * tail sampling.
 */
package com.zalvoro.camdetect

// 收尾采样阶段目标发生变化 → 本轮无结论，请重新搜索
class DetectTailChanged(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无结论：收尾采样时目标发生变化；请重新搜索后再检测。"
    }
}
