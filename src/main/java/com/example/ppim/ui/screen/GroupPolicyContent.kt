/*
 * Builds the body of the group policy screen as a composable lambda that takes the surrounding
 * padding values. It shows one of three things: a centered spinner, nothing at all, or a scrolling
 * column of five policy sections. Each section gets its own content lambda, built from the shared
 * groupInfo state and the edit flag. The two dialog MutableState flags go only to the join
 * section.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 群策略页面的内容区域。
 *
 * 按以下顺序垂直排列所有策略 Section：
 * 1. 消息权限
 * 2. 入群设置
 * 3. 成员权限
 * 4. 隐私设置
 * 5. 显示设置
 *
 * 加载中且尚无群信息时展示居中加载指示器；群信息为空且未在加载时不显示内容。
 */
fun GroupPolicyContent(
    groupInfoLoading: State<Boolean>,
    groupInfo: State<GroupDto?>,
    canEdit: Boolean,
    viewModel: GroupViewModel,
    groupId: String,
    showInvitePermDialog: MutableState<Boolean>,
    showJoinApprovalDialog: MutableState<Boolean>
): @Composable (paddingValues: PaddingValues) -> Unit = { paddingValues ->
    if (groupInfoLoading.value && groupInfo.value == null) {
        // The spinner shows only while loading with no data yet. If info is already present during
        // a reload, the else branch keeps showing the existing content. If loading ends with null
        // info, neither branch runs and the area stays empty.
        Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    } else if (groupInfo.value != null) {
        // Padding comes before verticalScroll, so the insets stay outside the scrolled area and
        // the sections scroll within them.
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PolicySection(title = "消息权限", content = MessagePolicyContent(canEdit, viewModel, groupId, groupInfo))
            Spacer(modifier = Modifier.height(Dimensions.spaceM))
            // Unlike the other four sections, this one receives the dialog flags instead of the
            // viewModel and groupId.
            PolicySection(title = "入群设置", content = JoinPolicyContent(canEdit, groupInfo, showInvitePermDialog, showJoinApprovalDialog))
            Spacer(modifier = Modifier.height(Dimensions.spaceM))
            PolicySection(title = "成员权限", content = MemberPolicyContent(canEdit, viewModel, groupId, groupInfo))
            Spacer(modifier = Modifier.height(Dimensions.spaceM))
            PolicySection(title = "隐私设置", content = PrivacyPolicyContent(canEdit, viewModel, groupId, groupInfo))
            Spacer(modifier = Modifier.height(Dimensions.spaceM))
            PolicySection(title = "显示设置", content = DisplayPolicyContent(canEdit, viewModel, groupId, groupInfo))
            // After the last section, the larger spaceXL gap leaves extra room at the bottom of
            // the scroll.
            Spacer(modifier = Modifier.height(Dimensions.spaceXL))
        }
    }
}
