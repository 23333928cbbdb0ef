/*
 * Posted when awaitRecovery sees a healthy stream with the locked target id and generation; the
 * run still ends.
 */
package com.zalvoro.camdetect

internal class DetectRecoveryResumed(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Same target recovered, yet no verdict; data across the gap isn't joined.
                activity.status.text = "本轮无结论：同一目标数据已恢复，但为保证准确不会拼接中断前后的数据；请重新开始检测。"
    }
}
