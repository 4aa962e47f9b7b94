// Stand-in for the Agora RTC SDK's video canvas: the constructor CallEngine calls.
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public VideoCanvas(View view, int renderMode, int uid) {}
}
