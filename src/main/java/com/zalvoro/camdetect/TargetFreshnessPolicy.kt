package com.zalvoro.camdetect

/**
 * Freshness policy for candidate targets and for keeping a locked target.
 */
object TargetFreshnessPolicy {
    const val CANDIDATE_FRESH_MS = 1_200L
    const val LOCKED_TARGET_RELEASE_MS = 20_000L

    /**
     * Both bounds are inclusive: an age of 1200 is fresh, 1201 is not, and a negative age is never
     * fresh.
     */
    fun isCandidateFresh(ageMs: Long): Boolean = ageMs in 0..CANDIDATE_FRESH_MS

    /**
     * A verification hold keeps the target at any age; otherwise the target is kept up to and
     * including 20000 ms.
     */
    fun shouldKeepLockedTarget(ageMs: Long, verificationHold: Boolean): Boolean =
        verificationHold || ageMs <= LOCKED_TARGET_RELEASE_MS
}
