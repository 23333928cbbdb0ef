/*
 * Computes OTA firmware chunk sizes and the progress, speed and remaining-time values shown during
 * a transfer.
 */
package com.zalvoro.camdetect

object OtaTransferPolicy {
    private const val ATT_AND_OFFSET_OVERHEAD_BYTES = 7
    private const val MAX_FIRMWARE_PAYLOAD_BYTES = 252

    /**
     * MTU 23 gives 16 bytes; MTU 517 gives 510, capped to 252; an MTU of 7 or below gives 1.
     */
    fun chunkPayloadSize(negotiatedMtu: Int): Int =
        (negotiatedMtu - ATT_AND_OFFSET_OVERHEAD_BYTES)
            .coerceIn(1, MAX_FIRMWARE_PAYLOAD_BYTES)

    fun visibleTransferProgress(sentBytes: Long, totalBytes: Long): Int {
        // Capped at 99, so this never reports 100.
        if (totalBytes <= 0L) return 0
        return ((sentBytes.coerceAtLeast(0L) * 100L) / totalBytes)
            .toInt()
            .coerceIn(0, 99)
    }

    fun averageBytesPerSecond(sentBytes: Long, elapsedMs: Long): Long {
        if (sentBytes <= 0L || elapsedMs <= 0L) return 0L
        return (sentBytes * 1_000L / elapsedMs).coerceAtLeast(1L)
    }

    fun estimatedRemainingSeconds(sentBytes: Long, totalBytes: Long, elapsedMs: Long): Long? {
        // Null for the first two seconds.
        if (elapsedMs < 2_000L) return null
        val averageSpeed = averageBytesPerSecond(sentBytes, elapsedMs)
        if (averageSpeed <= 0L || totalBytes <= sentBytes) return null
        // Rounds up: 1,000 bytes left at 300 B/s gives (1000 + 299) / 300 = 4 seconds.
        return ((totalBytes - sentBytes + averageSpeed - 1L) / averageSpeed).coerceAtLeast(1L)
    }
}
