/*
 * Posted from the torch loop once elapsed time reaches MAX_VERIFICATION_MS, after the torch has
 * been stopped and joined.
 */
package com.zalvoro.camdetect

internal class DetectTorchTimeLimit(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Shown at the 40-second limit; torch off, data left incomplete.
                activity.status.text = "已到 40 秒检测上限，手电已关闭；本轮数据未完整，请重试。"
    }
}
