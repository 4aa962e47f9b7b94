/*
 * Declares suspend lookups for a friend's profile, the user's own profile, a group member's
 * profile and a relationship check. Each returns its DTO wrapped in ProfileApiResult, so callers
 * should test isSuccess before reading data.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.FriendProfileDto
import com.example.ppim.data.remote.dto.FriendshipCheckDto
import com.example.ppim.data.remote.dto.GroupMemberProfileDto
import com.example.ppim.data.remote.dto.UserDto

interface ProfileRepository {
    suspend fun getFriend(userId: Int): ProfileApiResult<FriendProfileDto>

    suspend fun getSelf(): ProfileApiResult<UserDto>

    suspend fun getGroupMember(groupId: Int, userId: Int): ProfileApiResult<GroupMemberProfileDto>

    suspend fun checkRelationship(userId: Int): ProfileApiResult<FriendshipCheckDto>
}
