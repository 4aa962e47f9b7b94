// Stand-in for the JPush SDK (see JPushInterface): a message the receiver callbacks read.
package cn.jpush.android.api;

public class VoipDataMessage {
    public String messageId;
    public String extraData;
}
