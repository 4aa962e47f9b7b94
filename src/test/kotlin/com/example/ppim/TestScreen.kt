package com.example.ppim

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every Compose semantics node on the activity's window and on its shown dialogs (AlertDialog is a window of its own). */
fun Activity.semanticsNodes(): List<SemanticsNode> {
    val roots = mutableSetOf<ViewRootForTest>()
    fun findRoots(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) (0 until view.childCount).forEach { findRoots(view.getChildAt(it)) }
    }
    findRoots(window.decorView)
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { findRoots(it.window!!.decorView) }
    popupRootViews().forEach(::findRoots)
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return nodes
}

/** The texts on the screen (text and text fields), in tree order. */
fun Activity.screenTexts(): List<String> = semanticsNodes().flatMap { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
}

/**
 * Clicks the nearest clickable node that shows exactly [text] (or has it as its description) or holds it, as a tap would: a disabled one
 * does nothing. Fails when there is none.
 */
fun Activity.click(text: String) {
    var node: SemanticsNode? = semanticsNodes().first { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    val action = checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "nothing clickable shows $text" }
    if (node!!.config.getOrNull(SemanticsProperties.Disabled) == null) action()
}


/** Clicks the first checkbox or switch on the screen. */
fun Activity.clickFirstToggle() {
    val node = semanticsNodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    checkNotNull(node.config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
}

/** The root views of all windows, popups (DropdownMenu, Popup) among them, as WindowManagerGlobal holds them. */
@Suppress("UNCHECKED_CAST")
fun popupRootViews(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
    return (views as List<View>).toList()
}

/** Runs the main looper, its clock in 100 ms steps, for [ms] of real time. */
fun settle(ms: Long = 1_000) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs the app until the screen shows all of [texts] (as texts or descriptions); fails after [timeoutMs]. */
fun Activity.awaitTexts(vararg texts: String, timeoutMs: Long = 20_000) {
    val until = System.currentTimeMillis() + timeoutMs
    fun shown() = screenTexts() + semanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    while (!shown().containsAll(texts.toList())) {
        if (System.currentTimeMillis() > until) throw AssertionError("not on screen: ${texts.toList()} in ${shown()}")
        settle(200)
    }
}
