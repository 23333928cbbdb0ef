/*
 * Invoking it sets only the status text, asking for a retry because too few samples were
 * collected.
 */
package com.zalvoro.camdetect

// 采样不足 → 提示重试
class DetectSampleShort(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "采样不足,视频流可能中途断了。请重试。"
    }
}
