/*
 * Shows the cancelled status for one locate attempt, but only if the user cancelled it, it is
 * still the latest attempt, and the activity is idle.
 */
package com.zalvoro.camdetect

class ShowLocateCancelled(
    private val activity: MainActivity,
    private val locateToken: Int
) : () -> Unit {
    override fun invoke() {
        if (activity.userCancelledLocateToken != locateToken) return
        // The generation must be exactly one past this token (token 4 needs generation 5); any
        // other value means another attempt has started and this callback is stale.
        if (activity.locateGeneration.get() != locateToken + 1) return
        if (activity.preparing || activity.monitoring || activity.activityPaused) return
        // Setting the token to -1 makes any repeat run return at the first check.
        activity.userCancelledLocateToken = -1
        activity.status.setText("已取消")
        activity.btnLocate.setEnabled(true)
        activity.btnCalibrate.setEnabled(false)
    }
}
