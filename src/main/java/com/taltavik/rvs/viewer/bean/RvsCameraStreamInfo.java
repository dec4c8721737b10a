/*
 * Immutable record of one camera stream: its index, width, height and quality number, all set once
 * by the constructor and only read back through getters.
 */
package com.taltavik.rvs.viewer.bean;

/**
 * One stream of a camera: its index, picture size and encoder quality.
 */
public class RvsCameraStreamInfo {
    private int streamIndex;
    private int width;
    private int height;
    private int quality;

    public RvsCameraStreamInfo(int streamIndex, int width, int height, int quality) {
        this.streamIndex = streamIndex;
        this.width = width;
        this.height = height;
        this.quality = quality;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getQuality() {
        return quality;
    }
}
