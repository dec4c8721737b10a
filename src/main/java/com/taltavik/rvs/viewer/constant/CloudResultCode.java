package com.taltavik.rvs.viewer.constant;

/**
 * Result of a cloud request; an unknown code reads as UNKNOWN.
 */
public enum CloudResultCode {
    SUCCESS(0),
    FAILED(1),
    UNKNOWN(-1);

    private final int value;

    CloudResultCode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public static CloudResultCode valueOfInt(int value) {
        for (CloudResultCode state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
