/*
 * Always reports false, so any status update built with it runs its text change every time.
 */
package com.zalvoro.camdetect

internal object ConnectNeverCancelled : () -> Boolean {
    override fun invoke(): Boolean = false
}
