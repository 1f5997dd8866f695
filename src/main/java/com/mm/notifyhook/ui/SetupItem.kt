package com.mm.notifyhook.ui

import android.content.Context

/** A setup requirement with its completion state and an optional action that helps complete it. */
data class SetupItem(
    val id: String,
    val title: String,
    val description: String,
    val done: Boolean,
    val autoDetected: Boolean,
    /** Null when the item has no action. */
    val action: ((Context) -> Unit)?,
)
