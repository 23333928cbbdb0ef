/*
 * Runs the whole transfer synchronously on the caller's thread: one begin frame, the data frames
 * in offset order, then one end frame, each written through BleSource.writeOta. check turns any
 * write that returns false into an IllegalStateException, so the caller sees a single exception
 * and no partial success. Progress is reported after every chunk, computed by OtaTransferPolicy
 * from the bytes sent so far and the elapsed time.
 */
package com.zalvoro.camdetect

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Sends a firmware image to the connected detector: begin on CHR_OTA_CTRL (0x01, the size as u32 LE,
 * the SHA-256, the version text), the chunks on CHR_OTA_DATA (the offset as u32 LE, then at most
 * OtaTransferPolicy.chunkPayloadSize bytes for the negotiated MTU), and end (0x02). The detector
 * checks size and SHA-256 and reboots, into the new version only when both match.
 */
class FirmwareTransfer(private val source: BleSource) {
    /** [onProgress] gets the visible percentage and the seconds left, once those can be estimated. */
    fun send(image: ByteArray, version: String, onProgress: (Int, Long?) -> Unit) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(image)
        val versionBytes = version.toByteArray(Charsets.UTF_8)
        // Example: a 5-byte version text gives 1 + 4 + 32 + 5 = 42 bytes, because a SHA-256 digest
        // is always 32 bytes.
        val begin = ByteBuffer.allocate(1 + 4 + sha256.size + versionBytes.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(BEGIN).putInt(image.size).put(sha256).put(versionBytes).array()
        check(source.writeOta(BleSource.CHR_OTA_CTRL, begin)) { "探测器没有响应固件更新请求" }
        val chunkSize = OtaTransferPolicy.chunkPayloadSize(source.negotiatedMtu())
        val started = SystemClock.elapsedRealtime()
        // A 1000-byte image sent in 240-byte chunks goes out at offsets 0, 240, 480, 720 and 960,
        // and the last chunk holds 40 bytes; an empty image sends no data frame, only begin and
        // end.
        for (offset in image.indices step chunkSize) {
            val length = minOf(chunkSize, image.size - offset)
            val chunk = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(offset).put(image, offset, length).array()
            check(source.writeOta(BleSource.CHR_OTA_DATA, chunk)) { "固件传输中断（已发送 $offset 字节）" }
            // Counts the bytes of the chunk just written, so the last callback reports the full
            // image size.
            val sent = (offset + length).toLong()
            val elapsedMs = SystemClock.elapsedRealtime() - started
            onProgress(
                OtaTransferPolicy.visibleTransferProgress(sent, image.size.toLong()),
                OtaTransferPolicy.estimatedRemainingSeconds(sent, image.size.toLong(), elapsedMs),
            )
        }
        check(source.writeOta(BleSource.CHR_OTA_CTRL, byteArrayOf(END))) { "探测器没有确认固件传输结束" }
    }

    private companion object {
        const val BEGIN: Byte = 1
        const val END: Byte = 2
    }
}
