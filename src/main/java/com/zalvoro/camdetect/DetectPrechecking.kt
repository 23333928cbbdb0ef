/*
 * Posted as DetectionRun.precheck begins, before the source starts sampling and a target is
 * locked.
 */
package com.zalvoro.camdetect

internal class DetectPrechecking(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Environment check: confirming the target is still transmitting before
                // proceeding.
                activity.status.text = "环境检查 · 正在确认目标仍在持续传输…"
    }
}
