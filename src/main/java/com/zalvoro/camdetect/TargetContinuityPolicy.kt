package com.zalvoro.camdetect

/**
 * Classifies a new frozen target selection for one slot. A previous id of 0 means no
 * target was acquired before.
 */
object TargetContinuityPolicy {
    enum class Change { FIRST_ACQUISITION, SAME_TARGET_RESUMED, DIFFERENT_TARGET }

    fun classify(previousTargetId: Int, currentTargetId: Int): Change {
        // previousTargetId may be 0 for "none", but currentTargetId must be positive, otherwise
        // require throws IllegalArgumentException.
        require(previousTargetId >= 0 && currentTargetId > 0)
        return when {
            // Checked before equality, so a previous id of 0 never counts as a resumed target.
            previousTargetId == 0 -> Change.FIRST_ACQUISITION
            previousTargetId == currentTargetId -> Change.SAME_TARGET_RESUMED
            else -> Change.DIFFERENT_TARGET
        }
    }
}
