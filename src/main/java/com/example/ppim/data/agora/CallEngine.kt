/*
 * Wraps one Agora RtcEngine for a single call at a time and republishes SDK callbacks as Event
 * values on a shared flow. joinChannel creates the engine on demand through ensureEngine,
 * configures audio and video, records the channel state and then calls the SDK. The handler later
 * sets joined when the success callback matches the recorded channel. A local view registered
 * before the engine exists is held in pendingLocalView and pendingLocalUid and bound during a
 * video join. leaveChannel resets call state but keeps the engine, while destroy releases it so
 * the next join rebuilds it.
 */
package com.example.ppim.data.agora

import android.content.Context
import android.view.TextureView
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Agora 音视频通话引擎封装。
 * 通过 SharedFlow 向上层发布底层 SDK 回调事件。
 */
@Singleton
class CallEngine @Inject constructor(
    @ApplicationContext private val appContext: Context
) {

    // ==========================================
    // 1. 核心字段与状态维护 (Fields & State)
    // ==========================================

    /** Agora 引擎实例，按需创建 */
    @Volatile
    private var engine: RtcEngine? = null
    
    /** 当前引擎初始化时绑定的 AppId */
    @Volatile
    private var currentAppId: String? = null
    
    /** 通话状态旗标 */
    @Volatile
    private var inCall: Boolean = false
    
    /** 当前频道号 */
    @Volatile
    private var currentChannelName: String? = null

    /** 是否已收到当前频道的加入成功回调（区别于发起加入后即置位的 inCall） */
    @Volatile
    private var joined: Boolean = false
    
    /** 引擎创建前暂存的本地渲染 TextureView */
    @Volatile
    private var pendingLocalView: TextureView? = null

    /** 引擎创建前暂存的本地渲染 UID */
    @Volatile
    private var pendingLocalUid: Long = 0L

    // ==========================================
    // 2. 通话事件 (Sealed Class)
    // ==========================================
    /** 通话引擎向上层发布的事件 */
    sealed class Event {
        /**
         * Emitted for every success callback, even when joined stays false because the channel no
         * longer matches the recorded one.
         */
        data class JoinChannelSuccess(val channel: String, val uid: Int) : Event()
        data class UserJoined(val uid: Int) : Event()
        data class UserOffline(val uid: Int, val reason: Int) : Event()
        data class NetworkQuality(val uid: Int, val txQuality: Int, val rxQuality: Int) : Event()
        data class Error(val code: Int, val msg: String?) : Event()
        object TokenWillExpire : Event()
        object TokenExpired : Event()
        data class RemoteVideoStateChanged(val uid: Int, val state: Int, val reason: Int) : Event()
        data class RemoteAudioStateChanged(val uid: Int, val state: Int, val reason: Int) : Event()
    }

    // ==========================================
    // 3. 事件发布者 (Event Source)
    // ==========================================
    // 不重放历史事件，额外缓冲 16 个事件
    private val _events = MutableSharedFlow<Event>(
        replay = 0,
        extraBufferCapacity = 16
    )
    /** 对外只读的事件流 */
    val events = _events.asSharedFlow()

    // ==========================================
    // 4. 底层事件回调处理 (IRtcEngineEventHandler)
    // ==========================================
    private val handler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
            L.d("CALL: onJoinChannelSuccess channel=$channel uid=$uid")
            // 仅当仍处于同一频道的通话中时才标记为已加入
            if (inCall && currentChannelName == channel) {
                joined = true
            }
            // tryEmit never suspends; with no replay the event is lost if nobody collects, and
            // with 16 extra slots a full buffer makes tryEmit return false, which is ignored here.
            _events.tryEmit(Event.JoinChannelSuccess(channel, uid))
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            L.d("CALL: onUserJoined uid=$uid")
            _events.tryEmit(Event.UserJoined(uid))
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            L.d("CALL: onUserOffline uid=$uid reason=$reason")
            _events.tryEmit(Event.UserOffline(uid, reason))
        }

        override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
            _events.tryEmit(Event.NetworkQuality(uid, txQuality, rxQuality))
        }
        
        override fun onTokenPrivilegeWillExpire(token: String?) {
            L.w("CALL: onTokenPrivilegeWillExpire")
            _events.tryEmit(Event.TokenWillExpire)
        }
        
        // Token expiry is reported through onRequestToken, so both token events are singleton
        // objects with no payload.
        override fun onRequestToken() {
            L.w("CALL: onRequestToken (token expired)")
            _events.tryEmit(Event.TokenExpired)
        }
        
        override fun onError(err: Int) {
            L.e("CALL: onError err=$err")
            // Errors from this handler always carry a null msg.
            _events.tryEmit(Event.Error(err, null))
        }

        override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            L.d("CALL: onRemoteVideoStateChanged uid=$uid state=$state reason=$reason")
            _events.tryEmit(Event.RemoteVideoStateChanged(uid, state, reason))
        }

        override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
            L.d("CALL: onRemoteAudioStateChanged uid=$uid state=$state reason=$reason")
            _events.tryEmit(Event.RemoteAudioStateChanged(uid, state, reason))
        }
    }

    // ==========================================
    // 5. 状态查询
    // ==========================================

    /** 是否处于通话中 */
    fun isInCall(): Boolean = inCall

    /**
     * 是否已发起加入指定频道。
     * 注意：发起加入后即为 true，不代表已收到加入成功回调。
     */
    fun isInChannel(channel: String): Boolean {
        // Becomes true as soon as joinChannel records the channel, before any SDK callback
        // arrives.
        return inCall && currentChannelName == channel
    }

    /**
     * 是否已收到指定频道的加入成功回调。
     */
    fun isJoinedChannel(channel: String): Boolean {
        return joined && currentChannelName == channel
    }

    // ==========================================
    // 6. 核心引擎控制边界与同步锁
    // ==========================================

    /**
     * 获取或创建 RtcEngine；AppId 变化时销毁并重建。
     * 加同步锁避免并发创建多个引擎。
     */
    @Synchronized
    private fun ensureEngine(appId: String) {
        try {
            // An existing engine with the same AppId is reused as is, so repeated joins keep the
            // same handler and settings.
            if (engine != null && currentAppId == appId) return
            
            if (engine != null && currentAppId != appId) {
                L.w("CALL: App ID changed, recreating RtcEngine")
                // RtcEngine.destroy is static and releases the current instance before a new one
                // is built with the new AppId.
                RtcEngine.destroy()
                engine = null
            }

            val config = RtcEngineConfig().apply {
                mContext = appContext
                mAppId = appId
                // Every engine this class creates reports to the same handler, so all callbacks
                // reach _events.
                mEventHandler = this@CallEngine.handler
                mChannelProfile = 0
            }
            
            engine = RtcEngine.create(config)
            engine?.setDefaultAudioRoutetoSpeakerphone(true)
            // currentAppId is set only after create returns; if create throws, the exception
            // leaves joinChannel with engine null and no call state changed.
            currentAppId = appId
            L.d("CALL: RtcEngine initialized")
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * 加入频道。
     * 已在同一频道时直接返回 true；已在其他频道通话中时拒绝并返回 false。
     */
    fun joinChannel(
        appId: String,
        token: String,
        channel: String,
        uid: Long,
        video: Boolean
    ): Boolean {
        // The idempotent check runs before the inCall refusal. Example: while in "a", join("a")
        // returns true and join("b") returns false.
        if (isInChannel(channel)) {
            L.d("CALL: joinChannel idempotent hit channel=$channel")
            return true
        }

        if (inCall) {
            L.e("CALL: refused cross-call join current=$currentChannelName requested=$channel")
            return false
        }

        ensureEngine(appId)
        // Returns false without touching call state if no engine exists after ensureEngine.
        val eng = engine ?: return false

        if (video) {
            eng.enableVideo()
            eng.enableLocalVideo(true)
            
            eng.setVideoEncoderConfiguration(
                VideoEncoderConfiguration(
                    VideoEncoderConfiguration.VD_640x360, 
                    VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                    0, 
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
                )
            )
            
            // 引擎创建前已登记的本地视图在此补绑
            pendingLocalView?.let { view ->
                eng.setupLocalVideo(VideoCanvas(view, 1, pendingLocalUid.toInt()))
                L.d("CALL: replayed pending local video binding uid=${pendingLocalUid.toInt()}")
                pendingLocalView = null
            }
            eng.startPreview()
        } else {
            eng.disableVideo()
        }
        
        eng.enableAudio()

        // The Long uid is narrowed to Int, so values outside Int range wrap: 2147483648L becomes
        // -2147483648 and 4294967296L becomes 0.
        val intUid = uid.toInt()
        val options = ChannelMediaOptions().apply {
            clientRoleType = 1
            channelProfile = 0
            publishMicrophoneTrack = true
            publishCameraTrack = video
            autoSubscribeAudio = true
            autoSubscribeVideo = video
        }

        // State is recorded before the SDK call, so a success callback arriving during
        // eng.joinChannel finds inCall true and a matching channel.
        joined = false
        currentChannelName = channel
        inCall = true
        val ret = eng.joinChannel(token, channel, intUid, options)
        // On a non-zero result the call state is cleared again, so inCall is false and a retry is
        // not refused.
        if (ret != 0) {
            L.e("CALL: joinChannel failed ret=$ret channel=$channel")
            inCall = false
            currentChannelName = null
            return false
        }

        L.d("CALL: joinChannel ok channel=$channel uid=$intUid video=$video")
        return true
    }

    /**
     * 绑定本地视频视图。
     * 引擎尚未创建时先暂存，待 joinChannel 开启视频时补绑。
     */
    fun setupLocalVideo(view: TextureView, uid: Long) {
        // Only the last deferred view is kept; a second call before the engine exists replaces the
        // first view and uid.
        val eng = engine ?: run {
            pendingLocalView = view
            pendingLocalUid = uid
            L.d("CALL: setupLocalVideo deferred (engine not ready)")
            return
        }
        
        // Clearing the pending view stops a later video join from rebinding an older view over
        // this one.
        pendingLocalView = null
        eng.setupLocalVideo(VideoCanvas(view, 1, uid.toInt()))
    }

    fun setupRemoteVideo(view: TextureView, remoteUid: Int) {
        // Remote views are not deferred; without an engine the binding is dropped.
        val eng = engine ?: return
        eng.setupRemoteVideo(VideoCanvas(view, 1, remoteUid))
    }

    fun muteLocalAudio(mute: Boolean) {
        val eng = engine
        if (eng == null) {
            L.w("CALL: muteLocalAudio called but engine is null (mute=$mute)")
            return
        }
        // The SDK result is only logged; callers get no success indication.
        val ret = eng.muteLocalAudioStream(mute)
        L.d("CALL: muteLocalAudioStream($mute) ret=$ret")
    }

    fun muteLocalVideo(mute: Boolean) {
        val eng = engine
        if (eng == null) {
            L.w("CALL: muteLocalVideo called but engine is null (mute=$mute)")
            return
        }
        val ret = eng.muteLocalVideoStream(mute)
        L.d("CALL: muteLocalVideoStream($mute) ret=$ret")
    }
    
    /**
     * Both calls silently do nothing when no engine exists.
     */
    fun setEnableSpeaker(speaker: Boolean) {
        engine?.setEnableSpeakerphone(speaker)
    }

    fun switchCamera() {
        engine?.switchCamera()
    }

    fun renewToken(token: String): Boolean {
        val eng = engine ?: return false
        val ret = eng.renewToken(token)
        L.d("CALL: renewToken ret=$ret")
        // Returns true only when the SDK reports 0.
        return ret == 0
    }

    /**
     * 离开频道、停止预览并重置通话状态，不销毁引擎。
     */
    fun leaveChannel() {
        // The engine and currentAppId stay set, so the next join with the same AppId skips
        // recreation.
        engine?.leaveChannel()
        engine?.stopPreview()
        inCall = false
        currentChannelName = null
        joined = false
        pendingLocalView = null
        pendingLocalUid = 0L
        L.d("CALL: leaveChannel ok")
    }

    /**
     * 销毁引擎并清空全部状态。
     */
    @Synchronized
    fun destroy() {
        // Synchronized with ensureEngine so destruction and creation cannot interleave; when
        // engine is already null, no state is cleared, including any pending local view.
        if (engine != null) {
            RtcEngine.destroy()
            engine = null
            currentAppId = null
            inCall = false
            currentChannelName = null
            joined = false
            pendingLocalView = null
            pendingLocalUid = 0L
        }
    }
}
