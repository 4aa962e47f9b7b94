// Stand-in for the Agora RTC SDK's event handler: the callbacks CallEngine overrides (the stand-in engine
// reports only onJoinChannelSuccess).
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onRequestToken() {}

    public void onError(int err) {}

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}

    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {}
}
