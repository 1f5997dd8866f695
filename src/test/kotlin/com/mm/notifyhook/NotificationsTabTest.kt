package com.mm.notifyhook

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.mm.notifyhook.data.DeliveryStatus.FAILED
import com.mm.notifyhook.data.DeliveryStatus.PENDING
import com.mm.notifyhook.data.DeliveryStatus.SENT
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val DAY = 86_400_000L

@RunWith(RobolectricTestRunner::class)
class NotificationsTabTest {
    @get:Rule val rule = mainActivityRule()

    private fun listed() = runBlocking { app.store.list().first() }.map { it.title }

    private fun trashed() = runBlocking { app.store.trash().first() }.map { it.title }

    @Test fun tapShowsTheJsonSentAndDeleteAndClearAllCanBeUndone() {
        insert(item("หนึ่ง"), item("สอง"))
        pairApp()
        rule.waitForText("หนึ่ง")
        rule.onNodeWithText("หนึ่ง").performClick()
        rule.onNodeWithText(item("หนึ่ง").body).assertExists()
        rule.onNodeWithText("ปิด").performClick()

        rule.onAllNodesWithContentDescription("ลบ").onFirst().performClick()
        eventually { listed().size == 1 }
        rule.onNodeWithText("เลิกทำ").performClick()
        eventually { listed().size == 2 }

        rule.onNodeWithContentDescription("ล้าง").performClick()
        eventually { listed().isEmpty() && trashed().size == 2 }
        rule.waitForText("เลิกทำ")
        rule.onNodeWithText("เลิกทำ").performClick()
        eventually { listed().size == 2 }
    }

    @Test fun clearAllAndItsUndoTakeMoreItemsThanOneSqlStatementHasParametersFor() {
        insert(item("หนึ่ง"))
        // 32,766 more: over the parameters one statement takes here (on Android 10 and older: 999)
        app.openOrCreateDatabase("notifyhook.db", 0, null).use {
            it.execSQL(
                "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < ?) INSERT INTO notifications " +
                    "(packageName, appName, title, postTime, body, status, repeated) SELECT 'p', 'App', 'x' || i, i, '{}', 'SENT', 0 FROM n",
                arrayOf(32_766),
            )
        }
        pairApp()
        rule.waitForText("หนึ่ง")
        rule.onNodeWithContentDescription("ล้าง").performClick()
        eventually { listed().isEmpty() }
        rule.waitForText("เลิกทำ")
        rule.onNodeWithText("เลิกทำ").performClick()
        eventually { listed().size == 32_767 }
    }

    @Test fun resendAndRepeatAllQueueItemsAgainMarkedRepeated() {
        insert(item("ส่งแล้ว"), item("ล้มเหลว", FAILED))
        pairApp()
        rule.waitForText("ล้มเหลว")
        rule.onAllNodesWithContentDescription("ส่งซ้ำ").onFirst().performClick()
        rule.waitForText("ส่งแล้ว · ทำซ้ำ")
        rule.onNodeWithContentDescription("ทำซ้ำทั้งหมด").performClick()
        eventually { runBlocking { app.store.list().first() }.all { it.repeated && it.status == SENT } }
    }

    @Test fun theSetupBannerOpensTheSetupTab() {
        pairApp()
        rule.onNodeWithText("เริ่มตั้งค่า").performClick()
        rule.onNodeWithText("ให้แอปทำงานตลอด").assertExists()
    }

    @Test fun pullDownAndHoldOpensTheTrashWherePendingItemsStay() {
        val now = System.currentTimeMillis()
        insert(
            item("ล้างแล้ว", deletedAt = now), item("รอส่งในถัง", PENDING, deletedAt = now),
            item("เก่า", deletedAt = now - 8 * DAY), item("เก่ารอส่ง", PENDING, deletedAt = now - 8 * DAY),
        )
        pairApp()
        rule.waitForIdle()
        // Trashed items are purged 7 days after deletion, pending ones only once delivered.
        eventually { trashed().toSet() == setOf("ล้างแล้ว", "รอส่งในถัง", "เก่ารอส่ง") }
        rule.onNode(hasScrollAction()).performTouchInput { down(topCenter); repeat(10) { moveBy(Offset(0f, 40f)) } }
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNode(hasScrollAction()).performTouchInput { up() }
        rule.onNodeWithText("รายการที่ล้าง").assertExists()
        rule.onAllNodesWithText("รอส่งอยู่").assertCountEquals(2)
        rule.onAllNodesWithText("ลบถาวร").onFirst().performClick()
        eventually { "ล้างแล้ว" !in trashed() }
        rule.onAllNodesWithText("กู้คืน").onFirst().performClick()
        eventually { listed().size == 1 }
        rule.onNodeWithText("ล้างถังขยะ").performClick()
        rule.onNodeWithText("ล้าง").performClick()
        eventually { trashed().size == 1 }
    }
}
