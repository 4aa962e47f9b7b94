// Stand-in for the JPush SDK (see JPushInterface): a message the receiver callbacks read.
package cn.jpush.android.api;

public class JPushMessage {
    public int errorCode;
    public String alias;
    public int sequence;
}
