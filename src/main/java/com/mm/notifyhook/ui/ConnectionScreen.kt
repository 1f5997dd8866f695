/*
 * Renders the screen shown once the device is paired with a server, reading everything from
 * MainViewModel and sending every user action back to it. Three lifecycle-aware flows feed it:
 * per-status delivery counts, the last send result and the connection-test state. Two local flags
 * control an info dialog and an unpair confirmation, so unpairing takes two taps. The private
 * helpers lay out label/value rows, the count tiles and the outcome of a finished connection test,
 * including a clock-skew warning.
 */
package com.mm.notifyhook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mm.notifyhook.data.DeliveryStatus
import com.mm.notifyhook.endpoint.PairedInfo
import com.mm.notifyhook.endpoint.PingResult
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Skew threshold in milliseconds (two minutes); it is compared against the absolute skew, so a
 * device clock running ahead or behind is treated the same.
 */
private const val CLOCK_SKEW_WARN_MS = 120_000L

/** Post-pairing screen: pairing info, delivery stats, connection test, manual flush,
 *  retry of failed items, unpair (with confirm). */
@Composable
fun ConnectionScreen(
    info: PairedInfo,
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below its started state;
    // each new value causes a recomposition.
    val counts by vm.statusCounts.collectAsStateWithLifecycle()
    val lastResult by vm.session.lastResult.collectAsStateWithLifecycle()
    val ping by vm.ping.collectAsStateWithLifecycle()
    // Both flags use plain remember, so they survive recomposition but reset to false when this
    // composable leaves the composition.
    var showInfo by remember { mutableStateOf(false) }
    var confirmUnpair by remember { mutableStateOf(false) }

    // The dialog text interpolates endpointHost on every recomposition, so it names the same
    // server as the info card below.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = {
                TextButton(onClick = { showInfo = false }) { Text("รับทราบ") }
            },
            title = { Text("เกี่ยวกับการเชื่อมต่อ") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "แจ้งเตือนจากแอปที่คุณเปิดไว้ในแท็บ \"เลือกแอป\" จะถูกส่งทีละรายการ โดย" +
                            "ส่งชื่อแอปและ package, หัวข้อ, ข้อความ, ข้อความรอง, เวลาที่แจ้งเตือนขึ้น " +
                            "และรหัสอ้างอิงของแจ้งเตือน",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "ข้อมูลถูกส่งไปยังเซิร์ฟเวอร์ ${vm.session.endpointHost} ที่จับคู่ไว้เท่านั้น " +
                            "ผ่าน HTTPS และเซ็นลายเซ็นด้วยกุญแจของเครื่องนี้ ไม่ส่งไปที่อื่น " +
                            "กดที่แจ้งเตือนในหน้า \"แจ้งเตือน\" เพื่อดู JSON ที่ส่งจริง",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }

    // The confirm button clears the flag before calling unpair, so the dialog closes even if
    // unpairing changes what the parent shows; dismissing or tapping outside never unpairs.
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnpair = false
                    vm.unpair()
                }) { Text("ยกเลิกการจับคู่") }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text("ไม่ยกเลิก") }
            },
            title = { Text("ยืนยันการจับคู่?") },
            text = {
                Text(
                    "แอปจะหยุดเข้าถึงการแจ้งเตือน และต้องสแกน QR ใหม่เมื่อจับคู่อีกครั้ง " +
                        "แจ้งเตือนที่ค้างอยู่ในคิว (ที่ยังไม่ได้ส่ง) จะถูกทิ้งด้วย",
                )
            },
        )
    }

    // The dialogs above are separate windows layered over this column, so declaring them first
    // does not affect the column's layout.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "จับคู่แล้ว",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { showInfo = true }) {
                        Icon(Icons.Outlined.Info, contentDescription = "เกี่ยวกับการเชื่อมต่อ")
                    }
                }
                InfoLine("เว็บไซต์", info.siteName)
                InfoLine("สมาชิก", info.displayName)
                InfoLine("เซิร์ฟเวอร์", vm.session.endpointHost)
                // Shows at most the first eight characters of the device id; a shorter id is shown
                // whole.
                InfoLine("อุปกรณ์", info.deviceId.take(8))
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A status missing from the counts map is shown as 0 rather than hidden, so all three
            // tiles always render.
            StatTile("รอส่ง", counts[DeliveryStatus.PENDING] ?: 0, MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
            StatTile("ส่งแล้ว", counts[DeliveryStatus.SENT] ?: 0, MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
            StatTile("ล้มเหลว", counts[DeliveryStatus.FAILED] ?: 0, MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        }

        // Shown only when a result exists; the value is rendered through its toString.
        lastResult?.let {
            Text(
                "ผลการส่งล่าสุด: $it",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // ── Actions ──
        val pingResult = ping
        // The delegated ping property is copied into a local val so the is-checks below can
        // smart-cast it. The button is disabled only while Loading, so a second test cannot start
        // until the current one finishes. Only a Done state shows the detailed PingResultView
        // under the button.
        Button(
            onClick = vm::ping,
            enabled = pingResult != PingUiState.Loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            when (pingResult) {
                PingUiState.Loading -> Text("กำลังทดสอบ...")
                is PingUiState.Done -> if (pingResult.result is PingResult.Ok) {
                    Text(
                        "✓ ใช้งานได้",
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("ทดสอบอีกครั้ง")
                }
                else -> Text("ทดสอบเชื่อมต่อ")
            }
        }
        (pingResult as? PingUiState.Done)?.let { PingResultView(it.result) }

        // Unlike the test button, this and the next two buttons stay enabled in every state.
        OutlinedButton(
            onClick = vm::sendPendingNow,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("ส่งสถานะคิวตอนนี้") }

        OutlinedButton(
            onClick = vm::retryFailed,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("ลองใหม่เฉพาะรายการที่ล้มเหลว") }

        // Only opens the confirmation; vm.unpair runs solely from that dialog's confirm button.
        OutlinedButton(
            onClick = { confirmUnpair = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("ยกเลิกการจับคู่") }

        Spacer(Modifier.height(4.dp))
        Text(
            "NotifyHook เวอร์ชัน 0.2.0",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One row of the pairing card. The fixed 0.35/0.65 weights keep labels and values in aligned
 * columns across rows, whatever the label length.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(0.35f),
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(0.65f),
        )
    }
}

/**
 * One count tile. The caller passes a weight modifier, so the three tiles split the row equally,
 * and the number uses the caller's colour while the label stays muted.
 */
@Composable
private fun StatTile(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                value.toString(),
                color = color,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Outcome of a finished connection test. Only Ok is shown in the primary colour; Rejected, Network
 * and Error use the error colour. Network and Error show their message as-is.
 */
@Composable
private fun PingResultView(result: PingResult) {
    val c = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        when (result) {
            is PingResult.Ok -> {
                Text(
                    "✓ เชื่อมต่อปกติ · ${result.siteName}",
                    color = c.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Example: a skew of -150_000 ms has absolute value 150_000, above 120_000, which
                // is 2.5 minutes and rounds to 3. A skew of 130_000 ms gives about 2.17, shown as
                // 2. A skew of exactly 120_000 shows no warning.
                if (abs(result.clockSkewMs) > CLOCK_SKEW_WARN_MS) {
                    // Skew shown in whole minutes, at least 1
                    val minutes = (abs(result.clockSkewMs) / 60_000.0).roundToLong().coerceAtLeast(1L)
                    Text(
                        "เวลาในเครื่องคลาดเคลื่อน ~$minutes นาที อาจทำให้ส่งไม่ผ่าน — ตั้งเวลาอัตโนมัติ",
                        color = c.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Rejected is matched without is, so it is a single instance with no fields, and its
            // text is fixed.
            PingResult.Rejected -> Text(
                "เซิร์ฟเวอร์ไม่รับอุปกรณ์นี้แล้ว — กรุณาจับคู่ใหม่",
                color = c.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            is PingResult.Network -> Text(result.message, color = c.error, style = MaterialTheme.typography.bodyMedium)
            is PingResult.Error -> Text(result.message, color = c.error, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
