/*
 * Decides whether one app's traffic tracks a stimulus sequence. analyze interpolates cumulative
 * bytes onto a 10 Hz grid, converts them to kbps by central difference, and subtracts a slow
 * moving average. It then correlates the result with a level feature and a transition feature at
 * lags of 0 to 4 s through peakCorr, and chooseFeature keeps the stronger one. A null distribution
 * comes from 300 circular shifts of both features by a shared, fixed-seed random offset. Result
 * turns the permutation p and the null 95th percentile into its flags.
 */
package com.zalvoro.camdetect

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * 在线相关性判定。
 * 输入：被测应用的累计字节采样、刺激事件序列及单次刺激时长。
 */
object Analyzer {
    const val SAMPLE_HZ = 10
    const val N_PERM = 300
    const val MAX_LAG_SEC = 4.0
    const val NULL_PERCENTILE = 0.95
    /**
     * p = (count + 1) / 301 falls below 3/301 only when count ≤ 1, so confirmed allows at most one
     * permutation to reach the observed |r|.
     */
    const val CONFIRMED_P = 3.0 / 301.0     // 3/(N_PERM+1) ≈ 0.00997
    const val SUSPECTED_P = 0.05

    data class Result(
        val r: Double,           // 相关系数（电平/跳变中胜出者），符号表示方向
        val lagSec: Double,      // 胜出特征的最佳滞后秒数
        val p: Double,           // 置换p值
        val null95: Double,      // 零模型|r|的95%分位
        val meanKbps: Double,    // 检定时段流量均值（kbps）
        val feature: String      // 胜出特征："电平"/"跳变"
    ) {
        val confirmed: Boolean get() = p < CONFIRMED_P && abs(r) > null95
        val suspected: Boolean get() = !confirmed && p < SUSPECTED_P
    }

    fun analyze(
        samples: List<Pair<Double, Long>>,   // (采样时刻秒, 该被测应用累计字节)
        stim: List<Pair<Double, Int>>,       // (时刻, 刺激电平)
        chipSec: Double,
    ): Result {
        val ts = DoubleArray(samples.size) { samples[it].first }
        val cum = DoubleArray(samples.size) { samples[it].second.toDouble() }
        // stim must be non-empty, or first() throws; its first and last entries bound the window,
        // so events are expected in time order.
        val t0 = stim.first().first
        val tEnd = stim.last().first + chipSec
        val startG = t0 - 1.0
        // The grid starts 1 s before the first event and ends 1 s past the largest lag after the
        // last chip, so lagged rate indices stay on the grid.
        val stopG = tEnd + MAX_LAG_SEC + 1.0
        val n = ceil((stopG - startG) / (1.0 / SAMPLE_HZ)).toInt() + 1
        val g = DoubleArray(n) { startG + it * (1.0 / SAMPLE_HZ) }

        // 累计字节插值到网格 → 中心差分 → kbps
        val rateD = run {
            val cg = interp(g, ts, cum)
            val rd = DoubleArray(n)
            for (i in 0 until n) {
                // Indices are clamped, so the end points fall back to one-sided differences.
                val a = maxOf(0, i - 1); val b = minOf(n - 1, i + 1)
                // Bytes per second × 8 / 1000 gives kbps, e.g. 2500 bytes over 0.2 s → 100 kbps.
                rd[i] = (cg[b] - cg[a]) / (g[b] - g[a]) * 8.0 / 1000.0
            }
            rd
        }
        val xLevel = DoubleArray(n)
        // Each event overwrites every later grid point, which builds a step function; points
        // before t0 stay 0.
        for ((t, ag) in stim) for (i in 0 until n) if (g[i] >= t) xLevel[i] = ag.toDouble()
        // The centred 100-sample (about 10 s) mean removes slow drift, so only faster swings are
        // correlated.
        val net = sub(rateD, movavg(rateD, 100))
        // 跳变特征：刺激电平的变化量经平滑后去均值；
        // 滞后、置换、判定流程与电平特征相同，仅特征序列不同。
        val xLvlMean = xLevel.average()
        val xLvlZ = DoubleArray(n) { xLevel[it] - xLvlMean }
        val dlt = DoubleArray(n)
        // dlt[0] stays 0; the absolute value marks every switch whatever its direction.
        for (i in 1 until n) dlt[i] = abs(xLevel[i] - xLevel[i - 1])
        val dltFlt = movavg(dlt, 5)
        val dltMean = dltFlt.average()
        val xTrsZ = DoubleArray(n) { dltFlt[it] - dltMean }
        val win = (0 until n).filter { g[it] >= t0 && g[it] <= tEnd }.toIntArray()
        val maxLag = (MAX_LAG_SEC * SAMPLE_HZ).toInt()
        // 电平特征与跳变特征，各自最佳滞后
        val (rLvl, bestLagLvl) = peakCorr(xLvlZ, net, win, maxLag, n)
        val (rTrs, bestLagTrs) = peakCorr(xTrsZ, net, win, maxLag, n)
        // 取|r|较大的特征为胜出
        val (r, isTransition) = chooseFeature(rLvl, rTrs)
        val feature = if (isTransition) "跳变" else "电平"
        // 置换检验：两特征序列按同一位移循环平移
        val rng = Random(0)
        val rPerm = DoubleArray(N_PERM)
        val span = n - 2 * maxLag
        for (k in 0 until N_PERM) {
            // Shifts are drawn from [maxLag, span), so the feature moves at least 4 s; a grid too
            // short for that uses a shift of 1.
            val s = if (span > maxLag) rng.nextInt(maxLag, span) else 1
            val (rl, _) = peakCorr(roll(xLvlZ, s), net, win, maxLag, n)
            val (rt, _) = peakCorr(roll(xTrsZ, s), net, win, maxLag, n)
            // Each permutation repeats the full lag search and feature choice, so the null has the
            // same max-selection bias as r.
            rPerm[k] = abs(chooseFeature(rl, rt).first)
        }
        rPerm.sort()
        // With 300 values, (0.95 × 299).toInt() = 284 picks the 285th smallest.
        val null95 = rPerm[(NULL_PERCENTILE * (N_PERM - 1)).toInt()]
        // Counting the observed value as one more permutation keeps p ≥ 1/301, never 0.
        val p = (rPerm.count { it >= abs(r) } + 1).toDouble() / (N_PERM + 1)
        return Result(
            r = r,
            lagSec = (if (feature == "跳变") bestLagTrs else bestLagLvl).toDouble() / SAMPLE_HZ,
            p = p, null95 = null95, meanKbps = win.map { rateD[it] }.average(),
            feature = feature,
        )
    }

    /** 在0..maxLag滞后窗内求(参考列×目标列)的|r|峰（越界点剔除，少于4点的滞后跳过），返回(带符号r, 最佳滞后) */
    private fun peakCorr(
        ref: DoubleArray, rateD: DoubleArray, idxWin: IntArray, maxLag: Int, gN: Int
    ): Pair<Double, Int> {
        var bestAbs = 0.0; var bestSgn = 0.0; var bestL = 0
        for (L in 0..maxLag) {
            // Window indices whose lagged partner falls past the grid end are dropped.
            val idxL = idxWin.filter { it + L < gN }
            if (idxL.size < 4) continue
            val xx = DoubleArray(idxL.size) { ref[idxL[it]] }
            val yy = DoubleArray(idxL.size) { rateD[idxL[it] + L] }
            val r = pearson(xx, yy)
            // The strict > keeps the smallest lag on ties; if every r is 0, (0.0, 0) is returned.
            if (abs(r) > bestAbs) {
                bestAbs = abs(r); bestSgn = r; bestL = L
            }
        }
        return Pair(bestSgn, bestL)
    }

    /** 两特征的判定内核。首参电平、次参跳变；
     *  平手取跳变(>=)。返回(胜出带符号r, 是否跳变)。 */
    internal fun chooseFeature(levelCorrelation: Double, transitionCorrelation: Double): Pair<Double, Boolean> {
        val take = abs(transitionCorrelation) >= abs(levelCorrelation)
        return if (take) Pair(transitionCorrelation, true) else Pair(levelCorrelation, false)
    }

    private fun pearson(x: DoubleArray, y: DoubleArray): Double {
        val n = x.size
        if (n < 2) return 0.0
        val mx = x.average(); val my = y.average()
        var sxy = 0.0; var sxx = 0.0; var syy = 0.0
        for (i in 0 until n) {
            val dx = x[i] - mx; val dy = y[i] - my
            sxy += dx * dy; sxx += dx * dx; syy += dy * dy
        }
        // A near-constant series yields 0 instead of dividing by almost zero.
        if (sxx < 1e-9 || syy < 1e-9) return 0.0
        return sxy / sqrt(sxx * syy)
    }

    /** 线性插值：网格超出采样范围时钳位到端点值 */
    private fun interp(grid: DoubleArray, xs: DoubleArray, ys: DoubleArray): DoubleArray {
        val m = grid.size
        val out = DoubleArray(m)
        var j = 0
        for (i in 0 until m) {
            val t = grid[i]
            // j only moves forward, so grid and xs must both ascend; the walk stays linear.
            while (j < xs.size - 1 && xs[j + 1] < t) j++
            out[i] = when {
                t <= xs[0] -> ys[0]
                t >= xs[xs.size - 1] -> ys[ys.size - 1]
                else -> {
                    val dx = xs[j + 1] - xs[j]
                    // Duplicate timestamps give the left sample's value.
                    if (dx < 1e-12) ys[j] else ys[j] + (ys[j + 1] - ys[j]) * (t - xs[j]) / dx
                }
            }
        }
        return out
    }

    /** 居中滑动平均：窗口[i-w/2, i+w/2]在边界处截断，按窗内实际点数求均值 */
    private fun movavg(x: DoubleArray, w: Int): DoubleArray {
        if (w < 2) return x.copyOf()
        val n = x.size
        val out = DoubleArray(n)
        // Windows hold 2·(w/2)+1 points, so w = 100 averages 101 points; at i = 0 with w = 5, only
        // x[0..2] are averaged.
        val off = w / 2
        // 前缀和：pre[k] = x[0] + ... + x[k-1]
        val pre = DoubleArray(n + 1)
        for (i in 0 until n) pre[i + 1] = pre[i] + x[i]
        for (i in 0 until n) {
            val lo = maxOf(0, i - off)
            val hi = minOf(n - 1, i + off)
            out[i] = (pre[hi + 1] - pre[lo]) / (hi - lo + 1)
        }
        return out
    }

    private fun sub(a: DoubleArray, b: DoubleArray) = DoubleArray(a.size) { a[it] - b[it] }

    /** np.roll(a, s) */
    private fun roll(a: DoubleArray, s: Int): DoubleArray {
        // sh maps negative shifts into 0..n-1, e.g. n = 5, s = -1 → 4; each element moves sh
        // places to the right.
        val n = a.size; val sh = ((s % n) + n) % n
        val out = DoubleArray(n)
        for (i in 0 until n) out[i] = a[((i - sh) + n) % n]
        return out
    }
}
