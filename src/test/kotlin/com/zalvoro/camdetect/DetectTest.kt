package com.zalvoro.camdetect

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraManager
import com.zalvoro.camdetect.stubs.DetectorStandIn
import com.zalvoro.camdetect.stubs.Host
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The torch verification run (btnDetect) on the detector stand-in, in real time. */
@RunWith(RobolectricTestRunner::class)
class DetectTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA,
        )
        Host.reset()
        DetectorStandIn.install()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() {
        activity.source?.stop()
        DetectorStandIn.uninstall()
    }

    private fun status() = activity.status.text.toString()
    private fun result() = activity.result.text.toString()
    private fun r() = Regex("r = ([+-][0-9.]+)").find(result())!!.groupValues[1].toDouble()

    private fun torchOn() = shadowOf(
        activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager,
    ).getTorchMode(DetectorStandIn.TORCH_CAMERA_ID)

    /** Runs the system until the detection worker has ended and its last update is shown. */
    private fun awaitEnd() = assertTrue(Host.until(120_000) { !activity.detectionWorkerActive })

    private fun clickUntilTorchOn() {
        activity.btnDetect.performClick()
        assertTrue(status(), Host.until(60_000) { torchOn() })
    }

    @Test
    fun findsTheCameraFacingTheTorchAndNoResponseWhenItFacesAway() {
        activity.btnDetect.performClick()
        assertTrue(activity.rootScroll.keepScreenOn)
        assertFalse(activity.btnLocate.isEnabled)
        awaitEnd()
        assertTrue(status(), status().startsWith("检测完成"))
        assertTrue(result(), result().startsWith("✅"))
        assertTrue(result(), r() >= 0.75 && result().contains("p = 0.00"))
        assertFalse(torchOn())
        assertFalse(activity.rootScroll.keepScreenOn)
        assertEquals("手电确认", activity.btnDetect.text.toString())
        assertTrue(activity.btnLocate.isEnabled)

        // The second run keeps the channel found by the first. The analysis itself may still read
        // noise as a weak response, so only the finished result and its small r are checked.
        DetectorStandIn.scene.camera.facingTorch = false
        activity.btnDetect.performClick()
        awaitEnd()
        assertTrue(status(), status().startsWith("快速筛查完成") || status().startsWith("检测完成"))
        assertFalse(result(), result().contains("强证据"))
        assertTrue(result(), abs(r()) < 0.5)
    }

    @Test
    fun failuresCancelAndStreamGapsEndWithoutAVerdict() {
        // A locate still preparing hands the button over; the detector is off.
        DetectorStandIn.setPower(false)
        activity.preparing = true
        val locate = activity.locateGeneration.get()
        activity.btnDetect.performClick()
        assertTrue(Host.until(2_000) { activity.detectionWorkerActive })
        assertFalse(activity.preparing)
        assertEquals(locate + 1, activity.locateGeneration.get())
        awaitEnd()
        assertEquals("连不上探测器（硬件已上电？蓝牙已开启并授权？）", status())
        assertTrue(result(), result().startsWith("⚪【未完成】连不上探测器"))

        // Every table is truncated, so the channel search finds nothing it can trust.
        DetectorStandIn.setPower(true)
        DetectorStandIn.scene.crowded = true
        activity.btnDetect.performClick()
        awaitEnd()
        assertEquals("探测器数据表不完整，不能可靠选择验证目标；请减少附近其他无线活动后重试", status())
        DetectorStandIn.scene.crowded = false

        // Pressed again mid-run: cancelled, torch off, the button ready for a new run.
        clickUntilTorchOn()
        activity.btnDetect.performClick()
        assertEquals("手电验证已取消，本轮未输出结论", status())
        assertEquals("手电确认", activity.btnDetect.text.toString())
        assertTrue(Host.until(3_000) { !torchOn() })
        Host.pass(1_500)
        assertEquals("⚪【已取消】本轮未完成，未输出检测结论。", result())

        // The camera stops sending for a moment: torch off, the same target resumes, no verdict.
        clickUntilTorchOn()
        DetectorStandIn.scene.camera.on = false
        assertTrue(Host.until(3_000) { status().startsWith("目标数据已中断、手电已关闭") })
        assertFalse(torchOn())
        DetectorStandIn.scene.camera.on = true
        awaitEnd()
        assertTrue(status(), status().startsWith("本轮无结论：同一目标数据已恢复"))

        // Truncated tables mid-run are a hole in the data.
        clickUntilTorchOn()
        DetectorStandIn.scene.crowded = true
        awaitEnd()
        assertEquals("检测数据出现缺口，已立即关闭手电；本轮不会输出结论。", status())
        DetectorStandIn.scene.crowded = false

        // The detector goes away mid-run and does not come back within the grace time.
        clickUntilTorchOn()
        DetectorStandIn.setPower(false)
        awaitEnd()
        assertEquals("本轮无结论：目标数据未稳定恢复；请重新连接或重新搜索后再检测。", status())
        assertFalse(torchOn())
        assertTrue(result(), result().startsWith("⚪【未完成】"))
    }
}
