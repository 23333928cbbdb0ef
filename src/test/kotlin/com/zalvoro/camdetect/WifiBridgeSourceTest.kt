/*
 * Plays the Wi-Fi bridge over a loopback socket. The source connects, and three lines arrive half
 * a second of Host's clock apart. The test checks which lines became samples, the last RSSI and
 * the rate, then that connecting to a closed port fails.
 */
package com.zalvoro.camdetect

import com.zalvoro.camdetect.stubs.Host
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiBridgeSourceTest {
    @Test
    fun readsTicksAndRssiFromTheBridgeAndSkipsOtherLines() {
        // Port 0 lets the system pick a free port, and the backlog of 1 holds the source's
        // connection until accept is called.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val source = WifiBridgeSource("127.0.0.1", server.localPort)
            assertEquals("Wi-Fi桥 127.0.0.1:${server.localPort}", source.getInfo())
            assertTrue(source.connect())
            server.accept().use { bridge ->
                Host.reset()
                source.start()
                val out = bridge.getOutputStream().bufferedWriter()
                for (line in listOf("1000 -61", "status ok", "13500 -52")) {
                    out.write(line + "\n")
                    out.flush()
                    Host.pass(500)
                }
                assertEquals(listOf(1000L, 13500L), source.snapshot().map { it.second })
                assertEquals(-52, source.lastRssi)
                // 12,500 bytes over about 1 s of the clock is about 100 kbps.
                assertEquals(100.0, source.instKbps(), 15.0)
                source.stop()
            }
        }
        // With nothing listening on loopback port 1, connect must answer false.
        assertFalse(WifiBridgeSource("127.0.0.1", 1).connect())
    }
}
