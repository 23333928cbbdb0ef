package com.zalvoro.camdetect

// Job 2, detect (手电确认): filled in by its issue.

fun MainActivity.onDetectClicked() {
}

fun MainActivity.detect() {
}

fun MainActivity.incompleteDetectionResult(outcome: String, statusText: String): String =
    "⚪【本轮无结论】$statusText ($outcome)"
