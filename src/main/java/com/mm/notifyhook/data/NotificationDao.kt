package com.mm.notifyhook.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * The notification store. Trash rules: a PENDING item is never deleted (it stays until it is
 * delivered), whether by hand, by emptying the trash or by the purge.
 */
@Dao
interface NotificationDao {
    @Insert
    suspend fun insert(n: NotificationEntity): Long

    /** This and the other lists below are read in one transaction: a long one is read in several
     *  cursor windows, and a write between two of them would break the read. */
    @Transaction
    @Query("SELECT * FROM notifications WHERE deletedAt IS NULL ORDER BY postTime DESC, id DESC")
    fun list(): Flow<List<NotificationEntity>>

    @Transaction
    @Query("SELECT * FROM notifications WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC, id DESC")
    fun trash(): Flow<List<NotificationEntity>>

    @Query("SELECT status, COUNT(*) AS count FROM notifications GROUP BY status")
    fun counts(): Flow<List<StatusCount>>

    /** The send queue, oldest first; trashed items are still delivered. */
    @Transaction
    @Query("SELECT * FROM notifications WHERE status = 'PENDING' ORDER BY id")
    suspend fun pending(): List<NotificationEntity>

    @Query("UPDATE notifications SET status = :status, reason = :reason WHERE id = :id")
    suspend fun setStatus(id: Long, status: DeliveryStatus, reason: String?)

    /** Moves [ids] to the trash at [deletedAt], or back to the list with null. */
    @Query("UPDATE notifications SET deletedAt = :deletedAt WHERE id IN (:ids)")
    suspend fun setDeletedAt(ids: List<Long>, deletedAt: Long?)

    @Query("SELECT id FROM notifications WHERE deletedAt IS NULL")
    suspend fun listedIds(): List<Long>

    /** Resend / repeat: queued again and marked "ทำซ้ำ". */
    @Query("UPDATE notifications SET status = 'PENDING', reason = NULL, repeated = 1 WHERE id IN (:ids)")
    suspend fun repeat(ids: List<Long>)

    @Query("UPDATE notifications SET status = 'PENDING', reason = NULL WHERE status = 'FAILED'")
    suspend fun retryFailed()

    @Query("DELETE FROM notifications WHERE id = :id AND deletedAt IS NOT NULL AND status != 'PENDING'")
    suspend fun deleteForever(id: Long)

    @Query("DELETE FROM notifications WHERE deletedAt IS NOT NULL AND status != 'PENDING'")
    suspend fun emptyTrash()

    /** Trashed items deleted before [before] go for good. */
    @Query("DELETE FROM notifications WHERE deletedAt < :before AND status != 'PENDING'")
    suspend fun purge(before: Long)

    /** The unsent queue, dropped when the device is unpaired. */
    @Query("DELETE FROM notifications WHERE status = 'PENDING'")
    suspend fun dropPending()
}
