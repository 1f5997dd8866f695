/*
 * Hosts the app's Compose UI. The activity sets a themed root, and the root picks a screen from
 * the application's session state: pairing while unpaired, and the tabbed main screen once paired.
 * The main screen keeps the selected tab, the trash toggle and the dialog flags as Compose state.
 * It passes the same state holders to the top and bottom bar helpers, so they share one source
 * with the screens. User actions go to MainViewModel, and most of them are confirmed by a snackbar
 * launched on the screen's coroutine scope. AppTheme picks the color scheme from the Android
 * version and the system dark setting.
 */
package com.mm.notifyhook.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mm.notifyhook.NotifyHookApp
import com.mm.notifyhook.endpoint.PairedInfo
import com.mm.notifyhook.endpoint.SessionState
import com.mm.notifyhook.endpoint.UpdateInfo
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                Root()
            }
        }
    }
}

@Composable
fun Root() {
    val context = LocalContext.current
    // The cast throws a ClassCastException if the application class is not NotifyHookApp.
    val app = context.applicationContext as NotifyHookApp
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen choice follows the session flow while the UI is visible.
    val state by app.session.state.collectAsStateWithLifecycle()

    // The state is copied into a local val because a delegated property can't be smart-cast; the
    // copy lets the Paired branch read info.info.
    val info = state
    when (info) {
        SessionState.Unpaired -> {
            // Keep the pairing screen out of screenshots and the Recents thumbnail.
            SecureWindow()
            PairingScreen()
        }
        is SessionState.Paired -> MainScreen(info = info.info)
    }
}

@Composable
private fun SecureWindow() {
    val context = LocalContext.current
    // Keyed on Unit, so the flag is added once each time SecureWindow enters composition. The
    // block must end in a disposal result, which SecureWindowDisposable supplies; it runs when
    // SecureWindow leaves composition, for example when pairing switches Root to MainScreen.
    DisposableEffect(Unit) {
        // window is null when no Activity is found, and the safe call then skips adding the flag.
        val window = context.findActivity()?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        SecureWindowDisposable(window)
    }
}

private fun Context.findActivity(): Activity? {
    var c = this
    // Unwraps ContextWrapper layers through baseContext until an Activity appears, and returns
    // null as soon as a context that is neither an Activity nor a wrapper is reached.
    while (c !is Activity) {
        c = (c as? ContextWrapper)?.baseContext ?: return null
    }
    return c
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScreen(info: PairedInfo, vm: MainViewModel = viewModel()) {
    // rememberSaveable keeps the tab and the trash toggle across recreation, while the plain
    // remember flags below reset to their defaults.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    var tab by tabState
    // Whether the Notifications tab shows the trash instead of the list.
    val showTrashState = rememberSaveable { mutableStateOf(false) }
    var showTrash by showTrashState
    val confirmEmptyTrashState = remember { mutableStateOf(false) }
    var confirmEmptyTrash by confirmEmptyTrashState
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Shared by the bottom bar, the notifications list and the Setup screen.
    val setupState = rememberSetupState()
    val trashState = vm.trash.collectAsStateWithLifecycle()
    val trash by trashState
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The trash is shown only on tab 0. For example, with tab 2 and a stale showTrash of true,
    // inTrash is false, and the LaunchedEffect on tab clears the flag.
    val inTrash = tab == 0 && showTrash
    val context = LocalContext.current

    // Ask the session whether a newer version is available.
    LaunchedEffect(Unit) { updateInfo = vm.session.checkUpdate() }
    // Dismissing or skipping reports the version through dismissUpdate, but Download only clears
    // the local state. runCatching swallows a failed startActivity, such as when no app can open
    // the URL, and the dialog closes whether or not a URL was returned.
    updateInfo?.let { u ->
        AlertDialog(
            onDismissRequest = { vm.session.dismissUpdate(u); updateInfo = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.session.updatePageUrl()?.let { url ->
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                    updateInfo = null
                }) { Text("ดาวน์โหลด") }
            },
            dismissButton = {
                TextButton(onClick = { vm.session.dismissUpdate(u); updateInfo = null }) { Text("ข้าม") }
            },
            title = { Text("มีเวอร์ชันใหม่ของ NotifyHook") },
            text = {
                Text(
                    "NotifyHook ${u.versionName} พร้อมให้อัปเดตแล้ว — " +
                        "ดาวน์โหลดแล้วติดตั้งทับของเดิมได้เลย การจับคู่ยังอยู่"
                )
            }
        )
    }
    // Back leaves the trash screen; switching to another tab collapses it
    // (LaunchedEffect below) and re-enables exit for the fresh tab.
    BackHandler(enabled = inTrash) { showTrash = false }
    LaunchedEffect(tab) { if (tab != 0) showTrash = false }

    // trash.size is read when the dialog recomposes, so the count follows the live trash list.
    if (confirmEmptyTrash) {
        AlertDialog(
            onDismissRequest = { confirmEmptyTrash = false },
            title = { Text("ล้างถังขยะ?") },
            text = { Text("รายการที่ล้างทั้งหมด ${trash.size} รายการจะถูกลบทิ้ง และกู้คืนไม่ได้") },
            confirmButton = {
                TextButton(onClick = { vm.emptyTrash(); confirmEmptyTrash = false }) { Text("ล้าง") }
            },
            dismissButton = {
                TextButton(onClick = { confirmEmptyTrash = false }) { Text("ยกเลิก") }
            }
        )
    }

    // The state objects are passed instead of their values, so the helpers get the same holders
    // that the delegates here read.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TabTitle(inTrash, tabState)() },
                navigationIcon = { TrashOrLogoIcon(inTrash, showTrashState)() },
                actions = {
                    TopBarActions(inTrash, scope, vm, confirmEmptyTrashState, trashState, tabState, snackbar)
                    if (!inTrash && tab == 0) {
                        // Shown only on the notifications list, never on the trash view.
                        IconButton(
                            onClick = {
                                vm.repeatAll()
                                scope.launch { snackbar.showSnackbar("ทำซ้ำทั้งหมดแล้ว (แสดงเป็น \"ทำซ้ำ\")", duration = SnackbarDuration.Short) }
                            }
                        ) { Icon(Icons.Default.Repeat, contentDescription = "ทำซ้ำทั้งหมด") }
                    }
                }
            )
        },
        bottomBar = {
            NavigationBarContent(tabState, setupState)()
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { inner ->
        val m = Modifier.padding(inner)
        // Tab 3, set by onGoSetup, falls into the else branch and opens SetupScreen.
        when (tab) {
            // Tab 0 holds both the notifications list and the trash, chosen by showTrash.
            0 -> if (showTrash) TrashScreen(vm, m) else NotificationsScreen(
                vm = vm,
                setup = setupState,
                onGoSetup = { tab = 3 },
                onOpenTrash = { showTrash = true },
                onDeleted = { rec ->
                    vm.moveToTrash(rec.id)
                    // The item is trashed at once; the snackbar's undo restores it.
                    scope.launch { showRestoreSnackbar(snackbar, rec, vm) }
                },
                onResent = { rec ->
                    vm.resend(rec.id)
                    scope.launch { showSendingSnackbar(snackbar) }
                },
                modifier = m
            )
            1 -> AppsScreen(vm, m)
            2 -> ConnectionScreen(info, vm, m)
            else -> SetupScreen(setupState, m)
        }
    }
}

// Dynamic color needs Android 12+; older versions get the static theme.
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    // The SDK check comes first, so the dark flag picks a static scheme only below Android 12. For
    // example, API 30 in dark mode gets darkColorScheme().
    val scheme = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
