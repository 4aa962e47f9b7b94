// Stand-in for the Agora RTC SDK's video encoder configuration: the constructor and constants CallEngine uses.
package io.agora.rtc2.video;

public class VideoEncoderConfiguration {
    public static final VideoDimensions VD_640x360 = new VideoDimensions(640, 360);

    public enum FRAME_RATE { FRAME_RATE_FPS_15 }

    public enum ORIENTATION_MODE { ORIENTATION_MODE_ADAPTIVE }

    public static class VideoDimensions {
        public VideoDimensions(int width, int height) {}
    }

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
            ORIENTATION_MODE orientationMode) {}
}
