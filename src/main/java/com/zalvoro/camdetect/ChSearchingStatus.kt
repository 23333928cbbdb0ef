/*
 * Sets the searching status, unless the cancellation check reports true when this runs.
 */
package com.zalvoro.camdetect

internal class ChSearchingStatus(
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (!isCancelled()) {
            activity.status.text = "正在搜索…"
        }
    }
}
