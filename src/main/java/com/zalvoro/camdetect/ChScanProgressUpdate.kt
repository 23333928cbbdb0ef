/*
 * Shows scan progress from the shared counter and the latest channel's activity. The cancellation
 * check runs again at display time, and %.0f rounds, so 12.6 kbps shows as 13.
 */
package com.zalvoro.camdetect

import kotlin.jvm.internal.Ref

internal class ChScanProgressUpdate(
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
    private val scanCount: Ref.IntRef,
    private val scanTotal: Int,
    private val channel: Int,
    private val kbps: Double,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            activity.status.text = "正在搜索 ${scanCount.element}/$scanTotal"
            activity.technicalText.text =
                String.format("当前信道 ch$channel · 最高活动 %.0f kbps", kbps)
        }
    }
}
