package com.mm.notifyhook.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [NotificationEntity::class], version = 1, exportSchema = false)
abstract class NotifyHookDatabase : RoomDatabase() {
    abstract fun notifications(): NotificationDao
}
