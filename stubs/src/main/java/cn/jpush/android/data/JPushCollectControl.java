// Stand-in for the JPush SDK (see JPushInterface): which device data the SDK may collect.
package cn.jpush.android.data;

public final class JPushCollectControl {
    private JPushCollectControl() {}

    public static final class Builder {
        public Builder imei(boolean on) { return this; }
        public Builder imsi(boolean on) { return this; }
        public Builder mac(boolean on) { return this; }
        public Builder ssid(boolean on) { return this; }
        public Builder bssid(boolean on) { return this; }
        public Builder cell(boolean on) { return this; }
        public Builder wifi(boolean on) { return this; }
        public JPushCollectControl build() { return new JPushCollectControl(); }
    }
}
