/*
 * Posted after the single early check finds no interrupting evidence, while the torch sequence
 * runs on to its end.
 */
package com.zalvoro.camdetect

import android.annotation.SuppressLint

@SuppressLint("SetTextI18n")
internal class DetectDeepConfirming(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Progress text only while deep confirmation runs; button state stays unchanged.
                activity.status.text = "深度确认中…"
    }
}
