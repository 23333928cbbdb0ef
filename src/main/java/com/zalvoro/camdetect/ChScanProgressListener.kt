/*
 * Counts each scanned channel and, while the search is not cancelled, hands a progress update to
 * activity.ui. The count lives in a shared IntRef, so the update reads it when it runs and may
 * show a later value than the one at posting.
 */
package com.zalvoro.camdetect

import kotlin.jvm.internal.Ref

internal class ChScanProgressListener(
    private val scanCount: Ref.IntRef,
    private val isCancelled: () -> Boolean,
    private val activity: MainActivity,
    private val scanTotal: Int,
) : (Int, Double) -> Unit {
    override fun invoke(channel: Int, kbps: Double) {
        // Every scanned channel is counted, even once the search has been cancelled
        scanCount.element++
        if (!isCancelled()) {
            // The update checks isCancelled again when it runs, so a cancel that comes after
            // posting still stops the text change.
            activity.ui(
                ChScanProgressUpdate(
                    isCancelled,
                    activity,
                    scanCount,
                    scanTotal,
                    channel,
                    kbps
                )
            )
        }
    }
}
