package com.mm.notifyhook.endpoint

/**
 * Only Paired carries data; Unpaired has no fields.
 */
sealed interface SessionState {
    /** ยังไม่เคยจับคู่ */
    data object Unpaired : SessionState

    /** จับคู่แล้ว */
    data class Paired(val info: PairedInfo) : SessionState
}
