/*
 * Fetches a release catalog and downloads app or firmware update files into the cache directory,
 * checking size and SHA-256 before returning them. Every request goes through openTrusted, which
 * checks each URL, redirect targets included, with ReleaseCatalogParser.requireTrustedUrl and
 * makes at most four requests. fetchCatalog reads a size-capped text body and passes it to the
 * parser. downloadApp and downloadFirmware build a file name and call download, which streams into
 * a ".part" file, hashes while writing and renames it only after every check passes. Firmware also
 * returns a Base64-decoded signature whose length is checked here but which is not verified here.
 */
package com.zalvoro.camdetect

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class UpdateRepository(private val context: Context) {
    /**
     * The signature travels with the checked file for the caller to use.
     */
    data class FirmwarePayload(val file: File, val signature: ByteArray)

    fun fetchCatalog(): ReleaseCatalog {
        val connection = openTrusted(ReleaseEndpoints.CATALOG_URL)
        val text = try {
            // contentLengthLong is -1 when the server sends no length, so this check then passes
            // and the loop cap below is what bounds the read.
            require(connection.contentLengthLong <= MAX_CATALOG_BYTES) { "更新清单过大" }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each write, so the buffer never grows past MAX_CATALOG_BYTES.
                    require(output.size() + read <= MAX_CATALOG_BYTES) { "更新清单过大" }
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        } finally {
            // In finally so the connection is released even when a size check throws.
            connection.disconnect()
        }
        return ReleaseCatalogParser.parse(text)
    }

    fun downloadApp(release: AppRelease, onProgress: (Int) -> Unit): File =
        download(release.url, release.sha256, release.size, "xuanjing-app-${release.versionCode}.apk", onProgress)

    fun downloadFirmware(release: FirmwareRelease, onProgress: (Int) -> Unit): FirmwarePayload {
        val signature = try {
            Base64.decode(release.signatureBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            // Only the message is kept; the decoder's exception is not chained.
            throw IllegalArgumentException("固件签名无法解析")
        }
        // Accepts 64 to 80 bytes inclusive; both failures throw before any download starts.
        require(signature.size in 64..80) { "固件签名长度错误" }
        val file = download(
            release.url,
            release.sha256,
            release.size,
            "xuanjing-${release.chip}-${release.version}.bin",
            onProgress,
        )
        return FirmwarePayload(file, signature)
    }

    private fun download(
        url: String,
        expectedHash: String,
        expectedSize: Long,
        fileName: String,
        onProgress: (Int) -> Unit,
    ): File {
        // Checked before the cache directory is touched, so an untrusted URL fails without
        // creating any files.
        ReleaseCatalogParser.requireTrustedUrl(url)
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(directory, fileName)
        val temporary = File(directory, "$fileName.part")
        // Removes a partial file left by an earlier interrupted attempt.
        if (temporary.exists()) temporary.delete()
        try {
            val connection = openTrusted(url)
            try {
                val contentLength = connection.contentLengthLong
                // A missing (-1) or zero length is accepted; any other declared length must equal
                // the catalog size.
                require(contentLength <= 0 || contentLength == expectedSize) { "服务器文件大小与发布清单不一致" }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastProgress = -1
                connection.inputStream.use { input ->
                    FileOutputStream(temporary).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read.toLong()
                            // Checked before writing, so an oversized response stops at the first
                            // extra chunk.
                            require(downloaded <= expectedSize) { "下载文件超过预期大小" }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // For example, 1,500,000 of 6,000,000 bytes gives 25; a callback fires
                            // only when this whole percent changes.
                            val progress = ((downloaded * 100) / expectedSize).toInt().coerceIn(0, 100)
                            if (progress != lastProgress) {
                                onProgress(progress)
                                lastProgress = progress
                            }
                        }
                        // Flushes the bytes to storage before the length check and the rename.
                        output.fd.sync()
                    }
                }
                // Catches a stream that ended early; the hash is compared only after the size
                // matches.
                require(temporary.length() == expectedSize) { "下载文件不完整" }
                // Lowercase hex, compared without case so the catalog may use either case.
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                require(actualHash.equals(expectedHash, ignoreCase = true)) { "下载文件校验失败" }
            } finally {
                connection.disconnect()
            }
            // Removes an older file of the same name so the rename can put the new one in its
            // place.
            if (target.exists()) target.delete()
            require(temporary.renameTo(target)) { "无法保存更新文件" }
            // Sent even if the loop already reported 100, so callers always see completion.
            onProgress(100)
            return target
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
    }

    private fun openTrusted(initialUrl: String): HttpURLConnection {
        var currentUrl = ReleaseCatalogParser.requireTrustedUrl(initialUrl)
        repeat(4) {
            val connection = URL(currentUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // Redirects are followed by hand so each Location is checked before it is requested.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json, application/octet-stream")
            connection.setRequestProperty("User-Agent", "XuanjingPrivacyGuard/${BuildConfig.VERSION_NAME}")
            // Reading responseCode sends the request.
            val code = connection.responseCode
            if (code in 200..299) return connection
            if (code !in setOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308,
                )
            ) {
                connection.disconnect()
                error("更新服务器返回错误：$code")
            }
            val location = connection.getHeaderField("Location") ?: error("更新服务器跳转地址为空")
            // Resolves Location against the current URL, so a relative path such as "/a.bin"
            // works.
            val redirected = URL(URL(currentUrl), location).toString()
            connection.disconnect()
            currentUrl = ReleaseCatalogParser.requireTrustedUrl(redirected)
        }
        // Reached when the fourth response is still a redirect.
        error("更新服务器跳转次数过多")
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 20_000
        private const val MAX_CATALOG_BYTES = 256 * 1024
    }
}
