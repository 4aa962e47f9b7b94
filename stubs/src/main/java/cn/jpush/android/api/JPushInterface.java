// Stand-in for the JPush (Jiguang) push SDK, which no registry serves: the members the app calls.
// Push delivery is a device service and is not rebuilt here: the calls do nothing, so that the app's
// start and consent flow run through them.
package cn.jpush.android.api;

import android.content.Context;
import cn.jpush.android.data.JPushCollectControl;

public final class JPushInterface {
    private JPushInterface() {}

    public static void setDebugMode(boolean debug) {}

    public static void init(Context context) {}

    public static void setSmartPushEnable(Context context, boolean enable) {}

    public static void setGeofenceEnable(Context context, boolean enable) {}

    public static void setDataInsightsEnable(Context context, boolean enable) {}

    public static void setCollectControl(Context context, JPushCollectControl control) {}

    public static void setBadgeNumber(Context context, int number) {}
}
