package com.mm.notifyhook

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.mm.notifyhook.endpoint.EndpointClient
import com.mm.notifyhook.endpoint.EndpointConfig
import com.mm.notifyhook.endpoint.EndpointSession
import com.mm.notifyhook.endpoint.SecureDns
import com.mm.notifyhook.endpoint.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val rule = mainActivityRule()
    private val stub = TestServers.endpoint

    private fun submit(code: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("จับคู่").performClick()
    }

    @Test fun sixDigitsAtMostAWrongCodeIsRefusedAndPairingIsRemembered() {
        rule.onNode(hasSetTextAction()).performTextReplacement("12a34567")
        rule.onNode(hasSetTextAction()).assert(hasText("123456"))
        submit("999999")
        rule.waitForText("รหัสไม่ถูกต้อง")
        submit(stub.newCode())
        eventually { app.session.state.value is SessionState.Paired }
        rule.onNodeWithText("การเชื่อมต่อ").performClick()
        rule.onNodeWithText("สมาชิกทดสอบ").assertExists()
        // After a restart the session is built again from what was stored.
        val config = EndpointConfig.fromBuild()
        val again = EndpointSession(app, config, EndpointClient(config, EndpointClient.buildHttp(config, SecureDns)), app.store)
        assertEquals(app.session.state.value, again.state.value)
    }

    @Test fun submitIsIgnoredWhileRateLimited() {
        try {
            repeat(5) { submit("99999$it"); rule.waitForText("รหัสไม่ถูกต้อง") }
            submit("999995")
            rule.waitForText("ลองหลายครั้งเกินไป")
            stub.lockedUntil = 0
            submit(stub.newCode())
            rule.waitForIdle()
            Thread.sleep(500)
            assertTrue(app.session.state.value is SessionState.Unpaired)
        } finally {
            stub.lockedUntil = 0
            stub.misses = 0
        }
    }
}
