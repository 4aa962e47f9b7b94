@file:JvmName("GroupViewModelKt")

package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupDto

/**
 * The group with the current user's role replaced; the screens derive what the user may do from my_role.
 */
fun GroupDto.withMyRole(role: Int): GroupDto = copy(my_role = role)
