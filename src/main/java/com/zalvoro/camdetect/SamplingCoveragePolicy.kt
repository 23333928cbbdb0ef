/*
 * Judges whether a set of sample timestamps covers a required time window densely enough. evaluate
 * keeps only the timestamps that fall in the window widened by a tolerance. It then checks the
 * sample count inside the window, the uncovered gap at each edge and the largest gap between
 * neighbouring samples, and reports every figure in a Result.
 */
package com.zalvoro.camdetect

import kotlin.math.ceil
import kotlin.math.max

object SamplingCoveragePolicy {
    data class Result(
        val sufficient: Boolean,
        val sampleCount: Int,
        val requiredCount: Int,
        val maxGapSec: Double,
        val startGapSec: Double,
        val endGapSec: Double,
    )

    fun evaluate(
        sampleTimesSec: Collection<Double>,
        requiredStartSec: Double,
        requiredEndSec: Double,
        minSampleHz: Double = 5.0,
        maxGapSec: Double = 0.5,
        boundaryToleranceSec: Double = 0.75,
    ): Result {
        require(requiredStartSec.isFinite() && requiredEndSec.isFinite() && requiredEndSec > requiredStartSec)
        require(minSampleHz > 0.0 && maxGapSec > 0.0 && boundaryToleranceSec >= 0.0)
        /**
         * Rounds up, so a 1.1 s window at 5 Hz requires ceil(5.5) = 6 samples.
         */
        val requiredCount = ceil((requiredEndSec - requiredStartSec) * minSampleHz).toInt()
        /**
         * Non-finite and duplicate times are dropped and the rest sorted, so the gap loop sees
         * strictly increasing times; samples in the tolerance margin count toward gaps but not
         * toward insideCount.
         */
        val samples = sampleTimesSec
            .asSequence()
            .filter(Double::isFinite)
            .filter {
                it >= requiredStartSec - boundaryToleranceSec &&
                    it <= requiredEndSec + boundaryToleranceSec
            }
            .distinct()
            .sorted()
            .toList()
        if (samples.isEmpty()) {
            // With no samples, every gap reports the window length plus the tolerance; for
            // example, a 2 s window with 0.75 tolerance gives 2.75.
            val boundaryGap = requiredEndSec - requiredStartSec + boundaryToleranceSec
            return Result(false, 0, requiredCount, boundaryGap, boundaryGap, boundaryGap)
        }

        val insideCount = samples.count { it >= requiredStartSec && it <= requiredEndSec }
        /**
         * Clamped at zero because the first sample may lie up to the tolerance before the start.
         */
        val startGap = (samples.first() - requiredStartSec).coerceAtLeast(0.0)
        val endGap = (requiredEndSec - samples.last()).coerceAtLeast(0.0)
        var largestGap = 0.0
        for (index in 1 until samples.size) {
            largestGap = max(largestGap, samples[index] - samples[index - 1])
        }
        val sufficient = insideCount >= requiredCount &&
            startGap <= boundaryToleranceSec &&
            endGap <= boundaryToleranceSec &&
            largestGap <= maxGapSec
        return Result(sufficient, insideCount, requiredCount, largestGap, startGap, endGap)
    }
}
