package com.mm.notifyhook.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mm.notifyhook.NotifyHookApp
import com.mm.notifyhook.data.ChosenApps
import com.mm.notifyhook.data.DeliveryStatus
import com.mm.notifyhook.data.NotificationEntity
import com.mm.notifyhook.endpoint.EndpointSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Trashed items are purged this long after deletedAt (TrashScreen says 7 days). */
internal const val TRASH_KEEP_MS = 7 * 86_400_000L

/** Ids per statement: SQLite before 3.32 (Android 10 and older) takes at most 999 parameters. */
private const val IDS_PER_STATEMENT = 900

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val store = (app as NotifyHookApp).store
    val session: EndpointSession = (app as NotifyHookApp).session

    val notifications: StateFlow<List<NotificationEntity>> =
        store.list().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val trash: StateFlow<List<NotificationEntity>> =
        store.trash().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val statusCounts: StateFlow<Map<DeliveryStatus, Int>> = store.counts()
        .map { rows -> rows.associate { it.status to it.count } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    private val _ping = MutableStateFlow<PingUiState>(PingUiState.Idle)
    val ping: StateFlow<PingUiState> = _ping

    private val _chosenApps = MutableStateFlow(ChosenApps.get(app))
    val chosenApps: StateFlow<Set<String>> = _chosenApps

    init {
        viewModelScope.launch { store.purge(System.currentTimeMillis() - TRASH_KEEP_MS) }
    }

    fun ping() {
        _ping.value = PingUiState.Loading
        viewModelScope.launch { _ping.value = PingUiState.Done(session.ping()) }
    }

    fun sendPendingNow() { session.deliver() }

    fun retryFailed() = storeThenDeliver { store.retryFailed() }

    fun repeatAll() = storeThenDeliver { store.listedIds().chunked(IDS_PER_STATEMENT).forEach { store.repeat(it) } }

    fun resend(id: Long) = storeThenDeliver { store.repeat(listOf(id)) }

    fun unpair() { viewModelScope.launch { session.unpair() } }

    fun moveToTrash(id: Long) { viewModelScope.launch { store.setDeletedAt(listOf(id), System.currentTimeMillis()) } }

    fun restore(id: Long) { viewModelScope.launch { store.setDeletedAt(listOf(id), null) } }

    fun deleteForever(id: Long) { viewModelScope.launch { store.deleteForever(id) } }

    fun emptyTrash() { viewModelScope.launch { store.emptyTrash() } }

    /** Moves what the list shows to the trash; returns that batch for [undoClear], or null if none. */
    suspend fun clearNotifications(): List<Long>? {
        val ids = store.listedIds().ifEmpty { return null }
        val now = System.currentTimeMillis()
        ids.chunked(IDS_PER_STATEMENT).forEach { store.setDeletedAt(it, now) }
        return ids
    }

    fun undoClear(batch: List<Long>) { viewModelScope.launch { batch.chunked(IDS_PER_STATEMENT).forEach { store.setDeletedAt(it, null) } } }

    fun setAppChosen(packageName: String, chosen: Boolean) {
        _chosenApps.value = ChosenApps.set(getApplication(), packageName, chosen)
    }

    private fun storeThenDeliver(change: suspend () -> Unit) {
        viewModelScope.launch {
            change()
            session.deliver()
        }
    }
}
