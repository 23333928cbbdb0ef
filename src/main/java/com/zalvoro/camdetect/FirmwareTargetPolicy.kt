/*
 * Chooses a target chip, preferring a supported reported chip over a supported stored one, else
 * null.
 */
package com.zalvoro.camdetect

object FirmwareTargetPolicy {
    private val supported = setOf("esp32c3", "esp32c5")

    fun selectChip(reportedChip: String?, storedChip: String?): String? {
        // Normalizes before matching, so " ESP32C3 " is accepted as "esp32c3".
        val reported = reportedChip?.trim()?.lowercase()
        if (reported in supported) return reported
        val stored = storedChip?.trim()?.lowercase()
        return stored.takeIf { it in supported }
    }
}
