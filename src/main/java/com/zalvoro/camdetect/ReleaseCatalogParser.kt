/*
 * Turns the raw JSON release manifest into a ReleaseCatalog. It checks the schema version, then
 * the app entry, then each firmware entry in order, and rejects the whole manifest on the first
 * bad field. Missing or mistyped keys throw JSONException, and failed checks throw
 * IllegalArgumentException. Every download URL passes through validatedDownloadUrl, which
 * requireTrustedUrl also exposes to other callers.
 */
package com.zalvoro.camdetect

import java.net.URI
import org.json.JSONObject

object ReleaseCatalogParser {
    private val sha256Pattern = Regex("^[0-9a-fA-F]{64}$")
    /**
     * Allows the Base64 alphabet plus CR and LF, so wrapped signatures pass; where the padding
     * sits is not checked.
     */
    private val signaturePattern = Regex("^[A-Za-z0-9+/=\\r\\n]+$")

    fun parse(raw: String): ReleaseCatalog {
        val root = JSONObject(raw)
        // Only schema version 1 is accepted; any other value, or a missing key, aborts parsing.
        require(root.getInt("schemaVersion") == 1) { "不支持的更新清单版本" }
        val appJson = root.getJSONObject("app")
        val appVersionCode = appJson.getInt("versionCode")
        require(appVersionCode > 0)
        val app = AppRelease(
            versionCode = appVersionCode,
            versionName = validatedVersion(appJson.getString("versionName")),
            url = validatedDownloadUrl(appJson.getString("url")),
            sha256 = validatedSha256(appJson.getString("sha256")),
            size = appJson.getLong("size").also { require(it in 1..64_000_000L) },
            notes = appJson.optString("notes").take(500),
        )
        val firmwareJson = root.getJSONArray("firmware")
        val firmware = List(firmwareJson.length()) { index ->
            val item = firmwareJson.getJSONObject(index)
            // The chip is lowercased before the allow-list check, so "ESP32C3" passes and is
            // stored as "esp32c3".
            val chip = item.getString("chip").lowercase()
            require(chip in setOf("esp32c3", "esp32c5")) { "不支持的探测器芯片" }
            val signature = item.getString("signature").trim()
            // The 80 to 256 character length is measured after trimming.
            require(signature.length in 80..256 && signature.matches(signaturePattern)) { "固件签名格式错误" }
            FirmwareRelease(
                chip = chip,
                version = validatedVersion(item.getString("version")),
                minAppVersionCode = item.getInt("minAppVersionCode").also { require(it > 0) },
                url = validatedDownloadUrl(item.getString("url")),
                sha256 = validatedSha256(item.getString("sha256")),
                size = item.getLong("size").also { require(it in 1..2_000_000L) },
                signatureBase64 = signature,
                notes = item.optString("notes").take(500),
            )
        }
        // publishedAt is optional: optString yields an empty string when it is absent, and longer
        // values are cut to 64 characters.
        return ReleaseCatalog(root.optString("publishedAt").take(64), app, firmware)
    }

    fun requireTrustedUrl(value: String): String = validatedDownloadUrl(value)

    private fun validatedVersion(value: String): String =
        value.trim().takeIf { it.length in 1..48 && it.matches(Regex("^[0-9A-Za-z._+-]+$")) }
            ?: throw IllegalArgumentException("版本号格式错误")

    private fun validatedSha256(value: String): String =
        value.trim().lowercase().takeIf { sha256Pattern.matches(it) }
            ?: throw IllegalArgumentException("SHA-256 格式错误")

    private fun validatedDownloadUrl(value: String): String {
        // The URI constructor throws URISyntaxException on malformed input, not
        // IllegalArgumentException.
        val uri = URI(value.trim())
        // A missing scheme or host comes back as null, which the equals check rejects, so relative
        // URLs fail here.
        require(uri.scheme.equals("https", true)) { "更新地址必须使用 HTTPS" }
        require(uri.host.equals(ReleaseEndpoints.TRUSTED_HOST, true)) { "更新地址不是玄镜官方域名" }
        // Port -1 means no port was given, and an explicit 443 is also allowed. Any user-info is
        // refused.
        require((uri.userInfo == null && (uri.port == -1 || uri.port == 443))) { "更新地址格式错误" }
        require(uri.rawPath.startsWith("/releases/")) { "更新地址路径错误" }
        // Returns the normalised URI with non-ASCII characters percent-encoded, rather than the
        // input text.
        return uri.toASCIIString()
    }
}
