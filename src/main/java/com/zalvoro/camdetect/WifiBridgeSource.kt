/*
 * Reads a line-based counter stream from a TCP bridge and turns it into timestamped samples and a
 * rate. connect must succeed before start, because start returns quietly when there is no reader.
 * start runs a daemon thread that parses each line as a tick count, optionally followed by an
 * RSSI, and records samples. stop clears the flag and closes the socket, which makes a blocked
 * readLine throw and ends the thread.
 */
package com.zalvoro.camdetect

import android.os.SystemClock
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

class WifiBridgeSource(private val host: String, private val port: Int) : RateSource {
    /**
     * Pairs of (elapsed seconds, cumulative ticks), guarded by synchronized(samples).
     */
    private val samples = mutableListOf<Pair<Double, Long>>()
    private var sock: Socket? = null
    private var reader: BufferedReader? = null
    @Volatile private var running = false
    @Volatile private var lastKbps = 0.0
    /**
     * Stays -128 until a line carries a second integer field.
     */
    @Volatile var lastRssi = -128
        private set

    override fun getInfo() = "Wi-Fi桥 $host:$port"

    override fun connect(): Boolean = try {
        val s = Socket()
        // 4000 ms timeout; any failure returns false instead of throwing.
        s.connect(InetSocketAddress(host, port), 4000)
        sock = s
        reader = BufferedReader(InputStreamReader(s.getInputStream()))
        true
    } catch (e: Exception) {
        false
    }

    override fun start() {
        val r = reader ?: return
        synchronized(samples) { samples.clear() }
        running = true
        Thread {
            var prevTicks = -1L
            var prevT = 0.0
            while (running) {
                val line = try { r.readLine() } catch (e: Exception) { break } ?: break
                val parts = line.trim().split(" ")
                // Skips lines whose first token is not an integer.
                val ticks = parts.getOrNull(0)?.toLongOrNull() ?: continue
                parts.getOrNull(1)?.toIntOrNull()?.let { lastRssi = it }
                val t = SystemClock.elapsedRealtime() / 1000.0
                synchronized(samples) { samples.add(t to ticks) }
                // The t > prevT guard avoids dividing by zero when two lines arrive in the same
                // millisecond.
                if (prevTicks >= 0 && t > prevT) {
                    // For example, ticks 1000 to 3500 over 2 s gives 2500 * 8 / 2 / 1000 = 10.
                    lastKbps = (ticks - prevTicks) * 8.0 / (t - prevT) / 1000.0
                }
                prevTicks = ticks
                prevT = t
            }
        }.apply { isDaemon = true }.start()
    }

    override fun stop() {
        running = false
        try { sock?.close() } catch (_: Exception) {}
    }

    override fun snapshot(): List<Pair<Double, Long>> =
        synchronized(samples) { ArrayList(samples) }

    override fun instKbps() = lastKbps
}
