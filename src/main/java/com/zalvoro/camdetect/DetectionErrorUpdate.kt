/*
 * Shows a retry prompt in the status text that includes the exception's simple class name.
 */
package com.zalvoro.camdetect

internal class DetectionErrorUpdate(
    private val activity: MainActivity,
    private val e: Exception,
) : () -> Unit {
    override fun invoke() {
        activity.status.text = "检测出错,请重试(${e.javaClass.simpleName})"
    }
}
