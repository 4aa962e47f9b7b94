// Stand-in for the JPush SDK (see JPushInterface): a message the receiver callbacks read.
package cn.jpush.android.api;

public class CustomMessage {
    public String message;
    public String extra;
}
