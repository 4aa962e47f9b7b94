// Stand-in for the JPush SDK (see JPushInterface): a message the receiver callbacks read.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
    public String notificationExtras = "";
}
