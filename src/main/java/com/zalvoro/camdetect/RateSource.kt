package com.zalvoro.camdetect

/**
 * Common interface for sources that report a stream's data rate.
 */
interface RateSource {
    /**
     * Declared so Java callers must handle interruption while connecting.
     */
    @Throws(InterruptedException::class)
    fun connect(): Boolean
    fun start()
    fun stop()
    fun instKbps(): Double
    fun snapshot(): List<Pair<Double, Long>>
    fun getInfo(): String
}
