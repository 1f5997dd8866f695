package com.mm.notifyhook.ui

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** Clears FLAG_SECURE from the window when the effect is disposed. */
class SecureWindowDisposable(private val window: Window?) : DisposableEffectResult {
    /**
     * With a null window, disposal does nothing.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
}
