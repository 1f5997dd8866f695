package com.mm.notifyhook

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.mm.notifyhook.data.DeliveryStatus
import com.mm.notifyhook.data.NotificationEntity
import com.mm.notifyhook.endpoint.PairResult
import com.mm.notifyhook.ui.MainActivity
import com.mm.notifyhook.stubs.DohStub
import com.mm.notifyhook.stubs.EndpointStub
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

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
}

/**
 * MainActivity under test. AndroidViewModelFactory keeps the first Application it is given (a
 * phone has one per process); each test here has its own, so the view models get this test's.
 */
fun mainActivityRule() = createAndroidComposeRule<MainActivity>().also {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

val app: NotifyHookApp get() = ApplicationProvider.getApplicationContext()

/** Pairs the app's session with a fresh code from the stand-in. */
fun pairApp() = runBlocking { assertTrue(app.session.pair(TestServers.endpoint.newCode()) is PairResult.Success) }

/** Waits until [condition] holds, running the main thread's tasks (taps, results) meanwhile. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
}

/** Waits until [text] shows, letting the work off the main thread go on meanwhile. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String) = eventually {
    waitForIdle()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Each stored item's status, by title. */
fun statuses() = runBlocking { app.store.list().first() + app.store.trash().first() }.associate { it.title to it.status }

fun item(title: String, status: DeliveryStatus = DeliveryStatus.SENT, deletedAt: Long? = null) = NotificationEntity(
    packageName = "com.example.chat", appName = "Chat", title = title, text = "สวัสดี", postTime = 1_700_000_000_000,
    body = """{"title":"$title","referenceId":"${title.hashCode()}"}""", status = status, deletedAt = deletedAt,
)

fun insert(vararg items: NotificationEntity): List<Long> = runBlocking { items.map { app.store.insert(it) } }
