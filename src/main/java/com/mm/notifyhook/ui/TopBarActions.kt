/*
 * Shows top-bar actions that depend on the current tab. On the trash tab, the button only sets
 * confirmEmptyTrash, so the caller must show and handle the confirmation. On tab 0, it clears
 * notifications through MainViewModel and shows an undo snackbar. The value returned by the clear
 * is passed back to undoClear if the user taps undo.
 */
package com.mm.notifyhook.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.mm.notifyhook.R
import com.mm.notifyhook.data.NotificationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Trash tab → "Empty trash" (confirms first); the primary feed tab → clear notifications with an undo
 *  snackbar. Nothing on other tabs. */
@Composable
fun RowScope.TopBarActions(
    inTrash: Boolean,
    scope: CoroutineScope,
    vm: MainViewModel,
    confirmEmptyTrash: MutableState<Boolean>,
    trash: State<List<NotificationEntity>>,
    tab: MutableIntState,
    snackbar: SnackbarHostState,
) {
    if (inTrash) {
        // Disabled while the trash list is empty, so no confirmation is raised for an empty trash.
        TextButton(onClick = { confirmEmptyTrash.value = true }, enabled = trash.value.isNotEmpty()) {
            Text(stringResource(R.string.trash_empty))
        }
    } else if (tab.intValue == 0) {
        IconButton(onClick = {
            scope.launch {
                // A null result ends the coroutine without showing a snackbar.
                val cleared = vm.clearNotifications() ?: return@launch
                // showSnackbar waits behind any snackbar already on screen, so the current one is
                // dismissed first to show this one at once.
                snackbar.currentSnackbarData?.dismiss()
                // Suspends until the snackbar times out or its action is tapped. Without a dismiss
                // button, those are the usual ways it ends.
                val result = snackbar.showSnackbar(
                    message = "ล้างแล้ว · ดึงหน้าจอลงค้างไว้เพื่อดูย้อนหลัง",
                    actionLabel = "เลิกทำ",
                    withDismissAction = false,
                    duration = SnackbarDuration.Long,
                )
                // Only the undo action restores the notifications; any other ending keeps them
                // cleared.
                if (result == SnackbarResult.ActionPerformed) vm.undoClear(cleared)
            }
        }) {
            Icon(Icons.Rounded.DeleteSweep, contentDescription = "ล้าง")
        }
    }
}
