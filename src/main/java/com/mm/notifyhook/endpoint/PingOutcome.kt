package com.mm.notifyhook.endpoint

/** Result of a ping. A failure carries the underlying send outcome. */
sealed interface PingOutcome {
    data class Ok(val siteName: String, val displayName: String, val serverTime: Long) : PingOutcome
    /**
     * Failed wraps the send outcome unchanged instead of reducing it to text.
     */
    data class Failed(val outcome: SendOutcome) : PingOutcome
}
