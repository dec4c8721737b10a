package com.taltavik.rvs.viewer.constant;

/**
 * How a camera's picture is flipped: mirrored, upside down, or both.
 */
public enum CameraRotateType {
    HORIZONTAL(1),
    VERTICAL(2),
    BOTH(3);

    private final int value;

    CameraRotateType(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
