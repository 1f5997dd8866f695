/*
 * Shows an undo snackbar for a removed notification and restores it by id if the user taps the
 * action.
 */
package com.mm.notifyhook.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.mm.notifyhook.data.NotificationEntity

suspend fun showRestoreSnackbar(snackbar: SnackbarHostState, n: NotificationEntity, vm: MainViewModel) {
    // Dismissing first makes this snackbar show at once instead of waiting in the queue.
    snackbar.currentSnackbarData?.dismiss()
    val res = snackbar.showSnackbar(
        message = "ลบ \"${n.title ?: n.appName}\" แล้ว",
        actionLabel = "เลิกทำ",
        duration = SnackbarDuration.Short,
    )
    if (res == SnackbarResult.ActionPerformed) {
        vm.restore(n.id)
    }
}
