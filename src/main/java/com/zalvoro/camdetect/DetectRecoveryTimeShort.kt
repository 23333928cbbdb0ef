/*
 * Posted when less than the grace time is left before MAX_VERIFICATION_MS, so awaitRecovery does
 * not wait at all.
 */
package com.zalvoro.camdetect

internal class DetectRecoveryTimeShort(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Data interrupted with too little time left to confirm recovery.
                activity.status.text = "本轮无结论：目标数据中断，剩余时间不足以安全确认恢复；请立即重新检测。"
    }
}
