/*
 * Hosts the single screen. onCreate binds every view to a lateinit field and wires the clicks to
 * extension functions declared in the other MainActivity files, which start worker threads. The
 * workers and the main thread share the volatile flags and atomic generation counters declared
 * here. A run takes a token from a counter and treats any later increment as its cancellation.
 * Workers change views only through ui, and connectDetector keeps one BleSource that detect,
 * locate and the updates all share.
 */
package com.zalvoro.camdetect

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger

/**
 * The main screen. It holds the views and the state that the update classes read; each job's
 * steps live in the MainActivity*.kt file named after it.
 */
class MainActivity : Activity() {
    /**
     * Every view field is assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rootScroll: ScrollView
    lateinit var status: TextView
    lateinit var result: TextView
    lateinit var bitrate: TextView
    lateinit var btnDetect: Button
    lateinit var btnLocate: Button
    lateinit var btnCalibrate: Button
    lateinit var btnRetarget: Button
    lateinit var btnRebaseline: Button
    lateinit var track: SignalTrackView
    lateinit var signalBar: ProgressBar
    lateinit var signalText: TextView
    lateinit var distanceText: TextView
    lateinit var trendText: TextView
    lateinit var guidanceText: TextView
    lateinit var targetText: TextView
    lateinit var qualityText: TextView
    lateinit var technicalText: TextView
    lateinit var calibrationText: TextView
    lateinit var sentinelEnabled: CompoundButton
    lateinit var sentinelFooter: TextView
    lateinit var sentinelStateTitle: TextView
    lateinit var sentinelSummary: TextView
    lateinit var btnSentinelLocate: Button
    lateinit var btnSwitchTarget: Button
    lateinit var btnRebindDetector: Button
    lateinit var btnFeedbackHome: Button
    lateinit var btnFeedbackLocate: Button
    lateinit var brandLogo: TextView

    /** The detector connection shared by detect and locate. */
    @Volatile var source: BleSource? = null
    /**
     * Set in onPause before the superclass call and cleared in onResume after it; it is volatile
     * so worker threads can read it without a lock.
     */
    @Volatile var activityPaused = false
    /** True while a locate connects and searches, before it follows a target. */
    @Volatile var preparing = false
    /** True while a locate follows a target. */
    @Volatile var monitoring = false
    /**
     * True from detect() until the run's final main-thread update or a cancel click;
     * onDetectClicked reads it to decide whether a click cancels.
     */
    @Volatile var detectionWorkerActive = false
    /**
     * Each counter gives a run its token through incrementAndGet; the run counts as cancelled once
     * the counter no longer equals its token, which is what isDetectionCancelled and
     * LocateCancelledCheck test.
     */
    val detectionGeneration = AtomicInteger(0)
    val locateGeneration = AtomicInteger(0)
    val calibrationGeneration = AtomicInteger(0)
    /**
     * Starts at -1, below the starting value 0 of locateGeneration.
     */
    @Volatile var userCancelledLocateToken = -1
    @Volatile var calibrationCaptureActive = false
    /**
     * Set by DetectionRun.connect for DetectConnectFailure: whether no candidate channel was
     * found, and whether the detector reported a truncated packet during the scan.
     */
    @Volatile var lastConnectNoCandidate = false
    @Volatile var lastConnectDataIncomplete = false
    @Volatile var pendingSentinelTargetIndex = 0
    @Volatile var pendingSentinelTargetCount = 0
    // Locating what the sentinel saw: the events whose targets are located in turn.
    @Volatile var pendingSentinelTargets: List<BleSource.SentinelEvent> = emptyList()
    // Refreshes the sentinel views every second while the activity is resumed.
    val sentinelRefresh = Runnable { refreshSentinelViews() }

    // Locate and calibrate: the estimator the locate worker feeds (guarded by its own
    // lock), whether its calibration was measured, its last estimate and whether that is fresh.
    val proximityEstimator = RssiProximityEstimator()
    @Volatile var distanceCalibrated = false
    @Volatile var lastEstimate: RssiProximityEstimator.Estimate? = null
    @Volatile var followingFreshTarget = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        rootScroll = requireViewById(R.id.rootScroll)
        status = requireViewById(R.id.status)
        result = requireViewById(R.id.result)
        bitrate = requireViewById(R.id.bitrate)
        btnDetect = requireViewById(R.id.btnDetect)
        btnLocate = requireViewById(R.id.btnLocate)
        btnCalibrate = requireViewById(R.id.btnCalibrate)
        btnRetarget = requireViewById(R.id.btnRetarget)
        btnRebaseline = requireViewById(R.id.btnRebaseline)
        track = requireViewById(R.id.track)
        signalBar = requireViewById(R.id.signalBar)
        signalText = requireViewById(R.id.signalText)
        distanceText = requireViewById(R.id.distanceText)
        trendText = requireViewById(R.id.trendText)
        guidanceText = requireViewById(R.id.guidanceText)
        targetText = requireViewById(R.id.targetText)
        qualityText = requireViewById(R.id.qualityText)
        technicalText = requireViewById(R.id.technicalText)
        calibrationText = requireViewById(R.id.calibrationText)
        sentinelEnabled = requireViewById(R.id.sentinelEnabled)
        sentinelFooter = requireViewById(R.id.sentinelFooter)
        sentinelStateTitle = requireViewById(R.id.sentinelStateTitle)
        sentinelSummary = requireViewById(R.id.sentinelSummary)
        btnSentinelLocate = requireViewById(R.id.btnSentinelLocate)
        btnSwitchTarget = requireViewById(R.id.btnSwitchTarget)
        btnRebindDetector = requireViewById(R.id.btnRebindDetector)
        btnFeedbackHome = requireViewById(R.id.btnFeedbackHome)
        btnFeedbackLocate = requireViewById(R.id.btnFeedbackLocate)
        brandLogo = requireViewById(R.id.brandLogo)

        // Each handler is an extension declared in the MainActivity*.kt files; the feedback
        // buttons on both pages open the same dialog.
        btnDetect.setOnClickListener { onDetectClicked() }
        btnLocate.setOnClickListener { onLocateClicked() }
        btnRetarget.setOnClickListener { onRetargetClicked() }
        btnRebaseline.setOnClickListener { onRebaselineClicked() }
        btnCalibrate.setOnClickListener { onCalibrateClicked() }
        btnSentinelLocate.setOnClickListener { onSentinelLocateClicked() }
        btnSwitchTarget.setOnClickListener { onSwitchTargetClicked() }
        btnRebindDetector.setOnClickListener { onRebindDetectorClicked() }
        btnFeedbackHome.setOnClickListener { showFeedbackDialog() }
        btnFeedbackLocate.setOnClickListener { showFeedbackDialog() }
        brandLogo.setOnClickListener { showAboutDialog() }
        // The switch is set before its listener is attached, so restoring the saved state does not
        // call onSentinelToggled.
        sentinelEnabled.isChecked = SentinelMonitorService.isEnabled(this)
        sentinelEnabled.setOnCheckedChangeListener { _, checked -> onSentinelToggled(checked) }

        // The calibration views are filled before the permission request, which shows a system
        // dialog when any permission is missing.
        updateCalibrationSummary()
        updateCalibrationButtonState()
        requestRuntimePermissions()
    }

    override fun onResume() {
        super.onResume()
        activityPaused = false
        refreshSentinelViews()
    }

    override fun onPause() {
        activityPaused = true
        super.onPause()
    }

    /** Runs [action] on the main thread; worker threads post their screen updates through it. */
    fun ui(action: () -> Unit) = runOnUiThread(action)

    /**
     * Compares the texts as strings, because CharSequence objects with equal text need not be
     * equal; skipping identical text means repeated progress ticks do not reassign the view.
     */
    fun setTextIfChanged(view: TextView, text: CharSequence) {
        if (view.text.toString() != text.toString()) view.text = text
    }

    fun showDetectionResult(text: String) {
        result.text = text
    }

    /**
     * A token from detectionGeneration stays current until the next increment, whether that comes
     * from a new run or from a cancel click.
     */
    fun isDetectionCancelled(token: Int): Boolean = detectionGeneration.get() != token

    /**
     * Runs on a worker thread. Returns the shared source while it is still connected; otherwise
     * connects a new one to the bound detector, or to the first one found, which is then bound.
     * Null when the connection fails; the source's connectionFailureText tells why.
     */
    fun connectDetector(isCancelled: () -> Boolean): BleSource? {
        // A source that is still connected is reused as it is, whoever connected it; a
        // disconnected one is stopped before it is replaced.
        source?.takeIf { it.telemetry().connected }?.let { return it }
        source?.stop()
        // The new source is stored before connecting, so callers can still read its
        // connectionFailureText through source after connect returns false.
        val fresh = BleSource(this, SentinelMonitorService.boundAddress(this))
        source = fresh
        if (!fresh.connect(isCancelled)) return null
        // Binding happens only after a successful connection, and bindIfUnbound gets the address
        // the source actually reached.
        SentinelMonitorService.bindIfUnbound(this, fresh.deviceAddress())
        return fresh
    }

    private fun requestRuntimePermissions() {
        // The camera is always requested; Android 12 and later need the two Bluetooth permissions
        // in place of fine location, and Android 13 adds notifications.
        val wanted = mutableListOf(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted += Manifest.permission.BLUETOOTH_SCAN
            wanted += Manifest.permission.BLUETOOTH_CONNECT
        } else {
            wanted += Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted += Manifest.permission.POST_NOTIFICATIONS
        }
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Nothing is requested when every permission is already granted.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST)
    }

    /**
     * Identifies what a calibration belongs to: the detector. BleSource does not expose the target's
     * MAC, and its target ids, generations and even its channel change from run to run, so the one
     * stable identity it gives is the detector's address; a capture watches the target itself.
     */
    data class CalibrationTargetKey(val detectorAddress: String)

    /**
     * The companion object lets the about file declare MainActivity.Companion.onButtonClick as one
     * of its extensions.
     */
    companion object {
        private const val PERMISSION_REQUEST = 1
    }
}
