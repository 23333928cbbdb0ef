/*
 * Release metadata: version, download location, checksum, size and notes.
 */
package com.zalvoro.camdetect

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String
)
