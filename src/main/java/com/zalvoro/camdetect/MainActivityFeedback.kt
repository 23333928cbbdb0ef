package com.zalvoro.camdetect

// Job 9, feedback: filled in by its issue.

fun MainActivity.showFeedbackDialog() {
}
