package com.mm.notifyhook.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * หน้า "เริ่มใช้งาน / Setup" — แสดงรายการตั้งค่าทีละข้อ พร้อมปุ่มไปหน้าตั้งค่า
 */
@Composable
fun SetupScreen(setup: SetupState, modifier: Modifier = Modifier) {
    val scroll = rememberScrollState()
    // Counts every done item, whether it was detected or ticked by hand.
    val done = setup.items.count { it.done }
    val total = setup.items.size

    Column(
        modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("📌 เปิด NotifyHook ไว้ตลอด", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "เพื่อให้รับแจ้งเตือนและส่งไปเซิร์ฟเวอร์ได้ตลอด 24 ชม. กรุณาตั้งค่าทุกข้อด้านล่าง " +
                        "และอย่าปัดปิดแอปจากหน้าแอปล่าสุด ไม่อย่างนั้นระบบอาจหยุดแอปเมื่อปิดหน้าจอ",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Fraction of items marked done: 3 of 5 done gives 0.6, and the bar fills when
                // every item is done.
                LinearProgressIndicator(
                    progress = { done.toFloat() / total },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
                Text("ตั้งค่าแล้ว $done / $total", style = MaterialTheme.typography.labelMedium)
            }
        }

        setup.items.forEachIndexed { i, item ->
            SetupItemCard(number = i + 1, item = item, setup = setup)
        }
    }
}

@Composable
private fun SetupItemCard(number: Int, item: SetupItem, setup: SetupState) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number is the 1-based position in setup.items. A done item shows a tick
                // instead, so numbers can look skipped.
                Text(if (item.done) "✅" else "$number.", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 8.dp))
                Text(item.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            }
            Text(item.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items without an action get no button, so they can only be ticked by hand or
                // detected automatically.
                item.action?.let { act ->
                    if (item.done) {
                        // Done items keep an outlined "edit" button so the setting can be opened
                        // again.
                        OutlinedButton(onClick = { act(ctx) }) { Text("แก้ไข") }
                    } else {
                        Button(onClick = { act(ctx) }) { Text("ตั้งค่า") }
                    }
                }
                // ข้อที่ check เองไม่ได้ → ให้ติ๊ก "ทำแล้ว" เอง
                if (!item.autoDetected) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.clickable { setup.setManualDone(item.id, !item.done) }) {
                        Checkbox(checked = item.done, onCheckedChange = { setup.setManualDone(item.id, it) })
                        Text("ทำแล้ว")
                    }
                }
            }
        }
    }
}

/**
 * Banner สั้น ๆ — บอกว่ายังตั้งค่าไม่ครบ + ทางลัดไป SetupScreen; ถ้าครบแล้วแสดงข้อความสั้น ๆ แทน
 */
@Composable
fun SetupBanner(setup: SetupState, onOpenSetup: () -> Unit, modifier: Modifier = Modifier) {
    val remaining = setup.items.count { !it.done }
    // When everything is set, a single line replaces the card. It still opens SetupScreen on tap,
    // and the return skips the warning card.
    if (remaining == 0) {
        Text(
            "✅ พร้อมทำงานตลอด — เปิดแอปทิ้งไว้ได้เลย อย่าปัดปิดจากหน้าแอปล่าสุด",
            modifier = modifier.fillMaxWidth().clickable(onClick = onOpenSetup).padding(horizontal = 16.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        return
    }
    // Missing notification access wins over the remaining count. The card shows only that message,
    // even when other items are also unfinished.
    val critical = !setup.notificationAccess   // ขาด Notification Access = ระบบ hook ทำงานไม่ได้เลย
    Card(
        modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (critical) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.tertiaryContainer,
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                if (critical) "⚠️ ยังไม่ได้อนุญาตให้อ่านการแจ้งเตือน" else "⚠️ ตั้งค่ายังไม่ครบ (เหลือ $remaining ข้อ)",
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (critical) "แอปจะยังไม่บันทึกแจ้งเตือนจนกว่าจะเปิดสิทธิ์" else "แอปอาจหยุดรับแจ้งเตือนเมื่อปิดหน้าจอหรือไม่ได้เปิดแอปนาน ๆ",
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(onClick = onOpenSetup) { Text("เริ่มตั้งค่า") }
        }
    }
}
