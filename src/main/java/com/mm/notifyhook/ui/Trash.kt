/*
 * Shows the trash list and provides a pull-down-and-hold gesture wrapper. In the wrapper, a nested
 * scroll connection turns overscroll at the top of the content into a pull height held in one
 * shared state. Once that height reaches the arm threshold, a keyed effect fills a progress ring
 * over HOLD_MILLIS and then calls onReveal; releasing or dragging back up before then cancels it.
 * The trash screen collects trashed entries and renders each with a purge countdown, a restore
 * button and a delete button that stays disabled while delivery is pending.
 */
package com.mm.notifyhook.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mm.notifyhook.data.DeliveryStatus
import com.mm.notifyhook.data.NotificationEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Hold time after arming, in milliseconds: the pull must stay at or above armPx for the whole
 * linear 800 ms animation before the reveal fires.
 */
private const val HOLD_MILLIS = 800

/**
 * Pull the enclosed content down past a threshold, then hold it there to trigger [onReveal].
 * While pulling, a progress indicator and hint text are shown; arming and revealing give
 * haptic feedback.
 */
@Composable
fun PullDownAndHoldToReveal(
    onReveal: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Converted through density, so the threshold is 96 dp on every screen; at density 2.0 it is
    // 192 px.
    val armPx = with(density) { 96.dp.toPx() }        // pull needed to arm
    // At density 2.0 this is 249.6 px, and because only half of each overscroll is added, reaching
    // it takes about 499 px of drag.
    val maxPx = armPx * 1.3f                          // cap on the pull distance
    // Read by the scroll connection, the effect and the layout; because it is state, each change
    // recomposes the header height.
    val pull = remember { mutableFloatStateOf(0f) }
    val holdProgress = remember { Animatable(0f) }
    val haptics = LocalHapticFeedback.current
    // Lets the long-running effect call the latest onReveal without restarting when the caller
    // passes a new lambda.
    val latestOnReveal = rememberUpdatedState(onReveal)
    // Recomputed on every recomposition, but the effect is keyed on it, so only crossing armPx in
    // either direction restarts the hold.
    val armed = pull.floatValue >= armPx

    // Downward overscroll grows the pull; an upward drag shrinks it first before the
    // list scrolls normally.
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                if (source == NestedScrollSource.UserInput && available.y < 0f && pull.floatValue > 0f) {
                    // For example, available.y = -30 with pull 20 gives consume = -20: pull drops
                    // to 0 and the remaining -10 reaches the list.
                    val consume = maxOf(available.y, -pull.floatValue) // up-drag cancels the pull, no more
                    pull.floatValue += consume
                    Offset(x = 0f, y = consume)
                } else {
                    Offset.Zero
                }

            /**
             * Positive available.y after the child has scrolled means a downward drag the list
             * could not use, which happens when it is already at the top.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                if (source == NestedScrollSource.UserInput && available.y > 0f) {
                    // Only half of the overscroll is added, for resistance. For example, a 100 px
                    // drag grows the pull by 50 px, stopping at maxPx. All of the available delta
                    // is consumed, so nothing passes to outer scrollers.
                    pull.floatValue = (pull.floatValue + available.y * 0.5f).coerceAtMost(maxPx)
                    Offset(x = 0f, y = available.y)
                } else {
                    Offset.Zero
                }

            /**
             * Returning the whole velocity stops the list from flinging after a pull; resetting
             * pull also drops armed to false, so letting go before the hold finishes cancels the
             * reveal.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                val hadPull = pull.floatValue > 0f
                pull.floatValue = 0f // releasing resets the pull; a fling after a pull is consumed
                return if (hadPull) available else Velocity.Zero
            }
        }
    }

    // When armed, fill the hold progress and then reveal; dropping below the arm
    // threshold restarts the effect and cancels the hold.
    LaunchedEffect(armed) {
        // Runs on both transitions, so each arming starts the ring from empty and disarming clears
        // it.
        holdProgress.snapTo(0f)
        if (armed) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove) // arming
            // Suspends for the hold; if armed turns false the coroutine is cancelled here and the
            // lines below never run.
            holdProgress.animateTo(1f, tween(durationMillis = HOLD_MILLIS, easing = LinearEasing))
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // Collapses the header and turns armed false, which restarts the effect in its unarmed
            // branch and resets the ring before the callback runs.
            pull.floatValue = 0f
            latestOnReveal.value()
        }
    }

    Column(modifier = modifier.nestedScroll(connection)) {
        // Its height equals the pull in dp, which pushes the content down; clipToBounds hides the
        // hint row while the box is shorter than it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(density) { pull.floatValue.toDp() })
                .clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            if (pull.floatValue > 0f) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Before arming the ring fills at most a quarter in proportion to the pull,
                    // for example 48 px of a 96 px threshold gives 0.125; once armed it shows the
                    // hold progress from 0 to 1.
                    CircularProgressIndicator(
                        progress = {
                            if (armed) holdProgress.value
                            else (pull.floatValue / armPx).coerceIn(0f, 1f) * 0.25f
                        },
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = if (armed) "ค้างไว้… เพื่อเปิดรายการที่ล้าง" else "ดึงลงต่อ แล้วค้างไว้",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        content()
    }
}

@Composable
fun TrashScreen(vm: MainViewModel, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below STARTED.
    val trash by vm.trash.collectAsStateWithLifecycle()

    Column(modifier = modifier.fillMaxSize()) {
        Text(
            text = "รายการที่ล้างจะถูกเก็บไว้ 7 วัน แล้วลบถาวรอัตโนมัติ " +
                "· รายการที่ยังรอส่งจะถูกเก็บไว้จนกว่าจะส่งถึงเซิร์ฟเวอร์",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider()

        if (trash.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("ไม่มีรายการที่ล้าง", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id keeps each row's remembered summary attached to the same entity
                // when entries are removed or reordered.
                items(trash, key = { it.id }) { entry ->
                    TrashRow(
                        entity = entry,
                        onRestore = { vm.restore(entry.id) },
                        onDelete = { vm.deleteForever(entry.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun TrashRow(
    entity: NotificationEntity,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
) {
    // An entity with null deletedAt renders nothing, not even the divider below.
    val deletedAt = entity.deletedAt ?: return
    // Recomputed only when deletedAt changes; "now" is read at that time.
    val summary = remember(deletedAt) {
        // TRASH_KEEP_MS is 7 days, so the purge time is a week after deletedAt.
        val purgesAt = TRASH_KEEP_MS + deletedAt
        // For example, 36 hours left gives 1.5, which rounds up to 2; a time already past gives
        // zero or less. Since the result is remembered on deletedAt only, it does not count down
        // while the row stays composed.
        val daysLeft = ceil((purgesAt - System.currentTimeMillis()) / 86_400_000.0).toInt()
        // Uses the default locale and time zone, and is formatted once per deletedAt because it
        // sits inside remember.
        val deletedDate = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(deletedAt))
        // The threshold of 1 also covers zero and negative counts, so overdue entries get the same
        // text as those due within a day.
        val urgency = if (daysLeft <= 1) "ลบถาวรภายในวันนี้/พรุ่งนี้" else "ลบถาวรในอีก $daysLeft วัน"
        "ล้างเมื่อ $deletedDate · $urgency"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 8.dp),
    ) {
        NotificationContent(entity)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                summary,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Restore is always enabled, whatever the delivery status.
            TextButton(onClick = onRestore) { Text("กู้คืน") }
            // While the status is PENDING the button is disabled, and its label and color change
            // to match, so a pending entry cannot be deleted from here.
            TextButton(onClick = onDelete, enabled = entity.status != DeliveryStatus.PENDING) {
                Text(
                    if (entity.status == DeliveryStatus.PENDING) "รอส่งอยู่" else "ลบถาวร",
                    color = if (entity.status == DeliveryStatus.PENDING) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
            }
        }
    }
    // Sits outside the Column, so each lazy item ends with its own divider.
    HorizontalDivider()
}
