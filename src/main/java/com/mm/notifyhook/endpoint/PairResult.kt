/*
 * Models every outcome of a pairing attempt, from success with device details to rejection, rate
 * limiting or failure.
 */
package com.mm.notifyhook.endpoint

sealed interface PairResult {
    data class Success(val info: PairedInfo) : PairResult
    data object InvalidCode : PairResult
    data class RateLimited(val retryAfterSec: Int) : PairResult
    data class Network(val message: String) : PairResult
    data class ServerError(val message: String) : PairResult
}
