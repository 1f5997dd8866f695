/*
 * Draws a four-item bottom navigation bar that reads and writes one shared tab index held in a
 * MutableIntState. Each item is selected when the index equals its position (0 to 3), and clicking
 * it stores that position, which TabTitle also turns into a screen title. The last item's icon is
 * wrapped in a badge driven by SetupState. Icons and labels are top-level lambdas, so each
 * recomposition passes the same instances.
 */
package com.mm.notifyhook.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

/**
 * Holds the state objects rather than their values, so reads inside invoke happen during
 * composition and changes to them trigger recomposition.
 */
class NavigationBarContent(
    private val tab: MutableIntState,
    private val setup: SetupState,
) {
    @Composable
    operator fun invoke() {
        NavigationBar {
            // An index outside 0..3 leaves no item selected, since each item only compares for
            // equality.
            NavigationBarItem(
                selected = tab.intValue == 0,
                onClick = remember(tab) { { tab.intValue = 0 } },
                icon = notificationsTabIcon,
                label = notificationsTabLabel,
            )

            NavigationBarItem(
                selected = tab.intValue == 1,
                onClick = remember(tab) { { tab.intValue = 1 } },
                icon = appsTabIcon,
                label = appsTabLabel,
            )

            NavigationBarItem(
                selected = tab.intValue == 2,
                onClick = remember(tab) { { tab.intValue = 2 } },
                icon = connectionTabIcon,
                label = connectionTabLabel,
            )

            NavigationBarItem(
                selected = tab.intValue == 3,
                onClick = remember(tab) { { tab.intValue = 3 } },
                icon = {
                    // Badge the setup tab while any setup step is still open
                    val incomplete = setup.items.any { !it.done }
                    BadgedBox(
                        badge = { if (incomplete) Badge() },
                        content = setupTabIcon,
                    )
                },
                label = setupTabLabel,
            )
        }
    }
}

/**
 * A null contentDescription marks the icon as decorative for accessibility, leaving the label Text
 * as the item's announced name.
 */
val notificationsTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Notifications, contentDescription = null) }
val appsTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Apps, contentDescription = null) }
val connectionTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Link, contentDescription = null) }
/**
 * Typed with a BoxScope receiver because BadgedBox takes its content parameter as BoxScope.() ->
 * Unit.
 */
val setupTabIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Default.Settings, contentDescription = null) }
val notificationsTabLabel: @Composable () -> Unit = { Text("แจ้งเตือน") }
val appsTabLabel: @Composable () -> Unit = { Text("แอป") }
val connectionTabLabel: @Composable () -> Unit = { Text("การเชื่อมต่อ") }
val setupTabLabel: @Composable () -> Unit = { Text("ตั้งค่า") }
