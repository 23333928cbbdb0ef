/*
 * Sets the status to announce that a response was seen and deep confirmation is starting.
 */
package com.zalvoro.camdetect

internal class ResponseFoundHintUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "② 已发现响应迹象，自动进入深度确认（最长 40 秒）"
    }
}
