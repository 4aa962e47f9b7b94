// Stand-in for the JPush service's delivery to this install (see cn.jpush.android.api.JPushInterface): a
// pass-through message the backend pushed to a registration id reaches the receiver the manifest declares the
// way the SDK hands it over, as onMessage on the main thread with the message's extras, when the id is the one
// this install was given at init. The app never calls it; the start command and the tests connect it to the stub
// server's push listener, as the device is connected to the push service.
package com.example.ppim.stubs.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public final class JPushDelivery {
    private JPushDelivery() {}

    /** Delivers [extras] pushed to [registrationId]; false when it is not this install's id. */
    public static boolean deliver(Context context, String registrationId, String extras) {
        Context app = context.getApplicationContext();
        String own = app.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE).getString("registration_id", null);
        if (own == null || !own.equals(registrationId)) return false;
        CustomMessage message = new CustomMessage();
        message.message = "";
        message.extra = extras;
        Intent intent = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                JPushMessageReceiver receiver = (JPushMessageReceiver) Class.forName(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                new Handler(Looper.getMainLooper()).post(() -> receiver.onMessage(app, message));
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                // not a JPush receiver
            }
        }
        return true;
    }
}
