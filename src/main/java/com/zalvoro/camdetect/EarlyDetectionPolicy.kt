/*
 * Decides early stopping in stages. settledPrefix picks the first sixteen edges whose response
 * window samples already cover, and requiredStartSec and requiredEndSec give the span that prefix
 * spans. hasStrongEvidence and canInterruptActiveSequence then decide whether the running torch
 * sequence may be cut short.
 */
package com.zalvoro.camdetect

import kotlin.math.abs

/**
 * Decides whether the currently visible, settled prefix is strong enough to stop
 * the remaining torch/capture sequence.
 */
internal object EarlyDetectionPolicy {
    private const val P_EPSILON = 1e-12
    private const val TIME_EPSILON_SEC = 1e-6

    const val PREFIX_CHIPS = 16
    const val MIN_ABS_CORRELATION = 0.75
    const val MIN_MARGIN_ABOVE_NULL95 = 0.15

    val MAX_ENGINEERING_P = 0.0033222591362126247

    /**
     * Scans edges in order and stops at the first edge that is non-finite or not yet settled, so
     * later edges never fill a gap. With chipSec 1, maxLagSec 0.5 and margin 1, an edge at 10.0
     * settles once latestSampleSec reaches 12.5. Returns exactly sixteen edges, or null if fewer
     * settled or a parameter is invalid.
     */
    fun settledPrefix(
        edges: List<Pair<Double, Int>>,
        latestSampleSec: Double,
        chipSec: Double = DetectionTiming.CHIP_SEC,
        maxLagSec: Double = Analyzer.MAX_LAG_SEC,
        responseMarginSec: Double = 1.0,
    ): List<Pair<Double, Int>>? {
        if (
            !latestSampleSec.isFinite() ||
            chipSec <= 0.0 ||
            maxLagSec < 0.0 ||
            responseMarginSec < 0.0
        ) {
            return null
        }
        val settled = buildList {
            for ((time, chip) in edges) {
                // The epsilon lets an edge settle when its bound equals latestSampleSec up to
                // floating-point rounding.
                if (
                    !time.isFinite() ||
                    time + chipSec + maxLagSec + responseMarginSec > latestSampleSec + TIME_EPSILON_SEC
                ) {
                    break
                }
                add(time to chip)
            }
        }
        return if (settled.size >= PREFIX_CHIPS) {
            settled.take(PREFIX_CHIPS)
        } else {
            null
        }
    }

    /**
     * One second before the first edge; throws on an empty prefix.
     */
    fun requiredStartSec(prefix: List<Pair<Double, Int>>): Double = prefix.first().first - 1.0

    /**
     * With the same parameters, this is the bound settledPrefix applied to the prefix's last edge.
     */
    fun requiredEndSec(
        prefix: List<Pair<Double, Int>>,
        chipSec: Double = DetectionTiming.CHIP_SEC,
        maxLagSec: Double = Analyzer.MAX_LAG_SEC,
        responseMarginSec: Double = 1.0,
    ): Double = prefix.last().first + chipSec + maxLagSec + responseMarginSec

    fun hasStrongEvidence(result: Analyzer.Result): Boolean {
        val absoluteCorrelation = abs(result.r)
        // P_EPSILON absorbs rounding at the p threshold. |r| must reach both the fixed minimum and
        // result.null95 plus 0.15.
        return result.p <= MAX_ENGINEERING_P + P_EPSILON &&
            absoluteCorrelation >= MIN_ABS_CORRELATION &&
            absoluteCorrelation >= result.null95 + MIN_MARGIN_ABOVE_NULL95
    }

    /**
     * Only a still-running, unfinished, uncancelled sequence with edges left to apply can be
     * interrupted.
     */
    fun canInterruptActiveSequence(
        strongEvidence: Boolean,
        torchThreadAlive: Boolean,
        torchRunCompleted: Boolean,
        appliedEdgeCount: Int,
        totalChipCount: Int,
        cancelled: Boolean,
    ): Boolean =
        strongEvidence &&
            torchThreadAlive &&
            !torchRunCompleted &&
            appliedEdgeCount < totalChipCount &&
            !cancelled
}
