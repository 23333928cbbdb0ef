package com.zalvoro.camdetect

import kotlin.jvm.functions.Function0

/**
 * Cancellation check for callers that cannot be cancelled; always returns false.
 */
internal object ConnectNeverCancelled : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
