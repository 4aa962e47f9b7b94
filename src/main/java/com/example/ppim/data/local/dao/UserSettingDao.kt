/*
 * Keeps one settings row per user, read as a Flow that emits null while no row exists.
 * insertSetting writes a full row, while patchSetting changes chosen columns in place.
 */
package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.ppim.data.local.entity.UserSettingEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserSettingDao {
    @Query("SELECT * FROM user_settings WHERE userId = :ownerId LIMIT 1")
    fun getSetting(ownerId: Int): Flow<UserSettingEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSetting(setting: UserSettingEntity)

    /**
     * A null argument keeps that column's current value; an UPDATE creates no row, so it returns 0
     * when the user has none yet and insertSetting must run first.
     */
    @Query("""
        UPDATE user_settings 
        SET findMeMethod = COALESCE(:findMeMethod, findMeMethod), 
            allowGroupInviteFromFriends = COALESCE(:allowGroupInviteFromFriends, allowGroupInviteFromFriends),
            allowMultiDeviceOnline = COALESCE(:allowMultiDeviceOnline, allowMultiDeviceOnline)
        WHERE userId = :ownerId
    """)
    suspend fun patchSetting(
        ownerId: Int,
        findMeMethod: Int?,
        allowGroupInviteFromFriends: Int?,
        allowMultiDeviceOnline: Boolean?,
    ): Int

    @Query("DELETE FROM user_settings WHERE userId = :ownerId")
    suspend fun deleteSetting(ownerId: Int)
}
