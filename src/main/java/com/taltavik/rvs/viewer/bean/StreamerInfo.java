package com.taltavik.rvs.viewer.bean;

/**
 * A connected streamer: its cameras (null while they are not online) and its StreamerType.
 */
public class StreamerInfo {
    private RvsCameraInfo[] cameraInfo;
    private int streamerType;

    public StreamerInfo(RvsCameraInfo[] cameraInfo, int streamerType) {
        this.cameraInfo = cameraInfo;
        this.streamerType = streamerType;
    }

    public RvsCameraInfo[] getCameraInfo() {
        return cameraInfo;
    }

    public int getStreamerType() {
        return streamerType;
    }
}
