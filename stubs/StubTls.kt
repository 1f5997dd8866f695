// Stand-in support, not app code: the TLS identity of the stand-in servers in stubs/ (the
// certificate that build/android.sh makes with keytool; the app's JVM trusts it through
// javax.net.ssl.trustStore, as a phone trusts an installed CA).
package com.mm.notifyhook.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun stubSslContext(keystore: File = File("target/tls/server.p12")): SSLContext {
    val password = "notifyhook".toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}

/** An HTTPS server on 127.0.0.1:[port] (0 picks a free port) with one handler for every path. */
fun stubServer(port: Int, handle: (HttpExchange) -> Unit): HttpsServer =
    HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(stubSslContext())
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                ex.close()
            }
        }
        start()
    }

fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0), type: String = "application/json") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}
