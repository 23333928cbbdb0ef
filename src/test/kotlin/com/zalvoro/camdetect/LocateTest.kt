package com.zalvoro.camdetect

import android.Manifest
import com.zalvoro.camdetect.stubs.DetectorStandIn
import com.zalvoro.camdetect.stubs.Host
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref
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
class LocateTest {
    @After
    fun tearDown() = DetectorStandIn.uninstall()

    /**
     * Grants the Bluetooth and camera permissions before building the activity, so it is created
     * with them already held.
     */
    private fun start(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
        )
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Pulls the number from the distance label; the test fails if the label shows no figure in
     * metres.
     */
    private fun distance(activity: MainActivity): Double =
        Regex("约 ([0-9.]+) 米").find(activity.distanceText.text)!!.groupValues[1].toDouble()

    private fun camera(vararg words: String) = DetectorStandIn.command("camera", words.toList())

    @Test
    fun locatesCalibratesAndFollowsTheCameraThroughTheApp() {
        Host.reset()
        DetectorStandIn.install()
        val activity = start()
        // A faint camera on channel 11: the search finds its traffic, but no target passes the gate.
        camera("channel", "11")
        // Channel 11 at 10 m is too faint for the target gate.
        camera("distance", "10")
        activity.btnLocate.performClick()
        assertEquals("停止定位", activity.btnLocate.text.toString())
        val seen = HashSet<String>()
        // Records every status seen while polling, so short-lived progress labels can be checked
        // afterwards.
        assertTrue(Host.until(90_000) {
            seen += activity.status.text.toString()
            activity.status.text.toString() == "暂未发现可定位目标"
        })
        // The search reached the last of its 26 steps before giving up.
        assertTrue(seen.contains("正在搜索 26/26"))
        assertEquals("开始定位", activity.btnLocate.text.toString())

        // Near, the camera is followed at once on the channel the detector is on.
        camera("distance", "1")
        activity.btnLocate.performClick()
        // Calibrate is enabled once a target is being followed.
        assertTrue(Host.until(20_000) { activity.btnCalibrate.isEnabled })
        assertEquals("已找到目标", activity.status.text.toString())
        assertEquals("实验性距离参考：未标定", activity.distanceText.text.toString())
        assertTrue(activity.targetText.text.startsWith("目标 1 · ch11"))

        // Choosing the target anew spoils a capture; a steady one gives the 1 m point.
        activity.btnCalibrate.performClick()
        Host.pass(1_000)
        // Retargeting one second into the capture makes it fail with the target-switch message.
        // The capture must then start again from the 1 m point.
        activity.btnRetarget.performClick()
        assertTrue(Host.until(10_000) { activity.status.text.startsWith("标定失败") })
        assertEquals("标定失败：采集中目标发生切换，请重新从 1 米点开始", activity.status.text.toString())
        assertTrue(Host.until(10_000) { activity.btnCalibrate.isEnabled })
        Host.pass(1_500)
        activity.btnCalibrate.performClick()
        assertTrue(Host.until(10_000) { activity.calibrationText.text.contains("待标定 3 米") })
        assertEquals("标定 3 米", activity.btnCalibrate.text.toString())
        // Kept to compare the bar at 3 m, and again back at 1 m.
        val signalAtOneMeter = activity.signalBar.progress

        camera("distance", "3")
        // Gives the reading 2.5 s to follow the move before the 3 m capture.
        Host.pass(2_500)
        assertTrue(Host.until(5_000) { activity.btnCalibrate.isEnabled })
        activity.btnCalibrate.performClick()
        assertTrue(Host.until(10_000) { activity.calibrationText.text.contains("衰减指数") })
        assertTrue(activity.status.text.startsWith("标定完成"))
        Host.pass(500)
        // With the calibration in place, 3 m reads between 2.3 and 3.9 m, and the bar drops more
        // than 10 below its 1 m value.
        assertTrue(distance(activity) in 2.3..3.9)
        assertTrue(activity.signalBar.progress < signalAtOneMeter - 10)

        // Nearer again: a stronger signal and a shorter distance.
        camera("distance", "1")
        Host.pass(3_000)
        // Back at 1 m, the distance reads 0.7 to 1.4 m and the bar is within 5 of where it was.
        assertTrue(distance(activity) in 0.7..1.4)
        assertTrue(activity.signalBar.progress > signalAtOneMeter - 5)

        // A camera that stops sending leaves stale samples: the last reading is held, calibrate is off.
        camera("off")
        assertTrue(Host.until(5_000) { activity.distanceText.text.toString() == "等待信号刷新" })
        assertFalse(activity.btnCalibrate.isEnabled)

        // Clicking locate while it runs stops it.
        activity.btnLocate.performClick()
        assertEquals("定位已停止", activity.status.text.toString())
        assertEquals("开始定位", activity.btnLocate.text.toString())

        // The calibration survives a restart of the app; with the detector off the connect fails.
        val restarted = start()
        assertTrue(restarted.calibrationText.text.contains("衰减指数"))
        // With the detector off, locate still ends on the no-target status and leaves the button
        // ready to run again.
        DetectorStandIn.command("detector", listOf("off"))
        restarted.btnLocate.performClick()
        assertTrue(Host.until(20_000) { restarted.status.text.toString() == "暂未发现可定位目标" })
        assertEquals("开始定位", restarted.btnLocate.text.toString())
        assertTrue(restarted.btnLocate.isEnabled)
    }

    @Test
    fun scoresAScannedChannelByTheBytesSentDuringItsDwell() {
        Host.reset()
        DetectorStandIn.install()
        // BleSource is used directly, with no locate session, so only its own scan logic is
        // measured.
        val source = BleSource(start(), DetectorStandIn.ADDRESS)
        val scores = CopyOnWriteArrayList<Double>()
        // The camera sends for a while, goes quiet and comes back during channel 6's dwell: its
        // earlier bytes are not the dwell's.
        Host.pass(4_000)
        // The blocking connect and scan run on a worker, while the test thread moves Host time and
        // switches the camera back on.
        val worker = Thread {
            source.connect()
            camera("off")
            Thread.sleep(300)
            // The stop test ends the scan as soon as one score has arrived.
            source.scanForCamera(1_500, 6, { scores.isNotEmpty() }) { _, kbps -> scores += kbps }
        }.apply { start() }
        // The camera is turned on half a second into channel 6, after telemetry reports the
        // switch.
        assertTrue(Host.until(20_000) { source.telemetry().wifiChannel == 6 })
        Host.pass(500)
        camera("on")
        assertTrue(Host.until(10_000) { !worker.isAlive })
        // Exactly one score, under 300 kbps, so the bytes sent before the dwell were left out.
        assertTrue(scores.single() < 300.0)
    }

    @Test
    fun judgesACaptureByItsReasonsAndKeepsThePointsPerDetector() {
        // The source is handed over without connecting, and monitoring is set by hand, so each
        // verdict rests on the action's arguments and this activity state.
        val activity = start()
        SentinelMonitorService.bindIfUnbound(activity, DetectorStandIn.ADDRESS)
        val source = BleSource(activity, DetectorStandIn.ADDRESS)
        activity.source = source
        activity.monitoring = true
        // The key must be non-null once a source is set and monitoring is on; every capture below
        // is judged against it.
        val key = activity.currentCalibrationTargetKey()!!
        // Fourteen equal readings at -59.0 dBm, a sample set with no spread.
        val steady = ArrayList(List(14) { -59.0 })
        fun judge(
            values: ArrayList<Double> = steady,
            mad: Double = 0.0,
            distanceM: Double = 1.0,
            point: Double = -59.0,
            cancelled: Boolean = false,
            targetChanged: Boolean = false,
            multipleTargets: Boolean = false,
        ): String {
            // A fresh generation token marks each capture as the newest, and the capture is
            // flagged active so the action can clear it.
            val token = activity.calibrationGeneration.incrementAndGet()
            activity.calibrationCaptureActive = true
            CalibrationCaptureAction(
                activity, token, source, key, cancelled,
                Ref.BooleanRef().apply { element = targetChanged },
                Ref.BooleanRef().apply { element = multipleTargets },
                values, mad, distanceM, point,
            ).invoke()
            // Every verdict, success or failure, ends the active capture.
            assertFalse(activity.calibrationCaptureActive)
            return activity.status.text.toString()
        }

        // The checks are ordered: a cancel wins over a target switch, and a switch wins over
        // several targets.
        assertEquals("标定已取消", judge(cancelled = true, targetChanged = true))
        assertEquals("标定失败：采集中目标发生切换，请重新从 1 米点开始", judge(targetChanged = true, multipleTargets = true))
        assertEquals("标定失败：采集中出现多个活跃目标，请隔离测试环境后重试", judge(multipleTargets = true))
        // Dropping three readings leaves 11 fresh samples, reported by count as too few.
        assertEquals("标定失败：只有 11 个新鲜样本，请确认视频持续推流", judge(values = ArrayList(steady.drop(3))))
        // A MAD of 4.5 dB is rejected as too unsteady.
        assertEquals("标定失败：信号波动过大，请固定探测器位置和朝向后重试", judge(mad = 4.5))
        // With monitoring off, the action reports a change of target or connection instead of
        // storing a point.
        activity.monitoring = false
        assertEquals("标定失败：目标或连接已变化，请重新从 1 米点开始", judge())
        activity.monitoring = true
        // None of the failures above stored a point.
        assertTrue(activity.calibrationText.text.contains("未标定"))

        // A good 1 m capture is stored with its -59.0 dBm and ±0.0 spread, and the button moves on
        // to 3 m.
        judge()
        assertTrue(activity.calibrationText.text.contains("1 米 -59.0 dBm（±0.0 dB），待标定 3 米"))
        assertEquals("标定 3 米", activity.btnCalibrate.text.toString())
        // A 3 m point stronger than the 1 m one fits no path loss: the 1 m point stays.
        assertTrue(judge(distanceM = 3.0, point = -55.0).startsWith("标定失败：3 米点与 1 米点不符合"))
        assertFalse(activity.distanceCalibrated)
        // -68.5 dBm at 3 m is 9.5 dB weaker than the 1 m point. Since 10 × log10 3 ≈ 4.77, 9.5 /
        // 4.77 ≈ 1.99, the exponent checked to within 0.05. After success the button returns to 1
        // m.
        assertTrue(judge(distanceM = 3.0, point = -68.5).startsWith("标定完成"))
        assertTrue(activity.distanceCalibrated)
        assertEquals(2.0, activity.proximityEstimator.calibration.pathLossExponent, 0.05)
        assertEquals("标定 1 米", activity.btnCalibrate.text.toString())

        // A capture of an older calibration generation changes nothing and stays active.
        activity.calibrationCaptureActive = true
        CalibrationCaptureAction(
            activity, activity.calibrationGeneration.get() - 1, source, key, false,
            Ref.BooleanRef(), Ref.BooleanRef(), steady, 0.0, 1.0, -40.0,
        ).invoke()
        // The stale token is ignored entirely: the flag it would clear stays set, and both stored
        // points are unchanged.
        assertTrue(activity.calibrationCaptureActive)
        assertTrue(activity.calibrationText.text.contains("1 米 -59.0 dBm · 3 米 -68.5 dBm"))
    }

    @Test
    fun endsASearchWithoutTargetAfterFiveSecondsAndHoldsStaleSamples() {
        // Five seconds with no target is the cut-off: 4999 ms keeps searching and 5000 ms ends.
        // With targets found, this rule never ends the search, even at 60 s.
        assertFalse(LocateTargetAcquisitionPolicy.shouldFinishWithoutTarget(4_999, 0))
        assertTrue(LocateTargetAcquisitionPolicy.shouldFinishWithoutTarget(5_000, 0))
        assertFalse(LocateTargetAcquisitionPolicy.shouldFinishWithoutTarget(60_000, 2))

        val policy = LocateSignalPresentationPolicy
        // A new sample is accepted up to 1200 but not at 1201, and never when the third flag is
        // false or the last value is negative.
        assertTrue(policy.acceptsNewSample(true, true, true, 1_200))
        assertFalse(policy.acceptsNewSample(true, true, true, 1_201))
        assertFalse(policy.acceptsNewSample(true, true, false, 100))
        assertFalse(policy.acceptsNewSample(true, true, true, -1))
        // The state stays continuous up to 1500, waits for a real sample just after that, and has
        // expired by 20001; with the second flag false it is NO_READING.
        assertEquals(LocateSignalPresentationPolicy.State.CONTINUOUS, policy.state(true, true, 1_500))
        assertEquals(LocateSignalPresentationPolicy.State.WAITING_FOR_REAL_SAMPLE, policy.state(true, true, 1_501))
        assertEquals(LocateSignalPresentationPolicy.State.EXPIRED, policy.state(true, true, 20_001))
        assertEquals(LocateSignalPresentationPolicy.State.NO_READING, policy.state(true, false, 100))
    }
}
