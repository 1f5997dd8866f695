package com.mm.notifyhook.endpoint

/**
 * Every field is non-null, so a partial record cannot be constructed.
 */
data class StoredDevice(
    val deviceId: String,
    val deviceSecret: String,
    val siteName: String,
    val displayName: String,
    val pairedAt: Long,
)
