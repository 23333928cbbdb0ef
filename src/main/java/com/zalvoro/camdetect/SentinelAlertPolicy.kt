/*
 * Builds string fingerprints for device events and compares them with a remembered set to pick at
 * most one event to alert on. decideCurrentAlert first checks that the expected number of events
 * has arrived, then delegates the choice to newestUnseenActiveIndex. It returns the current
 * fingerprints as the new remembered set, so storing that set makes any chosen event seen on the
 * next call.
 */
package com.zalvoro.camdetect

/**
 * Converts recorded evidence into an alert candidate without using wall-clock
 * freshness. The selected event is the unseen active event with the highest
 * device event id.
 */
object SentinelAlertPolicy {
    /**
     * Joins the fields with colons; a null sourceToken becomes 0, so null and a real token of 0
     * give the same fingerprint.
     */
    fun fingerprint(
        protocolVersion: Int,
        eventId: Long,
        startSeconds: Long,
        channel: Int,
        sourceToken: Long?,
    ): String = "$protocolVersion:$eventId:$startSeconds:$channel:${sourceToken ?: 0L}"

    /**
     * Returns list positions rather than fingerprints, in original order, so they can index the
     * caller's parallel lists.
     */
    fun unseenIndexes(
        fingerprints: List<String>,
        remembered: Set<String>,
    ): List<Int> = fingerprints.indices.filter { fingerprints[it] !in remembered }

    fun newestUnseenActiveIndex(
        fingerprints: List<String>,
        active: List<Boolean>,
        eventIds: List<Long>,
        remembered: Set<String>,
        reportedActiveCount: Int = active.count { it },
        alertEligible: List<Boolean> = active.map { true },
    ): Int? {
        require(reportedActiveCount >= 0)
        require(
            fingerprints.size == active.size &&
                active.size == eventIds.size &&
                eventIds.size == alertEligible.size
        )
        // A reported active count of zero suppresses any alert, even when entries in active are
        // true.
        if (reportedActiveCount == 0) return null
        // maxByOrNull keeps the first maximum, so equal event ids resolve to the lowest index; the
        // result is null when nothing qualifies.
        return fingerprints.indices
            .filter { active[it] && alertEligible[it] && fingerprints[it] !in remembered }
            .maxByOrNull { eventIds[it] }
    }

    data class Decision(
        val historyComplete: Boolean,
        val alertIndex: Int?,
        val fingerprintsToRemember: Set<String>,
    )

    /**
     * Selects the newest unseen alert and returns it together with the complete
     * history to remember. Incomplete history keeps the remembered set unchanged.
     */
    fun decideCurrentAlert(
        expectedEventCount: Int,
        fingerprints: List<String>,
        active: List<Boolean>,
        eventIds: List<Long>,
        remembered: Set<String>,
        reportedActiveCount: Int = active.count { it },
        alertEligible: List<Boolean> = active.map { true },
    ): Decision {
        require(expectedEventCount >= 0)
        require(reportedActiveCount >= 0)
        require(
            fingerprints.size == active.size &&
                active.size == eventIds.size &&
                eventIds.size == alertEligible.size
        )
        // A short list returns the old remembered set unchanged, so nothing is marked seen until
        // the full history is present; lists longer than expectedEventCount are accepted.
        if (fingerprints.size < expectedEventCount) {
            return Decision(false, null, remembered)
        }
        val accepted = newestUnseenActiveIndex(
            fingerprints,
            active,
            eventIds,
            remembered,
            reportedActiveCount,
            alertEligible,
        )
        // Replaces rather than merges: remembered {a,b} with current [b,c] yields {b,c}.
        return Decision(true, accepted, fingerprints.toSet())
    }
}
