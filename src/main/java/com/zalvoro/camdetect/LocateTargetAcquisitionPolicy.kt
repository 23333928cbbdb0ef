/*
 * Gives up on acquisition after 5,000 ms only while the target generation is still zero.
 */
package com.zalvoro.camdetect

object LocateTargetAcquisitionPolicy {
    const val TIMEOUT_MS = 5_000L

    fun shouldFinishWithoutTarget(elapsedMs: Long, targetGeneration: Int): Boolean =
        targetGeneration == 0 && elapsedMs >= TIMEOUT_MS
}
