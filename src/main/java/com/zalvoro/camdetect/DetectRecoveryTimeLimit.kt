/*
 * Posted when MAX_VERIFICATION_MS passes while awaitRecovery is still waiting for the stream to
 * return.
 */
package com.zalvoro.camdetect

internal class DetectRecoveryTimeLimit(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Same 40-second limit as DetectTorchTimeLimit, but states no verdict outright.
                activity.status.text = "本轮无结论：已到 40 秒检测上限，手电已关闭；请重新检测。"
    }
}
