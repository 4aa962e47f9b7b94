/*
 * Draws one row of the invite list. It takes the invite at index, builds accept and reject
 * callbacks for it, and passes them with the viewModel's configManager to InviteCard, followed by
 * a spacer of Dimensions.spaceM. Both callbacks are kept in consecutive remembered slots and
 * rebuilt only when viewModel or the invite changes. The row is skipped when the flags show scope
 * and index unchanged and the composer is skipping.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.Modifier

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 邀请列表的 items 内容块：每条邀请绘制一张邀请卡片，并在其下方留出间距。
 */
class InviteItemContent(
    private val items: List<GroupInviteEntity>,
    private val viewModel: GroupViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * index comes from the lazy list and must lie within items, or the lookup throws.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var flags = changed
        // 源码位置追踪
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // 根据 scope 与下标的变化计算重组标记
        if ((flags and 6) == 0) {
            // If the low two bits are unset, this records 4 when scope changed and 2 when it did
            // not. index is handled the same way with 32 or 16.
            flags = flags or (if (composer.changed(scope)) 4 else 2)
        }
        if ((flags and 48) == 0) {
            flags = flags or (if (composer.changed(index)) 32 else 16)
        }
        // Example: changed = 128 with scope and index unchanged gives 128|2|16 = 146, which can
        // skip. If index changed, flags becomes 162, which masks to 130, so the row recomposes.
        if ((flags and 147) != 146 || !composer.skipping) {
            // 仅在开启追踪时记录追踪事件
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -632812321,
                    flags,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // 取当前下标对应的邀请
            val inviteEntity = items[index]
            composer.startReplaceGroup(-68002199)
            ComposerKt.sourceInformation(
                composer,
                "C*131@4627L573,143@5241L574,128@4462L1379,156@5866L53:GroupRequestsScreen.kt#tz6xn1"
            )
            // 获取配置管理器
            val configManager = viewModel.configManager
            composer.startReplaceGroup(1521831430)
            ComposerKt.sourceInformation(composer, "CC(remember):GroupRequestsScreen.kt#9igjgp")
            // or does not short-circuit, so both changed calls run every time and the slot reads
            // stay in the same order.
            val changedInstance = composer.changedInstance(viewModel) or composer.changed(inviteEntity)
            val kModel = viewModel
            val kEntity = inviteEntity
            var onAcceptRemembered = composer.rememberedValue()
            // Rebuilds on first composition, or when the viewModel instance or the invite differs
            // from the last pass.
            if (changedInstance || onAcceptRemembered === androidx.compose.runtime.Composer.Companion.Empty) {
                // 接受邀请回调
                onAcceptRemembered = AcceptInviteLambda(
                    viewModel = kModel,
                    invite = kEntity
                )
                composer.updateRememberedValue(onAcceptRemembered)
            }
            val onAccept = onAcceptRemembered as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1521851079)
            ComposerKt.sourceInformation(composer, "CC(remember):GroupRequestsScreen.kt#9igjgp")
            // Uses the same check as the accept callback but in a separate group, so each lambda
            // keeps its own slot.
            val changedInstance2 = composer.changedInstance(viewModel) or composer.changed(inviteEntity)
            val rModel = viewModel
            val rEntity = inviteEntity
            var onRejectRemembered = composer.rememberedValue()
            if (changedInstance2 || onRejectRemembered === androidx.compose.runtime.Composer.Companion.Empty) {
                // 拒绝邀请回调
                onRejectRemembered = RejectInviteLambda(
                    viewModel = rModel,
                    invite = rEntity
                )
                composer.updateRememberedValue(onRejectRemembered)
            }
            val onReject = onRejectRemembered as () -> Unit
            composer.endReplaceGroup()
            // 绘制邀请卡片，附带同意/拒绝回调
            InviteCard(
                inviteEntity,
                configManager,
                onAccept,
                onReject,
                composer,
                ConfigManager.`$stable` shl 3
            )
            // 卡片之间的间距
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dimensions.spaceM), composer, 0)
            // Closes the per-item group opened before the callbacks.
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // For an unchanged row, the previous card and spacer are kept.
            composer.skipToGroupEnd()
        }
    }
}
