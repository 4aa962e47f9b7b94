/*
 * Exercises group creation, membership, settings, invitations, join applications and notices
 * through GroupViewModel against a stub server with three accounts, Alice registered last and
 * signed in. The view model is lazy, and building it also assigns db, groups and chat, so those
 * fields are usable only after vm has been touched. ok turns a call with success and error
 * callbacks into a blocking result that throws on error, aliceGroup creates the common
 * three-member group, and asBob runs a block logged in as Bob before logging back in as Alice.
 * Most checks wait on the view model's StateFlows or the local database.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.click
import com.example.ppim.screenTexts
import com.example.ppim.semanticsNodes
import com.example.ppim.ui.screen.GroupPolicyScreen
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.result
import com.example.ppim.terminal
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.Resource
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The group jobs through GroupViewModel and GroupRepository against the stub server: Alice (logged in) works the
 * screens' calls; Bob and Carol are the other members, and Bob's own groups are made while he is logged in.
 */
@RunWith(RobolectricTestRunner::class)
class GroupViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val bob = app.register("bob00001", "Bob", "secret123", "13800000002").id!!
    private val carol = app.register("carol001", "Carol", "secret123", "13800000004").id!!
    /**
     * Registered last, so Alice is the account signed in when each test starts.
     */
    private val alice = app.register("alice001", "Alice", "secret123", "13800000003").id!!
    private lateinit var db: DatabaseProvider
    private lateinit var groups: GroupRepository
    private lateinit var chat: ChatRepository
    /**
     * Touching vm first also assigns db, groups and chat; code reading those fields, such as db in
     * myGroupsAreFetchedIntoTheStoredList, comes after aliceGroup or another vm call.
     */
    private val vm by lazy {
        db = DatabaseProvider(context, app.accounts)
        groups = GroupRepository(app.factory, db, app.accounts)
        chat = app.chatRepository(db)
        GroupViewModel(
            groups, chat, FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context),
            ConfigManager(context), app.accounts,
        )
    }

    @After
    fun tearDown() {
        // chat is set only once vm has been built, so isInitialized guards the cancel.
        if (::chat.isInitialized) chat.scope.cancel()
        app.close()
        server.shutdown()
    }

    /** Runs [call] with a success and an error callback; returns the message or fails with the error. */
    private fun ok(call: (onSuccess: (String?) -> Unit, onError: (String) -> Unit) -> Unit): String? {
        // null means no callback has run yet; the error callback stores an AssertionError, which
        // getOrThrow rethrows on the test thread.
        var result: Result<String?>? = null
        call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
        // Waits until either callback has run; getOrThrow below then returns the message or throws
        // the error.
        awaitOnMainLooper { result != null }
        return result!!.getOrThrow()
    }

    /** Alice's new group with Bob and Carol in it; its id. */
    private fun aliceGroup(): Int {
        // 0 means not yet created; any positive id is taken as the server's answer.
        var id = 0
        // Alice creates the group and Bob and Carol are added at creation, giving three members.
        vm.createGroup("Team", memberIds = listOf(bob, carol), onSuccess = { dto, _ -> id = dto.id })
        awaitOnMainLooper { id > 0 }
        // Loads the info so callers can read groupInfo as soon as this returns.
        vm.loadGroupInfo(id)
        awaitOnMainLooper { vm.groupInfo.value?.id == id }
        return id
    }

    /** Logs in as Bob for [block] (on a GroupRepository of his), then back as Alice. */
    private fun <T> asBob(block: suspend (GroupRepository) -> T): T = runBlocking {
        // The block gets its own GroupRepository over a new DatabaseProvider rather than the
        // test's groups, built after Bob's login.
        app.auth.login("bob00001", "secret123").result()
        val answer = block(GroupRepository(app.factory, DatabaseProvider(context, app.accounts), app.accounts))
        // Logs back in as Alice before returning the block's answer, so later vm calls act as her
        // again.
        app.auth.login("alice001", "secret123").result()
        answer
    }

    @Test
    fun myGroupsAreFetchedIntoTheStoredList() {
        aliceGroup()
        vm.refreshGroupList()
        // refreshGroupList lands in the local database, so the test waits on the first value of
        // the DAO flow for Alice rather than on view model state.
        awaitOnMainLooper { runBlocking { db.groupDao().getAllGroups(alice).first() }.isNotEmpty() }
        assertEquals("Team", runBlocking { db.groupDao().getAllGroups(alice).first() }.single().name)
    }

    @Test
    fun aGroupIsCreatedFromPickedFriendsWithMeAsOwner() {
        aliceGroup()
        // Three members are Alice plus the two picked friends; my_role 2 is Alice's role as
        // creator, and it becomes 0 after a transfer in
        // membersAreMutedMadeAdminKickedAndGivenTheGroup.
        assertEquals(3, vm.groupInfo.value!!.member_count)
        assertEquals(2, vm.groupInfo.value!!.my_role)
    }

    @Test
    fun detailShowsInfoAndMembersThenAMemberCannotLeaveAsOwnerButDisbands() {
        val id = aliceGroup()
        vm.loadMembers(id)
        awaitOnMainLooper { vm.members.value.size == 3 }
        // The owner is listed first, ahead of Bob and Carol.
        assertEquals(alice, vm.members.value.first().id)
        // leaveGroup reports an error for the owner; ok rethrows it and runCatching turns it into
        // a failure.
        assertTrue(runCatching { ok { s, e -> vm.leaveGroup(id, s, e) } }.isFailure)
        ok { s, e -> vm.disbandGroup(id, s, e) }
        // After disbanding, the final Resource from terminal() for the group's info is an error.
        assertTrue(runBlocking { groups.getGroupInfo(id).terminal() } is Resource.Error)
    }

    @Test
    fun membersAreMutedMadeAdminKickedAndGivenTheGroup() {
        val id = aliceGroup()
        // Each ok call waits for its callback, so the mute, the role change and the kick reach the
        // server in this order.
        ok { s, e -> vm.setMemberMute(id, bob, true, s, e) }
        // Bob gets role 1, the value checked on him below, between the owner's 2 and the 0 Alice
        // has after the transfer.
        ok { s, e -> vm.setMemberRole(id, bob, 1, s, e) }
        ok { s, e -> vm.kickMember(id, carol, s, e) }
        vm.loadMembers(id, keyword = null)
        // Three members minus the kicked Carol leave two.
        awaitOnMainLooper { vm.members.value.size == 2 }
        val b = vm.members.value.single { it.id == bob }
        assertEquals(1, b.role)
        assertEquals(true, b.is_muted)
        ok { s, e -> vm.transferOwner(id, bob, s, e) }
        // groupInfo already names Bob as owner without a reload; the reload below confirms from
        // the server that Alice's role dropped to 0.
        assertEquals(bob, vm.groupInfo.value?.owner_id)
        vm.loadGroupInfo(id)
        awaitOnMainLooper { vm.groupInfo.value?.my_role == 0 }
    }

    @Test
    fun settingsSaveNameMuteAllAndMyCardName() {
        val id = aliceGroup()
        // Name, mute-all and card name are saved by three separate calls; a single reload then
        // reads them all back.
        ok { s, e -> vm.updateGroupProfile(id, name = "Team B", description = "about", onSuccess = s, onError = e) }
        ok { s, e -> vm.toggleForbiddenSpeech(id, true, s, e) }
        ok { s, e -> vm.setMyCardName(id, "boss", s, e) }
        vm.loadGroupInfo(id)
        // Waits on the card name, the last change, then checks the two earlier ones from the same
        // loaded info.
        awaitOnMainLooper { vm.groupInfo.value?.my_card_name == "boss" }
        val g = vm.groupInfo.value!!
        assertEquals("Team B", g.name)
        assertEquals(true, g.forbidden_speech)
    }

    @Test
    fun thePolicyScreenSavesASwitchAndAChoice() {
        val id = aliceGroup()
        // A bare activity hosts the Compose screen, sharing vm so that changes made from the UI
        // show on groupInfo.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GroupPolicyScreen(id.toString(), viewModel = vm) }
        // Waits for the switch's label to be on screen before touching any node.
        awaitOnMainLooper { "允许发送图片" in activity.screenTexts() }
        // The first switch on the screen: 允许发送图片.
        activity.semanticsNodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The switch starts on, so one click saves allow_images as false.
        awaitOnMainLooper { vm.groupInfo.value?.allow_images == false }
        // Opening the join review entry shows its choices; picking the one below saves
        // join_approval as 1.
        activity.click("入群审核")
        awaitOnMainLooper { activity.screenTexts().contains("需管理员或群主审核") }
        activity.click("需管理员或群主审核")
        awaitOnMainLooper { vm.groupInfo.value?.join_approval == 1 }
    }

    @Test
    fun aFriendIsInvitedAndSeesTheInvitation() {
        val id = aliceGroup()
        // Bob's role is set to 0 and he is kicked, so the invitation below goes to someone outside
        // the group.
        ok { s, e -> vm.setMemberRole(id, bob, 0, s, e) }
        ok { s, e -> vm.kickMember(id, bob, s, e) }
        ok { s, e -> vm.inviteToGroup(id, listOf(bob), onSuccess = s, onError = e) }
        // Read from Bob's side, where the invitation is a received entry in his invite list.
        val received = asBob { it.getGroupInviteList().result().received }
        assertEquals(id, received.single().group_id)
    }

    @Test
    fun anInvitationIsAcceptedAndTheGroupJoined() {
        // Bob creates Club with no members and invites Alice; its id comes back after Alice is
        // logged in again.
        val club = asBob { repo ->
            val g = repo.createGroup("Club", null, null).result()
            repo.inviteToGroup(g.id, listOf(alice)).result()
            g.id
        }
        // refreshInvites stores Alice's incoming invitations where chat.incomingGroupInvites reads
        // them.
        vm.refreshInvites()
        awaitOnMainLooper { runBlocking { chat.incomingGroupInvites.first() }.size == 1 }
        val invite = runBlocking { chat.incomingGroupInvites.first() }.single()
        ok { s, e -> vm.handleInvite(invite.id, true, s, e) }
        vm.loadGroupInfo(club)
        // Two members, Bob and Alice, once she has accepted.
        awaitOnMainLooper { vm.groupInfo.value?.member_count == 2 }
    }

    @Test
    fun aPublicGroupIsFoundAndItsOwnerApprovesTheApplication() {
        // The group is made public, so the search below finds it, and join_approval is 1, so
        // Alice's application waits for Bob.
        val club = asBob { repo ->
            val g = repo.createGroup("Open club", null, null).result()
            repo.updateGroupSettings(g.id, mapOf("is_public" to true, "join_approval" to 1)).result()
            g.id
        }
        vm.searchPublicGroups("club")
        // The keyword club matches the name Open club; the wait goes on while no group, or more
        // than one, is found.
        awaitOnMainLooper { vm.publicGroupSearchResults.value.singleOrNull()?.id == club }
        ok { s, e -> vm.applyJoinGroup(club, "hi", s, e) }
        // The application reaches Bob as a received entry carrying Alice's message.
        asBob { repo ->
            val application = repo.getGroupInviteList().result().received.single()
            assertEquals("hi", application.message)
            repo.handleGroupInvite(application.id, true).result()
        }
        // groups is Alice's repository; the group has two members after Bob approves.
        assertEquals(2, runBlocking { groups.getGroupInfo(club).result() }.member_count)
    }

    @Test
    fun noticesListAndOneIsDeleted() {
        val id = aliceGroup()
        ok { s, e -> vm.createNotice(id, "first", "one", onSuccess = s, onError = e) }
        ok { s, e -> vm.createNotice(id, "second", "two", onSuccess = s, onError = e) }
        // Waits for noticesLoading to drop before asking for a fresh load.
        awaitOnMainLooper { !vm.noticesLoading.value }
        vm.loadNotices(id)
        // Newest first: second was created after first.
        awaitOnMainLooper { vm.notices.value.map { it.title } == listOf("second", "first") }
        // Deletes the first listed entry, the notice titled second.
        ok { s, e -> vm.deleteNotice(id, vm.notices.value.first().id, s, e) }
        awaitOnMainLooper { !vm.noticesLoading.value }
        vm.loadNotices(id)
        awaitOnMainLooper { vm.notices.value.map { it.title } == listOf("first") }
    }

    @Test
    fun aNoticeWithAnUploadedFileIsPublishedThenEdited() {
        val id = aliceGroup()
        // A small text file in the cache directory to upload.
        val file = File(context.cacheDir, "plan.txt").apply { writeText("hello") }
        var fileId: Int? = null
        // The success callback receives the uploaded file's id; the error callback throws.
        vm.uploadFileForNotice(file, "text/plain", { fileId = it }, { throw AssertionError(it) })
        // A longer timeout for the upload.
        awaitOnMainLooper(10_000) { fileId != null }
        // The uploaded file's id is attached as the notice's only file.
        ok { s, e -> vm.createNotice(id, "plan", "see file", null, listOf(fileId!!), s, e) }
        vm.loadNotices(id)
        awaitOnMainLooper { vm.notices.value.size == 1 }
        val noticeId = vm.notices.value.single().id
        // Only the title changes; the same file list is passed again.
        ok { s, e -> vm.updateNotice(id, noticeId, "plan v2", "see file", null, listOf(fileId!!), s, e) }
        vm.loadNoticeDetail(id, noticeId)
        awaitOnMainLooper { vm.selectedNoticeDetail.value?.title == "plan v2" }
        // The detail's files still hold exactly the uploaded file.
        assertEquals(listOf(fileId), vm.selectedNoticeDetail.value!!.files!!.map { it.file_id })
    }
}
