package com.zalvoro.camdetect

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.zalvoro.camdetect.stubs.DetectorStandIn
import com.zalvoro.camdetect.stubs.Host
import com.zalvoro.camdetect.stubs.UpdateServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutUpdateTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun start() {
        Host.reset()
        DetectorStandIn.install()
    }

    @After
    fun stop() {
        UpdateServerStandIn.stop()
        DetectorStandIn.uninstall()
    }

    private fun openAbout(): Dialog {
        activity.brandLogo.performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun Dialog.click(id: Int) = requireViewById<TextView>(id).performClick()

    /** Clicks [id] and runs the system until the about status holds [expected]. */
    private fun Dialog.clickUntilStatus(id: Int, expected: String): String {
        click(id)
        Host.until(30_000) { expected in text(R.id.aboutUpdateStatus) }
        return text(R.id.aboutUpdateStatus).also { assertTrue(it, expected in it) }
    }

    @Test
    fun findsTheNewerAppAndHandsItToTheInstaller() {
        UpdateServerStandIn.start(newer = true)
        val about = openAbout()
        assertEquals("APP 版本：0.36.10（60）", about.text(R.id.appVersionValue))
        assertEquals("探测器固件：未连接探测器", about.text(R.id.firmwareVersionValue))
        about.clickUntilStatus(R.id.btnCheckUpdates, "APP 有新版本 0.36.11（61）\n探测器固件有新版本 0.12.1")
        assertTrue(about.requireViewById<TextView>(R.id.btnUpdateApp).isEnabled)
        assertEquals("更新 APP 到 0.36.11", about.text(R.id.btnUpdateApp))
        assertTrue(about.requireViewById<TextView>(R.id.btnUpdateFirmware).isEnabled)
        about.clickUntilStatus(R.id.btnUpdateApp, "已下载")
        val install = Host.startedIntents.single { it.action == Intent.ACTION_VIEW }
        val apk = File(activity.cacheDir, "updates").listFiles()!!.single { it.name.endsWith("-app-61.apk") }
        assertEquals("content://com.zalvoro.camdetect.feedback-files/updates/${apk.name}", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.readBytes().contentEquals(File(UpdateServerStandIn.folder, "app-0.36.11.apk").readBytes()))
        about.click(R.id.btnAboutClose)
        assertFalse(about.isShowing)
    }

    @Test
    fun sendsTheFirmwareForTheChosenChipAndReadsTheNewVersionBack() {
        DetectorStandIn.firmwareVersion = "0.12.0"
        UpdateServerStandIn.start(newer = true)
        val about = openAbout()
        about.clickUntilStatus(R.id.btnCheckUpdates, "探测器固件有新版本 0.12.1")
        assertEquals("探测器固件：0.12.0", about.text(R.id.firmwareVersionValue))
        assertEquals("更新探测器固件到 0.12.1", about.text(R.id.btnUpdateFirmware))

        // The detector names no chip and none was chosen before: the user is asked, and may decline.
        about.click(R.id.btnUpdateFirmware)
        ShadowDialog.getLatestDialog().click(R.id.btnFirmwareTargetCancel)
        assertEquals("未选择探测器芯片，固件未更新", about.text(R.id.aboutUpdateStatus))
        about.click(R.id.btnUpdateFirmware)
        ShadowDialog.getLatestDialog().click(R.id.btnFirmwareTargetC5)
        val seen = LinkedHashSet<String>()
        Host.until(60_000) { about.text(R.id.aboutUpdateStatus).let { seen += it; "已更新" in it || "失败" in it } }
        assertEquals("探测器固件已更新到 0.12.1", about.text(R.id.aboutUpdateStatus))
        assertTrue(seen.toString(), seen.any { Regex("正在写入探测器：\\d+%，约剩 \\d+ 秒").matches(it) })
        assertEquals("0.12.1", DetectorStandIn.firmwareVersion)
        assertEquals("探测器固件：0.12.1", about.text(R.id.firmwareVersionValue))
        val success = ShadowDialog.getLatestDialog()
        assertEquals("探测器固件已更新到 0.12.1", success.text(R.id.firmwareUpdateSuccessMessage))
        success.click(R.id.btnFirmwareUpdateDone)
        assertFalse(success.isShowing)
        val prefs = activity.getSharedPreferences("firmware_update", Context.MODE_PRIVATE)
        assertEquals("esp32c5", prefs.getString("chip", null))
    }

    @Test
    fun failedChecksAndDownloadsShowTheirReason() {
        UpdateServerStandIn.start(newer = false)
        val about = openAbout()
        about.clickUntilStatus(R.id.btnCheckUpdates, "APP 已是最新版本\n探测器固件已是最新版本")
        assertFalse(about.requireViewById<TextView>(R.id.btnUpdateApp).isEnabled)
        assertFalse(about.requireViewById<TextView>(R.id.btnUpdateFirmware).isEnabled)

        UpdateServerStandIn.start(newer = true)
        val apk = File(UpdateServerStandIn.folder, "app-0.36.11.apk")
        apk.writeBytes(apk.readBytes() + 1)
        about.clickUntilStatus(R.id.btnCheckUpdates, "APP 有新版本")
        about.clickUntilStatus(R.id.btnUpdateApp, "APP 下载失败：服务器文件大小与发布清单不一致")
        apk.writeBytes(apk.readBytes().copyOf(apk.length().toInt() - 1).also { it[0] = (it[0] + 1).toByte() })
        about.clickUntilStatus(R.id.btnUpdateApp, "APP 下载失败：下载文件校验失败")
        assertTrue(Host.startedIntents.none { it.action == Intent.ACTION_VIEW })

        val catalog = File(UpdateServerStandIn.folder, "stable.json")
        catalog.writeText(catalog.readText().replace("updates.vendor.example", "mirror.example.net"))
        assertTrue(about.clickUntilStatus(R.id.btnCheckUpdates, "检查更新失败").contains("域名"))

        UpdateServerStandIn.stop()
        about.clickUntilStatus(R.id.btnCheckUpdates, "检查更新失败：")
    }
}
