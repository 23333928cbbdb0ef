package com.zalvoro.camdetect

import kotlin.jvm.internal.Lambda

internal class DetectStatusUpdate2(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
                // Environment check: confirming the target is still transmitting before
                // proceeding.
                activity.status.text = "环境检查 · 正在确认目标仍在持续传输…"
    }
}
