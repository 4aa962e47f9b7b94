/*
 * Drives DynamicPostViewModel against the stub server with two accounts. The signed-in user is
 * switched by logging in, because each view model is built for whoever is signed in at that time.
 * Images are uploaded and posts published directly through FileRepository and
 * DynamicPostRepository. The test then waits on the main looper for the view model's feed, detail,
 * comment, like and interaction state. Every chat repository created is kept, so tearDown can
 * cancel its scope before the databases, the app and the server close.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.DefaultProfileRepository
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.PublicConfigRepository
import com.example.ppim.data.remote.dto.DynamicPostPublishMedia
import com.example.ppim.util.Resource
import com.example.ppim.result
import com.example.ppim.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Posts through DynamicPostViewModel against the stub server: Alice posts, Bob (a second account) likes and comments. */
@RunWith(RobolectricTestRunner::class)
class DynamicPostServerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val chats = mutableListOf<ChatRepository>()
    private lateinit var db: DatabaseProvider
    private var aliceId = 0L

    @Before
    fun setUp() {
        app.register("bob00001", "Bob", "secret123", "13800000002")
        // Alice registers last, so she is signed in when each test starts and publish() posts as
        // her.
        aliceId = app.register("alice001", "Alice", "secret123", "13800000001").id!!.toLong()
        // The public config is loaded before the database and any view model are made.
        runBlocking { PublicConfigRepository(app.publicApi, ConfigManager(context)).ensureLoaded().getOrThrow() }
        db = DatabaseProvider(context, app.accounts)
    }

    @After
    fun tearDown() {
        chats.forEach { it.scope.cancel() }
        db.closeAll()
        app.close()
        server.shutdown()
    }

    /** A view model for whoever is signed in now. */
    private fun viewModel(): DynamicPostViewModel {
        // Each call builds a new ChatRepository for the current account and records it for
        // tearDown.
        val chat = app.chatRepository(db).also { chats += it }
        return DynamicPostViewModel(
            context, DynamicPostRepository(app.factory), chat, app.ws,
            FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context),
            FriendRepository(app.factory, db, app.accounts), ConfigManager(context), app.accounts,
        )
    }

    /** An image uploaded through the app's file repository (STS, OSS, commit); its file id. */
    private fun uploadImage(name: String): String = runBlocking {
        val file = File(context.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val files = FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context)
        // single() fails unless the batch returned exactly one result, and !! fails when that
        // result is null. The file id is returned as text.
        files.uploadFilesBatch(listOf(FileRepository.UploadTask(file, "posts", "image/png", name))).result().single()!!.id.toString()
    }

    /** Publishes as the signed-in user through the app's post repository; the new post's id. */
    private fun publish(title: String, visibility: Int, vararg fileIds: String): String = runBlocking {
        // Each file id becomes an image media entry, in the order given. The first argument is 0L
        // and both trailing lists are empty.
        val result = DynamicPostRepository(app.factory).publish(
            0L, title, "text of $title", fileIds.map { DynamicPostPublishMedia("image", it) }, visibility, emptyList(), emptyList()
        )
        (result.resource as Resource.Success).data!!.id
    }

    /** A post of two uploaded images in the chosen order and visibility; it is in the feed and on Alice's page. */
    @Test
    fun publishedPostInTheFeedAndOnTheAuthorsPage() {
        val first = uploadImage("a.png")
        val second = uploadImage("b.png")
        // The images are passed second-first so the detail can show that the order was kept. 3 is
        // the visibility given.
        val postId = publish("hello", 3, second, first)

        val vm = viewModel()
        vm.refresh(DynamicPostFeedTab.FRIENDS)
        awaitOnMainLooper { vm.friendsFeed.value.initialized }
        // single() also checks that the friends feed holds only this post.
        val card = vm.friendsFeed.value.items.single()
        assertEquals(postId to "hello", card.id to card.title)
        vm.loadDetail(postId)
        awaitOnMainLooper { vm.detail.value.item != null }
        // The detail lists the media in publish order, with second before first.
        assertEquals(listOf(second, first), vm.detail.value.item!!.media.map { it.file_id })
        assertEquals(3, vm.detail.value.item!!.visibility)

        // force = true reloads Alice's page, and the wait ends when her entry stops loading.
        vm.loadUserDynamicPosts(aliceId, force = true)
        awaitOnMainLooper { vm.userFeeds.value[aliceId]?.loading == false }
        assertEquals(listOf(postId), vm.userFeeds.value[aliceId]!!.items.map { it.id })
        assertEquals("Alice", vm.userFeeds.value[aliceId]!!.owner!!.nickname)
        assertEquals(listOf(postId), runBlocking { DefaultProfileRepository(app.factory).getSelf() }.data!!.recent_dynamic_posts.map { it.id })
    }

    /** Bob likes and comments on Alice's post; Alice replies, deletes his comment and reads her interactions. */
    @Test
    fun detailLikeCommentReplyDeleteAndInteractions() {
        val postId = publish("mine", 0, uploadImage("c.png"))

        // Logging in as Bob makes him the current account, so the view model built next acts for
        // him.
        runBlocking { app.auth.login("bob00001", "secret123").result() }
        val bob = viewModel()
        bob.loadDetail(postId)
        // Both the post and its comments must finish loading before the like is toggled.
        awaitOnMainLooper { bob.detail.value.item != null && !bob.detail.value.commentsLoading }
        bob.toggleLike()
        awaitOnMainLooper { !bob.likeMutating.value }
        var sent: Boolean? = null
        // The callback receives whether the comment was sent, and sent becomes non-null once it is
        // called.
        bob.comment("nice", null) { sent = it }
        awaitOnMainLooper { sent != null }

        runBlocking { app.auth.login("alice001", "secret123").result() }
        val vm = viewModel()
        vm.loadDetail(postId)
        awaitOnMainLooper { vm.detail.value.comments.isNotEmpty() }
        assertEquals(1, vm.detail.value.item!!.like_count)
        val bobs = vm.detail.value.comments.single()
        sent = null
        // Passing Bob's comment id makes this a reply, and the reply is given reply_to_name Bob.
        vm.comment("thanks", bobs.id) { sent = it }
        awaitOnMainLooper { sent != null }
        assertEquals("Bob", vm.detail.value.comments.first { it.id != bobs.id }.reply_to_name)
        vm.deleteComment(bobs.id)
        awaitOnMainLooper { vm.detail.value.comments.none { it.id == bobs.id } }

        vm.loadRedDot()
        // Bob's like and comment leave two unread interactions. Deleting his comment does not
        // lower that count.
        awaitOnMainLooper { vm.redDot.value.unread_interaction_count == 2L }
        vm.setInteractionsVisible(true)
        vm.loadInteractions()
        // Interactions are marked visible before loading. The two loaded carry actions 1 and 2.
        awaitOnMainLooper { vm.interactions.value.size == 2 && !vm.interactionsLoading.value }
        assertEquals(setOf(1, 2), vm.interactions.value.map { it.action }.toSet())
        awaitOnMainLooper {
            // After the interactions are read, the server's own red-dot count drops to 0. Each
            // pass asks a new repository.
            runBlocking { DynamicPostRepository(app.factory).redDot(0L) }.resource.data?.unread_interaction_count == 0L
        }
    }

    /** An unlike the server refuses (the post was deleted meanwhile) is rolled back, with the server's reason. */
    @Test
    fun aRefusedUnlikeIsRolledBack() {
        val postId = publish("gone", 0, uploadImage("d.png"))
        val vm = viewModel()
        vm.loadDetail(postId)
        awaitOnMainLooper { vm.detail.value.item != null && !vm.detail.value.commentsLoading }
        vm.toggleLike()
        awaitOnMainLooper { !vm.likeMutating.value }

        // The post is deleted through the repository, so the view model still holds it as liked.
        runBlocking { DynamicPostRepository(app.factory).delete(0L, postId) }
        vm.toggleLike()
        // The unlike shows at once, before the server answers.
        assertFalse(vm.detail.value.item!!.liked)
        awaitOnMainLooper { !vm.likeMutating.value }
        // When the server refuses, liked and like_count go back to their earlier values, and the
        // server's reason appears in message.
        assertTrue(vm.detail.value.item!!.liked)
        assertEquals(1, vm.detail.value.item!!.like_count)
        assertEquals("动态不存在或不可见", vm.message.value)
    }
}
