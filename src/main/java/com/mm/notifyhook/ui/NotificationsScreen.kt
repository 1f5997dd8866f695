package com.mm.notifyhook.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mm.notifyhook.data.DeliveryStatus
import com.mm.notifyhook.data.NotificationEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * แท็บแจ้งเตือน — banner ตั้งค่า + รายการที่บันทึก (ดึงลงค้างไว้ = เปิดรายการที่ล้าง);
 * กดที่รายการเพื่อดู JSON ที่ส่งจริง
 */
@Composable
fun NotificationsScreen(
    vm: MainViewModel,
    setup: SetupState,
    onGoSetup: () -> Unit,
    onOpenTrash: () -> Unit,
    onDeleted: (NotificationEntity) -> Unit,
    onResent: (NotificationEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val items by vm.notifications.collectAsStateWithLifecycle()
    var shown by remember { mutableStateOf<NotificationEntity?>(null) }

    shown?.let { n ->
        AlertDialog(
            onDismissRequest = { shown = null },
            confirmButton = { TextButton(onClick = { shown = null }) { Text("ปิด") } },
            title = { Text("JSON ที่ส่ง") },
            text = {
                Text(
                    n.body,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
        )
    }

    Column(modifier.fillMaxSize()) {
        SetupBanner(setup, onOpenSetup = onGoSetup)
        PullDownAndHoldToReveal(onReveal = onOpenTrash, modifier = Modifier.fillMaxSize()) {
            // A LazyColumn even when empty, so the pull still reaches PullDownAndHoldToReveal.
            LazyColumn(Modifier.fillMaxSize()) {
                if (items.isEmpty()) {
                    item {
                        Text(
                            "ยังไม่มีแจ้งเตือนที่บันทึก",
                            modifier = Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                items(items, key = { it.id }) { n ->
                    Row(
                        Modifier.fillMaxWidth().clickable { shown = n }.padding(start = 16.dp, top = 12.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) { NotificationContent(n) }
                        IconButton(onClick = { onResent(n) }) { Icon(Icons.Default.Refresh, contentDescription = "ส่งซ้ำ") }
                        IconButton(onClick = { onDeleted(n) }) { Icon(Icons.Outlined.Delete, contentDescription = "ลบ") }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/** One notification: app, time, delivery status (with "ทำซ้ำ"), title and text. */
@Composable
fun NotificationContent(entity: NotificationEntity) {
    val c = MaterialTheme.colorScheme
    val time = remember(entity.postTime) { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(entity.postTime)) }
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(entity.appName, color = c.primary, style = MaterialTheme.typography.labelMedium)
            Text(time, color = c.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text(
                when (entity.status) {
                    DeliveryStatus.PENDING -> "รอส่ง"
                    DeliveryStatus.SENT -> "ส่งแล้ว"
                    DeliveryStatus.FAILED -> "ล้มเหลว"
                } + if (entity.repeated) " · ทำซ้ำ" else "",
                color = if (entity.status == DeliveryStatus.FAILED) c.error else c.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        entity.title?.let { Text(it, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        entity.text?.let { Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis) }
        entity.reason?.let { Text(it, color = c.error, style = MaterialTheme.typography.labelSmall) }
    }
}
