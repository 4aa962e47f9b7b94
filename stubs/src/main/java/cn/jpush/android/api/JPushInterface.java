// Stand-in for the JPush (Jiguang) push SDK, which no registry serves: the members the app calls.
// Push delivery is a device service and is not rebuilt here: init does what the SDK does for the app
// at start, handing the receiver the manifest declares a registration id (one per install); the
// other calls do nothing. Push messages and taps reach the receiver only through its own callbacks.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import cn.jpush.android.data.JPushCollectControl;
import cn.jpush.android.service.JPushMessageReceiver;
import java.util.UUID;

public final class JPushInterface {
    private JPushInterface() {}

    public static void setDebugMode(boolean debug) {}

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        final String registrationId = id;
        Intent intent = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                JPushMessageReceiver receiver = (JPushMessageReceiver) Class.forName(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onRegister(app, registrationId));
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                // not a JPush receiver
            }
        }
    }

    public static void setSmartPushEnable(Context context, boolean enable) {}

    public static void setGeofenceEnable(Context context, boolean enable) {}

    public static void setDataInsightsEnable(Context context, boolean enable) {}

    public static void setCollectControl(Context context, JPushCollectControl control) {}

    public static void setBadgeNumber(Context context, int number) {}
}
