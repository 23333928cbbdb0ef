/*
 * Posted when the early check finds strong evidence and may interrupt the torch; unlike the other
 * status updates, it also changes the detect button.
 */
package com.zalvoro.camdetect

internal class DetectStrongEvidenceFound(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
                // Disabled so no new run starts while the result is produced.
                activity.btnDetect.isEnabled = false
                activity.btnDetect.text = "正在生成结果…"
                activity.status.text = "发现可疑情况，正在确认结果…"
    }
}
