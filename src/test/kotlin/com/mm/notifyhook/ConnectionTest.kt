package com.mm.notifyhook

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.mm.notifyhook.data.DeliveryStatus.FAILED
import com.mm.notifyhook.data.DeliveryStatus.PENDING
import com.mm.notifyhook.data.DeliveryStatus.SENT
import com.mm.notifyhook.endpoint.Credentials
import com.mm.notifyhook.endpoint.EndpointClient
import com.mm.notifyhook.endpoint.EndpointConfig
import com.mm.notifyhook.endpoint.PingOutcome
import com.mm.notifyhook.endpoint.SecureDns
import com.mm.notifyhook.endpoint.SendOutcome
import com.mm.notifyhook.endpoint.SessionState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule val rule = mainActivityRule()
    private val stub = TestServers.endpoint

    private fun openTab() {
        pairApp()
        rule.onNodeWithText("การเชื่อมต่อ").performClick()
    }

    @Test fun connectionTestShowsTheSiteAndWarnsOfASkewedClock() {
        openTab()
        stub.skewMs = 3 * 60_000
        try {
            rule.onNodeWithText("ทดสอบเชื่อมต่อ").performClick()
            rule.waitForText("เชื่อมต่อปกติ · เว็บทดสอบ")
            rule.onNodeWithText("เวลาในเครื่องคลาดเคลื่อน ~3 นาที", substring = true).assertExists()
        } finally {
            stub.skewMs = 0
        }
    }

    @Test fun sendNowAndRetryFailedDeliverTheQueue() {
        openTab()
        insert(item("ใหญ่เกิน", PENDING))
        stub.maxBody = 10
        try {
            rule.onNodeWithText("ส่งสถานะคิวตอนนี้").performScrollTo().performClick()
            rule.waitForText("ผลการส่งล่าสุด: ล้มเหลว: ข้อมูลใหญ่เกินที่เซิร์ฟเวอร์รับ (413)")
            assertEquals(FAILED, statuses()["ใหญ่เกิน"])
        } finally {
            stub.maxBody = 64 * 1024
        }
        rule.onNodeWithText("ลองใหม่เฉพาะรายการที่ล้มเหลว").performScrollTo().performClick()
        rule.waitForText("ผลการส่งล่าสุด: ส่งถึงเซิร์ฟเวอร์แล้ว")
        assertEquals(SENT, statuses()["ใหญ่เกิน"])
    }

    @Test fun unpairRevokesTheDeviceAndDropsTheUnsentQueue() {
        openTab()
        val device = app.getSharedPreferences("device", Context.MODE_PRIVATE)
        val old = Credentials(device.getString("deviceId", null)!!, device.getString("deviceSecret", null)!!)
        insert(item("ค้างส่ง", PENDING), item("ส่งแล้ว"))
        rule.onNodeWithText("ยกเลิกการจับคู่").performScrollTo().performClick()
        rule.onAllNodesWithText("ยกเลิกการจับคู่").onLast().performClick()
        eventually { app.session.state.value == SessionState.Unpaired }
        rule.waitForText("จับคู่กับเว็บไซต์สมาชิก")
        assertEquals(mapOf("ส่งแล้ว" to SENT), statuses())
        val config = EndpointConfig.fromBuild()
        assertEquals(
            PingOutcome.Failed(SendOutcome.Revoked),
            EndpointClient(config, EndpointClient.buildHttp(config, SecureDns)).ping(old),
        )
    }

    @Test fun aNewerVersionIsOfferedUntilItIsSkipped() {
        stub.versionCode = 5
        try {
            pairApp()
            rule.waitForText("มีเวอร์ชันใหม่ของ NotifyHook")
            rule.onNodeWithText("ดาวน์โหลด").performClick()
            assertEquals("https://endpoint.example.com:18443/app", shadowOf(app).nextStartedActivity.dataString)
            // Downloading skips nothing: the next start offers it again, until "ข้าม".
            rule.activityRule.scenario.recreate()
            rule.waitForText("มีเวอร์ชันใหม่ของ NotifyHook")
            rule.onNodeWithText("ข้าม").performClick()
            rule.waitForIdle()
            assertNull(runBlocking { app.session.checkUpdate() })
        } finally {
            stub.versionCode = 1
        }
    }
}
