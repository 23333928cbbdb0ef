/*
 * Fixes the coverage thresholds for a quick screen and passes each call on to
 * SamplingCoveragePolicy.evaluate. Callers supply only the sample timestamps and the window those
 * samples must cover, and the result comes back unchanged.
 */
package com.zalvoro.camdetect

object QuickScreenCoveragePolicy {
    const val MIN_SAMPLE_HZ = 8.0
    const val MAX_GAP_SEC = 0.5
    const val BOUNDARY_TOLERANCE_SEC = 0.25

    fun evaluate(
        sampleTimesSec: Collection<Double>,
        requiredStartSec: Double,
        requiredEndSec: Double,
    ): SamplingCoveragePolicy.Result =
        SamplingCoveragePolicy.evaluate(
            sampleTimesSec = sampleTimesSec,
            requiredStartSec = requiredStartSec,
            requiredEndSec = requiredEndSec,
            minSampleHz = MIN_SAMPLE_HZ,
            maxGapSec = MAX_GAP_SEC,
            boundaryToleranceSec = BOUNDARY_TOLERANCE_SEC,
        )
}
