/*
 * Decides whether a target counts as both very near and actively sending, from its mean data rate
 * and recent RSSI readings.
 */
package com.zalvoro.camdetect

object NearbyTargetEvidencePolicy {
    const val MIN_ACTIVITY_KBPS = 30.0
    const val VERY_NEAR_RSSI_DBM = -45
    const val MIN_FRESH_RSSI_SAMPLES = 8

    // Needs finite, sufficient activity plus enough fresh RSSI samples whose median is very near.
    fun isVeryNearActiveTarget(
        freshRssiSamplesDbm: List<Int>,
        meanKbps: Double,
    ): Boolean = meanKbps.isFinite() &&
        meanKbps >= MIN_ACTIVITY_KBPS &&
        freshRssiSamplesDbm.size >= MIN_FRESH_RSSI_SAMPLES &&
        median(freshRssiSamplesDbm) >= VERY_NEAR_RSSI_DBM

    /**
     * An even count averages the two middle values: [-50, -46, -44, -40] gives -45.0, which meets
     * the threshold. The size check above short-circuits first, so require never sees an empty
     * list.
     */
    internal fun median(values: List<Int>): Double {
        require(values.isNotEmpty())
        val sorted = values.sorted()
        val midpoint = sorted.size / 2
        return if (sorted.size % 2 == 1) sorted[midpoint].toDouble()
        else (sorted[midpoint - 1] + sorted[midpoint]) / 2.0
    }
}
