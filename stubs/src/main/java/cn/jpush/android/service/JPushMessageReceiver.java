// Stand-in for the JPush SDK (see JPushInterface): the callbacks the app's receiver overrides.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.api.VoipDataMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    /**
     * onReceive does nothing in this stub, so broadcasts reach none of the callbacks below; in the
     * JPush SDK it routes them to these callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {}

    public void onRegister(Context context, String registrationId) {}
    public void onAliasOperatorResult(Context context, JPushMessage message) {}
    public void onMessage(Context context, CustomMessage message) {}
    public void onVoipMessage(Context context, VoipDataMessage message) {}
    public boolean isNeedShowNotification(Context context, NotificationMessage message, String source) { return true; }
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {}
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {}
    public void onCommandResult(Context context, CmdMessage message) {}
}
