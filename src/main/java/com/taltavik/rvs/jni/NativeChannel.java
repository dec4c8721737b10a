package com.taltavik.rvs.jni;

import com.taltavik.rvs.viewer.bean.StreamerInfo;

/**
 * Java side of the native channel layer: the push streams that carry talk-back to a streamer,
 * and what the core knows of each connected streamer.
 */
public class NativeChannel {

    private static NativeChannel instance;

    private NativeChannel() {

    }

    public static NativeChannel getInstance() {
        if (instance == null) {
            instance = new NativeChannel();
        }
        return instance;
    }

    public  native int init();

    public  native int destroy();

    public  native long pushVideoStart(long streamerCID, int cameraIndex, int streamIndex);

    public  native int pushVideoStop(long pushId);

    public  native long pushAudioStart(long streamerCID, int micIndex);

    public  native int pushAudioStop(long pushId);

    public  native StreamerInfo getStreamerInfo(long streamerCID);
}
