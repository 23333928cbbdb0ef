/*
 * Posted when the stream turns healthy again in awaitRecovery but the target id or generation
 * differs from the locked one.
 */
package com.zalvoro.camdetect

internal class DetectRecoveryTargetChanged(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Target changed during the recovery wait, so this round gives no verdict.
                activity.status.text = "本轮无结论：恢复期间目标发生变化；请重新搜索后再检测。"
    }
}
