package com.zalvoro.camdetect

import kotlin.jvm.functions.Function0

internal class ChSearchingStatus(
    private val isCancelled: Function0<Boolean>,
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        // Shown only while the search has not been cancelled.
        if (!isCancelled()) {
            activity.status.text = "正在搜索…"
        }
    }
}
