/*
 * Re-enables the locate and detect buttons, but does nothing while the activity is paused,
 * preparing or running its detection worker.
 */
package com.zalvoro.camdetect

class EnableLocateButtons(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (activity.activityPaused || activity.preparing || activity.detectionWorkerActive) return
        activity.btnLocate.setEnabled(true)
        activity.btnDetect.setEnabled(true)
    }
}
