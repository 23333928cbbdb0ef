/*
 * Turns raw version bytes into a validated version string and, when a known "+chip" suffix is
 * present, a separate chip name.
 */
package com.zalvoro.camdetect

import java.util.Locale

/** Decodes a firmware version value, optionally suffixed with "+<chip>" for a supported chip. */
object FirmwareVersionCodec {
    data class FirmwareInfo(val version: String, val chip: String?)

    /**
     * The first character must be alphanumeric, and the total length is at most 48 characters.
     */
    private val allowed = Regex("^[0-9A-Za-z][0-9A-Za-z._+\\-]{0,47}$")
    private val supportedChips = setOf("esp32c3", "esp32c5")

    fun decode(value: ByteArray?): String? = decodeInfo(value)?.version

    fun decodeInfo(value: ByteArray?): FirmwareInfo? {
        // Null, empty or over-64-byte input yields null.
        if (value == null || value.isEmpty() || value.size > 64) return null
        // Trailing NUL padding is stripped after whitespace trimming.
        val trimmed = String(value, Charsets.UTF_8).trim().trimEnd('\u0000')
        if (!allowed.matches(trimmed)) return null
        val separator = trimmed.lastIndexOf('+')
        // "1.2.0+ESP32C5" yields version "1.2.0" and chip "esp32c5". "1.2.0+beta" keeps the whole
        // string and has no chip.
        if (separator > 0) {
            val suffix = trimmed.substring(separator + 1).lowercase(Locale.ROOT)
            val base = trimmed.substring(0, separator)
            if (suffix in supportedChips && allowed.matches(base)) {
                return FirmwareInfo(base, suffix)
            }
        }
        return FirmwareInfo(trimmed, null)
    }
}
