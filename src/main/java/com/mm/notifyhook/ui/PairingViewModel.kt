/*
 * Holds the state of a six-digit pairing-code form and sends the code through the app's shared
 * EndpointSession. onCodeChange cleans the input, and submit checks its guards before launching
 * the pair call in viewModelScope. Each PairResult then clears the code, sets an error message or
 * sets a retry deadline. While loading is true, both edits and new submits are ignored.
 */
package com.mm.notifyhook.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mm.notifyhook.NotifyHookApp
import com.mm.notifyhook.endpoint.EndpointSession
import com.mm.notifyhook.endpoint.PairResult
import kotlinx.coroutines.launch

class PairingViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The Application must be a NotifyHookApp, or this cast throws when the view model is created.
     */
    private val session: EndpointSession = (app as NotifyHookApp).session

    var code by mutableStateOf("")
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    // Elapsed-realtime deadline before which submit is ignored after a rate-limit.
    var retryAt by mutableLongStateOf(0L)
        private set

    // ASCII digits only, at most six.
    fun onCodeChange(raw: String) {
        if (loading) return
        // Any other characters are dropped before the cut to six, so "12a3-4567" becomes "123456".
        code = raw.filter { it in '0'..'9' }.take(6)
        error = null
    }

    fun submit() {
        if (loading || code.length != 6) return
        // retryAt starts at 0, so this only blocks after a rate-limit result.
        if (SystemClock.elapsedRealtime() < retryAt) return
        loading = true
        error = null
        // The coroutine pairs with the code as it was at submit time.
        val entered = code
        viewModelScope.launch {
            when (val res = session.pair(entered)) {
                is PairResult.Success -> code = ""
                PairResult.InvalidCode -> {
                    code = ""
                    error = "รหัสไม่ถูกต้อง หมดอายุ หรือถูกใช้ไปแล้ว — สร้างรหัสใหม่บนเว็บ"
                }
                is PairResult.RateLimited -> {
                    // A retryAfterSec of 0 is raised to 1, giving a deadline of now plus 1000 ms.
                    // The code is kept so the same entry can be submitted again after the wait.
                    retryAt = SystemClock.elapsedRealtime() + res.retryAfterSec.coerceAtLeast(1) * 1000L
                    error = "ลองหลายครั้งเกินไป กรุณารอสักครู่"
                }
                is PairResult.Network -> error = res.message
                is PairResult.ServerError -> error = res.message
            }
            // Reached after every result branch, so the form unlocks whichever result comes back.
            loading = false
        }
    }
}
