@file:JvmName("GroupViewModelKt")

package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupDto

/**
 * Roles 1 and 2 are members; only role 2 manages and views stats.
 */
fun GroupDto.withMyRole(role: Int): GroupDto = copy(
    myRole = role,
    isMember = role == 1 || role == 2,
    canManage = role == 2,
    canViewStats = role == 2,
    hasJoined = role == 1 || role == 2,
    canPostNotice = role == 1 || role == 2
)
