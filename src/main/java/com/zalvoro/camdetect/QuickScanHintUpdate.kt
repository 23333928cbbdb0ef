/*
 * Sets the status to the quick-screening hint about automatically moving on to deep confirmation.
 */
package com.zalvoro.camdetect

internal class QuickScanHintUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "快速筛查 · 通常约 15 秒，有响应将自动进入深度确认"
    }
}
