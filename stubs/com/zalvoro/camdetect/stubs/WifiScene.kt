/*
 * Noise comes from a Random with a fixed seed, so the same sequence of calls gives the same byte
 * counts and RSSI values in every run.
 */
package com.zalvoro.camdetect.stubs

import java.util.Random

/**
 * Stand-in for the Wi-Fi world that the detector board sniffs: a camera whose upload rate rises
 * while the phone's torch lights it (when it faces the torch), another device with little traffic,
 * a second camera that can be switched on, and, when crowded, more devices than one table packet
 * holds. Byte counters grow with the clock.
 */
class WifiScene {
    class Station(
        val mac: ByteArray,
        @Volatile var channel: Int,
        @Volatile var rssiDbm: Int,
        private val baseKbps: Double,
        private val litKbps: Double,
    ) {
        @Volatile var on = true
        @Volatile var facingTorch = true
        var cumBytes = 0L
            private set

        fun advance(dtMs: Long, lit: Boolean, random: Random) {
            if (!on) return
            val kbps = baseKbps + if (lit && facingTorch) litKbps else 0.0
            val bytes = kbps * 1000.0 / 8.0 * dtMs / 1000.0 * (1.0 + 0.15 * random.nextGaussian())
            cumBytes += bytes.toLong().coerceAtLeast(0L)
        }
    }

    private val random = Random(7)
    val camera = Station(mac(0x3C, 0x84, 0x6A, 0x10, 0x20, 0x30), 6, -55, 300.0, 600.0)
    val other = Station(mac(0xA0, 0xB1, 0xC2, 0xD3, 0xE4, 0xF5), 6, -68, 6.0, 0.0)
    val secondCamera = Station(mac(0x3C, 0x84, 0x6A, 0x10, 0x20, 0x31), 6, -64, 300.0, 600.0).apply { on = false }
    private val crowd = List(24) { Station(mac(0x02, 0, 0, 0, 0, it), 6, -80, 4.0, 0.0) }
    @Volatile var crowded = false

    /** The torch states of the last seconds: a camera's encoder follows light with a short lag. */
    private val torchHistory = ArrayDeque<Pair<Long, Boolean>>()

    fun advance(nowMs: Long, dtMs: Long, torchOn: Boolean) {
        torchHistory.addLast(nowMs to torchOn)
        while (torchHistory.size > 1 && torchHistory.first().first < nowMs - 2_000L) torchHistory.removeFirst()
        val lit = torchHistory.lastOrNull { it.first <= nowMs - RESPONSE_LAG_MS }?.second ?: false
        for (station in stations()) station.advance(dtMs, lit, random)
    }

    private fun stations(): List<Station> = listOf(camera, other, secondCamera) + if (crowded) crowd else emptyList()

    /** The stations on [channel] as the board reports them: MAC, cumulative bytes, RSSI with noise. */
    fun table(channel: Int): List<Triple<ByteArray, Long, Int>> = stations()
        .filter { it.on && it.channel == channel }
        .map { Triple(it.mac, it.cumBytes, it.rssiDbm + random.nextInt(3) - 1) }

    companion object {
        const val RESPONSE_LAG_MS = 500L

        fun mac(vararg bytes: Int) = ByteArray(6) { bytes[it].toByte() }
    }
}
