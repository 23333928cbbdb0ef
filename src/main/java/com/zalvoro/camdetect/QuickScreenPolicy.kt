/*
 * Decides when a quick screen has enough data and how to read its result. settledPrefix takes the
 * first PREFIX_CHIPS edges once the samples reach past their response window, and the two window
 * helpers give that window's bounds. classify turns an Analyzer result into a Decision, and
 * canStopActiveSequence gates stopping a torch run early.
 */
package com.zalvoro.camdetect

import kotlin.math.abs

object QuickScreenPolicy {
    const val PREFIX_CHIPS = 10
    const val DECISION_AFTER_TORCH_SEC = 15
    const val MIN_ABS_CORRELATION_TO_CONTINUE = 0.3
    const val MIN_ACTIVITY_KBPS = 5.0
    private const val TIME_EPSILON_SEC = 1.0e-6

    enum class Decision { NO_ACTIVITY, NO_CLEAR_RESPONSE, CONTINUE }

    fun settledPrefix(
        edges: List<Pair<Double, Int>>,
        latestSampleSec: Double,
        chipSec: Double = DetectionTiming.CHIP_SEC,
        maxLagSec: Double = Analyzer.MAX_LAG_SEC,
        responseMarginSec: Double = 1.0,
    ): List<Pair<Double, Int>>? {
        // Null means the prefix is not settled yet. That happens with too few edges, a non-finite
        // latest sample, a non-positive chip length, or a negative lag or margin.
        if (!latestSampleSec.isFinite() || chipSec <= 0.0 || maxLagSec < 0.0 || responseMarginSec < 0.0 || edges.size < PREFIX_CHIPS) return null
        val prefix = edges.take(PREFIX_CHIPS)
        // Suppose the tenth edge is at 20.0 s, with chipSec 0.5, maxLagSec 2.0 and margin 1.0.
        // Then a sample at or after 23.5 s, less the epsilon, is needed.
        return prefix.takeIf { it.all { edge -> edge.first.isFinite() } && requiredEndSec(it, chipSec, maxLagSec, responseMarginSec) <= latestSampleSec + TIME_EPSILON_SEC }
    }

    /**
     * The window opens one second before the first edge, so a first edge at 10.0 s gives a start
     * of 9.0 s.
     */
    fun requiredStartSec(prefix: List<Pair<Double, Int>>): Double =
        prefix.first().first - 1.0

    fun requiredEndSec(
        prefix: List<Pair<Double, Int>>,
        chipSec: Double = DetectionTiming.CHIP_SEC,
        maxLagSec: Double = Analyzer.MAX_LAG_SEC,
        responseMarginSec: Double = 1.0,
    ): Double = prefix.last().first + chipSec + maxLagSec + responseMarginSec

    fun classify(result: Analyzer.Result): Decision {
        // Non-finite stats cannot rule anything out, so the screen continues. The absolute value
        // of r is used, so a strong negative correlation also continues.
        if (!result.meanKbps.isFinite() || !result.r.isFinite()) return Decision.CONTINUE
        if (abs(result.r) >= MIN_ABS_CORRELATION_TO_CONTINUE) return Decision.CONTINUE
        return if (result.meanKbps < MIN_ACTIVITY_KBPS) Decision.NO_ACTIVITY else Decision.NO_CLEAR_RESPONSE
    }

    /**
     * True only when a stop was requested, the torch thread is still mid-run with chips left, and
     * the run is not cancelled.
     */
    fun canStopActiveSequence(
        shouldStop: Boolean,
        torchThreadAlive: Boolean,
        torchRunCompleted: Boolean,
        appliedEdgeCount: Int,
        totalChipCount: Int,
        cancelled: Boolean,
    ): Boolean = shouldStop && torchThreadAlive && !torchRunCompleted &&
        appliedEdgeCount < totalChipCount && !cancelled
}
