/*
 * Immutable record of one downloadable firmware build, with its expected digest, size and
 * signature.
 */
package com.zalvoro.camdetect

data class FirmwareRelease(
    val chip: String,
    val version: String,
    val minAppVersionCode: Int,
    val url: String,
    val sha256: String,
    val size: Long,
    val signatureBase64: String,
    val notes: String,
)
