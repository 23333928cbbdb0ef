/*
 * Compares version strings only by their leading major.minor.patch numbers, so anything after the
 * third number is ignored. A string without that prefix, or with a part too large for Int, gets -1
 * parts and sorts below every valid version.
 */
package com.zalvoro.camdetect

object ReleaseVersion {
    private val numericPrefix = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)")

    fun isNewer(candidate: String, current: String): Boolean {
        return compare(candidate, current) > 0
    }

    fun compare(left: String, right: String): Int {
        val a = parts(left)
        val b = parts(right)
        for (i in 0..2) {
            val d = a[i].compareTo(b[i])
            if (d != 0) return d
        }
        return 0
    }

    private fun parts(value: String): IntArray {
        // The pattern is anchored at the start, so "v1.2.3" gives -1,-1,-1, while "1.2.3-rc1"
        // compares equal to "1.2.3".
        val m = numericPrefix.find(value.trim()) ?: return intArrayOf(-1, -1, -1)
        return IntArray(3) { m.groupValues[it + 1].toIntOrNull() ?: -1 }
    }
}
