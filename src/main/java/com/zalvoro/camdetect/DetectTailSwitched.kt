/*
 * Invoking it sets only the status text, marking the round invalid after a suspected target
 * switch.
 */
package com.zalvoro.camdetect

// 收尾采样时目标切换 → 本轮无效
class DetectTailSwitched(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无效：收尾采样时疑似目标发生切换，未输出结论。"
    }
}
