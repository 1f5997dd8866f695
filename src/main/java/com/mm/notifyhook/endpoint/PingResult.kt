/*
 * Ping outcomes: Ok reports names and clock skew in milliseconds, Rejected carries nothing, and
 * Error and Network carry messages.
 */
package com.mm.notifyhook.endpoint

sealed interface PingResult {
    data class Ok(val siteName: String, val displayName: String, val clockSkewMs: Long) : PingResult
    /** The request was rejected. */
    data object Rejected : PingResult
    data class Error(val message: String) : PingResult
    data class Network(val message: String) : PingResult
}
