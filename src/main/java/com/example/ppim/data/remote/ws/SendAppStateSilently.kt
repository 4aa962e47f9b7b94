package com.example.ppim.data.remote.ws

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This is a bound reference to WsManager.sendAppStateSilently. The receiver must be a WsManager,
 * or the cast fails.
 */
internal class SendAppStateSilently(obj: Any) : FunctionReferenceImpl(
    1, obj, WsManager::class.java, "sendAppStateSilently", "sendAppStateSilently(Ljava/lang/String;)V", 0
), Function1<String, Unit> {
    override fun invoke(state: String) {
        (receiver as WsManager).sendAppStateSilently(state)
    }
}
