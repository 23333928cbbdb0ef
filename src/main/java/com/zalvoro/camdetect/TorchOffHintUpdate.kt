/*
 * Disables the detect button while the torch shuts down, and shows shutdown text on the button and
 * in the status.
 */
package com.zalvoro.camdetect

internal class TorchOffHintUpdate(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.btnDetect.isEnabled = false
        activity.btnDetect.text = "快速筛查完成，正在关灯…"
        activity.status.text = "检测完成，正在关闭手电…"
    }
}
