package com.zalvoro.camdetect

import android.Manifest
import com.zalvoro.camdetect.stubs.DetectorStandIn
import com.zalvoro.camdetect.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SentinelLocateTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        SentinelMonitorService.setEnabled(app, false)
        Host.sync()
        DetectorStandIn.uninstall()
    }

    private fun sentinel(vararg words: String) = DetectorStandIn.command("sentinel", words.toList())

    @Test
    fun locatesTheGuardsTargetsInTurnAndReportsASilentOneGone() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
        )
        Host.reset()
        DetectorStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun status() = activity.status.text.toString()

        // Off, the guard sees nothing; on, it has seen nothing yet.
        activity.btnSentinelLocate.performClick()
        // With the guard off, the status asks for the 24-hour guard to be turned on first.
        assertEquals("请先开启 24 小时守护", status())
        activity.sentinelEnabled.performClick()
        assertTrue(Host.until(30_000) { SentinelMonitorService.latestSnapshot().connected })
        activity.btnSentinelLocate.performClick()
        // Connected but with no events yet, the guard has nothing to locate.
        assertEquals("守护暂未发现可定位的活动信号", status())

        // Two active sources with tokens, the camera's the newest, and one without a token.
        sentinel("event", "11", "-60", "active", "202")
        sentinel("event", "6", "-50", "active", "101")
        sentinel("event", "1", "-55", "active")
        // Waits until the guard's snapshot holds all three events before locating.
        assertTrue(Host.until(15_000) { SentinelMonitorService.latestSnapshot().events.size == 3 })
        activity.btnSentinelLocate.performClick()
        val seen = HashSet<String>()
        assertTrue(Host.until(15_000) {
            seen += status()
            activity.targetText.text.startsWith("目标 1 · ch6")
        })
        // Only the two events with tokens become targets, so the count reads 1/2 and the tokenless
        // channel 1 event is left out.
        assertTrue(seen.contains("正在连接设备 1/2…"))
        assertEquals("正在定位设备 1/2", status())
        // The switch button is enabled with a second target pending.
        assertTrue(activity.btnSwitchTarget.isEnabled)

        // Nothing sends on channel 11: while its event is active the detector does not confirm the
        // source absent; once the event has ended, it is reported gone.
        activity.btnSwitchTarget.performClick()
        assertTrue(Host.until(5_000) { status() == "正在定位设备 2/2" })
        // While that event is active, the search ends on the ordinary no-target status and does
        // not report the source gone.
        assertTrue(Host.until(15_000) { status() == "暂未发现可定位目标" })
        sentinel("event", "11", "-60", "ended", "202")
        // Two switches land on target 2 again, as the final status shows.
        activity.btnSwitchTarget.performClick()
        activity.btnSwitchTarget.performClick()
        assertTrue(Host.until(15_000) { status() == "设备 2/2 已消失" })
        assertEquals("探测器已确认该信号源不在", activity.trendText.text.toString())

        // A detector that has forgotten the source refuses to select it.
        sentinel("clear")
        activity.btnSwitchTarget.performClick()
        // The refusal tells the user to upgrade the detector firmware and try again.
        assertTrue(Host.until(10_000) { status() == "无法切换目标，请升级探测器固件后重试" })
        assertEquals("目标切换失败", activity.trendText.text.toString())

        // A plain locate has no sentinel target pending.
        activity.btnLocate.performClick()
        // A plain locate leaves switching disabled, and the second click stops it.
        assertFalse(activity.btnSwitchTarget.isEnabled)
        activity.btnLocate.performClick()
    }
}
