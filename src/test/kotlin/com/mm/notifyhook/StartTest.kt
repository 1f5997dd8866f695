package com.mm.notifyhook

import android.view.WindowManager
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = mainActivityRule()

    @Test fun unpairedShowsSecurePairingScreen() {
        rule.onNodeWithText("จับคู่กับเว็บไซต์สมาชิก").assertExists()
        assertNotEquals(0, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test fun pairedShowsMainScreenWithItsTabs() {
        pairApp()
        rule.waitForIdle()
        for (tab in listOf("แจ้งเตือน", "แอป", "การเชื่อมต่อ", "ตั้งค่า")) rule.onNodeWithText(tab).assertExists()
        assertNotEquals(WindowManager.LayoutParams.FLAG_SECURE, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }
}
