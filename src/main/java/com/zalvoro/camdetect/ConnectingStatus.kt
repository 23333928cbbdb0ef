package com.zalvoro.camdetect

import kotlin.jvm.functions.Function0

internal class ConnectingStatus(
    private val isCancelled: Function0<Boolean>,
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        // A cancelled attempt leaves the status text unchanged.
        if (!isCancelled()) {
            activity.status.text = "正在连接…"
        }
    }
}
