// Stand-in for the Agora RTC SDK's engine (io.agora.rtc:full-sdk): the members CallEngine calls. The real
// engine is native media code that can't load on the JVM. Here no audio or video flows: the settings
// calls succeed and do nothing, and joinChannel reports the local join through the event handler, on the
// main looper once the caller has returned (as the SDK reports it later, from its own thread).
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

public class RtcEngine {
    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;

    protected RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) {
        if (instance == null) instance = new RtcEngine(config.mEventHandler);
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (handler != null) handler.onJoinChannelSuccess(channelId, uid, 0);
        });
        return 0;
    }

    public int leaveChannel() { return 0; }

    public int renewToken(String token) { return 0; }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) { return 0; }

    public int setEnableSpeakerphone(boolean enabled) { return 0; }

    public int enableAudio() { return 0; }

    public int enableVideo() { return 0; }

    public int disableVideo() { return 0; }

    public int enableLocalVideo(boolean enabled) { return 0; }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return 0; }

    public int setupLocalVideo(VideoCanvas local) { return 0; }

    public int setupRemoteVideo(VideoCanvas remote) { return 0; }

    public int startPreview() { return 0; }

    public int stopPreview() { return 0; }

    public int muteLocalAudioStream(boolean muted) { return 0; }

    public int muteLocalVideoStream(boolean muted) { return 0; }

    public int switchCamera() { return 0; }
}
