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
import androidx.compose.ui.text.AnnotatedString
import com.example.ppim.ui.components.PPToastManager
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every Compose semantics node on the activity's window and on its shown dialogs (AlertDialog is a window of its own). */
fun Activity.semanticsNodes(): List<SemanticsNode> =
    semanticsNodesUnder(listOf(window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + popupRootViews())

/** The semantics nodes of the Compose roots under [views], each root once, in tree order. */
private fun semanticsNodesUnder(views: List<View>): List<SemanticsNode> {
    val roots = mutableSetOf<ViewRootForTest>()
    fun findRoots(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) (0 until view.childCount).forEach { findRoots(view.getChildAt(it)) }
    }
    views.forEach(::findRoots)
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
 * does nothing. A title that shows the same text, with nothing clickable above it, is passed over. Fails when there is none.
 */
fun Activity.click(text: String) {
    val node = semanticsNodes().filter { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }.firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
    val action = checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "nothing clickable shows $text" }
    if (node!!.config.getOrNull(SemanticsProperties.Disabled) == null) action()
}


/**
 * Taps the bottom bar's [tab], waits for [texts], and lets the switch end: until then the tab left is still drawn, and
 * a tap on a name that both tabs list would go to the old tab's row.
 */
fun Activity.openTab(tab: String, vararg texts: String) {
    click(tab)
    awaitTexts(*texts)
    settle(500)
}

/** Clicks the first checkbox or switch on the screen. */
fun Activity.clickFirstToggle() {
    val node = semanticsNodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
    checkNotNull(node.config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
}

/**
 * Types [text] into the text field that shows [label] (as its label or placeholder, exactly, else within a longer one, else
 * beside it in its parent) or is tagged [label], as the keyboard would, and lets the screen redraw.
 */
fun Activity.type(label: String, text: String) {
    fun SemanticsNode.shows(exactly: Boolean): Boolean = config.getOrNull(SemanticsProperties.TestTag) == label ||
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { if (exactly) it.text == label else label in it.text } || children.any { it.shows(exactly) }
    val fields = semanticsNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    val field = fields.firstOrNull { it.shows(true) } ?: fields.firstOrNull { it.shows(false) } ?: fields.first { it.parent?.shows(true) == true }
    checkNotNull(field.config[SemanticsActions.SetText].action)(AnnotatedString(text))
    settle(300)
}

/** Every Compose semantics node on all of the app's windows: popups (long-press menus) are windows of their own. */
fun allWindowsSemanticsNodes(): List<SemanticsNode> = semanticsNodesUnder(popupRootViews().filter { it.isShown })

/** Long-presses the nearest node with a long-press action that shows [text], on any window. */
fun longClick(text: String) {
    val action = allWindowsSemanticsNodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        .firstNotNullOfOrNull { shown -> generateSequence(shown) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnLongClick) } }
    checkNotNull(action?.action) { "nothing long-clickable shows $text" }()
}

/** Clicks the nearest clickable node that shows [text], on any window (a popup menu's item). */
fun clickOnAnyWindow(text: String) {
    var node: SemanticsNode? = allWindowsSemanticsNodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "nothing clickable shows $text" }()
}

/** The root views of all windows, popups (DropdownMenu, Popup) among them, as WindowManagerGlobal holds them. */
@Suppress("UNCHECKED_CAST")
fun popupRootViews(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
    return (views as List<View>).toList()
}

/** Runs the main looper for [ms] of real time, in steps of 100 ms of its clock. */
fun settle(ms: Long = 1_500) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** The screen's texts and descriptions. */
fun Activity.shownTexts(): List<String> = screenTexts() + semanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

/** Runs the app until the screen shows all of [texts] (as texts or descriptions); fails after [timeoutMs]. */
fun Activity.awaitTexts(vararg texts: String, timeoutMs: Long = 20_000) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!shownTexts().containsAll(texts.toList())) {
        if (System.currentTimeMillis() > until) throw AssertionError("not on screen: ${texts.toList()} in ${shownTexts()}")
        settle(200)
    }
}

/** Runs the app until [condition] holds; fails after 20 s (a busy machine) with the screen's texts. */
fun Activity.awaitScreen(condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > until) throw AssertionError("not reached; on screen: ${screenTexts()}")
        settle(200)
    }
}

/** The toasts the app shows from now on (PPToastManager's, which its toast host draws), collected in [scope]. */
fun toastsShown(scope: CoroutineScope): List<String> =
    CopyOnWriteArrayList<String>().also { shown -> scope.launch { PPToastManager.toastFlow.collect { shown += it.message } } }

/** Whether a node on any of the app's windows shows exactly [text]. */
fun anyWindowShows(text: String): Boolean =
    allWindowsSemanticsNodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
