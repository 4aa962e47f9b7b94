package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.FakeAndroidKeyStore
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J35-J45 through GroupViewModel and GroupRepository against an OkHttp MockWebServer that answers
 * each path under groups/ with the data set for it (the stub server has no groups yet).
 */
@RunWith(RobolectricTestRunner::class)
class GroupViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /** data per path (no query); anything else answers data null. */
    private val answers = ConcurrentHashMap<String, String>()
    /** "METHOD path" -> JSON body, in order. */
    private val requests = LinkedBlockingQueue<Pair<String, String>>()
    private lateinit var accounts: AccountManager
    private lateinit var db: DatabaseProvider
    private lateinit var ws: WsManager
    private lateinit var chat: ChatRepository
    private lateinit var vm: GroupViewModel

    private val group = """{"id":5,"group_number":"10005","name":"G5","description":"d","member_count":3,"my_role":2}"""
    private fun member(id: Int, role: Int = 0) = """{"id":$id,"nickname":"n$id","role":$role}"""
    private fun notice(id: Int) =
        """{"id":$id,"group_id":5,"publisher_id":7,"publisher_info":{"id":7,"nickname":"n7"},"title":"t$id","content":"c","created_at":1}"""
    private fun invite(id: Int, incoming: Boolean) =
        """{"id":$id,"group_id":5,"join_method":0,"from_user_id":${if (incoming) 8 else 7},"to_user_id":${if (incoming) 7 else 9},
           "message":null,"status":0,"created_at":1,"group_name":"G5","inviter":null,"invitee":null,
           "operate_as":"user","can_operate":$incoming,"allowed_actions":["agree","reject"]}"""

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.removePrefix("/ppim/")
                if (request.method == "PUT") return MockResponse().setHeader("ETag", "\"e\"")
                requests.put("${request.method} $path" to request.body.readUtf8())
                val data = answers[path] ?: "null"
                return MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")
            }
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        db = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        chat = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
        vm = GroupViewModel(
            GroupRepository(factory, db, accounts), chat,
            FileRepository(factory, OssUploader(context), accounts, ConfigManager(context), context), ConfigManager(context), accounts,
        )
        answers["groups/info"] = group
    }

    @After
    fun tearDown() {
        ws.scope.cancel()
        chat.scope.cancel()
        server.shutdown()
    }

    /** The body of the first request to [path] (waiting for it), as JSON. */
    private fun sent(path: String): JsonObject {
        var body: String? = null
        awaitOnMainLooper { body = requests.firstOrNull { it.first == path }?.second; body != null }
        return JsonParser.parseString(body!!).asJsonObject
    }

    /** Runs [call] with a success and an error callback; returns the message or fails with the error. */
    private fun ok(call: (onSuccess: (String?) -> Unit, onError: (String) -> Unit) -> Unit): String? {
        var result: Result<String?>? = null
        call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
        awaitOnMainLooper { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun j35_myGroupsAreFetchedIntoTheStoredList() {
        answers["groups/list"] = "[$group]"
        vm.refreshGroupList()
        awaitOnMainLooper { runBlocking { db.groupDao().getAllGroups(7).first() }.isNotEmpty() }
        assertEquals("G5", runBlocking { db.groupDao().getAllGroups(7).first() }.single().name)
    }

    @Test
    fun j36_aGroupIsCreatedFromPickedFriends() {
        answers["groups/create"] = group
        var created: Int? = null
        vm.createGroup("G5", memberIds = listOf(8, 9), onSuccess = { dto, _ -> created = dto.id })
        awaitOnMainLooper { created == 5 }
        val body = sent("POST groups/create")
        assertEquals("G5", body["name"].asString)
        assertEquals(listOf(8, 9), body["group_in"].asJsonArray.map { it.asInt })
    }

    @Test
    fun j37_detailLoadsInfoAndMembersThenTheOwnerDisbandsAndAMemberLeaves() {
        answers["groups/members"] = """{"items":[${member(7, 2)},${member(8)}],"has_more":false,"next_cursor":null}"""
        vm.loadGroupInfo(5)
        vm.loadMembers(5)
        awaitOnMainLooper { vm.groupInfo.value?.name == "G5" && vm.members.value.size == 2 }
        ok { s, e -> vm.disbandGroup(5, s, e) }
        assertEquals(5, sent("POST groups/disband")["group_id"].asInt)
        ok { s, e -> vm.leaveGroup(6, s, e) }
        assertEquals(6, sent("POST groups/leave")["group_id"].asInt)
    }

    @Test
    fun j38_membersAreMutedKickedMadeAdminAndGivenTheGroup() {
        answers["groups/members"] = """{"items":[${member(7, 2)},${member(8)},${member(9)}],"has_more":false,"next_cursor":null}"""
        vm.loadMembers(5)
        awaitOnMainLooper { vm.members.value.size == 3 }
        ok { s, e -> vm.setMemberMute(5, 8, true, s, e) }
        assertEquals(true, sent("POST groups/member_mute")["mute"].asBoolean)
        ok { s, e -> vm.setMemberRole(5, 8, 1, s, e) }
        assertEquals(1, sent("POST groups/member_role_set")["role"].asInt)
        ok { s, e -> vm.kickMember(5, 9, s, e) }
        assertEquals(9, sent("POST groups/member_kick")["target_user_id"].asInt)
        awaitOnMainLooper { vm.members.value.none { it.id == 9 } }
        ok { s, e -> vm.transferOwner(5, 8, s, e) }
        assertEquals(8, sent("POST groups/transfer_owner")["new_owner_id"].asInt)
    }

    @Test
    fun j39_settingsSaveNameMuteAllAndMyCardName() {
        answers["groups/profile_update"] = group
        ok { s, e -> vm.updateGroupProfile(5, name = "G5b", onSuccess = s, onError = e) }
        assertEquals("G5b", sent("POST groups/profile_update")["name"].asString)
        ok { s, e -> vm.toggleForbiddenSpeech(5, true, s, e) }
        assertEquals(true, sent("POST groups/forbidden_toggle")["enabled"].asBoolean)
        ok { s, e -> vm.setMyCardName(5, "card", s, e) }
        assertEquals("card", sent("POST groups/member_card_name_set")["card_name"].asString)
    }

    @Test
    fun j40_aPolicySwitchIsSavedAndTheGroupReloaded() {
        ok { s, e -> vm.updateGroupSettings(5, mapOf("allow_images" to false), s, e) }
        assertEquals(false, sent("POST groups/settings_update")["allow_images"].asBoolean)
        awaitOnMainLooper { vm.groupInfo.value?.id == 5 }
    }

    @Test
    fun j41_friendsAreInvitedOnce() {
        answers["groups/invite_create"] = """{"group_id":5,"results":[],"added_count":2,"invited_count":0}"""
        ok { s, e -> vm.inviteToGroup(5, listOf(8, 9), onSuccess = s, onError = e) }
        assertEquals(listOf(8, 9), sent("POST groups/invite_create")["user_ids"].asJsonArray.map { it.asInt })
    }

    @Test
    fun j42_invitationsLoadAndAreAccepted() {
        answers["groups/invite_list"] = """{"received":[${invite(31, true)}],"sent":[${invite(30, false)}],"received_has_more":false,"sent_has_more":false}"""
        vm.refreshInvites()
        awaitOnMainLooper { runBlocking { chat.incomingGroupInvites.first().size == 1 && chat.outgoingGroupInvites.first().size == 1 } }
        ok { s, e -> vm.handleInvite(31, true, s, e) }
        val body = sent("POST groups/invite_handle")
        assertEquals(31, body["request_id"].asInt)
        assertEquals(true, body["agree"].asBoolean)
    }

    @Test
    fun j43_publicGroupsAreFoundAndJoinIsAsked() {
        answers["groups/search"] = """[{"id":5,"group_number":"10005","name":"G5","description":null,"member_count":3,"is_public":true,"join_approval":1}]"""
        vm.searchPublicGroups("G5")
        awaitOnMainLooper { vm.publicGroupSearchResults.value.singleOrNull()?.id == 5 }
        assertTrue(requests.any { it.first == "GET groups/search" })
        ok { s, e -> vm.applyJoinGroup(5, "hi", s, e) }
        assertEquals("hi", sent("POST groups/join_apply")["message"].asString)
    }

    @Test
    fun j44_noticesListAndOneIsDeleted() {
        answers["groups/notices/list"] = """{"items":[${notice(2)},${notice(1)}],"has_more":false}"""
        vm.loadGroupInfo(5)
        vm.loadNotices(5)
        awaitOnMainLooper { vm.notices.value.size == 2 }
        ok { s, e -> vm.deleteNotice(5, 2, s, e) }
        assertEquals(2, sent("POST groups/notices/delete")["notice_id"].asInt)
        awaitOnMainLooper { vm.notices.value.map { it.id } == listOf(1) }
    }

    @Test
    fun j45_aNoticeWithAnUploadedFileIsPublished() {
        answers["files/sts"] = """{"files":[{"file_id":41,"storage_key":"group_notices/k41.txt"}],"access_key_id":"a","access_key_secret":"s",
            "security_token":"t","region":"r","bucket":"media","endpoint":"http://127.0.0.1:${server.port}"}"""
        answers["groups/notices/create"] = """{"notice_id":3}"""
        val file = File(context.cacheDir, "a.txt").apply { writeText("hello") }
        var fileId: Int? = null
        vm.uploadFileForNotice(file, "text/plain", { fileId = it }, { throw AssertionError(it) })
        awaitOnMainLooper { fileId != null }
        ok { s, e -> vm.createNotice(5, "t", "c", null, listOf(fileId!!), s, e) }
        assertEquals(listOf(41), sent("POST groups/notices/create")["file_ids"].asJsonArray.map { it.asInt })
    }
}
