package com.zalvoro.camdetect

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import com.zalvoro.camdetect.stubs.DetectorStandIn
import com.zalvoro.camdetect.stubs.Host
import com.zalvoro.camdetect.stubs.WakeUpSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SentinelGuardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The platform Bluetooth adapter, used to find the pending scan and to build remote devices
     * for scan results.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun install() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        Host.reset()
        DetectorStandIn.install()
    }

    @After
    fun stopTheGuard() {
        SentinelMonitorService.setEnabled(app, false)
        Host.sync()
        DetectorStandIn.uninstall()
    }

    private fun openApp() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.sync() }

    private fun connected() = SentinelMonitorService.latestSnapshot().connected

    /**
     * Only notifications on the sentinel_alerts channel count as alerts.
     */
    private fun alerts() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.filter { it.channelId == "sentinel_alerts" }

    private fun guardStarts() = Host.startedIntents.count { it.component?.className == SentinelMonitorService::class.java.name }

    /**
     * The presence scan is the active LE scan that reports through a PendingIntent instead of a
     * callback.
     */
    private fun presenceScan() = shadowOf(adapter.bluetoothLeScanner).activeScans.firstOrNull { it.pendingIntent() != null }

    private fun sentinel(vararg words: String) = DetectorStandIn.command("sentinel", words.toList())

    @Test
    fun guardAlertsOnceForANewNearbyEventAndKeepsTheDetectorConnected() {
        val activity = openApp()
        activity.sentinelEnabled.performClick()
        // With nothing bound, the guard's first connection binds the detector.
        assertTrue(Host.until(30_000) { connected() && activity.sentinelFooter.text.toString() == "探测器已连接 · 1A2B" })
        assertEquals(DetectorStandIn.ADDRESS, SentinelMonitorService.boundAddress(app))

        // A nearby active event alerts; a far one, newer, is not eligible.
        sentinel("event", "6", "-50", "active", "305419896")
        sentinel("event", "11", "-75", "active")
        // Exactly one alert appears, for channel 6 at -50; the channel 11 event at -75 only counts
        // toward the two active signals in the title.
        assertTrue(Host.until(15_000) { alerts().isNotEmpty() })
        assertTrue(alerts().single().extras.getCharSequence("android.text").toString().startsWith("信道 6，"))
        assertTrue(Host.until(5_000) { activity.sentinelStateTitle.text.toString() == "守护中 · 发现 2 个活动信号" })

        // Lost: a presence scan waits for the detector; back: the same history alerts no more.
        DetectorStandIn.setPower(false)
        // Powering the detector off drops the connection and registers the presence scan in its
        // place.
        assertTrue(Host.until(15_000) { !connected() && presenceScan() != null })
        assertTrue(Host.until(3_000) { activity.sentinelFooter.text.toString() == "等待探测器连接 · 1A2B" })
        // The system fires that scan's PendingIntent: SentinelPresenceReceiver wakes the guard.
        val before = guardStarts()
        WakeUpSystem.presence(null)
        // Firing the scan produces exactly one more start intent for the guard.
        assertTrue(Host.until(3_000) { guardStarts() == before + 1 })
        DetectorStandIn.setPower(true)
        // Reconnecting cancels the presence scan.
        assertTrue(Host.until(30_000) { connected() && presenceScan() == null })
        // Three seconds after reconnecting there is still one alert, so events already alerted on
        // are remembered across the loss.
        Host.pass(3_000)
        assertEquals(1, alerts().size)

        // An ended event does not alert; a new nearby one does.
        sentinel("event", "6", "-50", "ended", "305419896")
        // The ending of the 305419896 event adds no alert, and the new token 42 at -58 on channel
        // 1 adds the second.
        sentinel("event", "1", "-58", "active", "42")
        assertTrue(Host.until(15_000) { alerts().size == 2 })

        activity.sentinelEnabled.performClick()
        Host.sync()
        // Turning the guard off stops the service outright.
        assertNull(Host.service(SentinelMonitorService::class.java.name))
        assertEquals("守护未开启", activity.sentinelStateTitle.text.toString())
    }

    @Test
    fun companionPresenceWakesTheGuardAndRebindingBindsAnew() {
        val activity = openApp()
        activity.sentinelEnabled.performClick()
        assertTrue(Host.until(30_000) { connected() })
        // allowAssociation returns a status string; one starting with associated means the bound
        // detector is now the companion association.
        assertTrue(WakeUpSystem.allowAssociation().startsWith("associated"))
        assertEquals(DetectorStandIn.ADDRESS, CompanionGuard.associatedAddress(app))

        // The system binds ZalvoroCompanionService (a wake) and tells it the detector appeared.
        val before = guardStarts()
        WakeUpSystem.companionAppear()
        Host.sync()
        // The appear event counts twice: once for the bind and once for the report of presence.
        assertEquals(before + 2, guardStarts())
        WakeUpSystem.companionAway()

        activity.btnRebindDetector.performClick()
        // Rebinding clears both the guard's binding and the companion association, so a companion
        // appear now has nothing to report.
        assertNull(SentinelMonitorService.boundAddress(app))
        assertNull(CompanionGuard.associatedAddress(app))
        assertEquals("no detector is associated", WakeUpSystem.companionAppear())
        // The guard drops the old binding's connection and binds the next detector it finds.
        assertTrue(Host.until(30_000) { SentinelMonitorService.boundAddress(app) != null && connected() })
        assertTrue(WakeUpSystem.allowAssociation().startsWith("associated"))

        // Turned off, the guard is not woken.
        activity.sentinelEnabled.performClick()
        Host.sync()
        val off = guardStarts()
        WakeUpSystem.companionAppear()
        Host.sync()
        // A disabled guard ignores companion presence and is not started at all.
        assertEquals(off, guardStarts())
        WakeUpSystem.companionAway()
    }

    @Test
    fun presenceBroadcastWakesTheGuardOnlyForTheBoundDetectorWithoutAnError() {
        // Enables and binds without any activity, so the receiver's decisions rest only on this
        // stored state.
        SentinelMonitorService.setEnabled(app, true)
        SentinelMonitorService.bindIfUnbound(app, DetectorStandIn.ADDRESS)
        // Drains Robolectric's queue of started services and counts them, so each call leaves the
        // queue empty.
        fun starts(): Int = generateSequence { shadowOf(app).nextStartedService }.count()
        fun broadcast(address: String?, error: Int? = null): Int {
            val intent = Intent(SentinelMonitorService.ACTION_DETECTOR_PRESENT)
            error?.let { intent.putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, it) }
            val results = listOfNotNull(address?.let { ScanResult(adapter.getRemoteDevice(it), null, -60, 0L) })
            intent.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ArrayList(results))
            // Draining first means only the starts caused by this broadcast are counted.
            starts()
            SentinelPresenceReceiver().onReceive(app, intent)
            return starts()
        }
        // A result for the bound address, and a broadcast with no results, each start the guard
        // once; an error code, another address or a disabled guard start nothing.
        assertEquals(1, broadcast(DetectorStandIn.ADDRESS))
        assertEquals(1, broadcast(null))
        assertEquals(0, broadcast(DetectorStandIn.ADDRESS, error = 2))
        assertEquals(0, broadcast("00:11:22:33:44:55"))
        SentinelMonitorService.setEnabled(app, false)
        assertEquals(0, broadcast(DetectorStandIn.ADDRESS))
    }
}
