/*
 * Checks that FriendRepository and GroupRepository update the local Room cache after a successful
 * edit, using a MockWebServer with one queued reply per test. The repo helper points the backend
 * route at the server, resolves it, starts crash capture and logs user 7 in. It then builds a
 * DatabaseProvider and hands the factory, provider and account manager to a repository
 * constructor. Each test seeds a row for owner 7, runs the edit flow to its last emission, and
 * then checks both the request body that was sent and the row left behind.
 */
package com.example.ppim.data.repository

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.BackendRouteResolver
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import com.example.ppim.util.crash.CrashManager
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 资料修改成功后，本地缓存随服务端结果更新（备注清空存为 null；群资料以服务端返回为准）。 */
@RunWith(RobolectricTestRunner::class)
class ProfileEditCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started at construction so its address exists before repo points the route at it.
     */
    private val server = MockWebServer().apply { start() }
    private lateinit var provider: DatabaseProvider

    @After
    fun tearDown() {
        // provider exists only if the test got as far as calling repo.
        if (::provider.isInitialized) provider.closeAll()
        server.shutdown()
    }

    /**
     * Runs in order: the route is set, resolved and marked resolved, crash capture starts, the
     * account is saved, and the provider is built from it; make gets all three dependencies.
     */
    private fun <R> repo(make: (DynamicRetrofitFactory, DatabaseProvider, AccountManager) -> R): R {
        pointBackendRouteAt(context, server)
        runBlocking { BackendRouteResolver.resolve(context) }
        BackendRouteHolder.markResolved()
        AndroidKeyStoreStandIn.install()
        // The app starts crash capture before anyone can log in (IMApplication, after consent).
        CrashManager.initialize(context as Application)
        val accountManager = AccountManager(context, SessionCipher(), NotificationHelper(context))
        accountManager.saveLoginInfo("t", 7, "me", "Me", 0)
        provider = DatabaseProvider(context, accountManager)
        return make(DynamicRetrofitFactory(OkHttpClient(), OkHttpClient()), provider, accountManager)
    }

    @Test
    fun aBlankRemarkIsSentEmptyAndClearedToNullLocally() = runBlocking {
        val friends = repo(::FriendRepository)
        // Friend 5 of owner 7 starts with the remark old.
        provider.friendDao().insertFriend(FriendEntity(5, 7, "al", "Al", remark = "old"))
        server.enqueue(MockResponse().setBody("""{"code":0,"msg":"ok","data":null}"""))

        // toList collects every emission, and the last one is the final result.
        val last = friends.setFriendRemark(5, "   ").toList().last()

        assertTrue(last is Resource.Success)
        // A whitespace-only remark goes out as an empty string and is stored locally as null.
        assertTrue(server.takeRequest().body.readUtf8().contains(""""remark":"""""))
        assertNull(provider.friendDao().getFriend(5, 7)?.remark)
    }

    @Test
    fun aGroupProfileEditStoresTheGroupTheServerReturns() = runBlocking {
        val groups = repo(::GroupRepository)
        // Group 3 starts with description d1 and avatar key a1.
        provider.groupDao().insertGroup(GroupEntity(3, 7, "G", description = "d1", avatarStorageKey = "a1"))
        // The reply carries d2 and a null avatar key, the values the row must take.
        server.enqueue(MockResponse().setBody(
            """{"code":0,"msg":"ok","data":{"id":3,"name":"G","description":"d2","member_count":2,"avatar_storage_key":null}}"""
        ))

        // Only the description and the avatar change; the name is not sent and stays.
        val last = groups.updateGroupProfile(3, description = "d2", clearAvatar = true).toList().last()

        assertTrue(last is Resource.Success)
        // clearAvatar is sent as clear_avatar true.
        assertTrue(server.takeRequest().body.readUtf8().contains(""""clear_avatar":true"""))
        val group = provider.groupDao().getGroup(3, 7)!!
        // The stored row reads G, d2 and null for name, description and avatar key.
        assertEquals(listOf("G", "d2", null), listOf(group.name, group.description, group.avatarStorageKey))
    }
}
