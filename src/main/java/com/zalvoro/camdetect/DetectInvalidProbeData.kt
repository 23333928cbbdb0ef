/*
 * Invoking it sets only the status text, marking the round invalid because probe data broke off.
 */
package com.zalvoro.camdetect

// 探测器数据中断 → 本轮无效
class DetectInvalidProbeData(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "本轮无效：探测器数据已中断，请重新连接后再试。"
    }
}
