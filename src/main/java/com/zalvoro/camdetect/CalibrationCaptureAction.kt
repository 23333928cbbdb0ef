/*
 * Runs once a calibration capture window ends, checks that the capture is still current and its
 * samples are usable, and then saves a calibration point or shows why none was saved. A stale run
 * returns at once, when the activity is paused or calibrationGeneration has moved past the token.
 * The failure checks are tried in a fixed order, so only the first that matches sets the status.
 */
package com.zalvoro.camdetect

import kotlin.jvm.internal.Ref

internal class CalibrationCaptureAction(
    private val activity: MainActivity,
    private val calibrationToken: Int,
    private val source: BleSource,
    private val targetKey: MainActivity.CalibrationTargetKey,
    private val captureCancelled: Boolean,
    private val targetChanged: Ref.BooleanRef,
    private val multipleTargets: Ref.BooleanRef,
    private val values: ArrayList<Double>,
    private val mad: Double,
    private val distanceM: Double,
    private val point: Double,
) : () -> Unit {
    override fun invoke() {
        // This early return also skips clearing calibrationCaptureActive and refreshing the button
        // state below.
        if (activity.activityPaused || activity.calibrationGeneration.get() != calibrationToken) {
            return
        }
        // This flag is cleared before the outcome is chosen, so any run past the stale check ends
        // the capture, even a failed one.
        activity.calibrationCaptureActive = false
        // The capture is only valid if the same source is still monitoring the same target
        val matchingTarget = activity.source === source &&
            activity.monitoring &&
            activity.currentCalibrationTargetKey() == targetKey
        when {
            captureCancelled -> activity.status.text = "标定已取消"
            !matchingTarget -> {
                activity.status.text = "标定失败：目标或连接已变化，请重新从 1 米点开始"
            }
            targetChanged.element -> {
                activity.status.text = "标定失败：采集中目标发生切换，请重新从 1 米点开始"
            }
            multipleTargets.element -> {
                activity.status.text = "标定失败：采集中出现多个活跃目标，请隔离测试环境后重试"
            }
            // Twelve samples is the minimum, so a capture with 11 values fails here even if its
            // spread is small.
            values.size < 12 -> {
                activity.status.text =
                    "标定失败：只有 ${values.size} 个新鲜样本，请确认视频持续推流"
            }
            mad > 4.0 -> {
                activity.status.text = "标定失败：信号波动过大，请固定探测器位置和朝向后重试"
            }
            else -> {
                // Only an exact 1.0 takes the one-meter save; any other distance, such as 3.0 or
                // 2.5, goes to the three-meter save.
                if (distanceM == 1.0) {
                    activity.saveOneMeterCalibration(point, mad, values.size, targetKey)
                } else {
                    activity.saveThreeMeterCalibration(point, mad, values.size, targetKey)
                }
            }
        }
        // The button state is refreshed after every outcome, whether the capture failed or was
        // saved.
        activity.updateCalibrationButtonState()
    }
}
