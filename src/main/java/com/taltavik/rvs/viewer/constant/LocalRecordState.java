package com.taltavik.rvs.viewer.constant;

/**
 * States of a local record; an unknown code reads as UNKNOWN.
 */
public enum LocalRecordState {
    RECORDING(0),
    STOPPED(1),
    UNKNOWN(-1);

    private final int value;

    LocalRecordState(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public static LocalRecordState valueOfInt(int value) {
        for (LocalRecordState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
