/*
 * Decodes little-endian event and status packets into data classes and builds six-byte target
 * commands. Each decoder checks a marker byte and a minimum length, and returns null for any
 * packet it rejects. It then infers a protocol version from the version byte, the flag bits and
 * optional tail bytes, so shorter packets still decode and fields they lack get default values.
 */
package com.zalvoro.camdetect

object SentinelProtocol {
    const val EVENT_MARKER = 0xfe
    const val STATUS_MARKER = 0xfd
    const val CURRENT_VERSION = 3

    data class EventPayload(
        val protocolVersion: Int,
        val id: Long,
        val active: Boolean,
        val clockValid: Boolean,
        val interrupted: Boolean,
        val channel: Int,
        val startSeconds: Long,
        val endSeconds: Long,
        val peakKbps: Int,
        val peakRssiDbm: Int,
        val sourceToken: Long?,
        val trafficProfile: Int,
        val roleFilterSchema: Int,
        val evidenceProfile: Int,
    )

    data class StatusPayload(
        val protocolVersion: Int,
        val clockValid: Boolean,
        val bootId: Long,
        val uptimeSeconds: Long,
        val eventCount: Int,
        val activeCount: Int,
        val scanCycleMs: Int,
        val roleFilterEnabled: Boolean,
        val dualBandEnabled: Boolean,
        val absenceConfirmationEnabled: Boolean,
    )

    /**
     * Layout: marker, version, flags, channel, id at 4, start and end seconds at 8 and 12, peak
     * rate at 16, and signed RSSI at 18. Byte 19 equal to 2 also marks a token tail, so a 24-byte
     * packet with version byte 1 decodes as version 2.
     */
    fun decodeEvent(packet: ByteArray): EventPayload? {
        val hasV2Tail = packet.size >= 24 &&
            (packet.u8(1) >= 2 || packet.u8(19) == 2)
        if (packet.size < 20 || packet.u8(0) != EVENT_MARKER ||
            packet.u8(1) < 1 || (packet.u8(1) >= 2 && !hasV2Tail)) {
            return null
        }
        /**
         * Only byte 27 being 3, in a packet of at least 28 bytes, selects version 3; without it
         * the three profile bytes read as 0.
         */
        val hasV3Tail = packet.size >= 28 && packet.u8(27) == 3
        val protocolVersion = if (hasV3Tail) 3 else if (hasV2Tail) 2 else 1
        /**
         * Flag bits 1, 2 and 4 give active, clockValid and interrupted. Byte 18 is sign-extended,
         * so 0xC4 becomes -60, and a zero token becomes null.
         */
        val flags = packet.u8(2)
        return EventPayload(
            protocolVersion = protocolVersion,
            id = packet.u32(4),
            active = flags and 1 != 0,
            clockValid = flags and 2 != 0,
            interrupted = flags and 4 != 0,
            channel = packet.u8(3),
            startSeconds = packet.u32(8),
            endSeconds = packet.u32(12),
            peakKbps = packet.u16(16),
            peakRssiDbm = packet[18].toInt(),
            sourceToken = if (hasV2Tail) packet.u32(20).takeIf { it != 0L } else null,
            trafficProfile = if (hasV3Tail) packet.u8(24) else 0,
            roleFilterSchema = if (hasV3Tail) packet.u8(25) else 0,
            evidenceProfile = if (hasV3Tail) packet.u8(26) else 0,
        )
    }

    /**
     * Needs 16 bytes. Any nonzero byte 3 counts as a valid clock, and the counts at 12 and 13 are
     * single bytes, so they top out at 255.
     */
    fun decodeStatus(packet: ByteArray): StatusPayload? {
        if (packet.size < 16 || packet.u8(0) != STATUS_MARKER ||
            packet.u8(1) < 1) return null
        val flags = packet.u8(2)
        // Flag bit 4 both enables the role filter and forces version 3, even when the version byte
        // is 1.
        val roleSupport = flags and 4 != 0
        return StatusPayload(
            protocolVersion = when {
                roleSupport -> 3
                packet.u8(1) >= 2 || flags and 2 != 0 -> 2
                else -> 1
            },
            clockValid = packet[3].toInt() != 0,
            bootId = packet.u32(4),
            uptimeSeconds = packet.u32(8),
            eventCount = packet.u8(12),
            activeCount = packet.u8(13),
            scanCycleMs = packet.u16(14),
            roleFilterEnabled = roleSupport,
            dualBandEnabled = flags and 8 != 0,
            absenceConfirmationEnabled = flags and 16 != 0,
        )
    }

    fun targetSelectionCommand(channel: Int, sourceToken: Long): ByteArray =
        targetCommand(162, channel, sourceToken)

    fun targetAbsenceCommand(channel: Int, sourceToken: Long): ByteArray =
        targetCommand(163, channel, sourceToken)

    /**
     * Produces the command byte, the channel byte, then the token least significant byte first:
     * command 162, channel 6 and token 0x12345678 give 162, 6, 0x78, 0x56, 0x34, 0x12.
     */
    private fun targetCommand(
        command: Int,
        channel: Int,
        sourceToken: Long,
    ): ByteArray {
        require(WifiChannelPlan.isSupportedChannel(channel)) {
            "Wi-Fi channel is outside the supported CN channel plan"
        }
        // A zero token, or one wider than 32 bits, throws IllegalArgumentException.
        require(sourceToken in 1L..0xffff_ffffL) {
            "source token must be uint32 and non-zero"
        }
        return byteArrayOf(
            command.toByte(),
            channel.toByte(),
            sourceToken.toByte(),
            (sourceToken ushr 8).toByte(),
            (sourceToken ushr 16).toByte(),
            (sourceToken ushr 24).toByte(),
        )
    }

    /**
     * Masks off sign extension so each byte reads as 0..255 and compares directly with the 0xfe
     * and 0xfd markers.
     */
    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xff

    private fun ByteArray.u16(offset: Int): Int =
        u8(offset) or (u8(offset + 1) shl 8)

    /**
     * Returns Long so a set top bit stays positive: bytes 01 00 00 80 give 2147483649.
     */
    private fun ByteArray.u32(offset: Int): Long =
        u8(offset).toLong() or
            (u8(offset + 1).toLong() shl 8) or
            (u8(offset + 2).toLong() shl 16) or
            (u8(offset + 3).toLong() shl 24)
}
