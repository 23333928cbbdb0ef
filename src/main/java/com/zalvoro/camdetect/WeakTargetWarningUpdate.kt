/*
 * Sets the status to explain that torch verification can't run because the target has too little
 * wireless activity.
 */
package com.zalvoro.camdetect

internal class WeakTargetWarningUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "当前疑似目标没有足够无线活动，无法进行手电验证。请先重新搜索并确认目标持续传输。"
    }
}
