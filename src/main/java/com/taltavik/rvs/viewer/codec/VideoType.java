package com.taltavik.rvs.viewer.codec;

/**
 * Video codecs, by the code that the native core uses for them.
 */
public enum VideoType {
    H264(1);

    private final int value;

    VideoType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
