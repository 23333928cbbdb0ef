/*
 * Masks hardware addresses in diagnostic key/value pairs, either by key name or by pattern inside
 * string values.
 */
package com.zalvoro.camdetect

internal object DiagnosticRedactor {
    /**
     * The lookarounds stop a match inside a longer hex run, so only standalone six-octet addresses
     * are replaced.
     */
    private val separatedMac =
        Regex(
            "(?i)(?<![0-9a-f])(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}" +
                "(?![0-9a-f])"
        )

    fun safeValue(
        key: String,
        value: Any?,
    ): Any? = when {
        value == null -> null
        // Address-like keys are masked whatever the value type, while other non-string values pass
        // through unchanged.
        key.contains("address", ignoreCase = true) ||
            key.equals("mac", ignoreCase = true) ||
            key.endsWith("_mac", ignoreCase = true) -> "[redacted]"
        value is String -> redactText(value)
        else -> value
    }

    fun redactText(value: String): String =
        separatedMac.replace(value, "[redacted-mac]")
}
