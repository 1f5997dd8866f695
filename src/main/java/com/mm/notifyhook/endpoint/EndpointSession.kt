package com.mm.notifyhook.endpoint

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.mm.notifyhook.data.DeliveryStatus
import com.mm.notifyhook.data.NotificationDao
import com.mm.notifyhook.data.NotificationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * This phone's pairing with the member endpoint and what rides on it: pairing by code, the
 * connection test, the update check, unpairing and the delivery of captured notifications.
 * The paired device is kept in app-private preferences, so pairing survives a restart.
 * EndpointClient blocks, so every call to it runs on [Dispatchers.IO].
 */
class EndpointSession(
    private val context: Context,
    config: EndpointConfig,
    private val client: EndpointClient,
    private val store: NotificationDao,
) {
    private val device = context.getSharedPreferences("device", Context.MODE_PRIVATE)
    private val update = context.getSharedPreferences("update", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex()

    private val _state = MutableStateFlow(
        storedDevice()?.let { SessionState.Paired(PairedInfo(it.deviceId, it.siteName, it.displayName)) }
            ?: SessionState.Unpaired,
    )
    val state: StateFlow<SessionState> = _state

    private val _lastResult = MutableStateFlow<String?>(null)
    /** The last delivery's result ("ผลการส่งล่าสุด"). */
    val lastResult: StateFlow<String?> = _lastResult

    val endpointHost: String = config.baseUrl?.host ?: "ยังไม่ได้ตั้งค่า"

    suspend fun pair(code: String): PairResult = withContext(Dispatchers.IO) {
        when (val r = client.pair(code, deviceInfo())) {
            is PairResponse.Success -> {
                val d = StoredDevice(r.deviceId, r.deviceSecret, r.siteName, r.displayName, System.currentTimeMillis())
                device.edit()
                    .putString("deviceId", d.deviceId).putString("deviceSecret", d.deviceSecret)
                    .putString("siteName", d.siteName).putString("displayName", d.displayName)
                    .putLong("pairedAt", d.pairedAt)
                    .apply()
                val info = PairedInfo(d.deviceId, d.siteName, d.displayName)
                _state.value = SessionState.Paired(info)
                PairResult.Success(info)
            }
            PairResponse.InvalidCode -> PairResult.InvalidCode
            is PairResponse.RateLimited -> PairResult.RateLimited(r.retryAfterSec)
            is PairResponse.Network -> PairResult.Network(r.message)
            is PairResponse.ServerError -> PairResult.ServerError(r.message)
        }
    }

    /** The connection test; clockSkewMs is the server's clock less the phone's. */
    suspend fun ping(): PingResult {
        val c = credentials() ?: return PingResult.Rejected
        return when (val o = withContext(Dispatchers.IO) { client.ping(c) }) {
            is PingOutcome.Ok -> PingResult.Ok(o.siteName, o.displayName, o.serverTime - System.currentTimeMillis())
            is PingOutcome.Failed -> when (val f = o.outcome) {
                SendOutcome.Revoked -> PingResult.Rejected
                is SendOutcome.Transient -> if (f.isNetwork) PingResult.Network(f.reason) else PingResult.Error(f.reason)
                else -> PingResult.Error(describe(f))
            }
        }
    }

    /** A newer version than this app's that the user has not skipped, or null. */
    suspend fun checkUpdate(): UpdateInfo? {
        val latest = withContext(Dispatchers.IO) { client.latestVersion() } ?: return null
        val own = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        return latest.takeIf { it.versionCode > maxOf(own, update.getLong("skipped", 0L)) }
    }

    fun dismissUpdate(u: UpdateInfo) = update.edit().putLong("skipped", u.versionCode).apply()

    fun updatePageUrl(): String? = client.downloadPageUrl()

    /** Revokes the device on the server, then drops its credentials and the unsent queue. */
    suspend fun unpair() = withContext(Dispatchers.IO) {
        credentials()?.let { client.revoke(it) }
        forget()
    }

    /** Stores a captured notification as PENDING and starts its delivery. */
    fun capture(n: NotificationEntity) {
        scope.launch {
            store.insert(n)
            deliver()
        }
    }

    /**
     * Posts the pending items, oldest first. Stored and Duplicate mark an item SENT, Permanent
     * FAILED; Transient, StaleClock and Unavailable stop the run and leave the rest pending for a
     * later try, RateLimited tries again after its wait; Revoked unpairs.
     */
    fun deliver(): Job = scope.launch {
        sending.withLock {
            val c = credentials() ?: return@launch
            val queue = store.pending()
            if (queue.isEmpty()) _lastResult.value = "ไม่มีรายการรอส่ง"
            for (n in queue) {
                val outcome = client.postNotification(c, n.body.toByteArray(Charsets.UTF_8))
                _lastResult.value = describe(outcome)
                when (outcome) {
                    SendOutcome.Stored, SendOutcome.Duplicate -> store.setStatus(n.id, DeliveryStatus.SENT, null)
                    is SendOutcome.Permanent -> store.setStatus(n.id, DeliveryStatus.FAILED, outcome.reason)
                    SendOutcome.Revoked -> return@launch forget()
                    is SendOutcome.RateLimited -> {
                        scope.launch { delay(outcome.retryAfterSec * 1000L); deliver() }
                        return@launch
                    }
                    else -> return@launch
                }
            }
        }
    }

    private suspend fun forget() {
        device.edit().clear().apply()
        store.dropPending()
        _state.value = SessionState.Unpaired
    }

    private fun storedDevice(): StoredDevice? {
        val id = device.getString("deviceId", null) ?: return null
        return StoredDevice(
            id,
            device.getString("deviceSecret", null) ?: return null,
            device.getString("siteName", "").orEmpty(),
            device.getString("displayName", "").orEmpty(),
            device.getLong("pairedAt", 0L),
        )
    }

    private fun credentials(): Credentials? = storedDevice()?.let { Credentials(it.deviceId, it.deviceSecret) }

    private fun deviceInfo() = DeviceInfo(
        name = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL,
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        androidVersion = Build.VERSION.RELEASE,
        appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty(),
    )

    private fun describe(o: SendOutcome): String = when (o) {
        SendOutcome.Stored -> "ส่งถึงเซิร์ฟเวอร์แล้ว"
        SendOutcome.Duplicate -> "เซิร์ฟเวอร์มีรายการนี้แล้ว (ซ้ำ)"
        is SendOutcome.RateLimited -> "ส่งถี่เกินไป จะลองใหม่ในอีก ${o.retryAfterSec} วินาที"
        SendOutcome.Revoked -> "เซิร์ฟเวอร์ยกเลิกสิทธิ์อุปกรณ์นี้แล้ว — กรุณาจับคู่ใหม่"
        is SendOutcome.Permanent -> "ล้มเหลว: ${o.reason}"
        is SendOutcome.StaleClock -> "เวลาในเครื่องไม่ตรงกับเซิร์ฟเวอร์ — ตั้งเวลาอัตโนมัติแล้วลองใหม่"
        is SendOutcome.Unavailable -> o.reason
        is SendOutcome.Transient -> "ยังส่งไม่ได้ จะลองใหม่ภายหลัง: ${o.reason}"
    }
}
