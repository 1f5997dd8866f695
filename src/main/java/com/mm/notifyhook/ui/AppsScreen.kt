package com.mm.notifyhook.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** แท็บแอป — เลือกแอปที่จะดึงแจ้งเตือน (แอปที่มีไอคอนใน launcher) */
@Composable
fun AppsScreen(vm: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val chosen by vm.chosenApps.collectAsStateWithLifecycle()
    val apps = remember { launcherApps(context) }

    LazyColumn(modifier.fillMaxSize()) {
        item {
            Text(
                "แจ้งเตือนจากแอปที่เปิดสวิตช์ไว้จะถูกบันทึกและส่งไปเซิร์ฟเวอร์",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        items(apps, key = { it.first }) { (pkg, label) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(pkg in chosen, role = Role.Switch) { vm.setAppChosen(pkg, it) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.bodyLarge)
                    Text(pkg, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Switch(checked = pkg in chosen, onCheckedChange = null)
            }
        }
    }
}

/** (package, label) of each app with a launcher entry but this one, by label. */
private fun launcherApps(context: Context): List<Pair<String, String>> {
    val pm = context.packageManager
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { it.first != context.packageName }
        .distinctBy { it.first }
        .sortedBy { it.second.lowercase() }
}
