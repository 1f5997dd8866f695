package com.mm.notifyhook.endpoint

/** What signs a device's requests; deviceSecret is URL-safe Base64. */
data class Credentials(val deviceId: String, val deviceSecret: String)
