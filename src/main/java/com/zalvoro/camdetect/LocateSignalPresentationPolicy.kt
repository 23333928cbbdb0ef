/*
 * Classifies a locate reading by the age of its latest sample and decides whether an incoming
 * sample is fresh enough to take.
 */
package com.zalvoro.camdetect

object LocateSignalPresentationPolicy {
    const val SEAMLESS_HOLD_MS = 1_500L
    const val DISPLAY_EXPIRE_MS = 20_000L
    const val SAMPLE_ACCEPT_MAX_AGE_MS = 1_200L

    enum class State {
        NO_READING,
        CONTINUOUS,
        WAITING_FOR_REAL_SAMPLE,
        EXPIRED,
    }

    /**
     * Ages 1,500, 1,501 and 20,001 ms give CONTINUOUS, WAITING_FOR_REAL_SAMPLE and EXPIRED. A
     * negative age gives NO_READING.
     */
    fun state(hasTarget: Boolean, hasEstimate: Boolean, sampleAgeMs: Long): State = when {
        !hasTarget || !hasEstimate || sampleAgeMs < 0L -> State.NO_READING
        sampleAgeMs <= SEAMLESS_HOLD_MS -> State.CONTINUOUS
        sampleAgeMs <= DISPLAY_EXPIRE_MS -> State.WAITING_FOR_REAL_SAMPLE
        else -> State.EXPIRED
    }

    /**
     * Needs a new timestamp aged 0 to 1,200 ms inclusive.
     */
    fun acceptsNewSample(
        hasTarget: Boolean,
        hasRssi: Boolean,
        isNewTimestamp: Boolean,
        sampleAgeMs: Long,
    ): Boolean = hasTarget && hasRssi && isNewTimestamp && sampleAgeMs in 0..SAMPLE_ACCEPT_MAX_AGE_MS
}
