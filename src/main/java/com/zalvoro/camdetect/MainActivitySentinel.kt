package com.zalvoro.camdetect

// Jobs 5 and 7, the sentinel switch, its footer and rebinding: filled in by their issue.

fun MainActivity.onSentinelToggled(enabled: Boolean) {
}

fun MainActivity.refreshSentinelViews() {
}

fun MainActivity.onRebindDetectorClicked() {
}
