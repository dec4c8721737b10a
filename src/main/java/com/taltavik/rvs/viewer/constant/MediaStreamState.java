package com.taltavik.rvs.viewer.constant;

/**
 * States that the native core reports for a stream; an unknown code reads as UNKNOWN.
 */
public enum MediaStreamState {
    CREATED(0),
    CLOSED(1),
    UNKNOWN(-1);

    private final int value;

    MediaStreamState(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public static MediaStreamState valueOfInt(int value) {
        for (MediaStreamState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
