package com.mm.notifyhook.start

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.mm.notifyhook.NotifyHookApp
import com.mm.notifyhook.service.NotificationCaptureService
import com.mm.notifyhook.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app's start on this machine (start.sh app): NotifyHookApp and MainActivity under
 * Robolectric, the app's host here, driven by commands read from stdin. After each command the
 * text on screen and the screens the app opened are printed, and target/screen.png is saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as NotifyHookApp

    @Test fun run() {
        println(HELP)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line == "quit") break
            try {
                command(line.substringBefore(' '), line.substringAfter(' ', ""))
            } catch (e: Throwable) {
                println("! ${e.message}")
            }
            show()
        }
    }

    private fun command(verb: String, rest: String) {
        when (verb) {
            "tap" -> {
                // "tap 2 ตั้งค่า" taps the second of several; a bare text taps the last (topmost).
                val n = rest.substringBefore(' ').toIntOrNull()
                val text = if (n == null) rest else rest.substringAfter(' ')
                val nodes = rule.onAllNodes(hasText(text) or hasContentDescription(text))
                val node = if (n == null) nodes.onLast() else nodes[n - 1]
                runCatching { node.performScrollTo() } // into view, where it lies in a scrolling list
                node.performClick()
            }
            "type" -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(rest)
            "app" -> {
                installLauncherApp(rest.substringBefore(' '), rest.substringAfter(' '))
                println("installed ${rest.substringBefore(' ')}")
            }
            "access", "battery" -> {
                if (verb == "access") Settings.Secure.putString(
                    app.contentResolver, "enabled_notification_listeners",
                    ComponentName(app, NotificationCaptureService::class.java).flattenToString(),
                )
                else shadowOf(app.getSystemService(PowerManager::class.java)) // as the system's "allow" for this app
                    .setIgnoringBatteryOptimizations(app.packageName, true)
                // As when the user comes back from the system's settings screen.
                rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            }
            "post" -> postNotification(rest.substringBefore(' '), rest.substringAfter(' ').substringBefore('|').trim(), rest.substringAfter('|', "").trim())
            "pull" -> {
                // Pull the list down past the threshold, hold it there, then let go.
                val list = rule.onAllNodes(hasScrollAction()).onFirst()
                list.performTouchInput { down(topCenter); repeat(20) { moveBy(androidx.compose.ui.geometry.Offset(0f, 30f)) } }
                rule.mainClock.advanceTimeBy(1500)
                list.performTouchInput { up() }
            }
            "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> repeat((rest.toDoubleOrNull() ?: 1.0).times(10).toInt()) { settle() }
            "show", "" -> Unit
            else -> println(HELP)
        }
        repeat(10) { settle() }
    }

    private fun settle() {
        Thread.sleep(100)
        rule.mainClock.advanceTimeBy(100)
        ShadowSystemClock.advanceBy(Duration.ofMillis(100)) // the app's clock runs, as on a phone
        rule.waitForIdle()
    }

    private fun show() {
        println("── screen ──")
        for (root in rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()) print(root, "")
        var opened = shadowOf(app).nextStartedActivity
        while (opened != null) {
            println("opened: ${opened.action ?: opened.component?.flattenToShortString()} ${opened.dataString.orEmpty()}")
            opened = shadowOf(app).nextStartedActivity
        }
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("(screenshot: target/screen.png)")
    }

    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        val words = texts + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "{$it}" })
        val next = if (words.isEmpty()) indent else "$indent  "
        if (words.isNotEmpty()) println(indent + words.joinToString(" "))
        node.children.forEach { print(it, next) }
    }

    private companion object {
        const val HELP = """commands: tap [n] <text> · type <text> · app <package> <label> · access (grant notification access)
  battery (allow unrestricted battery use) · post <package> <title> | <text> · pull (pull down and hold) · back · wait <seconds> · show · quit"""
    }
}

/** A launchable app as the apps tab finds it. */
fun installLauncherApp(pkg: String, label: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** A notification that [pkg] posts, as the system hands it to the listener service. */
fun postNotification(pkg: String, title: String, text: String, subText: String? = null) {
    val app = RuntimeEnvironment.getApplication()
    val n = Notification.Builder(app, "default").setContentTitle(title).setContentText(text).setSubText(subText).build()
    Robolectric.setupService(NotificationCaptureService::class.java).onNotificationPosted(
        StatusBarNotification(pkg, pkg, (Math.random() * 1e6).toInt(), null, Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis()),
    )
}
