/*
 * Drives a flash-capable camera's torch through a sequence of on/off chips on a fixed schedule,
 * recording for each chip when the system reported the torch reaching the requested state. run()
 * calls setConfirmed for each chip. setConfirmed sends setTorchMode under commandLock, then waits
 * on stateLock until one of three things happens: the torch callback, running on its own
 * HandlerThread, records the matching state; the torch is marked unavailable; or a timeout passes.
 * The callback and the command path share confirmedState, expectedState and transitionPending
 * under stateLock. An unrequested state change during a sequence sets hadFailure and clears
 * running. release() must come last: afterwards commands are refused and callbacks are no longer
 * received.
 */
package com.zalvoro.camdetect

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

/**
 * LED torch driven by a PN chip sequence. Edge times are the confirmed torch-state
 * changes, measured against the device's [SystemClock.elapsedRealtime] clock.
 */
class Torch(context: Context) {

    /**
     * applied is false when the state was not confirmed, and confirmedAtMs is then 0. On a cached
     * confirmation, confirmedAtMs is the current time rather than a callback time.
     */
    private data class ApplyResult(
        val applied: Boolean,
        val confirmedAtMs: Long,
        val cachedConfirmation: Boolean,
    )

    private val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * The first camera reporting a flash is used. When none does, camId stays null and every
     * command returns not applied.
     */
    private val camId: String? = cm.cameraIdList.firstOrNull { id ->
        val ch = cm.getCameraCharacteristics(id)
        ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    }

    /**
     * Written by the callback thread as well as by run() and stop(), so it is volatile.
     */
    @Volatile var hadFailure = false
        private set

    /** (torch_state_edge_time_sec, on). */
    private val edges = ArrayList<Pair<Double, Int>>()

    val hasTorch get() = camId != null

    /** 返回录制期内边沿的拷贝快照。 */
    fun edgesSnapshot(): List<Pair<Double, Int>> = synchronized(edges) { ArrayList(edges) }

    /** True while a chip sequence is being driven. */
    @Volatile private var running = false
    @Volatile private var released = false
    private val stateLock = Object()
    private val commandLock = Object()
    private val callbackThread = HandlerThread("ZalvoroTorchState").apply { start() }
    private val callbackHandler = Handler(callbackThread.looper)
    /**
     * Null means the state is unknown or the torch is unavailable, which rules out using the
     * cached state.
     */
    private var confirmedState: Boolean? = null
    private var confirmedAtMs = 0L
    private var expectedState: Boolean? = null
    /**
     * True from sending a command until a callback reports the requested state. While it is true,
     * a mismatching callback is not counted as unexpected.
     */
    private var transitionPending = false
    private var unavailable = false
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            if (cameraId != camId) return
            val now = SystemClock.elapsedRealtime()
            val unexpected: Boolean
            val expected: Boolean?
            synchronized(stateLock) {
                confirmedState = enabled
                confirmedAtMs = now
                unavailable = false
                expected = expectedState
                // A callback matching the pending request clears transitionPending, which the wait
                // loop in setConfirmed checks. Otherwise the change is unexpected only if a
                // sequence is running, no command is in flight and the reported state differs from
                // the expected one. For example, the torch is expected on and is reported off.
                unexpected = if (transitionPending && expectedState == enabled) {
                    transitionPending = false
                    false
                } else {
                    running && !transitionPending && expectedState != null && expectedState != enabled
                }
                if (unexpected) {
                    hadFailure = true
                    running = false
                }
                // Wakes any setConfirmed call waiting for confirmation.
                stateLock.notifyAll()
            }
            M0Log.event(
                "torch_state",
                "torch_state" to (if (enabled) 1 else 0),
                "unexpected" to unexpected,
            )
            if (unexpected) {
                M0Log.event(
                    "torch_unexpected_state",
                    "expected_state" to (if (expected == true) 1 else 0),
                    "actual_state" to (if (enabled) 1 else 0),
                )
            }
        }

        // Clearing confirmedState keeps the next command from using a cached state. An active
        // sequence is failed.
        override fun onTorchModeUnavailable(cameraId: String) {
            if (cameraId != camId) return
            val wasActive: Boolean
            synchronized(stateLock) {
                confirmedState = null
                unavailable = true
                transitionPending = false
                wasActive = running
                if (wasActive) {
                    hadFailure = true
                    running = false
                }
                stateLock.notifyAll()
            }
            M0Log.event("torch_state_unavailable", "active_sequence" to wasActive)
        }
    }

    init {
        if (camId != null) {
            try {
                // Callbacks are delivered on the dedicated state thread.
                cm.registerTorchCallback(torchCallback, callbackHandler)
            } catch (e: Exception) {
                // With no callback, unavailable is never cleared, so every later command fails in
                // the wait loop.
                synchronized(stateLock) { unavailable = true }
                M0Log.event("torch_callback_error", "error" to e.javaClass.simpleName)
            }
        }
    }

    /**
     * commandLock serializes commands from run() and stop(). If the torch is already confirmed in
     * the requested state and forceCommand is false, the call returns at once without calling
     * setTorchMode. A forced command is sent anyway; if the state already matched, it returns
     * without waiting.
     */
    private fun setConfirmed(
        on: Boolean,
        allowWhenStopped: Boolean = false,
        forceCommand: Boolean = false,
    ): ApplyResult = synchronized(commandLock) {
        val id = camId ?: return ApplyResult(false, 0L, false)
        if (released) return ApplyResult(false, 0L, false)
        val cachedConfirmation = synchronized(stateLock) {
            // Checked under stateLock so that a concurrent stop() is seen before the command is
            // issued.
            if (!allowWhenStopped && !running) return ApplyResult(false, 0L, false)
            expectedState = on
            val alreadyKnown = !unavailable && confirmedState == on
            if (alreadyKnown && !forceCommand) {
                transitionPending = false
                return ApplyResult(true, SystemClock.elapsedRealtime(), true)
            }
            transitionPending = true
            alreadyKnown
        }
        try {
            cm.setTorchMode(id, on)
        } catch (e: Exception) {
            synchronized(stateLock) {
                transitionPending = false
                stateLock.notifyAll()
            }
            M0Log.event("torch_error", "requested_state" to (if (on) 1 else 0),
                "error" to e.javaClass.simpleName)
            return ApplyResult(false, 0L, false)
        }
        if (forceCommand && cachedConfirmation) {
            synchronized(stateLock) {
                if (!unavailable && confirmedState == on) {
                    transitionPending = false
                    return ApplyResult(true, SystemClock.elapsedRealtime(), true)
                }
            }
        }
        // Waits up to STATE_CONFIRM_TIMEOUT_MS for a matching callback. The loop ends early, as
        // not applied, when running is cleared and allowWhenStopped is false.
        val confirmDeadline = SystemClock.elapsedRealtime() + STATE_CONFIRM_TIMEOUT_MS
        synchronized(stateLock) {
            while (allowWhenStopped || running) {
                if (!transitionPending && !unavailable && confirmedState == on) {
                    // Returns the callback's timestamp, not the time the command was sent.
                    return ApplyResult(true, confirmedAtMs, false)
                }
                if (unavailable) {
                    transitionPending = false
                    return ApplyResult(false, 0L, false)
                }
                val remainingMs = confirmDeadline - SystemClock.elapsedRealtime()
                if (remainingMs <= 0L) {
                    transitionPending = false
                    M0Log.event("torch_confirm_timeout", "requested_state" to (if (on) 1 else 0))
                    return ApplyResult(false, 0L, false)
                }
                try {
                    stateLock.wait(remainingMs)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt()
                    transitionPending = false
                    return ApplyResult(false, 0L, false)
                }
            }
            transitionPending = false
            return ApplyResult(false, 0L, false)
        }
    }

    /**
     * Drives [chips] at [chipSec] sec/chip, waiting for each torch state to be
     * confirmed. Returns true if it completed without failure.
     */
    fun run(
        chips: IntArray,
        chipSec: Double,
        isCancelled: () -> Boolean = { false },
        onTick: (idx: Int, total: Int) -> Unit,
    ): Boolean {
        if (camId == null || released) {
            hadFailure = true
            M0Log.event("torch_unavailable")
            return false
        }
        if (isCancelled()) return false
        hadFailure = false
        running = true
        // The edge list holds only the latest sequence.
        synchronized(edges) { edges.clear() }
        synchronized(stateLock) {
            expectedState = null
            transitionPending = false
        }
        // Truncates to whole ms. For example, 0.0333 s becomes 33 ms.
        val chipMs = (chipSec * 1000).toLong()
        val sequenceStartedAt = SystemClock.elapsedRealtime()
        var completedChips = 0
        M0Log.event("torch_sequence_start", "chip_count" to chips.size, "chip_ms" to chipMs)
        // Chip i is scheduled at sequenceStartedAt + i*chipMs, so delays do not accumulate. If a
        // confirmation takes longer than chipMs, waitMs is not positive and the next chip starts
        // at once.
        loop@ for ((i, v) in chips.withIndex()) {
            if (!running || isCancelled()) {
                running = false
                break@loop
            }
            val applied = setConfirmed(v == 1)
            if (!applied.applied) {
                if (running) hadFailure = true
                running = false
            }
            if (!applied.applied || !running || isCancelled()) {
                running = false
                break@loop
            }
            // Stored in seconds. For example, 12345 ms becomes 12.345.
            synchronized(edges) { edges.add(applied.confirmedAtMs / 1000.0 to v) }
            completedChips++
            M0Log.event(
                "torch_edge",
                "pn_index" to i,
                "pn_count" to chips.size,
                "torch_state" to v,
                "applied" to true,
                "cached_confirmation" to applied.cachedConfirmation,
                "schedule_error_ms" to (applied.confirmedAtMs -
                    (sequenceStartedAt + i * chipMs)),
            )
            onTick(i, chips.size)
            val waitMs = (sequenceStartedAt + (i + 1) * chipMs) -
                SystemClock.elapsedRealtime()
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    running = false
                    break@loop
                }
            }
        }
        // The run is complete only if every chip was confirmed with no failure or stop.
        val completed = completedChips == chips.size && running && !hadFailure
        // After an aborted run the off command is always sent, even if the torch already appears
        // off.
        val off = setConfirmed(false, allowWhenStopped = true, forceCommand = !completed)
        // An off failure counts against the sequence only if it had not already been stopped.
        if (!off.applied && running) hadFailure = true
        running = false
        val ok = completed && off.applied && !hadFailure
        M0Log.event(
            "torch_sequence_stop",
            "completed" to ok,
            "completed_chips" to completedChips,
            "invalid" to hadFailure,
            "off_applied" to off.applied,
        )
        return ok
    }

    /**
     * Clearing running first lets run() and any waiting setConfirmed call leave their loops.
     * notifyAll wakes the waiter, and the off command then waits on commandLock for that call to
     * return.
     */
    fun stop() {
        val wasRunning = running
        running = false
        val mustForceOff: Boolean
        synchronized(stateLock) {
            // The off command is forced while a sequence or a transition was in flight, since the
            // cached state may be stale.
            mustForceOff = wasRunning || transitionPending
            stateLock.notifyAll()
        }
        val off = setConfirmed(false, allowWhenStopped = true, forceCommand = mustForceOff)
        if (!off.applied && wasRunning) hadFailure = true
        M0Log.event("torch_stop", "off_applied" to off.applied)
    }

    fun release() {
        if (released) return
        stop()
        // Set after stop() so that stop()'s off command is still sent. From here on, setConfirmed
        // refuses all commands.
        released = true
        try {
            cm.unregisterTorchCallback(torchCallback)
        } catch (_: Exception) {
        }
        // Lets callbacks already queued finish before the thread ends.
        callbackThread.quitSafely()
    }

    companion object {
        /**
         * Upper bound, in ms, on waiting for each torch state confirmation.
         */
        private const val STATE_CONFIRM_TIMEOUT_MS = 1_000L
    }
}
