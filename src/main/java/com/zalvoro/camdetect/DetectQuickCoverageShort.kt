/*
 * Posted once when the quick-screen prefix settles but its sample times fall short of
 * QuickScreenCoveragePolicy; the run then moves on to the early check.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint

@SuppressLint("SetTextI18n")
internal class DetectQuickCoverageShort(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Quick-screen sampling was too loose, so no fast negative; deep confirmation
                // continues.
                activity.status.text = "② 快筛采样不够严密，不发布快速阴性；自动继续深度确认。"
    }
}
