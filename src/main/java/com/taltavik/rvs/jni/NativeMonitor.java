/*
 * Holds one shared object declaring native media calls. These cover starting live, record and
 * cloud streams by streamer CID, and pausing, resuming, stopping and seeking them by session
 * index. They also cover raw audio and video fetches by stream id, JPEG and icon requests, file
 * listing, local MP4 recording, and a decoder init and destroy pair. The only Java logic is a
 * RecvJpegListener field, to which onJpegResponse hands JPEG bytes.
 */
package com.taltavik.rvs.jni;

import com.taltavik.rvs.viewer.bean.CloudFileInfo;
import com.taltavik.rvs.viewer.bean.MediaDataDesc;
import com.taltavik.rvs.viewer.callback.RecvJpegListener;

public class NativeMonitor {

    /**
     * Set lazily by getInstance. The constructor is private, so no other instance is made.
     */
    private static NativeMonitor instance;

    private RecvJpegListener recvJpegListener;

    private NativeMonitor() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NativeMonitor getInstance() {
        if (instance == null) {
            instance = new NativeMonitor();
        }
        return instance;
    }

    /**
     * Only stores the listener. Unlike the NativeCommand setter, it makes no native call, and null
     * makes onJpegResponse drop responses.
     */
    public void setRecvJpegListener(RecvJpegListener listener) {
        recvJpegListener = listener;
    }

    /**
     * Hands reqIndex and jpegData unchanged to the listener when one is set, and does nothing
     * otherwise.
     */
    private void onJpegResponse(long reqIndex, byte[] jpegData) {
        if (recvJpegListener != null) {
            recvJpegListener.onRecvJpeg(reqIndex, jpegData);
        }
    }

    public  native byte[] getAudioRaw(long streamId);

    public  native byte[] getVideoRaw(long streamId);

    /**
     * Variant of getVideoRaw that writes into caller-supplied arrays: frame bytes go into dataBuf,
     * and the timestamp and length go into timeAndLength.
     */
    public  native void getVideoRaw2(long streamId, byte[] dataBuf,long[] timeAndLength);

    /**
     * Has the same parameter list as getVideoRaw2, filling the caller-supplied arrays instead of
     * returning a new one.
     */
    public  native void getAudioRaw2(long streamId, byte[] dataBuf, long[] timeAndLength);

    public  native long getFileNumPerDay(long streamerCID);

    public  native CloudFileInfo[] getCloudFileArray(long handle, int count);

    public  native byte[] getCloudIconData(long handle, int len);

    public  native int[] getCloudFileCountPerdayArray(long handle, int dayCount);

    public native long getJpegFile(long streamerCID, String filename);

    public native long startCloudStream(long streamerCID, String filename);

    public native int pauseStream(long streamerCID, long sessionIndex);

    public native int resumeStream(long streamerCID, long sessionIndex);

    public native int stopStream(long streamerCID, long sessionIndex);

    public native int setPlayTime(long streamerCID, long sessionIndex, int playtime);

    public native long startRecordStream(long streamerCID, String filename);

    public native long startLiveStream(long streamerCID, int micId, int cameraIndex, int streamIndex);

    public native long getJpegLive(long streamerCID, int cameraId, int streamId, int jpegType);

    public  native int startLocalRecord(long streamerCID, long sessionIndex, String mp4Filename, int videoWidth, int videoHeight);

    public  native int stopLocalRecord(long streamerCID, long sessionIndex);

    public  native long searchFileInfoList(long streamerCID, int recordType, int cameraId, int pageIndex, int countPerPage, String day);

    public  native MediaDataDesc getMediaDes(long streamerCID, long sessionIdx);

    public  native int init();

    public  native int destroy();

    public  native long getFileIcon(long streamerCID, String filename);

    public  native long initAVDecoder(int audioType, int sampleRate);

    public  native int  destroyAVDecoder(long ptr);
}
