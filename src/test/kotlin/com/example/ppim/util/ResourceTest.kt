/*
 * Checks how an ApiResponse or an exception becomes a Resource, which error code each carries, and
 * that the collect helpers call their callbacks in emission order.
 */
package com.example.ppim.util

import com.example.ppim.data.remote.dto.ApiResponse
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceTest {
    @Test
    fun serverRejectionCarriesItsCodeAndNetworkFailureNone() {
        val ok = ApiResponse(code = 0, msg = "ok", data = "token").toResource()
        assertTrue(ok is Resource.Success)
        assertEquals("token", ok.data)

        val rejected = ApiResponse<String>(code = 101003, msg = "会话已过期", data = null).toResource()
        assertEquals(101003, (rejected as Resource.Error).code)
        assertEquals("会话已过期", rejected.message)

        // code 0 without data is not a success
        assertEquals(0, (ApiResponse<String>(code = 0, msg = null, data = null).toResource() as Resource.Error).code)

        // An IOException keeps its own message and has no code, which separates it from a server
        // rejection.
        val offline = java.io.IOException("timeout").toResourceError<String>()
        assertNull((offline as Resource.Error).code)
        assertEquals("timeout", offline.message)
        // An exception with no message falls back to "网络错误".
        assertEquals("网络错误", (RuntimeException().toResourceError<Unit>()).message)
        // The errorCode constructor argument is read back through code.
        assertEquals(600005, (Resource.Error<Unit>("x", errorCode = 600005)).code)
    }

    @Test
    fun collectorsDispatchEachStateInOrder() = runBlocking {
        val seen = mutableListOf<String>()
        // collectResourceWithCode passes the error code along with the message. Loading, success
        // and error must arrive in emission order.
        flowOf(Resource.Loading(), Resource.Success("a"), Resource.Error("bad", code = 7)).collectResourceWithCode(
            onLoading = { seen += "loading" },
            onSuccess = { seen += "success:$it" },
            onError = { message, code -> seen += "error:$message:$code" }
        )
        // collectResource hands only the message to onError, with no code.
        flowOf<Resource<String>>(Resource.Error("net")).collectResource(onError = { seen += "plain:$it" })
        assertEquals(listOf("loading", "success:a", "error:bad:7", "plain:net"), seen)
    }
}
