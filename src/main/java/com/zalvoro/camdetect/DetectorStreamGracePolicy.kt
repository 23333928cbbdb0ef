/*
 * Tracks how long a detector stream has been unhealthy and turns that into a healthy, waiting or
 * failed decision. Callers must pass the returned issueSinceMs back as previousIssueSinceMs on the
 * next call, so the grace window keeps counting from the first unhealthy sample.
 */
package com.zalvoro.camdetect

import kotlin.math.max

/**
 * Tolerates a detector stream issue for up to [GRACE_MS] before it is treated
 * as a failure.
 */
internal object DetectorStreamGracePolicy {
    const val GRACE_MS = 2_000L

    enum class Decision {
        HEALTHY,
        WAITING_FOR_RECOVERY,
        FAILED,
    }

    data class Evaluation(
        val decision: Decision,
        val issueSinceMs: Long?,
        val remainingGraceMs: Long,
    )

    fun evaluate(
        healthy: Boolean,
        previousIssueSinceMs: Long?,
        nowMs: Long,
        graceMs: Long = GRACE_MS,
    ): Evaluation {
        require(nowMs >= 0)
        require(graceMs >= 0)
        /**
         * Recovery clears the issue start, so a later issue gets a fresh grace window.
         */
        if (healthy) return Evaluation(Decision.HEALTHY, null, 0)

        val since = previousIssueSinceMs ?: nowMs
        /**
         * Elapsed time is clamped at zero if the clock runs backwards.
         */
        val elapsed = max(nowMs - since, 0)
        val remaining = max(graceMs - elapsed, 0)
        /**
         * With since 1000 and grace 2000, now 2500 gives elapsed 1500, remaining 500 and
         * WAITING_FOR_RECOVERY. Now 3000 gives FAILED.
         */
        val decision = if (elapsed < graceMs) {
            Decision.WAITING_FOR_RECOVERY
        } else {
            Decision.FAILED
        }
        return Evaluation(decision, since, remaining)
    }
}
