package com.mm.notifyhook

import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.mm.notifyhook.data.ChosenApps
import com.mm.notifyhook.service.NotificationCaptureService
import com.mm.notifyhook.start.installLauncherApp
import com.mm.notifyhook.start.postNotification
import com.mm.notifyhook.ui.SetupState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsAndSetupTest {
    @get:Rule val rule = mainActivityRule()

    @Test fun theAppsTabChoosesWhichAppsAreCaptured() {
        installLauncherApp("com.example.shop", "ร้านค้า")
        pairApp()
        rule.onNodeWithText("แอป").performClick()
        rule.onNodeWithText("ร้านค้า").performClick()
        rule.waitForIdle()
        assertEquals(setOf("com.example.shop"), ChosenApps.get(app))
        rule.onNodeWithText("ร้านค้า").performClick()
        rule.waitForIdle()
        assertEquals(emptySet<String>(), ChosenApps.get(app))
        postNotification("com.example.shop", "ลดราคา", "ข้อความ")
        assertEquals(emptyMap<String?, Any>(), statuses())
    }

    @Test fun theChecklistDetectsRemembersTicksAndOpensSystemScreens() {
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationCaptureService::class.java).flattenToString(),
        )
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        pairApp()
        rule.onNodeWithText("ตั้งค่ายังไม่ครบ (เหลือ 2 ข้อ)", substring = true).assertExists()
        rule.onNodeWithText("เริ่มตั้งค่า").performClick()
        rule.onAllNodesWithText("ทำแล้ว")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("ทำแล้ว")[1].performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(emptyList<String>(), SetupState(app).items.filter { !it.done }.map { it.id })
        rule.onNodeWithText("แจ้งเตือน").performClick()
        rule.onNodeWithText("พร้อมทำงานตลอด", substring = true).assertExists()

        SetupState(app).items.forEach { it.action?.invoke(app) }
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toSet()
        assertEquals(
            setOf(
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            ),
            opened,
        )
    }
}
