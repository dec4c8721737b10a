package com.taltavik.rvs.viewer.constant;

/**
 * Security of the Wi-Fi network that a streamer joins.
 */
public enum RvsWifiEncryptType {
    NONE(0),
    WEP(1),
    WPA(2),
    WPA2(3);

    private final int value;

    RvsWifiEncryptType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
