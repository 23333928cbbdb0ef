/*
 * Decides whether a detection is worth acting on. Protocol versions below 3 and a role filter
 * schema of 0 or less always pass. Otherwise a detection passes with strong evidence plus an
 * uplink or direct traffic profile, or with peak RSSI strictly above -60 dBm, so -59 passes and
 * -60 fails.
 */
package com.zalvoro.camdetect

object SentinelEvidencePolicy {
    private const val NEARBY_RSSI_DBM = -60
    private const val EVIDENCE_PROFILE_STRONG = 1
    private const val TRAFFIC_PROFILE_UPLINK = 1
    private const val TRAFFIC_PROFILE_DIRECT = 3

    fun isNearbyActionable(
        protocolVersion: Int,
        roleFilterSchema: Int,
        peakRssiDbm: Int,
        trafficProfile: Int,
        evidenceProfile: Int,
    ): Boolean = protocolVersion < 3 ||
        roleFilterSchema <= 0 ||
        (
            evidenceProfile == EVIDENCE_PROFILE_STRONG &&
                trafficProfile in setOf(TRAFFIC_PROFILE_UPLINK, TRAFFIC_PROFILE_DIRECT)
            ) ||
        peakRssiDbm > NEARBY_RSSI_DBM
}
