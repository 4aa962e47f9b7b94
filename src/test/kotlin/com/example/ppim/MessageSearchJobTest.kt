package com.example.ppim

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the start: Bob (a socket of his own) wrote to Alice; Alice searches from the conversations tab. */
@RunWith(RobolectricTestRunner::class)
class MessageSearchJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    /** A keyword two of Bob's messages hold lists their conversation; tapping it opens the search in that chat with both hits. */
    @Test
    fun searchFromTheConversationsTabOpensTheChatsHits() {
        listOf("apple pie", "no fruit", "green apple").forEachIndexed { i, text -> accounts.bob.text("b-$i", text); accounts.bob.frame(3) }
        val activity = accounts.launch()
        activity.awaitTexts("Bob")

        activity.type("搜索消息和对话", "apple") // PPSearchBar: its placeholder is the field's sibling
        activity.awaitTexts("Bob", "2条相关消息")
        activity.click("2条相关消息")
        activity.awaitTexts("找到 2 条相关消息", "apple pie", "green apple")

        // The chat's search field holds the keyword it opened with, and searching again (the keyboard's action) keeps both hits.
        activity.awaitTexts("apple")
        checkNotNull(activity.semanticsNodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action)()
        settle()
        activity.awaitTexts("找到 2 条相关消息", "apple pie", "green apple")
    }
}
