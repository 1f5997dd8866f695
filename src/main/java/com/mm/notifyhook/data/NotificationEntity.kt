package com.mm.notifyhook.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A captured notification, on the list or (with [deletedAt]) in the trash. */
@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val packageName: String,
    val appName: String,
    val title: String?,
    val text: String?,
    val postTime: Long,
    /** The JSON body exactly as it is sent; the signature covers these bytes. */
    val body: String,
    val status: DeliveryStatus = DeliveryStatus.PENDING,
    /** Why the endpoint refused it, for FAILED. */
    val reason: String? = null,
    /** Queued again by resend or repeat all; the list shows "ทำซ้ำ". */
    val repeated: Boolean = false,
    /** When it went to the trash; null while it is on the list. */
    val deletedAt: Long? = null,
)

/** One row of [NotificationDao.counts]. */
data class StatusCount(val status: DeliveryStatus, val count: Int)
