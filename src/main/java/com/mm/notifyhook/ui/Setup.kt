/*
 * Remembers one SetupState per composition and re-runs its checks on every lifecycle resume, such
 * as after returning from Settings.
 */
package com.mm.notifyhook.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

/** สร้าง SetupState ครั้งเดียว แล้วเช็คสถานะใหม่ทุกครั้งที่หน้ากลับมา resume */
@Composable
fun rememberSetupState(): SetupState {
    // Application context, so the remembered state holds no Activity reference.
    val context = LocalContext.current.applicationContext
    val state = remember { SetupState(context) }
    LifecycleResumeEffect(Unit) {
        state.refresh()
        onPauseOrDispose { }
    }
    return state
}
