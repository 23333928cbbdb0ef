/*
 * Parsed release manifest. firmwareFor returns the first firmware entry whose chip matches,
 * ignoring case.
 */
package com.zalvoro.camdetect

data class ReleaseCatalog(
    val publishedAt: String,
    val app: AppRelease,
    val firmware: List<FirmwareRelease>,
) {
    fun firmwareFor(chip: String): FirmwareRelease? = firmware.firstOrNull { it.chip.equals(chip, true) }
}
