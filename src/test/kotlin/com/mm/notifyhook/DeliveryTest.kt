package com.mm.notifyhook

import com.mm.notifyhook.data.ChosenApps
import com.mm.notifyhook.data.DeliveryStatus.FAILED
import com.mm.notifyhook.data.DeliveryStatus.PENDING
import com.mm.notifyhook.data.DeliveryStatus.SENT
import com.mm.notifyhook.endpoint.EndpointClient
import com.mm.notifyhook.endpoint.EndpointConfig
import com.mm.notifyhook.endpoint.EndpointSession
import com.mm.notifyhook.endpoint.SessionState
import com.mm.notifyhook.start.postNotification
import com.mm.notifyhook.stubs.stubSslContext
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    @Test fun aChosenAppsNotificationIsCapturedAndDeliveredOthersAreNot() {
        pairApp()
        ChosenApps.set(app, "com.example.chat", true)
        postNotification("com.example.chat", "ชำระเงินสำเร็จ", "ข้อความ", "รอง")
        postNotification("com.example.other", "ไม่ได้เลือก", "ข้อความ")
        eventually { statuses() == mapOf("ชำระเงินสำเร็จ" to SENT) }
        val sent = JSONObject(TestServers.endpoint.stored.last { "ชำระเงินสำเร็จ" in it })
        assertEquals("com.example.chat", sent.getString("packageName"))
        assertEquals(listOf("ข้อความ", "รอง", 32), listOf(sent.getString("text"), sent.getString("subText"), sent.getString("referenceId").length))
    }

    @Test fun eachOutcomeDecidesWhatBecomesOfTheQueue() = runBlocking {
        val server = MockWebServer().apply { useHttps(stubSslContext().socketFactory, false) }
        fun reply(code: Int, body: String = "", retryAfter: String? = null) =
            server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { retryAfter?.let { setHeader("Retry-After", it) } })
        server.start()
        val config = EndpointConfig("https://127.0.0.1:${server.port}/")
        val session = EndpointSession(app, config, EndpointClient(config, EndpointClient.buildHttp(config, Dns.SYSTEM)), app.store)
        reply(200, """{"deviceId":"d1","deviceSecret":"c2VjcmV0","member":{"siteName":"s","displayName":"m"}}""")
        session.pair("123456")
        // b lies in the trash: pending items there are still delivered.
        insert(item("a", PENDING), item("b", PENDING, deletedAt = 1L))
        reply(413)
        reply(503)
        session.deliver().join()
        assertEquals(mapOf("a" to FAILED, "b" to PENDING), statuses())
        reply(429, retryAfter = "1")
        reply(201, """{"status":"stored"}""")
        session.deliver().join()
        assertEquals(PENDING, statuses()["b"])
        eventually { statuses()["b"] == SENT }
        insert(item("c", PENDING))
        reply(401, """{"error":"unknown_device"}""")
        session.deliver().join()
        assertEquals(SessionState.Unpaired, session.state.value)
        assertEquals(mapOf("a" to FAILED, "b" to SENT), statuses())
        server.shutdown()
    }
}
