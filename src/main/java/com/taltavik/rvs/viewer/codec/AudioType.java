package com.taltavik.rvs.viewer.codec;

/**
 * Audio codecs, by the code that the native core uses for them.
 */
public enum AudioType {
    PCM16(1);

    private final int value;

    AudioType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
