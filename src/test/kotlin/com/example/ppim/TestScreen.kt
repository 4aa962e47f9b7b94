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
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every Compose semantics node on the activity's window and on its shown dialogs (AlertDialog is a window of its own). */
fun Activity.semanticsNodes(): List<SemanticsNode> {
    val roots = mutableListOf<ViewRootForTest>()
    fun findRoots(view: View) {
        if (view is ViewRootForTest) roots += view
        if (view is ViewGroup) (0 until view.childCount).forEach { findRoots(view.getChildAt(it)) }
    }
    findRoots(window.decorView)
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { findRoots(it.window!!.decorView) }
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

/**
 * Types [value] into the text field whose own or inner texts, or else its parent's, hold [label] (its label or
 * placeholder), and lets the screen take it.
 */
fun Activity.typeInto(label: String, value: String) {
    fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }
    val fields = semanticsNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    val field = fields.firstOrNull { label in it.texts() } ?: fields.first { label in it.parent?.texts().orEmpty() }
    checkNotNull(field.config.getOrNull(SemanticsActions.SetText)?.action).invoke(AnnotatedString(value))
    settleFor(300)
}

/** Runs the main looper on its clock for [ms] of real time. */
fun settleFor(ms: Long) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs the app until the screen shows all of [texts]; fails after 20 s. */
fun Activity.awaitScreen(vararg texts: String) {
    val until = System.currentTimeMillis() + 20_000
    while (!screenTexts().containsAll(texts.toList())) {
        if (System.currentTimeMillis() > until) throw AssertionError("not on screen: ${texts.toList()} in ${screenTexts()}")
        settleFor(200)
    }
}
