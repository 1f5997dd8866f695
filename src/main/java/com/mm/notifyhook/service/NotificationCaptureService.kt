package com.mm.notifyhook.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.mm.notifyhook.NotifyHookApp
import com.mm.notifyhook.data.ChosenApps
import com.mm.notifyhook.data.NotificationEntity
import com.mm.notifyhook.endpoint.RequestSigner
import com.mm.notifyhook.endpoint.SessionState
import org.json.JSONObject

/**
 * ดึงแจ้งเตือนของแอปที่เลือกไว้ (แท็บ "แอป") ขณะจับคู่อยู่ → เก็บเป็นรายการรอส่ง พร้อม JSON ที่จะส่ง
 * แล้วเริ่มส่งทันที
 */
class NotificationCaptureService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val app = application as NotifyHookApp
        if (app.session.state.value !is SessionState.Paired || sbn.packageName !in ChosenApps.get(this)) return
        val extras = sbn.notification.extras
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            sbn.packageName
        }
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // รหัสอ้างอิง: key ของแจ้งเตือน + เวลาที่ขึ้น — ให้เซิร์ฟเวอร์ตัดรายการซ้ำได้
        val referenceId = RequestSigner.sha256Hex("${sbn.key}|${sbn.postTime}".toByteArray()).take(32)
        val body = JSONObject()
            .put("appName", appName)
            .put("packageName", sbn.packageName)
            .put("title", title)
            .put("text", text)
            .put("subText", extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString())
            .put("postTime", sbn.postTime)
            .put("referenceId", referenceId)
            .toString()
        app.session.capture(NotificationEntity(
            packageName = sbn.packageName, appName = appName, title = title, text = text,
            postTime = sbn.postTime, body = body,
        ))
    }

    companion object {
        private fun component(context: Context) = ComponentName(context, NotificationCaptureService::class.java)

        /** Notification access: the secure setting lists this listener. */
        fun isPermissionGranted(context: Context): Boolean =
            Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
                .split(':').any { ComponentName.unflattenFromString(it) == component(context) }

        /** Asks the system to bind the listener again once access is granted. */
        fun ensureConnected(context: Context) {
            if (isPermissionGranted(context)) requestRebind(component(context))
        }
    }
}
