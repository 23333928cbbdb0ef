/*
 * Invoking it sets only the status text, and the 40-second limit appears as a literal in the
 * message.
 */
package com.zalvoro.camdetect

// 达到检测时间上限，手电已关闭
class DetectTimeLimitReached(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.status.text = "已到 40 秒检测上限，手电已关闭；响应数据未收齐，请重试。"
    }
}
