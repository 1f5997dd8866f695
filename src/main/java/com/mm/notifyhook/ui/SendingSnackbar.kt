/*
 * Replaces any visible snackbar with a short message shown while a resend is in progress.
 */
package com.mm.notifyhook.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

suspend fun showSendingSnackbar(snackbar: SnackbarHostState) {
    snackbar.currentSnackbarData?.dismiss()
    snackbar.showSnackbar("กำลังส่งซ้ำ…", duration = SnackbarDuration.Short)
}
