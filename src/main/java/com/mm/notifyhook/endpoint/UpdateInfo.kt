package com.mm.notifyhook.endpoint

/**
 * versionCode is a Long, so codes beyond the Int range fit.
 */
data class UpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val sizeBytes: Long,
)
