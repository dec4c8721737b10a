package com.taltavik.rvs.viewer.constant;

/**
 * Size of a requested JPEG: the stream's own size, or a thumbnail of half of it.
 */
public enum RvsJpegType {
    ORIGINAL(0),
    THUMBNAIL(1);

    private final int value;

    RvsJpegType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
