/*
 * Turns a stream of timestamped RSSI samples into a smoothed signal level, a distance with an
 * interval, a confidence, a trend and a 0–100 score. Each update call puts the raw sample in a
 * short window and takes the window median. It then blends that median into an EMA whose weight
 * depends on the time gap and the size of the step. The rate of change of the EMA is smoothed
 * again to pick the trend. The window, EMA, previous raw sample, velocity, last timestamp and
 * sample count persist between calls until reset, so timestamps must not decrease.
 */
package com.zalvoro.camdetect

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Converts noisy RSSI telemetry into stable distance/proximity estimates.
 *
 * Raw RSSI is cleaned in two stages (baseline median filtering, then an
 * adaptive EMA), then the log-distance path loss model inverts the smoothed
 * RSSI into a physical-range estimate. All time based filters use measured
 * inter-sample dt for timing logic and smoothing coefficients.
 */
class RssiProximityEstimator(
    calibration: Calibration = Calibration(),
    val config: Config = Config(),
) {
    /**
     * Chosen in update by comparing the smoothed dB/s velocity with ±trendThresholdDbPerSec;
     * values strictly between the two give STABLE.
     */
    enum class Trend { APPROACHING, STABLE, LEAVING }

    /**
     * Parameters of the log-distance model that distanceForRssi inverts: distance =
     * 10^((rssiAt1mDbm − rssi) / (10 · pathLossExponent)).
     */
    data class Calibration(
        val rssiAt1mDbm: Double = -59.0,
        val pathLossExponent: Double = 2.0,
    ) {
        init {
            require(rssiAt1mDbm.isFinite()) { "rssiAt1mDbm must be finite" }
            require(pathLossExponent.isFinite() && pathLossExponent > 0.0) {
                "pathLossExponent must be finite and positive"
            }
        }

        companion object {
            /**
             * Computes path-loss exponent from RSSI1m and one measured point.
             * Returns null instead of inventing a value when the geometry/data is invalid.
             */
            fun fromTwoPoints(
                rssiAt1mDbm: Double,
                secondDistanceM: Double,
                rssiAtSecondPointDbm: Double,
                allowedExponent: ClosedFloatingPointRange<Double> = 1.2..5.0,
            ): Calibration? {
                // The second point must be farther than 1 m, because log10(1) = 0 would make the
                // exponent's denominator zero.
                if (!rssiAt1mDbm.isFinite() ||
                    !rssiAtSecondPointDbm.isFinite() ||
                    !secondDistanceM.isFinite() ||
                    secondDistanceM <= 1.0
                ) {
                    return null
                }
                // Example: −59 dBm at 1 m and −71 dBm at 4 m gives n = 12 / (10 · 0.602) ≈ 1.99,
                // which falls inside the default range.
                val n = (rssiAt1mDbm - rssiAtSecondPointDbm) / (10.0 * log10(secondDistanceM))
                // An exponent outside allowedExponent, such as 6.0, yields null and is not clamped
                // to the range.
                return if (n.isFinite() && n in allowedExponent) {
                    Calibration(rssiAt1mDbm = rssiAt1mDbm, pathLossExponent = n)
                } else {
                    null
                }
            }
        }
    }

    data class Config(
        val medianWindowSize: Int = 5,
        val minAlpha: Double = 0.18,
        val maxAlpha: Double = 0.78,
        /**
         * If two recent raw samples remain at least [fastStepThresholdDb] above
         * the current EMA state and agree with each other within
         * [coherentStepToleranceDb], treat it as a coherent approach transition
         * instead of random jitter. A one-frame spike cannot satisfy both
         * gates, so it stays ordinarily damped.
         */
        val fastApproachAlpha: Double = 0.92,
        val emaTimeConstantSec: Double = 0.35,
        val fastStepThresholdDb: Double = 7.0,
        val coherentStepToleranceDb: Double = 4.0,
        val trendTimeConstantSec: Double = 0.45,
        val trendThresholdDbPerSec: Double = 1.25,
        val uncertaintyFloorDb: Double = 2.0,
        val intervalSigma: Double = 1.96,
        /**
         * Sets how quickly confidence falls once raw-window noise climbs above
         * [uncertaintyFloorDb]. The MAD term tracks actual signal dispersion;
         * this scale prevents low single-sample dispersion from producing
         * unrealistically certain distance estimates.
         */
        val confidenceNoiseScaleDb: Double = 7.0,
        val signalFloorDbm: Double = -95.0,
        val signalCeilingDbm: Double = -45.0,
        val minDistanceM: Double = 0.05,
        val maxDistanceM: Double = 100.0,
    ) {
        init {
            // The window normally holds an odd count, so its median is one actual sample; after a
            // coherent-step collapse it briefly holds two samples, and their mean is used.
            require(medianWindowSize >= 3 && medianWindowSize % 2 == 1) {
                "medianWindowSize must be an odd number >= 3"
            }
            require(minAlpha in 0.0..1.0 && maxAlpha in minAlpha..1.0) {
                "EMA alphas must satisfy 0 <= minAlpha <= maxAlpha <= 1"
            }
            // This keeps the coherent-approach weight at least as strong as the largest adaptive
            // weight.
            require(maxAlpha <= fastApproachAlpha && fastApproachAlpha <= 1.0) {
                "fastApproachAlpha must be between maxAlpha and 1"
            }
            require(emaTimeConstantSec > 0.0 && trendTimeConstantSec > 0.0) {
                "time constants must be positive"
            }
            require(fastStepThresholdDb > 0.0 && coherentStepToleranceDb >= 0.0) {
                "step thresholds must be valid"
            }
            require(trendThresholdDbPerSec > 0.0) { "trend threshold must be positive" }
            require(uncertaintyFloorDb > 0.0 && intervalSigma > 0.0) {
                "uncertainty settings must be positive"
            }
            require(confidenceNoiseScaleDb > 0.0) {
                "confidenceNoiseScaleDb must be positive"
            }
            require(signalFloorDbm < signalCeilingDbm) {
                "signalFloorDbm must be below signalCeilingDbm"
            }
            require(minDistanceM > 0.0 && maxDistanceM > minDistanceM) {
                "distance bounds must satisfy 0 < minDistanceM < maxDistanceM"
            }
        }
    }

    data class Estimate(
        val timestampMs: Long,
        val rawRssiDbm: Double,
        val smoothedRssiDbm: Double,
        val estimatedDistanceM: Double,
        val distanceLowerM: Double,
        val distanceUpperM: Double,
        val confidence: Double,
        val trend: Trend,
        val signalScore: Int,
        val rssiUncertaintyDb: Double,
    )

    companion object {
        /**
         * Floors dtSec so the first sample (dt = 0) and repeated timestamps still give a positive
         * interval.
         */
        private const val MIN_DT_SEC = 1.0e-3
        /**
         * Scales the median absolute deviation to a Gaussian-equivalent standard deviation.
         */
        private const val MAD_TO_SIGMA = 1.4826
        private const val TRANSIENT_UNCERTAINTY_SHARE = 0.15
        private const val MAX_TRANSIENT_UNCERTAINTY_DB = 4.0
        /**
         * Confidence can never exceed this value, even after warm-up on a quiet signal.
         */
        private const val MAX_CONFIDENCE = 0.9
    }

    /**
     * Holds the newest raw samples, oldest first, up to medianWindowSize of them; update adds to
     * it before any median is taken, so it is never empty when read.
     */
    private val rawWindow = ArrayDeque<Double>(config.medianWindowSize)
    /**
     * Counts updates since the last reset and is used only for the confidence warm-up.
     */
    private var sampleCount = 0
    /**
     * Null means no sample has arrived since the last reset; the next sample then seeds the EMA
     * directly.
     */
    private var smoothedRssiDbm: Double? = null
    private var previousRawRssiDbm: Double? = null
    private var rssiVelocityDbPerSec = 0.0
    private var lastTimestampMs: Long? = null

    var calibration: Calibration = calibration
        private set

    /**
     * Processes one RSSI sample.
     *
     * @param rawRssiDbm raw RSSI in dBm.
     * @param timestampMs monotonic timestamp in milliseconds.
     */
    fun update(rawRssiDbm: Double, timestampMs: Long): Estimate {
        require(rawRssiDbm.isFinite()) { "rawRssiDbm must be finite" }
        // Equal timestamps are accepted and give dt = 0.
        lastTimestampMs?.let { previous ->
            require(timestampMs >= previous) { "timestampMs must be monotonic" }
        }

        // Both previous values are captured here because the same fields are overwritten near the
        // end of this call.
        val previousSmoothed = smoothedRssiDbm
        val previousRaw = previousRawRssiDbm
        rawWindow.addLast(rawRssiDbm)
        while (rawWindow.size > config.medianWindowSize) rawWindow.removeFirst()
        var baseline = median(rawWindow)
        val dt = lastTimestampMs?.let { timestampMs - it } ?: 0L
        val dtSec = max(dt / 1_000.0, MIN_DT_SEC)

        // Both the current and previous raw samples must sit at least fastStepThresholdDb from the
        // old EMA, on the same side, and within coherentStepToleranceDb of each other. Example:
        // EMA −80, previous −72, current −70 gives offsets 8 and 10 with a gap of 2, so the
        // condition is true.
        val coherentFastApproach = previousSmoothed != null &&
            previousRaw != null &&
            abs(rawRssiDbm - previousSmoothed) >= config.fastStepThresholdDb &&
            abs(previousRaw - previousSmoothed) >= config.fastStepThresholdDb &&
            (rawRssiDbm - previousSmoothed) * (previousRaw - previousSmoothed) > 0.0 &&
            abs(rawRssiDbm - previousRaw) <= config.coherentStepToleranceDb
        if (coherentFastApproach) {
            // Discards older samples so the baseline follows the new level at once; in the example
            // the median of −72 and −70 is −71, and the window refills from two samples.
            rawWindow.clear()
            rawWindow.addLast(previousRaw!!)
            rawWindow.addLast(rawRssiDbm)
            baseline = median(rawWindow)
        }

        val filtered = if (previousSmoothed == null) {
            baseline
        } else {
            val delta = baseline - previousSmoothed
            // Example: dt 100 ms gives 1 − exp(−0.1/0.35) ≈ 0.249; a delta of 3.5 dB gives
            // stepFraction 0.5, so alpha ≈ 0.249 + (0.78 − 0.249) · 0.5 ≈ 0.514.
            val timeAlpha = (1.0 - exp(-dtSec / config.emaTimeConstantSec))
                .coerceIn(config.minAlpha, config.maxAlpha)
            val stepFraction = (abs(delta) / config.fastStepThresholdDb).coerceIn(0.0, 1.0)
            val adaptiveAlpha = timeAlpha + (config.maxAlpha - timeAlpha) * stepFraction
            // The fast weight applies only when the baseline rose; in the example −80 + 0.92 · 9 =
            // −71.72.
            val alpha = if (coherentFastApproach && delta > 0.0) {
                config.fastApproachAlpha
            } else {
                adaptiveAlpha
            }
            previousSmoothed + alpha * delta
        }

        if (previousSmoothed == null) {
            rssiVelocityDbPerSec = 0.0
        } else if (dt > 0L) {
            val instantaneousVelocity = (filtered - previousSmoothed) / dtSec
            val velocityAlpha = (1.0 - exp(-dtSec / config.trendTimeConstantSec))
                .coerceIn(0.0, 1.0)
            rssiVelocityDbPerSec +=
                velocityAlpha * (instantaneousVelocity - rssiVelocityDbPerSec)
        }

        sampleCount += 1
        smoothedRssiDbm = filtered
        previousRawRssiDbm = rawRssiDbm
        lastTimestampMs = timestampMs

        // Estimate both rolling-window dispersion and instantaneous jitter. A
        // smoother can otherwise report misleadingly high confidence exactly
        // when a raw sample is far from the filtered state.
        val uncertainty = uncertaintyDb(rawRssiDbm, filtered)
        // Distance falls as RSSI rises, so adding uncertainty gives the lower bound and
        // subtracting it gives the upper bound.
        val distance = distanceForRssi(filtered)
        // Example with defaults: filtered −65 dBm gives ≈ 2.0 m; with uncertainty 2 dB the bounds
        // come from −61.08 and −68.92 dBm, that is ≈ 1.27 m and ≈ 3.13 m.
        val lower = distanceForRssi(filtered + config.intervalSigma * uncertainty)
        val upper = distanceForRssi(filtered - config.intervalSigma * uncertainty)
        // Example: the second sample with window size 5 gives 0.4, and the factor reaches 1 once
        // the window has filled once.
        val warmupFactor = (sampleCount.toDouble() / config.medianWindowSize).coerceIn(0.0, 1.0)
        val excessUncertainty = (uncertainty - config.uncertaintyFloorDb).coerceAtLeast(0.0)
        // Example: uncertainty 5.5 dB leaves an excess of 3.5, giving exp(−0.5) ≈ 0.61, so
        // confidence is ≈ 0.55 after warm-up.
        val uncertaintyFactor = exp(-excessUncertainty / config.confidenceNoiseScaleDb)
        val confidence = (warmupFactor * MAX_CONFIDENCE * uncertaintyFactor).coerceIn(0.0, MAX_CONFIDENCE)
        val trend = when {
            rssiVelocityDbPerSec >= config.trendThresholdDbPerSec -> Trend.APPROACHING
            rssiVelocityDbPerSec <= -config.trendThresholdDbPerSec -> Trend.LEAVING
            else -> Trend.STABLE
        }
        // Maps the floor-to-ceiling range linearly onto 0–100; −70 dBm scores 50, and values
        // outside the range clamp to 0 or 100.
        val signalScore = (
            (filtered - config.signalFloorDbm) /
                (config.signalCeilingDbm - config.signalFloorDbm) * 100.0
            ).roundToInt().coerceIn(0, 100)

        return Estimate(
            timestampMs = timestampMs,
            rawRssiDbm = rawRssiDbm,
            smoothedRssiDbm = filtered,
            estimatedDistanceM = distance,
            distanceLowerM = lower,
            distanceUpperM = upper,
            confidence = confidence,
            trend = trend,
            signalScore = signalScore,
            rssiUncertaintyDb = uncertainty,
        )
    }

    /**
     * Clears all filter state but keeps the current calibration.
     */
    fun reset() {
        rawWindow.clear()
        sampleCount = 0
        smoothedRssiDbm = null
        previousRawRssiDbm = null
        rssiVelocityDbPerSec = 0.0
        lastTimestampMs = null
    }

    /**
     * Without a reset, the smoothed state carries over and only the distance mapping changes from
     * the next update.
     */
    fun updateCalibration(calibration: Calibration, resetFilter: Boolean = false) {
        this.calibration = calibration
        if (resetFilter) reset()
    }

    private fun uncertaintyDb(rawRssiDbm: Double, filteredRssiDbm: Double): Double {
        // Example: window −75, −72, −71, −70, −69 has median −71 and deviations with median 1, so
        // the MAD term is 1.48 and is raised to the 2 dB floor; a raw −69 against a filtered −72
        // adds 0.45, giving 2.45.
        val center = median(rawWindow)
        val mad = median(rawWindow.map { abs(it - center) }) * MAD_TO_SIGMA
        val transient = (
            abs(rawRssiDbm - filteredRssiDbm) * TRANSIENT_UNCERTAINTY_SHARE
            ).coerceAtMost(MAX_TRANSIENT_UNCERTAINTY_DB)
        return max(config.uncertaintyFloorDb, mad) + transient
    }

    private fun distanceForRssi(rssiDbm: Double): Double {
        val exponent = (calibration.rssiAt1mDbm - rssiDbm) /
            (10.0 * calibration.pathLossExponent)
        // Example: −20 dBm gives 10^(−1.95) ≈ 0.011 m, which is clamped up to minDistanceM.
        return 10.0.pow(exponent).coerceIn(config.minDistanceM, config.maxDistanceM)
    }

    private fun median(values: Collection<Double>): Double {
        val sorted = values.sorted()
        val mid = sorted.size / 2
        // An even-sized collection returns the mean of its two middle values.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
    }
}
