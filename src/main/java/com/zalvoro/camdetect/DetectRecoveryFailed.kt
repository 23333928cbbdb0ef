/*
 * Posted when the grace policy reports FAILED during awaitRecovery, ending the run without a
 * verdict.
 */
package com.zalvoro.camdetect

internal class DetectRecoveryFailed(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Target data did not recover stably; user must reconnect or search.
                activity.status.text = "本轮无结论：目标数据未稳定恢复；请重新连接或重新搜索后再检测。"
    }
}
