package com.taltavik.rvs.viewer.bean;

/**
 * Timestamp and length of the last raw video frame read into a caller's buffer.
 */
public class ReadVideoInfo {
    private long timestamp;
    private long dataLength;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }
}
