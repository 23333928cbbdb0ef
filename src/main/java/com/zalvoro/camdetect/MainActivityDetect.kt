/*
 * Drives the torch verification. onDetectClicked either cancels, takes over from a locate or
 * starts a run; detect prepares the screen and starts a DetectionRun on a worker thread. The run
 * connects, picks a channel, prechecks and locks one target. It then polls telemetry every POLL_MS
 * while a second thread blinks the torch, checking time, stream health and the target, and it
 * tries a quick screen and an early check once each. A full sequence continues into a tail and the
 * full analysis. Each ending passes through end, which records an outcome name and posts an update
 * unless the run was cancelled.
 */
package com.zalvoro.camdetect

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

// Detect (手电确认): connect, find the video channel, check the target transmits, blink the
// torch in the PN sequence while the detector samples the target's bytes, then judge and show it.

/** btnDetect: cancels a running detection, takes over from a locate, or starts a detection. */
fun MainActivity.onDetectClicked() {
    // The order matters: a running detection is cancelled before any locate state is looked at,
    // and each click runs only one branch.
    when {
        detectionWorkerActive -> {
            // The increment makes the running worker's token stale, and clearing the flag at once
            // lets the next click start a new run before the old worker has finished.
            detectionGeneration.incrementAndGet()
            detectionWorkerActive = false
            DetectionCancelUpdate(this).invoke()
        }
        preparing -> {
            // A locate that is still connecting is cancelled through its generation; the rest is
            // left to DetectHandoff, posted with the current detection generation, so no detection
            // starts on this line.
            locateGeneration.incrementAndGet()
            ResetLocateButtons(this).invoke()
            ui(DetectHandoff(this, detectionGeneration.get()))
        }
        monitoring -> {
            // The locate worker sees its generation change and stops following on its own; the
            // detection runs on the source it leaves connected.
            locateGeneration.incrementAndGet()
            monitoring = false
            ResetLocateButtons(this).invoke()
            detect()
        }
        else -> detect()
    }
}

/** Starts one torch verification run on a worker thread; runs on the main thread. */
fun MainActivity.detect() {
    // The new token makes any earlier run that is still finishing stale, so that run skips its
    // session-end update.
    val token = detectionGeneration.incrementAndGet()
    detectionWorkerActive = true
    rootScroll.keepScreenOn = true
    // The detect button stays enabled and acts as the stop button, while locate, retarget and
    // calibrate are blocked for the whole run.
    btnDetect.isEnabled = true
    btnDetect.text = "停止手电验证"
    btnLocate.isEnabled = false
    btnRetarget.isEnabled = false
    btnCalibrate.isEnabled = false
    status.text = "正在连接探测器…"
    // Cleared so that DetectionSessionEndUpdate can tell whether this run filled it.
    showDetectionResult("")
    bitrate.text = ""
    // The whole run executes on this thread; a DetectionRun holds the state of exactly one run.
    Thread({ DetectionRun(this, token).run() }, "ZalvoroDetect").start()
}

/**
 * Example: outcome "time_limit" with a blank status gives the generic unfinished line, followed by
 * the no-verdict line that ends with "（time_limit）".
 */
fun MainActivity.incompleteDetectionResult(outcome: String, statusText: String): String =
    "⚪【未完成】${statusText.ifBlank { "检测未完成" }}\n未输出检测结论（$outcome）。"

/** One detection run on its worker thread; every screen update goes through activity.ui. */
private class DetectionRun(private val activity: MainActivity, private val token: Int) {
    private val cancelled = DetectCancelledCheck(activity, token)
    /**
     * A shared holder: end writes the outcome name into it, and DetectionSessionEndUpdate receives
     * the holder itself.
     */
    private val outcome = Ref.ObjectRef<String>().apply { element = "started" }
    private var torch: Torch? = null
    /**
     * Stays zero until precheck starts the source, so elapsedMs reads 0 while connecting and the
     * verification limit counts from the precheck.
     */
    private var startedAtMs = 0L
    /**
     * 0 means no target is locked yet; precheck treats that as a weak target.
     */
    private var targetId = 0
    private var targetGeneration = 0
    /**
     * Holds the readings kept by collectRssi; they are later passed, together with the mean rate,
     * to NearbyTargetEvidencePolicy.
     */
    private val freshRssi = ArrayList<Int>()
    private var lastRssiAtMs = 0L
    /**
     * publish passes these three flags to DetectionRunPolicy, together with the cancel state.
     */
    private var torchFailed = false
    private var streamInterrupted = false
    private var targetChanged = false
    /** Set once the run decided its end, so late torch ticks leave the button alone. */
    private val finishing = AtomicBoolean(false)

    fun run() {
        val session = M0Log.beginSession("detect")
        var source: BleSource? = null
        try {
            // Connect, precheck and the torch run happen in that order; each step leaves early
            // through end, so the finally block is the one cleanup path.
            source = connect()
            if (source != null && precheck(source)) {
                // The detector is held on the locked target for the whole torch run, and the
                // finally block releases it.
                source.setVerificationTargetHold(true)
                torchRun(source, Torch(activity).also { torch = it })
            }
        } catch (e: Exception) {
            // An exception from any step becomes outcome "error", with an error update.
            outcome.element = "error"
            activity.ui(DetectionErrorUpdate(activity, e))
        } finally {
            torch?.release()
            // A newer run on the same source holds its own target.
            if (!cancelled() || !activity.detectionWorkerActive) source?.setVerificationTargetHold(false)
            // A cancel replaces whatever outcome name was recorded before it.
            if (cancelled()) outcome.element = "cancelled"
            M0Log.endSession(session, outcome.element, "elapsed_ms" to elapsedMs())
            activity.ui {
                // Only the current run clears detectionWorkerActive and shows its session end;
                // every run, current or not, gets the idle update.
                if (!activity.isDetectionCancelled(token)) {
                    activity.detectionWorkerActive = false
                    DetectionSessionEndUpdate(activity, outcome).invoke()
                }
                DetectionIdleUpdate(activity).invoke()
            }
        }
    }

    /**
     * Always returns false, so Boolean steps can return end(...) directly; when cancelled it
     * records and shows nothing, and the finally block sets "cancelled".
     */
    private fun end(name: String, update: (() -> Unit)?): Boolean {
        if (!cancelled()) {
            outcome.element = name
            update?.let { activity.ui(it) }
        }
        return false
    }

    /** Connects and tunes the detector to the busiest video channel; null when either fails. */
    private fun connect(): BleSource? {
        // Reset first so DetectConnectFailure never shows a previous run's flags; a plain connect
        // failure leaves both false.
        activity.lastConnectNoCandidate = false
        activity.lastConnectDataIncomplete = false
        val source = activity.connectDetector(cancelled)
        if (source == null) {
            end("connect_failed", DetectConnectFailure(activity))
            return null
        }
        if (cancelled()) return null
        // Used only for the progress text: the callback numbers each scanned channel, for example
        // 3/13 on ch6.
        val total = source.scanChannelCount()
        var scanned = 0
        activity.ui { if (!cancelled()) activity.status.text = "正在搜索视频信道…" }
        // The channel the detector is on is tried first and kept when it still carries video.
        val preferred = source.telemetry().wifiChannel.takeIf { it > 0 }
        val channel = source.scanForCamera(CHANNEL_DWELL_MS, preferred, cancelled) { ch, _ ->
            val text = "正在搜索视频信道 ${++scanned}/$total · ch$ch"
            activity.ui { if (!cancelled()) activity.setTextIfChanged(activity.status, text) }
        }
        if (cancelled()) return null
        // A negative channel means no candidate was found; the truncated-packet flag then chooses
        // the incomplete-data text over the no-video one.
        if (channel < 0) {
            activity.lastConnectNoCandidate = true
            activity.lastConnectDataIncomplete = source.hadTruncatedPacket
            end("no_candidate", DetectConnectFailure(activity))
            return null
        }
        return source
    }

    /** Samples for PRECHECK_MS and checks that one target transmits enough to verify. */
    private fun precheck(source: BleSource): Boolean {
        activity.ui(DetectPrechecking(activity))
        source.start()
        startedAtMs = SystemClock.elapsedRealtime()
        while (elapsedMs() < DetectionTiming.PRECHECK_MS) {
            if (cancelled()) return false
            val t = source.telemetry()
            // FIRST_ACQUISITION locks the id and the generation; the same id under a new
            // generation counts as a switch, just like a different id; an unreported target is
            // ignored during precheck.
            val switched = when (changeOf(t)) {
                TargetContinuityPolicy.Change.FIRST_ACQUISITION -> {
                    targetId = t.targetId
                    targetGeneration = t.targetGeneration
                    false
                }
                TargetContinuityPolicy.Change.SAME_TARGET_RESUMED -> t.targetGeneration != targetGeneration
                TargetContinuityPolicy.Change.DIFFERENT_TARGET -> true
                null -> false
            }
            if (switched) return end("target_switched", TorchSwitchInvalidUpdate(activity))
            Thread.sleep(POLL_MS)
        }
        val samples = source.snapshot()
        // Each pair is read as (seconds, running byte count): 250,000 bytes over a 2 s span gives
        // 250000 × 8 / 2 / 1000 = 1000 kbps; fewer than two samples, or no span, gives 0.
        val spanSec = if (samples.size < 2) 0.0 else samples.last().first - samples.first().first
        val kbps = if (spanSec <= 0.0) 0.0 else {
            (samples.last().second - samples.first().second) * 8.0 / spanSec / 1000.0
        }
        // The precheck fails when no target was ever locked, when the target is not observed right
        // now, or when the rate is below MIN_VIDEO_KBPS.
        if (targetId == 0 || !source.telemetry().targetObserved || kbps < BleSource.MIN_VIDEO_KBPS) {
            return end("weak_target", WeakTargetWarningUpdate(activity))
        }
        return true
    }

    /** Blinks the torch on its own thread and watches the stream, the target and the evidence. */
    private fun torchRun(source: BleSource, torch: Torch) {
        // The chip list sets how long the torch runs, and its size is compared with the edge count
        // when deciding whether to stop early.
        val chips = Pn.chips(DetectionTiming.REPEATS)
        // Stays null while the torch thread runs; torch.run's result is stored when it returns,
        // and only true counts as a completed sequence.
        val torchResult = AtomicReference<Boolean?>(null)
        activity.ui(QuickScanHintUpdate(activity))
        val torchThread = Thread({
            torchResult.set(torch.run(chips, DetectionTiming.CHIP_SEC, cancelled) { index, total ->
                val seconds = DetectionTiming.remainingSeconds(index, total)
                activity.ui {
                    // These checks stop a late tick from overwriting the result text or the button
                    // of a newer run.
                    if (!finishing.get() && !activity.isDetectionCancelled(token)) {
                        activity.btnDetect.text = "停止手电验证（约 $seconds 秒）"
                    }
                }
            })
        }, "ZalvoroDetectTorch")
        torchThread.start()
        // Stops the torch, waits for its thread and copies torch.hadFailure into torchFailed for
        // publish.
        fun stopTorch() {
            torch.stop()
            torchThread.join()
            torchFailed = torch.hadFailure
        }
        var quickScreened = false
        var earlyChecked = false
        // Runs one pass per POLL_MS while the torch thread is alive, with the checks in a fixed
        // order: cancel, time limit, stream health, target continuity, then the quick screen or
        // the early check.
        while (torchThread.isAlive) {
            if (cancelled()) return stopTorch()
            val now = SystemClock.elapsedRealtime()
            if (elapsedMs() >= DetectionTiming.MAX_VERIFICATION_MS) {
                stopTorch()
                end("time_limit", DetectTorchTimeLimit(activity))
                return
            }
            val t = source.telemetry()
            collectRssi(t)
            // Passing null makes each pass a fresh evaluation; the issue time returned here is
            // handed to awaitRecovery, which continues from it.
            val stream = DetectorStreamGracePolicy.evaluate(healthy(t), null, now)
            if (stream.decision != DetectorStreamGracePolicy.Decision.HEALTHY) {
                // Off at once; the torch thread may still sleep out its chip.
                torch.stop()
                streamInterrupted = true
                // A dropped (truncated) table is a hole in the data itself; nothing to wait for.
                if (t.tableTruncated) end("data_gap", DetectDataGap(activity))
                else awaitRecovery(source, stream.issueSinceMs)
                // The join comes only after the recovery decision, so the run returns once the
                // torch thread has finished its current chip.
                torchThread.join()
                return
            }
            // changeOf gives null when the telemetry reports no targetId above 0, and null is not
            // SAME_TARGET_RESUMED, so a missing target also ends the run here.
            if (changeOf(t) != TargetContinuityPolicy.Change.SAME_TARGET_RESUMED ||
                t.targetGeneration != targetGeneration
            ) {
                stopTorch()
                targetChanged = true
                end("target_changed", DetectTargetChanged(activity))
                return
            }
            val samples = source.snapshot()
            val latestSec = samples.lastOrNull()?.first ?: Double.NaN
            val edges = torch.edgesSnapshot()
            // The quick screen comes first, then the early check, each at most once per run;
            // quickScreened is set even when coverage falls short, so the early check is tried
            // only on a later pass.
            if (!quickScreened) {
                val prefix = QuickScreenPolicy.settledPrefix(edges, latestSec)
                if (prefix != null) {
                    quickScreened = true
                    val coverage = QuickScreenCoveragePolicy.evaluate(
                        samples.map { it.first },
                        QuickScreenPolicy.requiredStartSec(prefix),
                        QuickScreenPolicy.requiredEndSec(prefix),
                    )
                    if (!coverage.sufficient) {
                        activity.ui(DetectQuickCoverageShort(activity))
                    } else {
                        val quick = Analyzer.analyze(samples, prefix, DetectionTiming.CHIP_SEC)
                        val decision = QuickScreenPolicy.classify(quick)
                        // Stopping needs a decision other than CONTINUE, plus the policy's
                        // agreement given the torch state, the edge count against the chip count,
                        // and cancellation.
                        val stop = QuickScreenPolicy.canStopActiveSequence(
                            decision != QuickScreenPolicy.Decision.CONTINUE,
                            torchThread.isAlive,
                            torchResult.get() == true,
                            torch.edgesSnapshot().size,
                            chips.size,
                            cancelled(),
                        )
                        if (stop) {
                            finishing.set(true)
                            activity.ui(TorchOffHintUpdate(activity))
                            stopTorch()
                            // The RSSI collected so far and the quick mean rate decide the nearby
                            // flag shown with the quick result.
                            val nearby = NearbyTargetEvidencePolicy.isVeryNearActiveTarget(freshRssi, quick.meanKbps)
                            val seconds = elapsedSeconds()
                            publish(DetectionCompletion.QUICK_SCREENED, "quick_screened",
                                DetectQuickDone(activity, seconds, quick, nearby, decision))
                            return
                        }
                        // A CONTINUE decision shows the response-found hint; any other decision
                        // that the policy would not stop on shows nothing new.
                        if (decision == QuickScreenPolicy.Decision.CONTINUE) {
                            activity.ui(ResponseFoundHintUpdate(activity))
                        }
                    }
                }
            } else if (!earlyChecked) {
                val prefix = EarlyDetectionPolicy.settledPrefix(edges, latestSec)
                if (prefix != null) {
                    earlyChecked = true
                    val coverage = SamplingCoveragePolicy.evaluate(
                        samples.map { it.first },
                        EarlyDetectionPolicy.requiredStartSec(prefix),
                        EarlyDetectionPolicy.requiredEndSec(prefix),
                    )
                    // Without enough sample coverage there is no evidence, and the interrupt
                    // result is then ignored.
                    val evidence = if (coverage.sufficient) {
                        Analyzer.analyze(samples, prefix, DetectionTiming.CHIP_SEC)
                    } else null
                    val interrupt = EarlyDetectionPolicy.canInterruptActiveSequence(
                        evidence != null && EarlyDetectionPolicy.hasStrongEvidence(evidence),
                        torchThread.isAlive,
                        torchResult.get() == true,
                        torch.edgesSnapshot().size,
                        chips.size,
                        cancelled(),
                    )
                    if (evidence != null && interrupt) {
                        finishing.set(true)
                        activity.ui(DetectStrongEvidenceFound(activity))
                        stopTorch()
                        val seconds = elapsedSeconds()
                        publish(DetectionCompletion.EARLY_CONFIRMED, "early_confirmed",
                            DetectDoneWithEvidence(activity, seconds, evidence))
                        return
                    }
                    // Shown whether or not evidence was computed; after this, the loop only does
                    // its health and target checks until the torch thread ends.
                    activity.ui(DetectDeepConfirming(activity))
                }
            }
            Thread.sleep(POLL_MS)
        }
        torchThread.join()
        // When TorchCompletedCancelledCheck reports a cancel, the run returns without a message.
        if (TorchCompletedCancelledCheck(activity, token)()) return
        // A thread that ended without a true result counts as a torch failure in both cases;
        // hadFailure only chooses the message.
        if (torchResult.get() != true) {
            torchFailed = true
            end("torch_failed", if (torch.hadFailure) DetectTorchControlFailed(activity) else DetectTorchSequenceIncomplete(activity))
            return
        }
        // The full analysis runs only after a usable tail.
        if (tail(source)) analyze(source, torch.edgesSnapshot())
    }

    /** Waits at most the grace time for the stream to come back; the run gives no verdict either way. */
    private fun awaitRecovery(source: BleSource, issueSinceMs: Long?) {
        activity.ui(DataInterruptedUpdate(activity))
        // Example: with 1,500 ms left before the limit and a grace of 2,000 ms, the run ends at
        // once without waiting.
        if (DetectionTiming.MAX_VERIFICATION_MS - elapsedMs() < DetectorStreamGracePolicy.GRACE_MS) {
            end("stream_interrupted", DetectRecoveryTimeShort(activity))
            return
        }
        activity.ui(DetectRecoveryWaiting(activity))
        // since carries the first-issue time from one poll to the next, so the grace period is
        // measured from when the stream first failed.
        var since = issueSinceMs
        // A cancel leaves the loop without calling end, so run's finally block sets the outcome to
        // "cancelled".
        while (!cancelled()) {
            if (elapsedMs() >= DetectionTiming.MAX_VERIFICATION_MS) {
                end("time_limit", DetectRecoveryTimeLimit(activity))
                return
            }
            val t = source.telemetry()
            val stream = DetectorStreamGracePolicy.evaluate(healthy(t), since, SystemClock.elapsedRealtime())
            when (stream.decision) {
                DetectorStreamGracePolicy.Decision.HEALTHY -> {
                    val same = changeOf(t) == TargetContinuityPolicy.Change.SAME_TARGET_RESUMED &&
                        t.targetGeneration == targetGeneration
                    // Both healthy cases end the run without a verdict; same only decides
                    // targetChanged and which message is shown.
                    targetChanged = !same
                    if (same) end("stream_resumed", DetectRecoveryResumed(activity))
                    else end("target_changed", DetectRecoveryTargetChanged(activity))
                    return
                }
                DetectorStreamGracePolicy.Decision.FAILED -> {
                    end("stream_interrupted", DetectRecoveryFailed(activity))
                    return
                }
                DetectorStreamGracePolicy.Decision.WAITING_FOR_RECOVERY -> since = stream.issueSinceMs
            }
            Thread.sleep(POLL_MS)
        }
    }

    /** Samples the response for TAIL_MS after the last chip; false when the tail is unusable. */
    private fun tail(source: BleSource): Boolean {
        val cancelledAfterTorch = TorchCompletedCancelledCheck(activity, token)
        // The tail has its own deadline, but MAX_VERIFICATION_MS still applies and is checked
        // first on every pass.
        val tailEndMs = SystemClock.elapsedRealtime() + DetectionTiming.TAIL_MS
        var shownSeconds = -1
        while (true) {
            if (cancelledAfterTorch()) return false
            if (elapsedMs() >= DetectionTiming.MAX_VERIFICATION_MS) {
                return end("time_limit", DetectTimeLimitReached(activity))
            }
            val t = source.telemetry()
            collectRssi(t)
            // A dropped link and other unhealthy telemetry both mark the stream as interrupted,
            // but they show different messages.
            if (!t.connected) {
                streamInterrupted = true
                return end("stream_interrupted", DetectInvalidProbeData(activity))
            }
            if (!healthy(t)) {
                streamInterrupted = true
                return end("stream_interrupted", DetectTailDataInterrupted(activity))
            }
            // There are two target checks, each with its own message: a different id or none
            // reported, and a new generation of the same id.
            if (changeOf(t) != TargetContinuityPolicy.Change.SAME_TARGET_RESUMED) {
                targetChanged = true
                return end("target_changed", DetectTailChanged(activity))
            }
            if (t.targetGeneration != targetGeneration) {
                targetChanged = true
                return end("target_changed", DetectTailSwitched(activity))
            }
            val remainingMs = tailEndMs - SystemClock.elapsedRealtime()
            if (remainingMs <= 0) break
            val seconds = DetectionTiming.tailRemainingSeconds(remainingMs)
            // The countdown is posted only when the whole-second value changes, not on every 100
            // ms pass.
            if (seconds != shownSeconds) {
                shownSeconds = seconds
                activity.ui(DetectTailProgress(activity, seconds))
            }
            // Sleeping at most the remaining time makes the loop end close to tailEndMs.
            Thread.sleep(minOf(POLL_MS, remainingMs))
        }
        val t = source.telemetry()
        // After the tail, the target's last data must still pass TargetFreshnessPolicy, measured
        // as the age of targetDataElapsedMs.
        if (!TargetFreshnessPolicy.isCandidateFresh(SystemClock.elapsedRealtime() - t.targetDataElapsedMs)) {
            return end("stale_tail", DetectTailStale(activity))
        }
        return true
    }

    /** Checks the samples cover the whole sequence, then runs the full analysis. */
    private fun analyze(source: BleSource, edges: List<Pair<Double, Int>>) {
        val samples = source.snapshot()
        // The whole sequence needs the same window as a settled prefix, from its first to last edge.
        val coverage = SamplingCoveragePolicy.evaluate(
            samples.map { it.first },
            EarlyDetectionPolicy.requiredStartSec(edges),
            EarlyDetectionPolicy.requiredEndSec(edges),
        )
        // Too few samples overall gives sample_short; enough samples with gaps gives
        // not_continuous.
        if (samples.size < 2 || coverage.sampleCount < coverage.requiredCount) {
            end("sample_short", DetectSampleShort(activity))
            return
        }
        if (!coverage.sufficient) {
            end("not_continuous", DetectProbeNotContinuous(activity))
            return
        }
        activity.ui(DetectAnalyzing(activity))
        val result = Analyzer.analyze(samples, edges, DetectionTiming.CHIP_SEC)
        // As in the quick screen, nearby uses every fresh RSSI reading collected during the run.
        val nearby = NearbyTargetEvidencePolicy.isVeryNearActiveTarget(freshRssi, result.meanKbps)
        val seconds = elapsedSeconds()
        publish(DetectionCompletion.FULL_SEQUENCE, "completed",
            DetectionResultUpdate(activity, seconds, result, nearby))
    }

    private fun publish(completion: DetectionCompletion, name: String, update: () -> Unit) {
        // The policy sees the cancel state, how the run completed and the three problem flags.
        val allowed = DetectionRunPolicy.canPublishResult(
            cancelled(),
            completion,
            torchFailed,
            streamInterrupted,
            targetChanged,
        )
        // When the policy refuses and torchFailed is set, the torch message is shown; when it
        // refuses for any other reason, nothing is posted and outcome keeps its last value.
        when {
            allowed -> end(name, update)
            torchFailed -> end("torch_failed", DetectTorchControlFailed(activity))
        }
    }

    /**
     * All three conditions are needed: a live link, a complete table and an observed target.
     */
    private fun healthy(t: BleSource.LiveTelemetry) = t.connected && !t.tableTruncated && t.targetObserved

    /** How the target now reported relates to the one the run locked; null when none is reported. */
    private fun changeOf(t: BleSource.LiveTelemetry): TargetContinuityPolicy.Change? =
        if (t.targetId > 0) TargetContinuityPolicy.classify(targetId, t.targetId) else null

    /** Keeps each RSSI reading the detector reported afresh during the run. */
    private fun collectRssi(t: BleSource.LiveTelemetry) {
        val rssi = t.rssiDbm ?: return
        // Only strictly newer timestamps count: readings stamped 1200, 1200 and 1300 ms add two
        // values.
        if (t.rssiElapsedMs > lastRssiAtMs) {
            lastRssiAtMs = t.rssiElapsedMs
            freshRssi += rssi
        }
    }

    private fun elapsedMs() = if (startedAtMs == 0L) 0L else SystemClock.elapsedRealtime() - startedAtMs

    /**
     * Rounds to the nearest second: 1,499 ms gives 1, and 1,500 ms gives 2.
     */
    private fun elapsedSeconds() = ((elapsedMs() + 500) / 1000).toInt()

    companion object {
        // The poll period shared by the precheck, torch, recovery and tail loops.
        const val POLL_MS = 100L
        /** Per channel; with the detector's 100 ms tables, four tables measure a channel. */
        const val CHANNEL_DWELL_MS = 400L
    }
}
