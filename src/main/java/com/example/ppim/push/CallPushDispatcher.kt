/*
 * Routes a raw push extras string to the incoming-call coordinator. It first tries to decode a
 * call-control envelope, and only if the string is not one does it parse an incoming-call payload.
 * The Boolean result tells the caller whether the push was taken as call traffic. The coordinator
 * is looked up from the Hilt singleton graph on every call instead of being injected.
 */
package com.example.ppim.push

import android.content.Context
import com.example.ppim.data.call.CallControlPayloadCodec
import com.example.ppim.data.call.CallPushPayloadCodec
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import dagger.hilt.android.EntryPointAccessors

internal object CallPushDispatcher {
    fun tryHandle(context: Context, raw: String?): Boolean {
        val result = CallControlPayloadCodec.decode(raw)
        // Once recognized as a control envelope, the push is reported as handled even if its
        // payload is unusable or delivery throws, so it never falls through to the incoming-call
        // parser.
        if (result.isControlEnvelope) {
            val payload = result.payload
            if (payload == null) {
                L.w("CALL-PUSH: ignored malformed/unsupported call_control payload")
                return true
            }
            // Any exception from the lookup or from receiveControl is logged and swallowed. The
            // device ID is read from the application context.
            runCatching {
                resolveCoordinator(context).receiveControl(
                    payload,
                    DeviceUtils.getDeviceId(context.applicationContext)
                )
            }.onFailure { error ->
                L.w("CALL-PUSH: control dependency resolution failed: ${error.message}")
            }
            return true
        }

        // A string that is neither kind returns false, so the caller treats the push as ordinary.
        val payload = CallPushPayloadCodec.parseOrNull(raw) ?: return false
        return try {
            resolveCoordinator(context).receive(payload)
            true
        } catch (error: Exception) {
            L.w("CALL-PUSH: dependency resolution failed: ${error.message}")
            false
        }
    }

    private fun resolveCoordinator(context: Context): IncomingCallCoordinator {
        val entryPoint = EntryPointAccessors.fromApplication(
            context.applicationContext,
            CallPushEntryPoint::class.java
        )
        return entryPoint.incomingCallCoordinator()
    }
}
