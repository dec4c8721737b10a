package com.taltavik.rvs.viewer.constant;

/**
 * Record files by what made the streamer record them; ALL matches every type.
 */
public enum RvsRecordType {
    ALL(0),
    NORMAL(1),
    ALARM(2);

    private final int value;

    RvsRecordType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
