/*
 * Chooses the leading element of the top bar. In trash mode it shows a back button whose click
 * sets showTrash to false; otherwise it shows the app logo image.
 */
package com.mm.notifyhook.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.mm.notifyhook.R

class TrashOrLogoIcon(
    private val inTrash: Boolean,
    private val showTrash: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (inTrash) {
            // The click lambda is remembered per showTrash object, so recomposition reuses it;
            // inTrash is passed in separately, so the screen only leaves trash mode if it derives
            // inTrash from showTrash.
            IconButton(onClick = remember(showTrash) { { showTrash.value = false } }, content = backFromTrashIcon)
        } else {
            // The padding applies before size, so the image is drawn 36dp square with 12dp added
            // before it and 4dp after it.
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "NotifyHook",
                modifier = Modifier
                    .padding(start = 12.dp, end = 4.dp)
                    .size(36.dp),
            )
        }
    }
}

/** Back from the trash. */
val backFromTrashIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "กลับ") }
