package com.taltavik.rvs.jni;

/**
 * Java side of the native media layer: decoded frames of open streams and the write channels
 * that send the talk-back streams.
 */
public class NativeMedia {

    private static NativeMedia instance;

    private NativeMedia() {

    }

    public static NativeMedia getInstance() {
        if (instance == null) {
            instance = new NativeMedia();
        }
        return instance;
    }

    public  native int init();

    public  native int destroy();

    /**
     * Fills the I420 planes and size[0], size[1] (width, height) with the next decoded frame.
     */
    public  native int getYUVFrame(long streamerCID, long streamId, long decoderId, byte[] y, byte[] u, byte[] v, int[] size);

    public  native int getPcmFrame(long streamerCID, long streamId, long decoderId, byte[] pcm);

    public  native int getPcmFrame2(long streamerCID, long streamId, long decoderId, short[] pcm);

    public  native int videoOpenWritenChannel(int channelType, int cameraIndex, int videoType, int width, int height);

    public  native int videoWriteData(int channelId, byte[] data);

    public  native int videoCloseWritenChannel(int channelId);

    public  native int audioOpenWritenChannel(int channelType, int audioType, int sampleRate, int channels, int depth);

    public  native int audioWriteData(long streamerCID, int channelId, short[] data, int sizeInShort);

    public  native int audioCloseWritenChannel(int channelId);
}
