/*
 * Maps the shared tab index to a title; index 0 also depends on inTrash, and every other value
 * besides 1 and 2, negatives included, gets the else title.
 */
package com.mm.notifyhook.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

class TabTitle(
    private val inTrash: Boolean,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Text(
            when (tab.intValue) {
                0 -> if (inTrash) "รายการที่ล้าง" else "แจ้งเตือนที่บันทึก"
                1 -> "เลือกแอปที่จะดึง"
                2 -> "การเชื่อมต่อ"
                else -> "ให้แอปทำงานตลอด"
            },
        )
    }
}
