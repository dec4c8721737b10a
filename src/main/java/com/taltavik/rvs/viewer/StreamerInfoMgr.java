package com.taltavik.rvs.viewer;

import com.taltavik.rvs.jni.NativeChannel;
import com.taltavik.rvs.viewer.bean.StreamerInfo;

/**
 * What the native core has learnt of each connected streamer.
 */
public final class StreamerInfoMgr {
    private NativeChannel nativeChannel = NativeChannel.getInstance();

    StreamerInfoMgr() {
    }

    public StreamerInfo getStreamerInfo(long cid) {
        return nativeChannel.getStreamerInfo(cid);
    }
}
