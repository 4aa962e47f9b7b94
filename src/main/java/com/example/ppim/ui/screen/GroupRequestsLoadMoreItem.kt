/*
 * Renders the footer row of a lazy list as a full-width Box. While loadingMore is true the Box
 * shows a 20dp spinner and clicks are disabled; otherwise it shows a clickable “加载更多” label. A
 * click calls GroupViewModel.loadMoreInvites with true when tab index 0 is selected. The click
 * lambda is kept in the composer's remembered slot and rebuilt only when viewModel changes. The
 * Box node is created on first insertion and reused after that, and its measure policy, locals,
 * key hash and modifier are written only when they differ.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 加载更多项：加载中显示进度圈，否则显示可点击的「加载更多」。
 */
internal class GroupRequestsLoadMoreItem(
    private val viewModel: GroupViewModel,
    private val loadingMore: State<Boolean>,
    private val selectedTab: MutableState<Int>
) : Function3<LazyItemScope, Composer, Int, Unit> {

    /** 加载更多的触发函数 */
    private fun loadMore(model: GroupViewModel, selectedTab: MutableState<Int>) {
        // Passes true when tab index 0 is selected and false otherwise. selectedTab.value is read
        // at click time, so the cached lambda follows tab switches without being rebuilt.
        model.loadMoreInvites(selectedTab.value == 0)
    }

    /** Writes a node property only on insertion or when the value differs from the stored one. */
    private fun <V> setNode(composer: Composer, value: V, block: ComposeUiNode.(V) -> Unit) {
        // Each rememberedValue call reads the next slot, so the setters below must run in the same
        // order on every pass for each comparison to meet its own earlier value.
        if (composer.inserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            // apply queues block to run against the current layout node with the new value.
            composer.apply(value, block)
        }
    }

    /**
     * The body runs unless (changed and 17) equals 16 while the composer is skipping. For example,
     * changed = 16 can skip, but changed = 17 always recomposes.
     */
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // 源码位置追踪
        ComposerKt.sourceInformation(
            composer,
            "C166@6395L136,163@6215L1183:GroupRequestsScreen.kt#tz6xn1"
        )
        // 跳过逻辑
        if (changed and 17 != 16 || !composer.skipping) {
            // 组件追踪开启时记录追踪事件
            if (ComposerKt.isTraceInProgress()) {
                // Paired with traceEventEnd at the end of the body, and both calls happen only
                // while a trace is in progress.
                ComposerKt.traceEventStart(
                    -695107276,
                    changed,
                    -1,
                    "com.example.ppim.ui.screen.GroupRequestsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupRequestsScreen.kt:163)"
                )
            }

            // 填充满父容器宽度
            val modifier = Modifier.fillMaxWidth()
            // 是否允许点击：仅在非加载中可点击
            val enabled = !loadingMore.value

            // Remember 点击回调函数，缓存避免重复创建
            composer.startReplaceGroup(1521887569)
            ComposerKt.sourceInformation(composer, "CC(remember):GroupRequestsScreen.kt#9igjgp")
            // True when viewModel is a different instance from the last pass. selectedTab is not
            // part of this check because the lambda reads it lazily.
            val changedInstance = composer.changedInstance(viewModel)
            val model = viewModel
            val state = selectedTab
            var value = composer.rememberedValue()
            // 首次或 viewModel 变化时创建点击函数
            if (changedInstance || value === androidx.compose.runtime.Composer.Companion.Empty) {
                // Captures the selectedTab state holder itself, not its current value.
                value = { loadMore(model, state) }
                // Stores the lambda in the slot so later passes with the same viewModel reuse it,
                // which keeps clickable's input stable.
                composer.updateRememberedValue(value)
            }
            // The slot in this group is written only at the line above, so it holds this lambda
            // type.
            val onClick = value as () -> Unit
            composer.endReplaceGroup()

            // 构建 Box 容器：居中、可点击、上下留白
            val modifier2 = modifier
                .clickable(enabled = enabled, onClick = onClick)
                .padding(vertical = Dimensions.spaceM)
            val center = Alignment.Center
            // Same State object as loadingMore. Reading its value inside the Box lets the content
            // switch between spinner and label.
            val loadingMoreState = loadingMore

            // Box 布局开始
            ComposerKt.sourceInformationMarkerStart(
                composer,
                733328855,
                "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo"
            )
            // Box measure policy with center alignment and propagateMinConstraints false, taken
            // from the library's cache when one is available.
            val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -1323940314,
                "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh"
            )
            val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap: CompositionLocalMap = composer.currentCompositionLocalMap
            // Resolves composed elements such as clickable into plain modifiers for this composer
            // before they are set on the node.
            val materialize = ComposedModifierKt.materializeModifier(composer, modifier2)

            // 创建布局节点
            val factory = ComposeUiNode.Constructor
            ComposerKt.sourceInformationMarkerStart(
                composer,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            // Opens a reusable node group, which endNode closes after the Box content.
            composer.startReusableNode()
            if (composer.inserting) {
                // On first composition, a new layout node is built from ComposeUiNode.Constructor.
                composer.createNode(factory)
            } else {
                // On later passes the existing node is kept and only properties that differ are
                // rewritten.
                composer.useNode()
            }
            val constructorImpl = composer
            // The setters write only on insertion or when the value differs from the stored
            // one, so an unchanged policy or locals map costs nothing.
            setNode(constructorImpl, policy, ComposeUiNode.SetMeasurePolicy)
            setNode(constructorImpl, currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val hashSetter = ComposeUiNode.SetCompositeKeyHash
            // 首次插入或哈希变化时重新应用
            if (constructorImpl.inserting ||
                constructorImpl.rememberedValue() != currentCompositeKeyHash
            ) {
                // Applies the same compare-then-write rule as setNode, inline, to the composite
                // key hash.
                constructorImpl.updateRememberedValue(currentCompositeKeyHash)
                constructorImpl.apply(currentCompositeKeyHash, hashSetter)
            }
            // The modifier is set last, after policy, locals and key hash, matching the slot order
            // read on every pass.
            setNode(constructorImpl, materialize, ComposeUiNode.SetModifier)

            // 应用 BoxScope，子内容块
            ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            val boxScope: BoxScope = BoxScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(composer, -1478453081, "C:GroupRequestsScreen.kt#tz6xn1")

            // 判断加载状态：加载中显示转圈，否则显示「加载更多」
            if (loadingMoreState.value) {
                // The two branches use distinct group keys, so a loading toggle replaces the
                // spinner with the label instead of reusing its slots.
                composer.startReplaceGroup(-1478447378)
                ComposerKt.sourceInformation(composer, "173@6795L196")
                // 20dp spinner with a 2dp stroke. Clicks do nothing in this state because
                // clickable was disabled above.
                ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(
                    Modifier.size(20.dp),
                    0L,
                    2.dp,
                    0L,
                    0,
                    composer,
                    390,
                    26
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1478173431)
                ComposerKt.sourceInformation(composer, "180@7192L10,181@7277L11,178@7069L265")
                // The label uses the bodyMedium style and the primary color, both read from the
                // current MaterialTheme.
                val bodyMedium: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).bodyMedium
                TextKt.Text__4IGK_g(
                    "加载更多",
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).primary,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    bodyMedium,
                    composer,
                    6,
                    0,
                    65530
                )
                composer.endReplaceGroup()
            }
            // These two close the item-content and BoxScope markers. endNode then finishes the Box
            // node, and the last three close the ReusableComposeNode, Layout and Box markers, so
            // the order must mirror the starts.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)

            // Closes the trace event started above.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // On the skip path, the group's previous output is kept, including the remembered
            // click lambda.
            composer.skipToGroupEnd()
        }
    }
}
