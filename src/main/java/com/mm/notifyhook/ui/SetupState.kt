/*
 * Tracks the setup checklist as Compose state. Notification access and battery-optimization
 * exemption come from live system queries, read at construction and again in refresh(), which also
 * asks NotificationCaptureService to reconnect. The other steps cannot be queried, so their done
 * flags are ids in a string set that setManualDone updates in memory and saves to
 * SharedPreferences. items rebuilds the list from this state on every read, so composables that
 * read it recompose when any flag changes.
 */
package com.mm.notifyhook.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mm.notifyhook.service.NotificationCaptureService

/**
 * เก็บสถานะหน้าตั้งค่า และ “เช็คเอง” ได้เป็นระยะ:
 *  - สิทธิ์ Notification access → เช็คจริง (อ่านจาก system settings)
 *  - รายการที่เช็คเองไม่ได้ (เช่น Battery saver, Autostart, ล็อกแอปใน Recents) → ผู้ใช้ tick ว่า “ทำแล้ว”
 * จำค่า tick ไว้ที่ SharedPreferences
 */
class SetupState(private val context: Context) {
    private val prefs = context.getSharedPreferences("setup", Context.MODE_PRIVATE)

    /**
     * The private setter means only refresh() changes this after the initial query.
     */
    var notificationAccess: Boolean by mutableStateOf(NotificationCaptureService.isPermissionGranted(context))
        private set
    private var batteryUnrestricted: Boolean by mutableStateOf(DeviceSettings.isIgnoringBatteryOptimizations(context))
    /**
     * toSet() copies the stored set, and later edits replace the whole value instead of mutating
     * it, which is what lets Compose see the change.
     */
    private var manualDone: Set<String> by mutableStateOf(prefs.getStringSet(KEY_MANUAL, emptySet())!!.toSet())

    fun refresh() {
        notificationAccess = NotificationCaptureService.isPermissionGranted(context)
        batteryUnrestricted = DeviceSettings.isIgnoringBatteryOptimizations(context)
        // กลับมาจากหน้า Settings อาจเพิ่งเปิด Notification access → bind ลิสเนอร์ใหม่
        NotificationCaptureService.ensureConnected(context)
    }

    /**
     * Adding an id that is already present, or removing one that is absent, leaves the set equal;
     * for example, {lock_recents} with vendor_battery and true becomes {lock_recents,
     * vendor_battery}.
     */
    fun setManualDone(id: String, done: Boolean) {
        manualDone = if (done) manualDone + id else manualDone - id
        // The whole set is rewritten each time; apply() saves in the background while the
        // in-memory value already drives the UI.
        prefs.edit().putStringSet(KEY_MANUAL, manualDone).apply()
    }

    val items: List<SetupItem>
        get() = buildList {
            // The fifth argument is true for the two queried items and false for those whose flag
            // comes from manualDone.
            add(
                SetupItem(
                    "notification_access", "อนุญาตให้อ่านการแจ้งเตือน",
                    "เปิด Notification access ให้ NotifyHook — ถ้าไม่เปิด แอปจะดึงแจ้งเตือนไม่ได้เลย",
                    notificationAccess, true, DeviceSettings::openNotificationAccess,
                ),
            )
            add(
                SetupItem(
                    "battery_optimization",
                    "ไม่จำกัดการใช้แบตเตอรี่",
                    "กด \"อนุญาต\" เพื่อไม่ให้ระบบหยุดแอปเมื่อปิดหน้าจอ",
                    batteryUnrestricted, true, DeviceSettings::requestIgnoreBatteryOptimizations,
                ),
            )
            // Xiaomi devices get two vendor steps and other devices one generic step, so the list
            // has five or four entries.
            if (DeviceSettings.isXiaomi) {
                add(
                    SetupItem(
                        "xiaomi_autostart", "เปิด Autostart",
                        "หา NotifyHook ในรายการแล้วเปิดสวิตช์ เพื่อให้แอปกลับมาทำงานเองหลังรีสตาร์ทเครื่อง",
                        "xiaomi_autostart" in manualDone, false, DeviceSettings::openXiaomiAutostart,
                    ),
                )
                add(
                    SetupItem(
                        "xiaomi_battery_saver", "Battery saver → No restrictions",
                        "ในหน้าที่เปิดขึ้น เลือก \"No restrictions\" (ถ้าไม่เจอ: Battery saver ในหน้าข้อมูลแอป)",
                        "xiaomi_battery_saver" in manualDone, false, DeviceSettings::openXiaomiBatterySaver,
                    ),
                )
            } else {
                add(
                    SetupItem(
                        "vendor_battery", "ตั้งค่าแบตเตอรี่ของแอป",
                        "ในหน้าข้อมูลแอป เข้าเมนูแบตเตอรี่ แล้วเลือก \"ไม่จำกัด\" / \"Unrestricted\"",
                        "vendor_battery" in manualDone, false, DeviceSettings::openAppDetails,
                    ),
                )
            }
            // Passes null where the other items pass a DeviceSettings function reference.
            add(
                SetupItem(
                    "lock_recents", "ล็อกแอปในหน้าแอปล่าสุด",
                    "เปิดหน้าแอปล่าสุด (Recents) → กดค้างที่การ์ด NotifyHook → กดรูปกุญแจ 🔒 จะได้ไม่ถูกปิดเมื่อกด \"ล้างทั้งหมด\"",
                    "lock_recents" in manualDone, false, null,
                ),
            )
        }

    private companion object {
        private const val KEY_MANUAL = "manual_done"
    }
}
