package com.mm.notifyhook.endpoint

/** This phone as it introduces itself when pairing. */
data class DeviceInfo(
    val name: String,
    val model: String,
    val androidVersion: String,
    val appVersion: String,
)
