/*
 * Chooses the footer status text from the connection flag, appending the short id whenever one is
 * present.
 */
package com.zalvoro.camdetect

object SentinelFooterPolicy {
    fun text(shortId: String?, connected: Boolean): String = when {
        connected && shortId != null -> "探测器已连接 · $shortId"
        connected -> "探测器已连接"
        shortId != null -> "等待探测器连接 · $shortId"
        else -> "探测器未连接"
    }
}
