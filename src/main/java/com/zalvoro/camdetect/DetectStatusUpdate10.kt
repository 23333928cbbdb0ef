package com.zalvoro.camdetect

import android.annotation.SuppressLint
import kotlin.jvm.internal.Lambda

@SuppressLint("SetTextI18n")
internal class DetectStatusUpdate10(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
                // Quick-screen sampling was too loose, so no fast negative; deep confirmation
                // continues.
                activity.status.text = "② 快筛采样不够严密，不发布快速阴性；自动继续深度确认。"
    }
}
