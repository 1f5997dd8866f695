package com.mm.notifyhook.endpoint

/** The endpoint's answer to `POST /api/v1/pair`, as EndpointClient reads it. */
sealed interface PairResponse {
    data class Success(
        val deviceId: String,
        val deviceSecret: String,
        val siteName: String,
        val displayName: String,
        val serverTime: Long,
    ) : PairResponse

    data object InvalidCode : PairResponse
    data class RateLimited(val retryAfterSec: Int) : PairResponse
    data class Network(val message: String) : PairResponse
    data class ServerError(val message: String) : PairResponse
}
