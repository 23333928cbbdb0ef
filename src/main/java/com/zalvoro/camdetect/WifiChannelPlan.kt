/*
 * Picks the channel scan list for a firmware. Only esp32c5 at version 0.11 or later gets the
 * dual-band list; every other chip or version gets the 2.4 GHz list.
 */
package com.zalvoro.camdetect

object WifiChannelPlan {
    val channels2G = listOf(1, 6, 11, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13)
    val channelsC5DualBand = listOf(
        1, 6, 11, 36, 40, 44, 48, 149, 153, 157, 161, 165,
        2, 3, 4, 5, 7, 8, 9, 10, 12, 13, 52, 56, 60, 64
    )

    fun supports5GHz(chip: String?, version: String?): Boolean {
        if (!chip.equals("esp32c5", ignoreCase = true)) return false
        // "1.12.0-beta" becomes [1, 12, 0]; any non-numeric part returns false.
        val parts = version?.substringBefore('-')?.split('.')?.take(3)
            ?.map { it.toIntOrNull() ?: return false } ?: return false
        if (parts.size < 3) return false
        // 0.11.x and 1.0.0 pass; 0.10.x does not.
        return parts[0] > 0 || parts[1] >= 11
    }

    fun channelsForFirmware(chip: String?, version: String?): List<Int> =
        if (supports5GHz(chip, version)) channelsC5DualBand else channels2G

    private val channelsC5Set = channelsC5DualBand.toSet()
    /**
     * Checks against the dual-band set whatever the firmware.
     */
    fun isSupportedChannel(channel: Int) = channel in channelsC5Set
}
