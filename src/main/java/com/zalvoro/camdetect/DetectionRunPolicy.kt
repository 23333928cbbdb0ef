/*
 * Blocks publishing a detection result on cancellation, torch failure, stream interruption, target
 * change or INCOMPLETE completion.
 */
package com.zalvoro.camdetect

internal object DetectionRunPolicy {
    fun canPublishResult(
        cancelled: Boolean,
        completion: DetectionCompletion,
        torchFailed: Boolean,
        detectorStreamInterrupted: Boolean,
        targetChanged: Boolean,
    ): Boolean = !cancelled &&
            !torchFailed &&
            !detectorStreamInterrupted &&
            !targetChanged &&
            completion != DetectionCompletion.INCOMPLETE
}
