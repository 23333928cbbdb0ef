package com.zalvoro.camdetect

/**
 * The cancel check of one locate run: a newer run, a stop or a detection that takes over has moved
 * locateGeneration past the run's token.
 */
internal class LocateCancelledCheck(
    private val activity: MainActivity,
    private val locateToken: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = activity.locateGeneration.get() != locateToken
}
