/*
 * Checks the pure timing and gating rules behind a torch verification run, with no device or
 * Android runtime involved. The first test fixes the PN chip sequence and the clock built on it,
 * and when each early-decision policy may act on the chip edges seen so far. The second covers
 * stream-loss grace, sampling coverage, the gate on publishing a result, target continuity and
 * quick-screen classification. Every call is a plain function of its arguments, so the tests share
 * no state and can run in any order.
 */
package com.zalvoro.camdetect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules a torch verification run rests on. */
class DetectionRulesTest {
    @Test
    fun sequenceTimingFitsTheLimitAndPhasesSettleInOrder() {
        val chips = Pn.chips(DetectionTiming.REPEATS)
        // A maximal-length PN: balanced, and every cyclic shift of it correlates at -1.
        assertEquals(31, chips.size)
        assertEquals(16, chips.sum())
        // Maps chip 0 to -1 and chip 1 to +1, so each product below is +1 where two chips agree
        // and -1 where they differ.
        val signs = chips.map { 2 * it - 1 }
        for (shift in 1 until 31) {
            // The index wraps modulo 31, so this is the cyclic autocorrelation; a sum of -1 over
            // 31 terms means 15 agreeing and 16 differing positions at every nonzero shift.
            assertEquals(-1, signs.indices.sumOf { signs[it] * signs[(it + shift) % 31] })
        }
        // The whole 31-chip run, in milliseconds, must stay under the verification limit.
        assertTrue(DetectionTiming.expectedRunSeconds(chips.size) * 1000 < DetectionTiming.MAX_VERIFICATION_MS)
        // With 0 as its first argument, a 31-chip run reports 36 seconds left.
        assertEquals(36, DetectionTiming.remainingSeconds(0, chips.size))
        assertEquals(3, DetectionTiming.tailRemainingSeconds(2_001))

        // One edge per second, with chip i switching at i seconds, so the settle times below read
        // directly as chip counts.
        val edges = chips.indices.map { it.toDouble() to chips[it] }
        // The quick screen gives null at 14.9 s and hands back the first 10 edges at 15.0 s.
        assertNull(QuickScreenPolicy.settledPrefix(edges, 14.9))
        assertEquals(10, QuickScreenPolicy.settledPrefix(edges, 15.0)!!.size)
        // Early detection needs 21.0 s and returns 16 edges: later than the quick screen, and with
        // more chips.
        assertNull(EarlyDetectionPolicy.settledPrefix(edges, 20.9))
        assertEquals(16, EarlyDetectionPolicy.settledPrefix(edges, 21.0)!!.size)
    }

    @Test
    fun streamGapsCoverageAndPublishingGuardTheResult() {
        // Each call's issue time is fed into the next, so the grace runs from the first unhealthy
        // call at 1000 ms: still waiting at 2999, failed at 3000.
        val first = DetectorStreamGracePolicy.evaluate(false, null, 1_000)
        assertEquals(DetectorStreamGracePolicy.Decision.WAITING_FOR_RECOVERY, first.decision)
        val later = DetectorStreamGracePolicy.evaluate(false, first.issueSinceMs, 2_999)
        assertEquals(DetectorStreamGracePolicy.Decision.WAITING_FOR_RECOVERY, later.decision)
        assertEquals(
            DetectorStreamGracePolicy.Decision.FAILED,
            DetectorStreamGracePolicy.evaluate(false, later.issueSinceMs, 3_000).decision,
        )
        // A healthy stream is healthy even when it carries an issue time already past the grace
        // window.
        assertEquals(
            DetectorStreamGracePolicy.Decision.HEALTHY,
            DetectorStreamGracePolicy.evaluate(true, 1_000, 3_000).decision,
        )

        // 401 samples, one every 0.1 s from 0 to 40 s.
        val times = (0..400).map { it / 10.0 }
        assertTrue(SamplingCoveragePolicy.evaluate(times, 0.0, 40.0).sufficient)
        // Drops the five samples from 20.1 to 20.5, leaving a 0.6 s hole.
        val holed = times.filterNot { it > 20.0 && it < 20.6 }
        val coverage = SamplingCoveragePolicy.evaluate(holed, 0.0, 40.0)
        assertFalse(coverage.sufficient)
        // The count still meets the requirement, so the failure comes from the gap and not from
        // too few samples.
        assertTrue(coverage.sampleCount >= coverage.requiredCount)
        // Samples that stop at 14.4 s leave the end of a 15 s window uncovered.
        assertFalse(QuickScreenCoveragePolicy.evaluate(times.filter { it < 14.5 }, 0.0, 15.0).sufficient)

        // Only the fully clear case publishes; each of the four flags set to true, or an
        // INCOMPLETE run, blocks the result.
        assertTrue(DetectionRunPolicy.canPublishResult(false, DetectionCompletion.QUICK_SCREENED, false, false, false))
        assertFalse(DetectionRunPolicy.canPublishResult(false, DetectionCompletion.INCOMPLETE, false, false, false))
        assertFalse(DetectionRunPolicy.canPublishResult(true, DetectionCompletion.FULL_SEQUENCE, false, false, false))
        assertFalse(DetectionRunPolicy.canPublishResult(false, DetectionCompletion.FULL_SEQUENCE, true, false, false))
        assertFalse(DetectionRunPolicy.canPublishResult(false, DetectionCompletion.FULL_SEQUENCE, false, true, false))
        assertFalse(DetectionRunPolicy.canPublishResult(false, DetectionCompletion.EARLY_CONFIRMED, false, false, true))

        assertEquals(TargetContinuityPolicy.Change.FIRST_ACQUISITION, TargetContinuityPolicy.classify(0, 1))
        assertEquals(TargetContinuityPolicy.Change.DIFFERENT_TARGET, TargetContinuityPolicy.classify(1, 2))
        // Eight readings at -44 with 300 kbps count as very near, while seven are not enough
        // evidence.
        assertTrue(NearbyTargetEvidencePolicy.isVeryNearActiveTarget(List(8) { -44 }, 300.0))
        assertFalse(NearbyTargetEvidencePolicy.isVeryNearActiveTarget(List(7) { -44 }, 300.0))
        val quiet = Analyzer.Result(0.1, 0.0, 0.5, 0.3, 3.0, "电平")
        // Raising meanKbps to 300, or setting r to -0.3, on the same quiet result moves the
        // decision away from NO_ACTIVITY, so both fields take part in the classification.
        assertEquals(QuickScreenPolicy.Decision.NO_ACTIVITY, QuickScreenPolicy.classify(quiet))
        assertEquals(QuickScreenPolicy.Decision.NO_CLEAR_RESPONSE, QuickScreenPolicy.classify(quiet.copy(meanKbps = 300.0)))
        assertEquals(QuickScreenPolicy.Decision.CONTINUE, QuickScreenPolicy.classify(quiet.copy(r = -0.3)))
    }
}
