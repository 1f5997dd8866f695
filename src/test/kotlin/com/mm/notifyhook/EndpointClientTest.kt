package com.mm.notifyhook

import com.mm.notifyhook.endpoint.Credentials
import com.mm.notifyhook.endpoint.DeviceInfo
import com.mm.notifyhook.endpoint.EndpointClient
import com.mm.notifyhook.endpoint.EndpointConfig
import com.mm.notifyhook.endpoint.PairResponse
import com.mm.notifyhook.endpoint.PingOutcome
import com.mm.notifyhook.endpoint.SendOutcome
import com.mm.notifyhook.stubs.stubSslContext
import okhttp3.Dns
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The status-code contract, against a local HTTPS server. */
class EndpointClientTest {
    private val server = MockWebServer().apply { useHttps(stubSslContext().socketFactory, false) }
    private val client by lazy { clientFor("https://127.0.0.1:${server.port}/") }
    private val device = DeviceInfo("โทรศัพท์", "Pixel", "15", "0.2.0")
    private val creds = Credentials("dev-1", "c2VjcmV0")
    private val unexpected = "เซิร์ฟเวอร์ตอบกลับในรูปแบบที่ไม่คาดคิด"

    private fun clientFor(url: String): EndpointClient {
        val config = EndpointConfig(url)
        return EndpointClient(config, EndpointClient.buildHttp(config, Dns.SYSTEM), clock = { 1000L })
    }

    private fun reply(code: Int, body: String = "", vararg headers: Pair<String, String>) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { headers.forEach { setHeader(it.first, it.second) } })

    @After fun stop() = server.shutdown()

    @Test fun pairMapsStatusCodesAndClampsTheWait() {
        reply(200, """{"deviceId":"d","deviceSecret":"c2VjcmV0","serverTime":5,"member":{"siteName":"s","displayName":"m"}}""")
        reply(200, """{"deviceId":"d","deviceSecret":"c2Vj+/","member":{}}""")
        reply(401, """{"error":"invalid_code"}""")
        reply(401, """{"error":"expired"}""")
        reply(400)
        reply(503)
        reply(429, "", "Retry-After" to "0")
        reply(429, """{"retryAfter":7200}""", "Retry-After" to "5")
        reply(429)
        assertEquals(
            listOf(
                PairResponse.Success("d", "c2VjcmV0", "s", "m", 5),
                PairResponse.ServerError(unexpected),
                PairResponse.InvalidCode,
                PairResponse.ServerError(unexpected),
                PairResponse.ServerError("เซิร์ฟเวอร์ปฏิเสธคำขอ (รูปแบบไม่ถูกต้อง) ลองอัปเดตแอป"),
                PairResponse.ServerError("เซิร์ฟเวอร์ขัดข้อง (HTTP 503) ลองใหม่ภายหลัง"),
                PairResponse.RateLimited(1),
                PairResponse.RateLimited(3600),
                PairResponse.RateLimited(60),
            ),
            List(9) { client.pair("123456", device) },
        )
    }

    @Test fun signedCallsCarryTheSignatureAndMapErrors() {
        reply(201, """{"status":"stored"}""")
        reply(200, """{"status":"duplicate"}""")
        reply(201, """{"status":"duplicate"}""")
        reply(401, """{"error":"unknown_device"}""")
        reply(403, """{"error":"device_revoked"}""")
        reply(401, """{"error":"stale_timestamp","serverTime":99}""")
        reply(401, """{"error":"invalid_signature"}""")
        reply(413)
        assertEquals(
            listOf(
                SendOutcome.Stored,
                SendOutcome.Duplicate,
                SendOutcome.Transient("$unexpected (HTTP 201)"),
                SendOutcome.Revoked,
                SendOutcome.Revoked,
                SendOutcome.StaleClock(99),
                SendOutcome.Permanent("เซิร์ฟเวอร์ปฏิเสธลายเซ็น (invalid_signature)"),
                SendOutcome.Permanent("ข้อมูลใหญ่เกินที่เซิร์ฟเวอร์รับ (413)"),
            ),
            List(8) { client.postNotification(creds, "{}".toByteArray()) },
        )
        val request = server.takeRequest()
        assertEquals("{}", request.body.readUtf8())
        assertEquals(listOf("dev-1", "1000"), listOf(request.getHeader("X-Device-Id"), request.getHeader("X-Timestamp")))
        // HMAC-SHA256("secret", "v1\nPOST\n/api/v1/notifications\n1000\ndev-1\n" + sha256("{}")), worked out apart from the app
        assertEquals("v1=db881b42d4d5741e167ce2c7bf13c0a65a4e296e1d1236cd89725d9213c6dbed", request.getHeader("X-Signature"))
    }

    @Test fun anOversizedBodyAndARedirectAreNotTaken() {
        reply(200, """{"serverTime":1,"siteName":"s","displayName":"m","pad":"${"x".repeat(65_536)}"}""")
        reply(302, "", "Location" to "https://127.0.0.1:${server.port}/elsewhere")
        assertEquals(PingOutcome.Failed(SendOutcome.Transient("เซิร์ฟเวอร์ตอบกลับข้อมูลใหญ่เกินกำหนด")), client.ping(creds))
        assertEquals(
            SendOutcome.Transient("เซิร์ฟเวอร์พยายามเปลี่ยนเส้นทาง (HTTP 302) — แอปไม่ตามไป"),
            client.postNotification(creds, "{}".toByteArray()),
        )
        assertEquals(2, server.requestCount)
    }

    @Test fun anUnreachableOrUnsetEndpointIsReported() {
        server.start()
        server.shutdown()
        assertEquals(SendOutcome.Transient("เชื่อมต่อเซิร์ฟเวอร์ไม่ได้", true), client.postNotification(creds, ByteArray(0)))
        assertEquals(
            PairResponse.ServerError("ที่อยู่เซิร์ฟเวอร์ในแอปไม่ถูกต้องหรือไม่ปลอดภัย (ต้องเป็น https)"),
            clientFor("http://127.0.0.1/").pair("123456", device),
        )
    }
}
