/*
 * Immutable holder of device id, site name and display name carried by PairResult.Success.
 */
package com.mm.notifyhook.endpoint

data class PairedInfo(
    val deviceId: String,
    val siteName: String,
    val displayName: String,
)
