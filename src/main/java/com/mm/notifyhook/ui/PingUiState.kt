/*
 * The state of a ping request: idle, in flight, or done with its PingResult.
 */
package com.mm.notifyhook.ui

import com.mm.notifyhook.endpoint.PingResult

sealed interface PingUiState {
    data object Idle : PingUiState
    data object Loading : PingUiState
    data class Done(val result: PingResult) : PingUiState
}
