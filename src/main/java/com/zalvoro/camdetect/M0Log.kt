/*
 * Records diagnostic events as one JSON object per line in an app-private file, doing all
 * formatting and file I/O on one background handler thread. Public calls capture the session id
 * and timestamps on the caller's thread and then post a task, so rows keep their call order. The
 * current file rotates into a previous file near the size limit, and snapshot reads both back with
 * a bounded wait. Rows written before initialize supplies a context are dropped in persist.
 */
package com.zalvoro.camdetect

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

object M0Log {
    const val TAG = "ZalvoroM0"

    private const val LOG_DIRECTORY = "diagnostics"
    private const val CURRENT_LOG = "current.jsonl"
    private const val PREVIOUS_LOG = "previous.jsonl"
    /**
     * 1 shl 20 is 1,048,576 bytes; it bounds only the current file, so snapshot text can reach
     * about twice this.
     */
    private const val MAX_LOG_BYTES = 1L shl 20
    /**
     * A flush happens only when a write arrives at least this long after the last flush; rows in
     * between stay buffered until a later write or a snapshot flushes them.
     */
    private const val FLUSH_INTERVAL_MS = 1_000L

    private val appContext = AtomicReference<Context?>(null)
    /**
     * Stays "boot" until beginSession, so events before any session carry this id.
     */
    private val sessionId = AtomicReference("boot")
    private val workerThread by lazy {
        HandlerThread("ZalvoroM0Log").apply { start() }
    }
    private val worker by lazy { Handler(workerThread.looper) }
    /**
     * This writer state is only touched inside tasks posted to worker, so it runs on one thread
     * and needs no locking.
     */
    private var logWriter: BufferedWriter? = null
    private var writtenBytes = 0L
    private var lastFlushElapsedMs = 0L

    data class Snapshot(val text: String, val complete: Boolean)

    fun initialize(context: Context) {
        /**
         * Only the first call sets the context and logs process_start; later calls do nothing.
         */
        if (appContext.compareAndSet(null, context.applicationContext)) {
            dispatch(sessionId.get(), "process_start", "app_version" to BuildConfig.VERSION_NAME, "version_code" to BuildConfig.VERSION_CODE)
        }
    }

    fun beginSession(kind: String): String {
        // Two sessions of the same kind started in the same millisecond get the same id.
        val id = "$kind-${System.currentTimeMillis()}"
        sessionId.set(id)
        dispatch(id, "session_start", "kind" to kind, "app_version" to BuildConfig.VERSION_NAME, "version_code" to BuildConfig.VERSION_CODE)
        return id
    }

    fun event(name: String, vararg fields: Pair<String, Any?>) {
        dispatch(sessionId.get(), name, *fields)
    }

    fun endSession(id: String, outcome: String, vararg fields: Pair<String, Any?>) {
        dispatch(id, "session_end", "outcome" to outcome, *fields)
        // Resets only if this session is still current; if another session began in between, its
        // id is kept.
        sessionId.compareAndSet(id, "idle-${System.currentTimeMillis()}")
    }

    fun sample(
        sampleElapsedMs: Long,
        sampleIndex: Int,
        wifiChannel: Int,
        targetId: Int,
        targetGeneration: Int,
        candidateCount: Int,
        firmwareCum: Long?,
        byteDelta: Long,
        byteCountTotal: Long,
        rssiDbm: Int?,
        reason: String,
    ) {
        // Read now so the row names the session current at call time, not when the worker writes
        // it.
        val sessionId = sessionId.get()
        val wallTimeMs = System.currentTimeMillis()
        worker.post {
            writeRow(
                sessionId = sessionId,
                event = "sample",
                wallTimeMs = wallTimeMs,
                elapsedMs = sampleElapsedMs,
                fields = arrayOf(
                    "sample_index" to sampleIndex,
                    "wifi_channel" to wifiChannel,
                    "target_id" to targetId,
                    "target_generation" to targetGeneration,
                    "candidate_count" to candidateCount,
                    "firmware_cum" to firmwareCum,
                    "byte_delta" to byteDelta,
                    "byte_count_total" to byteCountTotal,
                    "rssi_dbm" to rssiDbm,
                    "reason" to reason,
                ),
            )
        }
    }

    /**
     * Blocks the caller up to timeoutMs; the queue runs tasks in order, so the flush covers every
     * row posted before this call.
     */
    fun snapshot(timeoutMs: Long = 3_000L): Snapshot {
        val result = AtomicReference<Snapshot?>(null)
        val latch = CountDownLatch(1)
        worker.post {
            try {
                logWriter?.flush()
                val context = appContext.get()
                if (context == null) {
                    result.set(Snapshot("诊断日志尚未初始化。\n", complete = false))
                    return@post
                }
                val directory = File(context.filesDir, LOG_DIRECTORY)
                val previous = File(directory, PREVIOUS_LOG)
                val current = File(directory, CURRENT_LOG)
                val text = buildString {
                    if (previous.isFile) append(previous.readText(Charsets.UTF_8))
                    if (current.isFile) append(current.readText(Charsets.UTF_8))
                }.ifBlank { "暂时没有可用的诊断事件。\n" }
                result.set(Snapshot(text, complete = true))
            } catch (error: Exception) {
                result.set(Snapshot("读取诊断日志失败：${error.javaClass.simpleName}\n", complete = false))
            } finally {
                latch.countDown()
            }
        }
        val ready = try {
            // A zero or negative timeout still waits 1 ms; after a timeout the posted task may
            // still run and set a result that nobody reads.
            latch.await(timeoutMs.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt()
            false
        }
        if (!ready) {
            return Snapshot("整理诊断日志超时。\n", complete = false)
        }
        return result.get() ?: Snapshot("诊断日志为空。\n", complete = false)
    }

    private fun dispatch(sessionId: String, event: String, vararg fields: Pair<String, Any?>) {
        val wallTimeMs = System.currentTimeMillis()
        val elapsedMs = SystemClock.elapsedRealtime()
        worker.post { writeRow(sessionId, event, wallTimeMs, elapsedMs, fields) }
    }

    private fun writeRow(
        sessionId: String,
        event: String,
        wallTimeMs: Long,
        elapsedMs: Long,
        fields: Array<out Pair<String, Any?>>,
    ) {
        try {
            val row = JSONObject().apply {
                put("event", event)
                put("session_id", sessionId)
                put("wall_time_ms", wallTimeMs)
                put("elapsed_ms", elapsedMs)
                // Each value goes through DiagnosticRedactor.safeValue, and a null result is
                // stored as JSONObject.NULL so the key stays in the row; a field named like a
                // fixed key replaces it.
                fields.forEach { (key, value) ->
                    put(key, DiagnosticRedactor.safeValue(key, value) ?: JSONObject.NULL)
                }
            }.toString()
            persist(row)
        } catch (error: Exception) {
            // Any failure drops just this row and logs only the exception class name.
            Log.w(TAG, "diagnostic_log_failed event=$event error=${error.javaClass.simpleName}")
        }
    }

    private fun persist(line: String) {
        val context = appContext.get() ?: return
        // Adds one byte for the newline that newLine writes after the row.
        val encodedBytes = line.toByteArray(Charsets.UTF_8).size + 1L
        try {
            ensureWriter(context, encodedBytes)
            logWriter?.apply {
                write(line)
                newLine()
            }
            // Counts bytes handed to the buffered writer, not bytes already flushed to disk.
            writtenBytes += encodedBytes
            val now = SystemClock.elapsedRealtime()
            if (now - lastFlushElapsedMs >= FLUSH_INTERVAL_MS) {
                logWriter?.flush()
                lastFlushElapsedMs = now
            }
        } catch (error: Exception) {
            // Dropping the writer makes the next persist reopen it and re-read the size from the
            // file.
            runCatching { logWriter?.close() }
            logWriter = null
            Log.w(TAG, "diagnostic_file_failed error=${error.javaClass.simpleName}")
        }
    }

    private fun ensureWriter(context: Context, nextLineBytes: Long) {
        val directory = File(context.filesDir, LOG_DIRECTORY)
        // If the directory cannot be made, no writer is opened and the row is not written.
        if (!directory.exists() && !directory.mkdirs()) return
        val current = File(directory, CURRENT_LOG)
        if (logWriter == null) {
            // A reopened file already at the limit is rotated before appending.
            if (current.length() >= MAX_LOG_BYTES) rotate(directory)
            writtenBytes = current.length()
            logWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(current, true), StandardCharsets.UTF_8))
        }
        // The writtenBytes > 0 check lets one row larger than the limit go into an empty file
        // instead of rotating again; with 1,048,000 bytes written, a 600-byte row reaches
        // 1,048,600 and rotates first.
        if (writtenBytes > 0L && writtenBytes + nextLineBytes > MAX_LOG_BYTES) {
            rotate(directory)
            writtenBytes = 0L
            logWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(current, true), StandardCharsets.UTF_8))
        }
    }

    private fun rotate(directory: File) {
        runCatching { logWriter?.flush() }
        runCatching { logWriter?.close() }
        logWriter = null
        val current = File(directory, CURRENT_LOG)
        val previous = File(directory, PREVIOUS_LOG)
        // Deleting previous first leaves renameTo no existing target.
        runCatching { if (previous.exists()) previous.delete() }
        if (current.exists() && !current.renameTo(previous)) {
            // If renaming fails, the file is copied and then truncated; a failed copy is
            // swallowed, so truncation still runs.
            runCatching { current.copyTo(previous, overwrite = true) }
            FileOutputStream(current, false).use { }
        }
    }
}
