package com.taltavik.rvs.viewer.bean;

/**
 * One camera of a streamer, with the streams it serves from low to high quality.
 */
public class RvsCameraInfo {
    private RvsCameraStreamInfo[] cameraStreams;

    public RvsCameraInfo(RvsCameraStreamInfo[] cameraStreams) {
        this.cameraStreams = cameraStreams;
    }

    public RvsCameraStreamInfo[] getCameraStreams() {
        return cameraStreams;
    }
}
