/*
 * Posted before awaitRecovery starts polling; the update that ends the wait, if one is posted,
 * replaces this text.
 */
package com.zalvoro.camdetect

internal class DetectRecoveryWaiting(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Interim text: torch off while waiting at most 2 seconds for recovery.
                activity.status.text = "目标数据已中断、手电已关闭；最多等待 2 秒确认同一目标是否恢复…"
    }
}
