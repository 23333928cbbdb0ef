/*
 * Invoking it sets only the status text, marking the round invalid because probe data was not
 * continuous enough.
 */
package com.zalvoro.camdetect

// 探测器数据不连续 → 本轮无效
class DetectProbeNotContinuous(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无效：探测器数据不够连续，未输出结论；请靠近探测器后重试。"
    }
}
