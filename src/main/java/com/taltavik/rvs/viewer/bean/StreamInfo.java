package com.taltavik.rvs.viewer.bean;

/**
 * What Media keeps per open stream: the streamer that serves it and its last fetched description.
 */
public class StreamInfo {
    private long avscid;
    private MediaDataDesc desc;

    public StreamInfo(long avscid) {
        this.avscid = avscid;
    }

    public long getAvscid() {
        return avscid;
    }

    public void setAvscid(long avscid) {
        this.avscid = avscid;
    }

    public MediaDataDesc getDesc() {
        return desc;
    }

    public void setDesc(MediaDataDesc desc) {
        this.desc = desc;
    }
}
