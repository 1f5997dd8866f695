package com.mm.notifyhook

import com.mm.notifyhook.endpoint.PairResult
import com.mm.notifyhook.stubs.DohStub
import com.mm.notifyhook.stubs.EndpointStub
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/**
 * The stand-ins at the addresses of src/test/resources/notifyhook.properties, started once per
 * JVM: the endpoint, and two DoH resolvers that know endpoint.example.com.
 */
object TestServers {
    val endpoint = EndpointStub(18443)

    private fun ip(vararg a: String) = a.map { InetAddress.getByName(it) }

    init {
        DohStub(18853, mapOf("endpoint.example.com" to ip("127.0.0.1"), "linklocal.example.com" to ip("169.254.1.1", "0.0.0.0")))
        DohStub(18854, mapOf("endpoint.example.com" to ip("127.0.0.1"), "second.example.com" to ip("127.0.0.2"), "linklocal.example.com" to ip("127.0.0.3")))
    }

    /** Pairs [app]'s session with a fresh code. */
    fun pair(app: NotifyHookApp) = runBlocking {
        assertTrue(app.session.pair(endpoint.newCode()) is PairResult.Success)
    }
}
