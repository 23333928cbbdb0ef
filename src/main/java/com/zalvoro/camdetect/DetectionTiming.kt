package com.zalvoro.camdetect

import kotlin.math.ceil

/** Each chip of the sequence lasts one second. */
internal object DetectionTiming {
    const val REPEATS = 1
    const val CHIP_SEC = 1.00

    /** Upper bound for a full verification run. */
    const val MAX_VERIFICATION_MS = 40_000L

    /** Total duration shown to the user. */
    const val DISPLAY_TOTAL_SEC = 40

    const val PRECHECK_MS = 2_500L
    const val TAIL_MS = 5_000L

    fun remainingSeconds(chipIndex: Int, chipCount: Int): Int {
        require(chipCount > 0)
        require(chipIndex in 0 until chipCount)
        // Counts unplayed chips including the current one, plus the tail: chip 0 of 30 gives 35
        // seconds.
        val seconds = ceil((chipCount - chipIndex) * CHIP_SEC + TAIL_MS / 1000.0).toInt()
        return seconds.coerceAtLeast(1)
    }

    /**
     * Negative time reads as 0; partial seconds round up.
     */
    fun tailRemainingSeconds(remainingMs: Long): Int =
        ceil(remainingMs.coerceAtLeast(0) / 1000.0).toInt()

    fun expectedRunSeconds(chipCount: Int): Double {
        require(chipCount > 0)
        // Example: 30 chips give 30 + 2.5 + 5 = 37.5 seconds.
        return chipCount * CHIP_SEC + PRECHECK_MS / 1000.0 + TAIL_MS / 1000.0
    }
}
