package com.zalvoro.camdetect

// Jobs 3, 4 and 8, locate, calibrate and locating what the sentinel saw: filled in by their issues.

fun MainActivity.onLocateClicked() {
}

fun MainActivity.onRetargetClicked() {
}

fun MainActivity.onRebaselineClicked() {
}

fun MainActivity.onCalibrateClicked() {
}

fun MainActivity.onSentinelLocateClicked() {
}

fun MainActivity.onSwitchTargetClicked() {
}

fun MainActivity.targetLabel(targetId: Int): String = "目标 $targetId "

fun MainActivity.updateCalibrationSummary() {
}

fun MainActivity.updateCalibrationButtonState() {
}

fun MainActivity.currentCalibrationTargetKey(): MainActivity.CalibrationTargetKey? = null

fun MainActivity.saveOneMeterCalibration(
    point: Double,
    mad: Double,
    sampleCount: Int,
    targetKey: MainActivity.CalibrationTargetKey,
) {
}

fun MainActivity.saveThreeMeterCalibration(
    point: Double,
    mad: Double,
    sampleCount: Int,
    targetKey: MainActivity.CalibrationTargetKey,
) {
}
