/*
 * Collects a user's problem description, a log snapshot, device and permission settings and the
 * monitor service's current state into one UTF-8 text file under the app cache, then hands that
 * file to other apps through a content URI. createReport must run first: it trims and checks the
 * description, prunes earlier reports, builds the text and writes it. share then takes the
 * returned file and opens a chooser. The private helpers only format values and delete files.
 */
package com.zalvoro.camdetect

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Builds a local feedback report and opens the Android share sheet. */
object FeedbackReporter {
    private const val REPORT_DIRECTORY = "feedback"
    private const val REPORT_PREFIX = "zalvoro-feedback-"
    private const val MAX_DESCRIPTION_CHARS = 1000
    private const val FILE_PROVIDER_SUFFIX = ".feedback-files"

    /** Writes the plain-text report to the cache directory, keeping only the newest older reports. */
    fun createReport(context: Context, description: String): File {
        // Trimming happens before truncation, so surrounding whitespace never uses up the limit; a
        // 1,500-character description keeps its first 1,000 characters.
        val normalizedDescription = description.trim().take(MAX_DESCRIPTION_CHARS)
        // The check runs on the trimmed text, so a whitespace-only description throws
        // IllegalArgumentException before anything is logged or written.
        require(normalizedDescription.isNotBlank()) { "Problem description is required" }
        M0Log.event("feedback_requested", "description_chars" to normalizedDescription.length)
        val logs = M0Log.snapshot()
        val createdAt = Date()
        // The pattern goes down to milliseconds. The same string is both the file name suffix and
        // the report id, so two reports made within one second still get different names.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(createdAt)
        val directory = File(context.cacheDir, REPORT_DIRECTORY)
        // If the directory cannot be created, error throws IllegalStateException and no report is
        // written.
        if (!directory.exists() && !directory.mkdirs()) error("Unable to create feedback directory")
        // Pruning runs before the new file exists and keeps two older files. With five reports
        // already present, three are deleted, and the directory then holds three reports once this
        // one is written.
        pruneOldReports(directory)

        val report = File(directory, "$REPORT_PREFIX$timestamp.txt")
        val deviceInfo = buildReportText(
            context = context,
            reportId = timestamp,
            createdAt = createdAt,
            description = normalizedDescription,
            logs = logs
        )
        // writeText replaces any file with the same name.
        report.writeText(deviceInfo, Charsets.UTF_8)
        M0Log.event(
            "feedback_report_ready",
            "report_bytes" to report.length(),
            "log_snapshot_complete" to logs.complete
        )
        return report
    }

    fun share(activity: Activity, report: File) {
        // The file must still exist, because pruning by a later createReport call may have removed
        // it.
        require(report.isFile) { "Feedback report is missing" }
        val appName = activity.getString(R.string.app_name)
        // getUriForFile throws IllegalArgumentException if no FileProvider with this authority is
        // configured to cover the report's path.
        val uri = FileProvider.getUriForFile(
            activity,
            BuildConfig.APPLICATION_ID + FILE_PROVIDER_SUFFIX,
            report
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "$appName 问题反馈")
            putExtra(
                Intent.EXTRA_TEXT,
                "问题描述和诊断日志已放在附件中，请发送给$appName 客服或研发人员。"
            )
            putExtra(Intent.EXTRA_STREAM, uri)
            // Putting the URI in clipData along with the read-grant flag lets the read permission
            // reach the app picked in the chooser, not only the chooser itself.
            clipData = ClipData.newUri(activity.contentResolver, "$appName 问题反馈", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "发送问题反馈"))
    }

    /**
     * Reads the service snapshot once, so every state field in the report comes from the same
     * moment.
     */
    private fun buildReportText(
        context: Context,
        reportId: String,
        createdAt: Date,
        description: String,
        logs: M0Log.Snapshot
    ): String {
        val unknown = "未知"
        val state = SentinelMonitorService.latestSnapshot()
        val appName = context.getString(R.string.app_name)
        val sentinelStatus = state.status
        val activeEvents = state.events.count { it.active }
        val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS XXX", Locale.US)
        val powerManager = context.getSystemService(PowerManager::class.java)
        // This is null when PowerManager is unavailable, and that null prints as the unknown label
        // later on.
        val batteryOptimizationState = powerManager?.isIgnoringBatteryOptimizations(context.packageName)
        // A missing manager or adapter falls back to the not-supported label. A SecurityException
        // while reading the adapter becomes the insufficient-permission label instead of failing
        // the report.
        val bluetoothState = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.let {
                if (it.isEnabled) "已开启" else "未开启"
            } ?: "不支持"
        } catch (_: SecurityException) {
            "权限不足"
        }
        val notificationState = try {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "已允许" else "未允许"
        } catch (_: Exception) {
            unknown
        }
        // Notification channels exist only from API 26. Below that a fixed label is written. A
        // channel that has not been created yet gets its own label, separate from one with
        // IMPORTANCE_NONE.
        val alertChannelState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.getNotificationChannel(SentinelMonitorService.ALERT_CHANNEL)?.let { channel ->
                if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    "已关闭"
                } else {
                    "已开启"
                }
            } ?: "尚未创建"
        } else {
            "系统版本无需通知渠道"
        }

        return buildString {
            appendLine("$appName 问题反馈")
            appendLine("反馈编号：$reportId")
            appendLine("创建时间：${timestampFormat.format(createdAt)}")
            appendLine()
            appendLine("【用户描述】")
            appendLine(description)
            appendLine()

            appendLine("【APP 与手机】")
            appendLine("APP 版本：${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            appendLine("Android：${Build.VERSION.RELEASE} / SDK ${Build.VERSION.SDK_INT}")
            appendLine("手机：${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("系统语言：${Locale.getDefault().toLanguageTag()}")
            appendLine("时区：${TimeZone.getDefault().id}")
            appendLine("蓝牙：$bluetoothState")
            appendLine("通知总开关：$notificationState")
            appendLine("预警通知渠道：$alertChannelState")
            appendLine("相机权限：${permissionState(context, Manifest.permission.CAMERA)}")
            appendLine(
                "蓝牙权限：${
                    if (SentinelMonitorService.hasBlePermissions(context)) "已允许" else "未允许"
                }"
            )
            appendLine(
                "忽略电池优化：${
                    when (batteryOptimizationState) {
                        true -> "是"
                        false -> "否"
                        null -> unknown
                    }
                }"
            )
            appendLine()

            appendLine("【探测器状态】")
            appendLine("24 小时守护：${if (SentinelMonitorService.isEnabled(context)) "已开启" else "未开启"}")
            appendLine("已绑定探测器：${if (SentinelMonitorService.boundAddress(context) != null) "是" else "否"}")
            appendLine("当前连接：${if (state.connected) "已连接" else "未连接"}")
            // Connection text goes through the redactor before it enters the shareable file.
            appendLine("连接状态：${DiagnosticRedactor.redactText(state.connectionText)}")
            appendLine("探测器固件：${state.firmwareVersion ?: "未提供版本信息"}")
            // sentinelStatus may be null, so each status-derived field falls back to the unknown
            // label.
            appendLine("协议版本：${sentinelStatus?.protocolVersion ?: unknown}")
            appendLine("状态活动数：${sentinelStatus?.activeCount ?: unknown}")
            appendLine("收到事件数：${state.events.size}")
            appendLine("仍活动事件数：$activeEvents")
            appendLine("扫描周期毫秒：${sentinelStatus?.scanCycleMs ?: unknown}")
            appendLine()

            appendLine("【诊断日志】")
            appendLine("日志读取完整：${if (logs.complete) "是" else "否"}")
            append(logs.text)
            // Adds a line break only when the log text does not already end with one, so the file
            // always ends with a newline. Empty log text adds one blank line.
            if (!logs.text.endsWith('\n')) appendLine()
        }
    }

    private fun permissionState(context: Context, permission: String): String {
        return if (
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        ) {
            "已允许"
        } else {
            "未允许"
        }
    }

    /**
     * Deletes every report-prefixed file except the two with the newest modification times. The
     * directory listing returns null on an I/O error, and in that case nothing is deleted.
     */
    private fun pruneOldReports(directory: File) {
        directory.listFiles()
            ?.filter { it.isFile && it.name.startsWith(REPORT_PREFIX) }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(2)
            ?.forEach { runCatching { it.delete() } }
    }
}
