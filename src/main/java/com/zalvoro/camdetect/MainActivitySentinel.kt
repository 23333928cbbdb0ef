package com.zalvoro.camdetect

// The sentinel switch, its state and footer, and rebinding the detector.

fun MainActivity.onSentinelToggled(enabled: Boolean) {
    SentinelMonitorService.setEnabled(this, enabled)
    refreshSentinelViews()
}

/** Shows the guard's latest snapshot; repeats every second while the activity is resumed. */
fun MainActivity.refreshSentinelViews() {
    val state = SentinelMonitorService.latestSnapshot()
    val enabled = SentinelMonitorService.isEnabled(this)
    val connected = state.connected || source?.telemetry()?.connected == true
    val shortId = SentinelMonitorService.boundAddress(this)?.let(DetectorIdentity::shortId)
    setTextIfChanged(sentinelFooter, SentinelFooterPolicy.text(shortId, connected))
    val active = state.events.filter { it.active }
    setTextIfChanged(
        sentinelStateTitle,
        when {
            !enabled -> "守护未开启"
            !state.connected -> "守护中 · 等待探测器"
            active.isNotEmpty() -> "守护中 · 发现 ${active.size} 个活动信号"
            else -> "守护中 · 未发现活动信号"
        },
    )
    setTextIfChanged(
        sentinelSummary,
        when {
            !enabled -> "开启后，探测器会持续监听附近的摄像头信号，发现时通知你"
            !state.connected -> state.connectionText
            else -> "已记录 ${state.events.size} 个事件" +
                (active.firstOrNull()?.let { "，最近活动：信道 ${it.channel}，信号 ${it.peakRssiDbm} dBm" } ?: "")
        },
    )
    sentinelFooter.removeCallbacks(sentinelRefresh)
    if (!activityPaused) sentinelFooter.postDelayed(sentinelRefresh, 1_000L)
}

/** Forgets the bound detector and its association; the next detector connected is bound. */
fun MainActivity.onRebindDetectorClicked() {
    SentinelMonitorService.unbind(this)
    source?.stop()
    source = null
    status.text = "已解除绑定，下一个连接的探测器将被绑定"
    refreshSentinelViews()
}
