/*
 * Recognises detector devices by advertised name or by hardware address. Addresses are normalised
 * to upper-case colon form, so bound and candidate addresses compare equal whatever their
 * separator or case. Both acceptsCandidate and shortId go through normalizeAddress.
 */
package com.zalvoro.camdetect

import java.util.Locale

internal object DetectorIdentity {
    const val LEGACY_NAME = "ZalvoroCam"
    const val NAME_PREFIX = "Zalvoro-"
    const val NAME_PATTERN = "^(XuanjiCam|Xuanji-[0-9A-Fa-f]{4})$"
    private val COLON_OR_DASH_MAC = Regex("(?i)([0-9a-f]{2}[:-]){5}[0-9a-f]{2}")
    private val COMPACT_MAC = Regex("(?i)^[0-9a-f]{12}$")

    /**
     * Uses find rather than a full match, so an address inside longer text is still pulled out.
     * For example "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Null or unrecognised input
     * yields null.
     */
    fun normalizeAddress(raw: String?): String? {
        val value = raw?.trim() ?: return null
        COLON_OR_DASH_MAC.find(value)?.value?.let {
            return it.replace('-', ':').uppercase(Locale.ROOT)
        }
        // Twelve bare hex digits, such as "aabbccddeeff", are split into colon-separated pairs.
        if (COMPACT_MAC.matches(value)) {
            return value.chunked(2).joinToString(":").uppercase(Locale.ROOT)
        }
        return null
    }

    /**
     * True only for the exact legacy name, or for the prefix followed by exactly four hex digits,
     * such as "Zalvoro-1a2B".
     */
    fun isAdvertisedName(name: String?): Boolean =
        name == LEGACY_NAME ||
            (
                name?.startsWith(NAME_PREFIX) == true &&
                    name.length == NAME_PREFIX.length + 4 &&
                    name.takeLast(4).all { it in '0'..'9' || it.uppercaseChar() in 'A'..'F' }
                )

    /** A bound address must match exactly; otherwise a name or service match is enough. */
    fun acceptsCandidate(
        boundAddress: String?,
        candidateAddress: String,
        nameMatches: Boolean,
        serviceMatches: Boolean,
    ): Boolean =
        if (boundAddress != null) {
            // A bound address that cannot be normalised rejects every candidate; it does not fall
            // back to name or service matching.
            val expected = normalizeAddress(boundAddress)
            expected != null && normalizeAddress(candidateAddress) == expected
        } else {
            nameMatches || serviceMatches
        }

    /**
     * Takes the last two octets, so "AA:BB:CC:DD:EE:FF" gives "EEFF". Input that cannot be
     * normalised yields a fixed placeholder instead.
     */
    fun shortId(address: String?): String =
        normalizeAddress(address)?.split(":")?.takeLast(2)?.joinToString("")
            ?.uppercase(Locale.ROOT)
            ?: "未知"
}
