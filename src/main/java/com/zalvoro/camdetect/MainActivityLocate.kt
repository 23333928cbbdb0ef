/*
 * Adds locating and distance calibration to MainActivity. Each locate run takes a token from
 * locateGeneration, and a worker thread uses it to connect, find the channel, start the source and
 * poll telemetry every tick. The worker feeds fresh RSSI samples to the shared proximityEstimator
 * and posts readouts. UI posts for a run check the token on the main thread, so a run that was
 * stopped or replaced shows nothing. Calibration captures a median RSSI at 1 m and then at 3 m,
 * keeping its own calibrationGeneration. It stores both points in SharedPreferences per detector
 * address, and the estimator's calibration model is built from the two points.
 */
package com.zalvoro.camdetect

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlin.math.abs

// Locate, calibrate and locating what the sentinel saw.

private const val SCAN_DWELL_MS = 800L
/**
 * This is how long selectSentinelTarget waits for telemetry to report the event's channel before
 * treating the selection as failed.
 */
private const val SELECTION_CONFIRM_MS = 1_000L
private const val TICK_MS = 100L
/**
 * One capture polls every CAPTURE_POLL_MS, so 4000 / 50 gives at most 80 polls. A poll adds a
 * sample only when the RSSI timestamp has moved on.
 */
private const val CAPTURE_MS = 4_000L
private const val CAPTURE_POLL_MS = 50L
/**
 * pref puts the detector address in front of these key names, so each detector keeps its own 1 m
 * and 3 m points.
 */
private const val CALIBRATION_PREFS = "locate_calibration"
private const val ONE_METER = "one_meter"
private const val ONE_METER_MAD = "one_meter_mad"
private const val THREE_METERS = "three_meters"

fun MainActivity.onLocateClicked() {
    // preparing covers connecting and searching, and monitoring covers following; either one means
    // a run is live, so the same button stops it.
    if (preparing || monitoring) stopLocating() else startLocating()
}

/**
 * Starts a locate run: connect, search the channels, then follow the target. Locating what the
 * sentinel saw passes the sentinel event whose target is to be located instead of searched for.
 */
fun MainActivity.startLocating(sentinelTarget: BleSource.SentinelEvent? = null) {
    // incrementAndGet returns the new value, which becomes this run's token. Any older worker then
    // sees a different generation and is treated as cancelled.
    val token = locateGeneration.incrementAndGet()
    // A capture of an earlier run can no longer finish.
    calibrationGeneration.incrementAndGet()
    calibrationCaptureActive = false
    preparing = true
    monitoring = false
    followingFreshTarget = false
    if (sentinelTarget == null) {
        // A plain locate searches the channels; no sentinel target is pending any more.
        pendingSentinelTargetCount = 0
        btnSwitchTarget.isEnabled = false
    }
    StopLocating(this).invoke()
    // The readouts of an earlier run are not this run's.
    signalBar.progress = 0
    signalText.text = "--"
    for (view in listOf(distanceText, trendText, guidanceText, targetText, qualityText, technicalText)) {
        view.text = ""
    }
    Thread({ locate(token, sentinelTarget) }, "locate").start()
}

private fun MainActivity.stopLocating() {
    // getAndIncrement returns the value from before the increment, which is the token of the run
    // being stopped. For example, a run started at 5 is stopped, 5 goes into
    // userCancelledLocateToken, and the counter moves to 6.
    val token = locateGeneration.getAndIncrement()
    // A cancel while connecting or searching is shown by the worker once it has let go.
    if (preparing) userCancelledLocateToken = token else status.text = "定位已停止"
    preparing = false
    monitoring = false
    followingFreshTarget = false
    ResetLocateButtons(this).invoke()
}

/**
 * The locate worker of run [token]. A newer run, a stop or a detection that takes over changes
 * locateGeneration: the worker then leaves at once, without touching the source or the state.
 */
private fun MainActivity.locate(token: Int, sentinelTarget: BleSource.SentinelEvent?) {
    val cancelled = LocateCancelledCheck(this, token)
    try {
        ui(if (sentinelTarget == null) ConnectingStatus(cancelled, this) else ConnectingDeviceStatus(cancelled, this))
        val connected = connectDetector(cancelled)
        // This check comes right after the blocking connect, so a stop during connecting is shown
        // as a cancel and not as a connect failure.
        if (cancelled()) return ui(ShowLocateCancelled(this, token))
        if (connected == null) {
            // When there is no source to describe, the worker ends without posting anything.
            val failed = source ?: return
            return finishLocate(token) {
                ConnectFailureStatus(cancelled, Ref.BooleanRef(), this, failed).invoke()
            }
        }
        // The stored calibration of the connected detector is loaded before following starts, so
        // the first estimates already use it.
        applyStoredCalibration()
        ui(CalibrationSummaryRefresh(cancelled, this))
        // Only the sentinel branch sets this flag. The other failure paths pass a fresh ref that
        // stays false.
        val targetSelectionFailed = Ref.BooleanRef()
        val channel = if (sentinelTarget == null) {
            ui(ChSearchingStatus(cancelled, this))
            val progress = ChScanProgressListener(Ref.IntRef(), cancelled, this, connected.scanChannelCount())
            // The channel the detector is on is tried first, so a repeated locate is quick.
            val current = connected.telemetry().wifiChannel.takeIf { it > 0 }
            connected.scanForCamera(SCAN_DWELL_MS, current, cancelled, progress)
        } else {
            ui(ChConnectingDeviceStatus(cancelled, this))
            targetSelectionFailed.element = !selectSentinelTarget(connected, sentinelTarget, cancelled)
            // A failed selection becomes -1, so both branches reach the same negative-channel
            // check below.
            if (targetSelectionFailed.element) -1 else sentinelTarget.channel
        }
        if (cancelled()) return ui(ShowLocateCancelled(this, token))
        // This check comes before the channel check, so a link lost during the search is reported
        // as a disconnect and not as "no target".
        if (!connected.telemetry().connected) return finishLocate(token) { ShowDisconnected(this).invoke() }
        if (channel < 0) {
            return finishLocate(token) {
                ConnectFailureStatus(cancelled, targetSelectionFailed, this, connected).invoke()
            }
        }
        connected.start()
        ui {
            // The state changes on the main thread only if the run is still current; a stop posted
            // during connect or search is not overwritten.
            if (!cancelled()) {
                preparing = false
                monitoring = true
            }
        }
        ui(LocatingStatus(cancelled, this))
        follow(token, connected, cancelled, sentinelTarget)
    } catch (error: Exception) {
        M0Log.event("locate_error", "error" to error.javaClass.simpleName)
        // The error is always logged, but the message is shown only for a run that was not
        // cancelled.
        if (!cancelled()) finishLocate(token) { ShowLocateInterrupted(this).invoke() }
    }
}

/**
 * Selects the sentinel event's source. selectSentinelTarget only starts the write; the detector
 * confirms by sending the tables of the event's channel, as a channel request is confirmed.
 */
private fun selectSentinelTarget(
    connected: BleSource,
    event: BleSource.SentinelEvent,
    cancelled: () -> Boolean,
): Boolean {
    // Without a source token the detector cannot be asked to select anything. A false result here
    // becomes channel -1 in locate.
    val sourceToken = event.sourceToken ?: return false
    if (!connected.selectSentinelTarget(event.channel, sourceToken)) return false
    val deadline = SystemClock.elapsedRealtime() + SELECTION_CONFIRM_MS
    // The loop polls every 20 ms until the channel matches, the run is cancelled or one second
    // passes. The final read happens outside the loop, so a confirmation that arrives at the
    // deadline still counts.
    while (connected.telemetry().wifiChannel != event.channel && !cancelled() &&
        SystemClock.elapsedRealtime() < deadline
    ) {
        Thread.sleep(20)
    }
    return connected.telemetry().wifiChannel == event.channel
}

/**
 * Follows the target each tick until the run is cancelled or ends. A sentinel target that stays
 * silent is reported gone once the detector confirms it absent.
 */
private fun MainActivity.follow(
    token: Int,
    connected: BleSource,
    cancelled: () -> Boolean,
    sentinelTarget: BleSource.SentinelEvent?,
) {
    var searchStartMs = SystemClock.elapsedRealtime()
    var lastSampleMs = 0L
    lastEstimate = null
    // Clearing the estimator and lastEstimate keeps samples from an earlier run or target out of
    // this run's averages.
    synchronized(proximityEstimator) { proximityEstimator.reset() }
    while (!cancelled()) {
        val now = SystemClock.elapsedRealtime()
        val telemetry = connected.telemetry()
        if (!telemetry.connected) return finishLocate(token) { ShowDisconnected(this).invoke() }
        // The 5 s to find a target run from the start, a retarget or the loss of the target.
        if (telemetry.targetGeneration != 0) searchStartMs = now
        val searchedMs = now - searchStartMs
        if (LocateTargetAcquisitionPolicy.shouldFinishWithoutTarget(searchedMs, telemetry.targetGeneration)) {
            val sourceToken = sentinelTarget?.sourceToken
            // A run ends as "target gone" only when it is a sentinel run with a token and the
            // detector confirms absence. Every other timeout ends like a failed search.
            if (sentinelTarget != null && sourceToken != null &&
                connected.confirmSentinelTargetAbsent(sentinelTarget.channel, sourceToken)
            ) {
                return finishLocate(token) {
                    // The index is zero-based and is shown plus one; for example, index 1 of 3
                    // targets reads 2/3.
                    status.text = if (pendingSentinelTargetCount > 1) {
                        "设备 ${pendingSentinelTargetIndex + 1}/$pendingSentinelTargetCount 已消失"
                    } else {
                        "目标已消失"
                    }
                    trendText.text = "探测器已确认该信号源不在"
                }
            }
            return finishLocate(token) {
                ConnectFailureStatus(cancelled, Ref.BooleanRef(), this, connected).invoke()
            }
        }
        val hasTarget = telemetry.targetId != 0
        val rssi = telemetry.rssiDbm
        // ageMs is -1 while the detector has given no RSSI timestamp yet.
        val ageMs = if (telemetry.rssiElapsedMs > 0L) now - telemetry.rssiElapsedMs else -1L
        val rateKbps = connected.instKbps()
        var fresh: RssiProximityEstimator.Estimate? = null
        // Requiring a timestamp newer than lastSampleMs feeds each detector reading to the
        // estimator once, even though the loop polls every 100 ms.
        if (LocateSignalPresentationPolicy.acceptsNewSample(
                hasTarget, rssi != null, telemetry.rssiElapsedMs > lastSampleMs, ageMs,
            ) && rssi != null
        ) {
            lastSampleMs = telemetry.rssiElapsedMs
            fresh = synchronized(proximityEstimator) {
                proximityEstimator.update(rssi.toDouble(), telemetry.rssiElapsedMs)
            }
            // lastEstimate outlives the tick, so the WAITING_FOR_REAL_SAMPLE state can still show
            // the last value while it waits.
            lastEstimate = fresh
        }
        val retained = lastEstimate
        val state = LocateSignalPresentationPolicy.state(hasTarget, retained != null, ageMs)
        // updateCalibrationButtonState reads this flag, so calibration is possible only while
        // samples keep arriving.
        followingFreshTarget = state == LocateSignalPresentationPolicy.State.CONTINUOUS
        when (state) {
            LocateSignalPresentationPolicy.State.CONTINUOUS ->
                if (fresh != null) uiWhile(token, ShowSignalEstimate(this, fresh, telemetry, rateKbps))
            LocateSignalPresentationPolicy.State.WAITING_FOR_REAL_SAMPLE ->
                uiWhile(token, ShowSignalRefreshing(this, retained, telemetry, ageMs, rateKbps))
            else -> uiWhile(token, ShowNoNewData(this, telemetry, rateKbps))
        }
        Thread.sleep(TICK_MS)
    }
}

/** Posts [show] for run [token] only; a run that ended or was taken over shows nothing. */
private fun MainActivity.uiWhile(token: Int, show: () -> Unit) = ui {
    // The token is compared when the post runs, not when it is queued. A post queued just before a
    // stop or a new start is therefore dropped.
    if (locateGeneration.get() == token) show()
}

/** Ends run [token] by itself (failure, lost connection): shows why and offers a new start. */
private fun MainActivity.finishLocate(token: Int, show: () -> Unit) = uiWhile(token) {
    preparing = false
    monitoring = false
    followingFreshTarget = false
    show()
    ResetLocateButtons(this).invoke()
    EnableLocateButtons(this).invoke()
}

/** Drops the locked target: the source starts its session anew and picks the most active one. */
fun MainActivity.onRetargetClicked() {
    val current = source ?: return
    if (detectionWorkerActive) return
    // The session restarts even when no run is following. The estimator and readout state below
    // are cleared only while monitoring.
    current.start()
    if (!monitoring) return
    synchronized(proximityEstimator) { proximityEstimator.reset() }
    lastEstimate = null
    followingFreshTarget = false
    track.reset()
    DisableCalibrateButton(this).invoke()
    targetText.text = "正在重新选择目标…"
}

fun MainActivity.onRebaselineClicked() {
    // Only the estimator and track are cleared; lastEstimate and the locked target stay as they
    // are.
    synchronized(proximityEstimator) { proximityEstimator.reset() }
    track.reset()
}

fun MainActivity.onCalibrateClicked() {
    val current = source ?: return
    val key = currentCalibrationTargetKey() ?: return
    if (!monitoring || calibrationCaptureActive) return
    // After a saved 1 m point and before a 3 m point, the next capture is taken at 3 m; otherwise
    // it is taken at 1 m, which starts a new calibration.
    val distanceM = if (threeMetersNext(key)) 3.0 else 1.0
    val token = calibrationGeneration.incrementAndGet()
    // The capture stops early if this locate run ends. startLocating also raises
    // calibrationGeneration, which voids this capture's token.
    val locateToken = locateGeneration.get()
    // The flag is set before the thread starts, so a second click is turned away by the check
    // above.
    calibrationCaptureActive = true
    DisableCalibrateButton(this).invoke()
    status.text = String.format("正在采集 %.0f 米处的信号，请保持探测器不动…", distanceM)
    Thread({ captureCalibration(token, locateToken, current, key, distanceM) }, "calibrate").start()
}

/**
 * Collects the target's fresh RSSI for CAPTURE_MS, watching for a change of target and for a
 * channel too crowded for one table, then hands the median and MAD to CalibrationCaptureAction.
 */
private fun MainActivity.captureCalibration(
    token: Int,
    locateToken: Int,
    current: BleSource,
    key: MainActivity.CalibrationTargetKey,
    distanceM: Double,
) {
    val targetChanged = Ref.BooleanRef()
    val multipleTargets = Ref.BooleanRef()
    val values = ArrayList<Double>()
    val first = current.telemetry()
    // Starting from the timestamp of the first reading means a reading that was already there is
    // not counted; only samples that arrive during the capture are.
    var lastSampleMs = first.rssiElapsedMs
    val end = SystemClock.elapsedRealtime() + CAPTURE_MS
    while (SystemClock.elapsedRealtime() < end && locateGeneration.get() == locateToken) {
        val now = SystemClock.elapsedRealtime()
        val telemetry = current.telemetry()
        // Both flags are compared against the first snapshot and never go back to false, so even a
        // short change marks the whole capture.
        if (telemetry.targetId != first.targetId || telemetry.targetGeneration != first.targetGeneration) {
            targetChanged.element = true
        }
        if (telemetry.tableTruncated) multipleTargets.element = true
        val rssi = telemetry.rssiDbm
        val ageMs = if (telemetry.rssiElapsedMs > 0L) now - telemetry.rssiElapsedMs else -1L
        if (LocateSignalPresentationPolicy.acceptsNewSample(
                telemetry.targetId != 0, rssi != null, telemetry.rssiElapsedMs > lastSampleMs, ageMs,
            ) && rssi != null
        ) {
            lastSampleMs = telemetry.rssiElapsedMs
            values += rssi.toDouble()
        }
        Thread.sleep(CAPTURE_POLL_MS)
    }
    // Median and MAD limit the effect of outliers. For example, -60, -62 and -70 give a median of
    // -62; the deviations 2, 0 and 8 then give a MAD of 2. With no samples, both come out as NaN.
    val point = median(values)
    val mad = median(values.map { abs(it - point) })
    // This is decided after the loop, since the loop also ends when the locate run changes.
    val captureCancelled = locateGeneration.get() != locateToken
    ui(
        CalibrationCaptureAction(
            this, token, current, key, captureCancelled, targetChanged, multipleTargets,
            values, mad, distanceM, point,
        ),
    )
}

private fun median(values: List<Double>): Double {
    if (values.isEmpty()) return Double.NaN
    val sorted = values.sorted()
    val mid = sorted.size / 2
    // An even count averages the two middle values; for example, -61 and -63 give -62.
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
}

/** Locates the guard's active events that carry a source token, the first one now. */
fun MainActivity.onSentinelLocateClicked() {
    // The screen shows no events while the guard is off; its last snapshot is not what it sees now.
    if (!SentinelMonitorService.isEnabled(this)) {
        status.text = "请先开启 24 小时守护"
        return
    }
    // Only active events that carry a source token can be selected on the detector.
    val targets = SentinelMonitorService.latestSnapshot().events.filter { it.active && it.sourceToken != null }
    if (targets.isEmpty()) {
        status.text = "守护暂未发现可定位的活动信号"
        return
    }
    pendingSentinelTargets = targets
    pendingSentinelTargetIndex = 0
    pendingSentinelTargetCount = targets.size
    startLocating(targets[0])
    // startLocating does not touch this button for a sentinel target, so it is set here from the
    // number of targets.
    btnSwitchTarget.isEnabled = targets.size > 1
}

/** Moves on to the next pending sentinel target, after the last back to the first. */
fun MainActivity.onSwitchTargetClicked() {
    if (pendingSentinelTargetCount < 2) return
    // The index wraps around; with 3 targets, index 2 goes back to 0.
    pendingSentinelTargetIndex = (pendingSentinelTargetIndex + 1) % pendingSentinelTargetCount
    // Each switch starts a new run with a new token, which ends the previous run.
    startLocating(pendingSentinelTargets[pendingSentinelTargetIndex])
}

fun MainActivity.targetLabel(targetId: Int): String {
    // With no source, or with channel 0, the label leaves out the channel.
    val channel = source?.telemetry()?.wifiChannel ?: 0
    return if (channel > 0) "目标 $targetId · ch$channel " else "目标 $targetId "
}

fun MainActivity.updateCalibrationSummary() {
    val key = currentCalibrationTargetKey()
    val prefs = calibrationPrefs()
    // NaN stands for a missing 1 m point; a null key is handled the same way.
    val oneMeter = key?.let { prefs.getFloat(it.pref(ONE_METER), Float.NaN) } ?: Float.NaN
    if (key == null || oneMeter.isNaN()) {
        calibrationText.text = "距离标定：未标定（跟踪目标时，在 1 米处点击标定）"
        return
    }
    // The result is null while the 3 m point is missing or when fromTwoPoints rejects the pair; in
    // that case only the 1 m point and its MAD are shown.
    val calibration = storedCalibration(key)
    calibrationText.text = if (calibration == null) {
        String.format(
            "距离标定：1 米 %.1f dBm（±%.1f dB），待标定 3 米",
            oneMeter,
            prefs.getFloat(key.pref(ONE_METER_MAD), 0f),
        )
    } else {
        String.format(
            "距离标定：1 米 %.1f dBm · 3 米 %.1f dBm · 衰减指数 %.2f",
            oneMeter,
            prefs.getFloat(key.pref(THREE_METERS), Float.NaN),
            calibration.pathLossExponent,
        )
    }
}

/** btnCalibrate is enabled only while a fresh target is followed and no capture or detection runs. */
fun MainActivity.updateCalibrationButtonState() {
    val key = currentCalibrationTargetKey()
    setTextIfChanged(btnCalibrate, if (key != null && threeMetersNext(key)) "标定 3 米" else "标定 1 米")
    btnCalibrate.isEnabled =
        monitoring && followingFreshTarget && !calibrationCaptureActive && !detectionWorkerActive
}

/** The key of the detector in use, or of the bound one before any connection. */
fun MainActivity.currentCalibrationTargetKey(): MainActivity.CalibrationTargetKey? =
    (source?.deviceAddress() ?: SentinelMonitorService.boundAddress(this))
        ?.let { MainActivity.CalibrationTargetKey(it) }

/** A new 1 m point starts a new calibration: the 3 m point, and so the calibration, are dropped. */
fun MainActivity.saveOneMeterCalibration(
    point: Double,
    mad: Double,
    sampleCount: Int,
    targetKey: MainActivity.CalibrationTargetKey,
) {
    // Removing the 3 m key makes threeMetersNext true and storedCalibration null until a new 3 m
    // point is saved.
    calibrationPrefs().edit()
        .putFloat(targetKey.pref(ONE_METER), point.toFloat())
        .putFloat(targetKey.pref(ONE_METER_MAD), mad.toFloat())
        .remove(targetKey.pref(THREE_METERS))
        .apply()
    // Without a 3 m point, the estimator goes back to the default model and distanceCalibrated
    // becomes false.
    applyStoredCalibration()
    status.text = String.format(
        "1 米点已保存：%.1f dBm（%d 个样本），请将探测器移到 3 米处再标定",
        point,
        sampleCount,
    )
    updateCalibrationSummary()
}

fun MainActivity.saveThreeMeterCalibration(
    point: Double,
    mad: Double,
    sampleCount: Int,
    targetKey: MainActivity.CalibrationTargetKey,
) {
    val prefs = calibrationPrefs()
    val oneMeter = prefs.getFloat(targetKey.pref(ONE_METER), Float.NaN).toDouble()
    // The 3 m point is checked against the stored 1 m point before anything is written. On a null
    // result nothing is stored, and the 1 m point stays.
    val calibration = RssiProximityEstimator.Calibration.fromTwoPoints(oneMeter, 3.0, point)
    if (calibration == null) {
        status.text = "标定失败：3 米点与 1 米点不符合传播规律，请重新从 1 米点开始"
        return
    }
    prefs.edit().putFloat(targetKey.pref(THREE_METERS), point.toFloat()).apply()
    applyStoredCalibration()
    status.text = String.format(
        "标定完成：3 米 %.1f dBm（±%.1f dB，%d 个样本），衰减指数 %.2f",
        point,
        mad,
        sampleCount,
        calibration.pathLossExponent,
    )
    updateCalibrationSummary()
}

/** Hands the stored calibration of the current detector, or the default model, to the estimator. */
private fun MainActivity.applyStoredCalibration() {
    // The preferences are read again on every call, so after a switch of detector the estimator
    // gets that detector's own points.
    val calibration = currentCalibrationTargetKey()?.let { storedCalibration(it) }
    synchronized(proximityEstimator) {
        proximityEstimator.updateCalibration(calibration ?: RssiProximityEstimator.Calibration())
    }
    distanceCalibrated = calibration != null
}

private fun MainActivity.storedCalibration(
    key: MainActivity.CalibrationTargetKey,
): RssiProximityEstimator.Calibration? {
    val prefs = calibrationPrefs()
    // 3.0 is the distance of the second point, the same value saveThreeMeterCalibration passes.
    return RssiProximityEstimator.Calibration.fromTwoPoints(
        prefs.getFloat(key.pref(ONE_METER), Float.NaN).toDouble(),
        3.0,
        prefs.getFloat(key.pref(THREE_METERS), Float.NaN).toDouble(),
    )
}

private fun MainActivity.threeMetersNext(key: MainActivity.CalibrationTargetKey): Boolean {
    val prefs = calibrationPrefs()
    // This checks whether the keys exist rather than whether they hold NaN, so any saved 1 m value
    // counts.
    return prefs.contains(key.pref(ONE_METER)) && !prefs.contains(key.pref(THREE_METERS))
}

private fun MainActivity.calibrationPrefs(): SharedPreferences =
    getSharedPreferences(CALIBRATION_PREFS, Context.MODE_PRIVATE)

/**
 * Keys look like "<detectorAddress>.one_meter", which gives one set of points per detector in a
 * single preferences file.
 */
private fun MainActivity.CalibrationTargetKey.pref(name: String) = "$detectorAddress.$name"
