/*
 * Lists the ways a detection run can end, from a full sequence to incomplete.
 */
package com.zalvoro.camdetect

enum class DetectionCompletion {
    FULL_SEQUENCE,
    EARLY_CONFIRMED,
    QUICK_SCREENED,
    INCOMPLETE,
}
