package com.mm.notifyhook

import com.mm.notifyhook.endpoint.SecureDns
import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Both DoH entries of the test settings point at the stand-ins of [TestServers]. */
@RunWith(RobolectricTestRunner::class)
class SecureDnsTest {
    init {
        TestServers.endpoint
    }

    @Test fun aNameOnlyTheSecondResolverKnowsResolvesThroughIt() {
        assertEquals(listOf(InetAddress.getByName("127.0.0.2")), SecureDns.lookup("second.example.com"))
        assertEquals("Local DoH 2 → 127.0.0.2", SecureDns.describe("second.example.com"))
    }

    @Test fun linkLocalAndAnyLocalAnswersAreDroppedForTheNextResolver() {
        assertEquals(listOf(InetAddress.getByName("127.0.0.3")), SecureDns.lookup("linklocal.example.com"))
    }

    @Test fun whenEveryResolverFailsTheErrorCarriesTheLastOne() {
        val e = assertThrows(UnknownHostException::class.java) { SecureDns.lookup("nowhere.example.com") }
        // The DoH stand-ins answer NXDOMAIN; the system resolver, asked last, has the last word.
        assertTrue(e.message!!.startsWith("หา IP ของ nowhere.example.com ไม่ได้: nowhere.example.com"))
        assertFalse("NXDOMAIN" in e.message!!)
    }
}
