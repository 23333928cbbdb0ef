/*
 * Builds the about dialog and runs the update flow from it. One MainActivityClickListener serves
 * all four buttons and forwards each click to onButtonClick, which routes by view id. The
 * AtomicReference it carries is filled by checkForUpdates and read by the two update actions, so
 * those actions do nothing before a successful check. The check, the downloads and the firmware
 * write run on plain threads and post every view change through ui. The firmware path succeeds
 * only once the detector reconnects and reports the new version.
 */
package com.zalvoro.camdetect

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.util.concurrent.atomic.AtomicReference

// The about dialog, the update check, and the app and firmware updates.

private const val FILE_AUTHORITY = "com.zalvoro.camdetect.feedback-files"
/**
 * Holds the chip the user picked in the firmware-target dialog, under KEY_CHIP, so later chip
 * selection can use it.
 */
private const val UPDATE_PREFS = "firmware_update"
private const val KEY_CHIP = "chip"

fun MainActivity.showAboutDialog() {
    val content = layoutInflater.inflate(R.layout.dialog_about, null)
    val dialog = AlertDialog.Builder(this).setTitle(R.string.about_title).setView(content).create()
    content.requireViewById<TextView>(R.id.appVersionValue).text =
        "APP 版本：${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）"
    // Only a connected source is shown; a disconnected one appears as no detector.
    content.requireViewById<TextView>(R.id.firmwareVersionValue).text =
        firmwareVersionText(source?.takeIf { it.telemetry().connected })
    // The catalog holder starts empty and is shared between the check click and the two update
    // clicks.
    val listener = MainActivityClickListener(
        this,
        content.requireViewById(R.id.btnCheckUpdates),
        content.requireViewById(R.id.aboutUpdateStatus),
        content.requireViewById(R.id.aboutUpdateProgress),
        dialog,
        AtomicReference<ReleaseCatalog?>(),
        content.requireViewById(R.id.btnUpdateApp),
        content.requireViewById(R.id.btnUpdateFirmware),
    )
    for (id in intArrayOf(R.id.btnCheckUpdates, R.id.btnUpdateApp, R.id.btnUpdateFirmware, R.id.btnAboutClose)) {
        content.requireViewById<View>(id).setOnClickListener(listener)
    }
    dialog.show()
}

/** Acts on a click in the about dialog; MainActivityClickListener forwards every click here. */
fun MainActivity.Companion.onButtonClick(
    activity: MainActivity,
    checkButton: Button,
    statusText: TextView,
    progressBar: ProgressBar,
    dialog: Dialog,
    catalog: AtomicReference<ReleaseCatalog?>,
    appButton: Button,
    firmwareButton: Button,
    view: View,
) {
    when (view.id) {
        R.id.btnCheckUpdates -> activity.checkForUpdates(checkButton, statusText, dialog, catalog, appButton, firmwareButton)
        // Before a successful check the holder is empty and the click does nothing.
        R.id.btnUpdateApp -> catalog.get()?.app?.let { activity.updateApp(it, statusText, progressBar, appButton) }
        R.id.btnUpdateFirmware -> catalog.get()?.let { activity.updateFirmware(it, statusText, progressBar, dialog, firmwareButton) }
        R.id.btnAboutClose -> dialog.dismiss()
    }
}

/**
 * Yields one of three texts: no detector, the version the detector reports, or unknown when it
 * reports none.
 */
private fun firmwareVersionText(detector: BleSource?): String =
    "探测器固件：" + if (detector == null) "未连接探测器" else detector.firmwareVersion() ?: "版本未知"

private fun storedChip(context: Context): String? =
    context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).getString(KEY_CHIP, null)

private fun MainActivity.checkForUpdates(
    checkButton: Button,
    statusText: TextView,
    dialog: Dialog,
    fetched: AtomicReference<ReleaseCatalog?>,
    appButton: Button,
    firmwareButton: Button,
) {
    // All three buttons stay off while the check runs; the finally block re-enables only the check
    // button, and the update buttons follow the result.
    checkButton.isEnabled = false
    appButton.isEnabled = false
    firmwareButton.isEnabled = false
    statusText.text = "正在检查更新…"
    Thread {
        try {
            // The catalog is fetched before connecting, so a fetch error ends the check without
            // touching the detector.
            val catalog = UpdateRepository(this).fetchCatalog()
            val detector = connectDetector(ConnectNeverCancelled)
            fetched.set(catalog)
            // The app version must be strictly greater: a catalog versionCode of 12 is offered
            // over an installed 11, but 11 over 11 is not.
            val app = catalog.app.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            val firmware = detector?.let { newerFirmware(catalog, it) }
            // A firmware release that needs app versionCode 12 on an installed 11 is reported but
            // not offered, so the app gets updated first.
            val firmwareAllowed = firmware != null && firmware.minAppVersionCode <= BuildConfig.VERSION_CODE
            val appLine = if (app == null) "APP 已是最新版本" else "APP 有新版本 ${app.versionName}（${app.versionCode}）"
            val firmwareLine = when {
                // detector is null only when connectDetector failed, and the source it stored
                // explains why.
                detector == null -> "未连接到探测器，无法检查固件：${source?.connectionFailureText()}"
                firmware == null -> "探测器固件已是最新版本"
                !firmwareAllowed -> "探测器固件 ${firmware.version} 需要先更新 APP"
                else -> "探测器固件有新版本 ${firmware.version}"
            }
            ui {
                if (app != null) appButton.text = "更新 APP 到 ${app.versionName}"
                if (firmwareAllowed) firmwareButton.text = "更新探测器固件到 ${firmware!!.version}"
                appButton.isEnabled = app != null
                firmwareButton.isEnabled = firmwareAllowed
                statusText.text = "$appLine\n$firmwareLine"
                // Refreshes the dialog's firmware line from the connection this check made.
                dialog.requireViewById<TextView>(R.id.firmwareVersionValue).text = firmwareVersionText(detector)
            }
        } catch (error: Exception) {
            ui { statusText.text = "检查更新失败：${error.message ?: error}" }
        } finally {
            // Posted after the posts from the try or catch, so the button comes back after the
            // status text is set.
            ui { checkButton.isEnabled = true }
        }
    }.start()
}

/** The release for the detector's chip (any chip while none is known) newer than its firmware. */
private fun MainActivity.newerFirmware(catalog: ReleaseCatalog, detector: BleSource): FirmwareRelease? {
    // selectChip gets both the chip the detector reports and the stored choice; a null result
    // means no chip is known, so every release in the catalog is a candidate.
    val chip = FirmwareTargetPolicy.selectChip(detector.firmwareChip(), storedChip(this))
    val releases = if (chip == null) catalog.firmware else listOfNotNull(catalog.firmwareFor(chip))
    // A detector that reports no version is compared as the empty string.
    return releases.firstOrNull { ReleaseVersion.isNewer(it.version, detector.firmwareVersion().orEmpty()) }
}

private fun MainActivity.updateApp(release: AppRelease, statusText: TextView, progressBar: ProgressBar, appButton: Button) {
    // The button stays disabled after a successful download; only a failure re-enables it.
    appButton.isEnabled = false
    progressBar.progress = 0
    progressBar.visibility = View.VISIBLE
    statusText.text = "正在下载 APP ${release.versionName}…"
    Thread {
        try {
            val apk = UpdateRepository(this).downloadApp(release) { percent ->
                ui {
                    progressBar.progress = percent
                    statusText.text = "正在下载 APP ${release.versionName}：$percent%"
                }
            }
            // getUriForFile needs FILE_AUTHORITY to match a FileProvider the app declares; the
            // read grant below lets the system installer open the APK through that URI.
            val uri = FileProvider.getUriForFile(this, FILE_AUTHORITY, apk)
            ui {
                statusText.text = "APP ${release.versionName} 已下载，请在系统安装界面确认安装"
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }
        } catch (error: Exception) {
            ui {
                statusText.text = "APP 下载失败：${error.message ?: error}"
                appButton.isEnabled = true
            }
        }
    }.start()
}

private fun MainActivity.updateFirmware(
    catalog: ReleaseCatalog,
    statusText: TextView,
    progressBar: ProgressBar,
    aboutDialog: Dialog,
    firmwareButton: Button,
) {
    val install = { chip: String ->
        installFirmware(catalog, chip, statusText, progressBar, aboutDialog, firmwareButton)
    }
    // A known chip starts the install at once; return leaves before the chooser is built.
    FirmwareTargetPolicy.selectChip(source?.firmwareChip(), storedChip(this))?.let { return install(it) }
    // The detector did not report a supported chip and none was chosen before: the user picks one.
    val content = layoutInflater.inflate(R.layout.dialog_firmware_target, null)
    // The chooser cannot be cancelled, so its three buttons are the only way out, and each one
    // dismisses it.
    val chooser = AlertDialog.Builder(this).setView(content).setCancelable(false).create()
    val choices = mapOf(R.id.btnFirmwareTargetC3 to "esp32c3", R.id.btnFirmwareTargetC5 to "esp32c5", R.id.btnFirmwareTargetCancel to null)
    for ((id, chip) in choices) content.requireViewById<View>(id).setOnClickListener {
        chooser.dismiss()
        if (chip == null) {
            statusText.text = "未选择探测器芯片，固件未更新"
        } else {
            // The pick is stored before the install starts, so a later update passes it to
            // selectChip as the stored chip.
            getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CHIP, chip).apply()
            install(chip)
        }
    }
    chooser.show()
}

private fun MainActivity.installFirmware(
    catalog: ReleaseCatalog,
    chip: String,
    statusText: TextView,
    progressBar: ProgressBar,
    aboutDialog: Dialog,
    firmwareButton: Button,
) {
    // A chip with no release in the catalog stops here, and the firmware button stays as it was.
    val release = catalog.firmwareFor(chip) ?: run {
        statusText.text = "更新清单中没有 $chip 的固件"
        return
    }
    firmwareButton.isEnabled = false
    progressBar.progress = 0
    progressBar.visibility = View.VISIBLE
    statusText.text = "正在下载固件 ${release.version}…"
    Thread {
        try {
            // Connecting comes before the download, so an unreachable detector fails before
            // anything is downloaded.
            val detector = connectDetector(ConnectNeverCancelled) ?: error("无法连接探测器：${source?.connectionFailureText()}")
            val payload = UpdateRepository(this).downloadFirmware(release) { percent ->
                ui {
                    progressBar.progress = percent
                    statusText.text = "正在下载固件 ${release.version}：$percent%"
                }
            }
            // The image is read whole into memory and written chunk by chunk; FirmwareTransfer
            // throws on any failed write, and the exception lands in the catch below.
            FirmwareTransfer(detector).send(payload.file.readBytes(), release.version) { percent, secondsLeft ->
                ui {
                    progressBar.progress = percent
                    statusText.text = "正在写入探测器：$percent%" + if (secondsLeft == null) "" else "，约剩 $secondsLeft 秒"
                }
            }
            ui { statusText.text = "固件已写入，探测器正在重启…" }
            // The reboot is confirmed by the link dropping and coming back; the version check then
            // shows whether the detector booted the image that was just sent.
            val rebooted = reconnectAfterReboot(detector)
            val version = rebooted.firmwareVersion()
            check(version == release.version) { "探测器重启后的固件版本是 ${version ?: "未知"}，不是 ${release.version}" }
            ui {
                progressBar.progress = 100
                statusText.text = "探测器固件已更新到 $version"
                aboutDialog.requireViewById<TextView>(R.id.firmwareVersionValue).text = firmwareVersionText(rebooted)
                showFirmwareUpdateSuccess(release.version)
            }
        } catch (error: Exception) {
            ui {
                statusText.text = "固件更新失败：${error.message ?: error}"
                firmwareButton.isEnabled = true
            }
        }
    }.start()
}

/** Waits for the detector to drop the link as it reboots, then connects to it again. */
private fun MainActivity.reconnectAfterReboot(detector: BleSource): BleSource {
    // Polls every 50 ms for at most 10 s, which is about 200 checks; if the link is still up at
    // the deadline, check throws and the update fails.
    val deadline = SystemClock.elapsedRealtime() + 10_000L
    while (detector.telemetry().connected && SystemClock.elapsedRealtime() < deadline) Thread.sleep(50)
    check(!detector.telemetry().connected) { "探测器没有重启" }
    // Reconnecting goes through connectDetector, which replaces the dropped source and stores the
    // new one.
    return connectDetector(ConnectNeverCancelled) ?: error("探测器重启后没有重新连接：${source?.connectionFailureText()}")
}

private fun MainActivity.showFirmwareUpdateSuccess(version: String) {
    val content = layoutInflater.inflate(R.layout.dialog_firmware_update_success, null)
    content.requireViewById<TextView>(R.id.firmwareUpdateSuccessMessage).text = "探测器固件已更新到 $version"
    val dialog = AlertDialog.Builder(this).setView(content).create()
    content.requireViewById<View>(R.id.btnFirmwareUpdateDone).setOnClickListener { dialog.dismiss() }
    dialog.show()
}
