/*
 * Wraps the native media, monitor and channel singletons into one viewer-side media API. Opening a
 * live, remote-record or cloud-record stream returns a stream id, and streamIdMap maps that id to
 * the streamer CID. Later read, decode, pause, seek and record calls use the map to pass both
 * values to native code. The class also pushes the app's own video and audio to a streamer through
 * write channels. Replies come back through CbpSys on four source pids and are routed to whichever
 * callback the app has set. init must succeed before any of this is used; destroy unregisters
 * first, then tears down in the reverse order of init.
 */
package com.taltavik.rvs.viewer;

import com.taltavik.cbp.CbpMessage;
import com.taltavik.cbp.CbpSys;
import com.taltavik.cbp.CbpSysCb;
import com.taltavik.rvs.jni.NativeChannel;
import com.taltavik.rvs.jni.NativeCommand;
import com.taltavik.rvs.jni.NativeMedia;
import com.taltavik.rvs.jni.NativeMonitor;
import com.taltavik.rvs.viewer.bean.CloudFileInfo;
import com.taltavik.rvs.viewer.bean.MediaDataDesc;
import com.taltavik.rvs.viewer.bean.ReadAudioInfo;
import com.taltavik.rvs.viewer.bean.ReadVideoInfo;
import com.taltavik.rvs.viewer.bean.RecordFileInfo;
import com.taltavik.rvs.viewer.bean.StreamInfo;
import com.taltavik.rvs.viewer.callback.CloudFileIconCallback;
import com.taltavik.rvs.viewer.callback.CloudFileListCallback;
import com.taltavik.rvs.viewer.callback.CloudFilePerdayCallback;
import com.taltavik.rvs.viewer.callback.LocalRecordStateCallback;
import com.taltavik.rvs.viewer.callback.MediaStreamStateCallback;
import com.taltavik.rvs.viewer.callback.RecordFileDeleteListener;
import com.taltavik.rvs.viewer.callback.RecordFileListCallback;
import com.taltavik.rvs.viewer.callback.RecvJpegListener;
import com.taltavik.rvs.viewer.callback.RevStreamStateCallback;
import com.taltavik.rvs.viewer.codec.AudioType;
import com.taltavik.rvs.viewer.constant.CloudResultCode;
import com.taltavik.rvs.viewer.constant.LocalRecordState;
import com.taltavik.rvs.viewer.constant.MediaStreamState;
import com.taltavik.rvs.viewer.constant.RvsJpegType;
import com.taltavik.rvs.viewer.constant.RvsRecordType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CbpSysCb so that init can register this instance and have onRecvMsg called for each
 * incoming message.
 */
public final class Media implements CbpSysCb {
    private static final String TAG = "Media";

    /**
     * The constructor is package-private, so only classes in this package create the instance, and
     * they must call init before use.
     */
    Media() {
    }

    /**
     * Write-channel ids for the pushed audio and video. A value of 0 means no channel is open: the
     * start methods close a channel only when the id is nonzero, and the stop methods reset it to
     * 0.
     */
    private int revAudioChannelid = 0;
    private int revVideoChannelid = 0;
    /**
     * Callbacks set by the public setters and read by the message handlers. A handler drops its
     * message when the matching callback is still null.
     */
    private MediaStreamStateCallback mediaStreamStateCallback;
    private LocalRecordStateCallback localRecordStateCallback;
    private RevStreamStateCallback revStreamStateCallback;

    private RecordFileListCallback recordFileListCallback;
    private RecordFileDeleteListener recordFileDeleteListener;

    private CloudFileListCallback cloudFileListCallback;
    private CloudFilePerdayCallback cloudFilePerdayCallback;
    private CloudFileIconCallback cloudFileIconCallback;


    /**
     * Formats stored by the set*StreamProperty methods and read by startRevAudioStream and
     * startRevVideoStream. They must be set before the start call, because start dereferences
     * them.
     */
    private MediaDataDesc revAudioFormat;
    private MediaDataDesc revVideoFormat;
    /**
     * Streamer CID recorded by startRevAudioStream and passed with every writeRevAudioStreamData
     * call.
     */
    private long revAudioCid;
    /**
     * Per-thread two-slot buffer that the native video read fills. Because each thread has its own
     * array, concurrent readers on different threads do not overwrite each other's timestamp and
     * length.
     */
    private ThreadLocal<long[]> jniVideoInfo = new ThreadLocal<long[]>() {
        protected long[] initialValue() {
            return new long[2];
        }
    };
    private ThreadLocal<long[]> jniAudioInfo = new ThreadLocal<long[]>() {
        protected long[] initialValue() {
            return new long[2];
        }
    };

    /**
     * Maps each stream id returned by an open call to its StreamInfo (streamer CID plus the last
     * fetched description). Entries are added by the open methods and removed by closeStream.
     * ConcurrentHashMap lets several threads access the map without external locking.
     */
    private Map<Long, StreamInfo> streamIdMap = new ConcurrentHashMap<>();
    /**
     * Per-thread result objects returned by getVideoData and getAudioData, reused on every call
     * from the same thread.
     */
    private ThreadLocal<ReadVideoInfo> readVideoInfo = new ThreadLocal<ReadVideoInfo>() {
        protected ReadVideoInfo initialValue() {
            return new ReadVideoInfo();
        }
    };
    private ThreadLocal<ReadAudioInfo> readAudioInfo = new ThreadLocal<ReadAudioInfo>() {
        protected ReadAudioInfo initialValue() {
            return new ReadAudioInfo();
        }
    };

    private NativeCommand nativeCommand = NativeCommand.getInstance();
    private NativeMonitor nativeMonitor = NativeMonitor.getInstance();
    private NativeMedia nativeMedia = NativeMedia.getInstance();
    private NativeChannel nativeChannel = NativeChannel.getInstance();

    /**
     * Runs media, then monitor, then channel init, and runs each step only if the previous one
     * returned 0. If any step fails, the remaining steps and the callback registration are skipped
     * and false is returned. Only a full success returns true.
     */
    boolean init() {
        boolean bRet = false;

        int ret = nativeMedia.init();

        //初始化monitor
        if (ret == 0) {
            ret = nativeMonitor.init();
        }

        if (ret == 0) {
            ret = nativeChannel.init();
        }

        if (ret == 0) {
            // source pids: 12 channel, 26 command, 28 old command, 13 monitor
            CbpSys.registerCallBack(12, this);
            CbpSys.registerCallBack(26, this);
            CbpSys.registerCallBack(28, this);
            CbpSys.registerCallBack(13, this);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Unregisters the four pids before destroying the native parts, so no message is dispatched
     * here during or after teardown.
     */
    void destroy() {
        CbpSys.unregisterCallBack(12, this);
        CbpSys.unregisterCallBack(26, this);
        CbpSys.unregisterCallBack(28, this);
        CbpSys.unregisterCallBack(13, this);
        nativeChannel.destroy();
        nativeMonitor.destroy();
        nativeMedia.destroy();
    }

    /**
     * The native monitor returns the stream id; note it takes micId before cameraIndex. If the id
     * is already in the map, only the CID is updated and any cached description is kept. Otherwise
     * a new StreamInfo is stored, so later per-stream calls can find the CID.
     */
    public long openLiveStream(long streamerCID, int cameraIndex, int streamId, int micId) {
        long streamid = nativeMonitor.startLiveStream(streamerCID, micId, cameraIndex, streamId);
        StreamInfo streamInfo = streamIdMap.get(streamid);
        if (streamInfo == null) {
            streamIdMap.put(streamid, new StreamInfo(streamerCID));
        } else {
            streamInfo.setAvscid(streamerCID);
        }
        return streamid;
    }

    /**
     * Same bookkeeping as openLiveStream, but the stream plays a recorded file on the streamer
     * named by fileName.
     */
    public long openRemoteRecordFileStream(long streamerCID, String fileName) {
        long streamid = nativeMonitor.startRecordStream(streamerCID, fileName);
        StreamInfo streamInfo = streamIdMap.get(streamid);
        if (streamInfo == null) {
            streamIdMap.put(streamid, new StreamInfo(streamerCID));
        } else {
            streamInfo.setAvscid(streamerCID);
        }
        return streamid;
    }

    /**
     * Same bookkeeping as openLiveStream, for a cloud recording identified by eid.
     */
    public long openCloudRecordFileStream(long streamerCID, String eid) {
        long streamid = nativeMonitor.startCloudStream(streamerCID, eid);
        StreamInfo streamInfo = streamIdMap.get(streamid);
        if (streamInfo == null) {
            streamIdMap.put(streamid, new StreamInfo(streamerCID));
        } else {
            streamInfo.setAvscid(streamerCID);
        }
        return streamid;
    }

    /**
     * The id must come from an open call and must not be closed yet. For an unmapped id the lookup
     * yields null and getAvscid throws NullPointerException. The CID is read before the entry is
     * removed, because stopStream needs it.
     */
    public void closeStream(long streamId) {
        StreamInfo streamInfo = streamIdMap.get(streamId);
        nativeMonitor.stopStream(streamInfo.getAvscid(), streamId);
        streamIdMap.remove(streamId);
    }

    public void setMediaStreamStateCallback(MediaStreamStateCallback callback) {
        mediaStreamStateCallback = callback;
    }

    public void setLocalRecordStateCallback(LocalRecordStateCallback callback) {
        localRecordStateCallback = callback;
    }

    public void setRevStreamStateCallback(RevStreamStateCallback callback) {
        revStreamStateCallback = callback;
    }

    /**
     * Creates a native decoder for the given audio type and sample rate. The returned id is what
     * the getVideoDecodedData and getAudioDecodedData overloads and destoryAVDecoder expect.
     */
    public long initAVDecoder(AudioType audioType, int audioSample) {
        return nativeMonitor.initAVDecoder(audioType.intValue(), audioSample);
    }

    public void destoryAVDecoder(long decoderId) {
        nativeMonitor.destroyAVDecoder(decoderId);
    }

    /**
     * Returns null for an unknown stream without calling native code. Otherwise it fetches the
     * description and caches it in the StreamInfo. startLocalRecord reads the width and height
     * from that cache, so this must have run for the stream first.
     */
    public MediaDataDesc getStreamDesc(long streamId) {
        MediaDataDesc desc;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        if (streamInfo == null) {
            return null;
        } else {
            desc = nativeMonitor.getMediaDes(streamInfo.getAvscid(), streamId);
            streamInfo.setDesc(desc);
            return desc;
        }
    }

    @Deprecated
    public byte[] getVideoData(long streamId) {
        return nativeMonitor.getVideoRaw(streamId);
    }

    public ReadVideoInfo getVideoData(long streamId, byte[] data){
        // The native call fills data and writes the timestamp into slot 0 and the length into slot
        // 1. The slots and the returned ReadVideoInfo are kept per thread, reused on every call
        // from that thread, so their values must be read before the next call there.
        long[] jniVideoInfo = this.jniVideoInfo.get();
        // The native read takes only the stream id, not the CID, so it works even for ids missing
        // from the map.
        nativeMonitor.getVideoRaw2(streamId,data,jniVideoInfo);
        readVideoInfo.get().setTimestamp(jniVideoInfo[0]);
        readVideoInfo.get().setDataLength(jniVideoInfo[1]);
        return readVideoInfo.get();
    }

    /**
     * Returns 0 for an unmapped stream without touching the buffers. Otherwise it returns the
     * native YUV result and passes null where the other overload passes its size array.
     */
    public int getVideoDecodedData(long streamId, long decoderId, byte[] y, byte[] u, byte[] v) {
        int ret = 0;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        if (streamInfo == null) {
            ret = 0;
        } else {
            ret = nativeMedia.getYUVFrame(streamInfo.getAvscid(), streamId, decoderId, y, u, v, null);
        }
        return ret;
    }

    /**
     * Like the overload above, but also hands size to the native call so it can report frame
     * dimensions alongside the planes.
     */
    public int getVideoDecodedData(long streamId, long decoderId, byte[] y, byte[] u, byte[] v, int[] size) {
        int ret = 0;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        if (streamInfo == null) {
            ret = 0;
        } else {
            ret = nativeMedia.getYUVFrame(streamInfo.getAvscid(), streamId, decoderId, y, u, v, size);
        }
        return ret;
    }

    public ReadAudioInfo getAudioData(long streamId, byte[] data){
        // Same layout as the video read: slot 0 holds the timestamp and slot 1 the data length.
        // The slots and the returned ReadAudioInfo are the calling thread's reused instances.
        long[] jniAudioInfo = this.jniAudioInfo.get();
        nativeMonitor.getAudioRaw2(streamId,data,jniAudioInfo);
        readAudioInfo.get().setTimestamp(jniAudioInfo[0]);
        readAudioInfo.get().setDataLength(jniAudioInfo[1]);

        return readAudioInfo.get();
    }

    @Deprecated
    public byte[] getAudioData(long streamId) {
        return nativeMonitor.getAudioRaw(streamId);
    }
    /**
     * Decodes into a byte PCM buffer and returns 0 when the stream is not mapped. The short[]
     * overload below uses getPcmFrame2 instead.
     */
    public int getAudioDecodedData(long streamId, long decoderId, byte[] audioData) {
        int ret = 0;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        if (streamInfo == null) {
            ret = 0;
        } else {
            ret = nativeMedia.getPcmFrame(streamInfo.getAvscid(), streamId, decoderId, audioData);
        }
        return ret;
    }

    public int getAudioDecodedData(long streamId, long decoderId, short[] audioData) {
        int ret = 0;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        if (streamInfo == null) {
            ret = 0;
        } else {
            ret = nativeMedia.getPcmFrame2(streamInfo.getAvscid(), streamId, decoderId, audioData);
        }
        return ret;
    }

    /**
     * Pause, resume and seek all share closeStream's precondition: the stream must still be
     * mapped, or the null lookup throws.
     */
    public void pauseStream(long streamId) {
        StreamInfo streamInfo = streamIdMap.get(streamId);
        nativeMonitor.pauseStream(streamInfo.getAvscid(), streamId);
    }

    public void resumeStream(long streamId) {
        StreamInfo streamInfo = streamIdMap.get(streamId);
        nativeMonitor.resumeStream(streamInfo.getAvscid(), streamId);
    }

    /**
     * playTime is passed unchanged to the native setPlayTime.
     */
    public void seekStream(long streamId, int playTime) {
        StreamInfo streamInfo = streamIdMap.get(streamId);
        nativeMonitor.setPlayTime(streamInfo.getAvscid(), streamId, playTime);
    }

    /**
     * Needs both a mapped stream and a description cached by getStreamDesc; without one, getDesc
     * returns nothing to read the size from. Returns true only when the native call returns 0.
     * Later state changes arrive as monitor message 5 to localRecordStateCallback.
     */
    public boolean startLocalRecord(long streamId, String fileName) {
        boolean bRet = false;
        int ret;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        ret = nativeMonitor.startLocalRecord(streamInfo.getAvscid(), streamId, fileName,
                streamInfo.getDesc().getVideoWidth(), streamInfo.getDesc().getVideoHeight());
        if (ret == 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns true only on a native result of 0. Like startLocalRecord, it requires the stream to
     * be mapped.
     */
    public boolean stopLocalRecord(long streamId) {
        boolean bRet = false;
        int ret;
        StreamInfo streamInfo = streamIdMap.get(streamId);
        ret = nativeMonitor.stopLocalRecord(streamInfo.getAvscid(), streamId);
        if (ret == 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * The listener is set on the shared native monitor singleton before each request, so whichever
     * listener was set last is the one installed. The native result is returned unchanged.
     */
    public long requestJpeg(long streamerCID, int cameraId, int streamId,RvsJpegType jpegType, RecvJpegListener recvListener) {
        nativeMonitor.setRecvJpegListener(recvListener);
        return nativeMonitor.getJpegLive(streamerCID, cameraId, streamId, jpegType.intValue());
    }

    /**
     * Same listener handling as requestJpeg, for a snapshot taken from a recorded file on the
     * streamer.
     */
    public long requestJpegFile(long streamerCID, String fileName, RecvJpegListener recvListener) {
        nativeMonitor.setRecvJpegListener(recvListener);
        return nativeMonitor.getJpegFile(streamerCID, fileName);
    }

    /**
     * List results for requestStreamerRecordFiles arrive as message 30, and delete results as
     * message 20, on either command pid 26 or 28.
     */
    public void setRecordFilesCallback(RecordFileListCallback fileListCallback, RecordFileDeleteListener fileDeleteListener) {
        recordFileListCallback = fileListCallback;
        recordFileDeleteListener = fileDeleteListener;
    }

    public long requestStreamerRecordFiles(long streamerCID, int camIndex, int pageIndex, int countPerPage,
                                           String beginTime, String endTime, RvsRecordType recordType) {
        // Forwards the query to native code and returns the native result. The file list itself is
        // delivered later through recordFileListCallback.
        return nativeCommand.searchRmtRecordFileList(streamerCID, camIndex, pageIndex, countPerPage, beginTime, endTime, recordType.intValue());
    }

    /**
     * Deletion outcome is reported asynchronously to recordFileDeleteListener as a pass/fail
     * boolean.
     */
    public long removeRecordFileByName(long streamerCID, String filename, RvsRecordType recordType) {
        return nativeCommand.delRmtRecordFileByName(streamerCID, filename, recordType.intValue());
    }

    public long removeRecordFilesByTime(long streamerCID, int camIndex, String beginTime, String endTime, RvsRecordType recordType) {
        return nativeCommand.delRmtRecordFileByTime(streamerCID, camIndex, beginTime, endTime, recordType.intValue());
    }

    public void setCloudFilePerdayCallback(CloudFilePerdayCallback cloudFilePerdayCallback) {
        this.cloudFilePerdayCallback = cloudFilePerdayCallback;
    }

    public void setCloudFileListCallback(CloudFileListCallback cloudFileListCallback) {
        this.cloudFileListCallback = cloudFileListCallback;
    }

    public void setCloudFileIconCallback(CloudFileIconCallback cloudFileIconCallback) {
        this.cloudFileIconCallback = cloudFileIconCallback;
    }

    /**
     * The counts arrive later as monitor message 4 and are handed to cloudFilePerdayCallback.
     */
    public long requestCloudFileCountPerDay(long streamerCID) {
        return nativeMonitor.getFileNumPerDay(streamerCID);
    }

    /**
     * The native search takes recordType before cameraId. Results arrive as monitor message 2 to
     * cloudFileListCallback.
     */
    public long requestCloudRecordFiles(long streamerCID, int cameraId, int pageIndex, int countPerPage, String day, RvsRecordType recordType) {
        return nativeMonitor.searchFileInfoList(streamerCID, recordType.intValue(), cameraId, pageIndex, countPerPage, day);
    }

    /**
     * The icon bytes arrive later as monitor message 3, together with the eid, at
     * cloudFileIconCallback.
     */
    public long requestCloudFileIcon(long streamerCID, String eid) {
        return nativeMonitor.getFileIcon(streamerCID, eid);
    }


    public void setRevVideoStreamProperty(MediaDataDesc videoFormat) {
        revVideoFormat = videoFormat;
    }

    /**
     * Writes into whatever channel id is current. Before startRevVideoStream that id is 0.
     */
    public void writeRevVideoStreamData(byte[] data) {
        nativeMedia.videoWriteData(revVideoChannelid, data);
    }

    /**
     * Closes any previously opened write channel first, so at most one is tracked. It then opens a
     * new channel from revVideoFormat's type, width and height, starts the push, and returns the
     * channel's push-start result.
     */
    public long startRevVideoStream(long streamerCID) {
        if (revVideoChannelid != 0) {
            nativeMedia.videoCloseWritenChannel(revVideoChannelid);
        }
        revVideoChannelid = nativeMedia.videoOpenWritenChannel(0, 0, revVideoFormat.getVideoType().intValue(),
                revVideoFormat.getVideoWidth(), revVideoFormat.getVideoHeight());
        return nativeChannel.pushVideoStart(streamerCID, 0, 0);
    }

    /**
     * Stops the push, closes the write channel and resets the id to 0, so the next start does not
     * try to close it again.
     */
    public void stopRevVideoStream(long streamId) {
        nativeChannel.pushVideoStop(streamId);
        nativeMedia.videoCloseWritenChannel(revVideoChannelid);
        revVideoChannelid = 0;
    }

    public void setRevAudioStreamProperty(MediaDataDesc audioFormat) {
        revAudioFormat = audioFormat;
    }

    /**
     * A null buffer or a size of 0 or less is dropped without a native call. The write uses the
     * CID and channel recorded by the last startRevAudioStream.
     */
    public void writeRevAudioStreamData(short[] audioData, int sizeInShort) {
        if (audioData != null && sizeInShort > 0) {
            nativeMedia.audioWriteData(revAudioCid, revAudioChannelid, audioData, sizeInShort);
        }
    }

    /**
     * Mirrors startRevVideoStream: it closes any open channel and opens one from the stored audio
     * type, sample rate, channel count and depth. It also records the CID for later writes.
     */
    public long startRevAudioStream(long streamerCID) {
        if (revAudioChannelid != 0) {
            nativeMedia.audioCloseWritenChannel(revAudioChannelid);
        }

        revAudioChannelid = nativeMedia.audioOpenWritenChannel(0, revAudioFormat.getAudioType().intValue(),
                revAudioFormat.getSampRate(), revAudioFormat.getChannel(), revAudioFormat.getDepth());
        revAudioCid = streamerCID;
        return nativeChannel.pushAudioStart(streamerCID, 0);
    }

    /**
     * Stops the audio push, closes the write channel and resets its id to 0.
     */
    public void stopRevAudioStream(long streamId) {
        nativeChannel.pushAudioStop(streamId);
        nativeMedia.audioCloseWritenChannel(revAudioChannelid);
        revAudioChannelid = 0;
    }

    /**
     * Returns 0 while no audio write channel is open; getVideoWriteChannel behaves the same way
     * for video.
     */
    public int getAudioWriteChannel() {
        return revAudioChannelid;
    }

    public int getVideoWriteChannel() {
        return revVideoChannelid;
    }


    /**
     * Dispatches on the source pid registered in init and always returns 0. Messages from any
     * other pid are ignored.
     */
    @Override
    public int onRecvMsg(CbpMessage uspMsg) {

        switch (uspMsg.getSrcPid()) {
            case 12:
                handleChannelMsg(uspMsg);
                break;
            case 13:
                handleMonitorMsg(uspMsg);
                break;
            case 26:
                handleCmdMsg(uspMsg);
                break;
            case 28:
                handleOldCmdMsg(uspMsg);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Message 0 reports the state of a pushed stream: the stream id is in field 1 and the state
     * code in field 0.
     */
    private void handleChannelMsg(CbpMessage uspMsg) {
        switch (uspMsg.getMsgID()) {
            case 0:
                if (revStreamStateCallback != null) {
                    long streamId = uspMsg.getXXLSIZE(1, 0);
                    MediaStreamState streamState = MediaStreamState.valueOfInt(uspMsg.getUI(0, -1));
                    revStreamStateCallback.onRevStreamState(streamId, streamState);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Monitor replies for pulled streams and cloud queries. For list, icon and per-day results the
     * message carries a native handle plus a count or length, and the native monitor turns these
     * into a Java array before the callback runs.
     */
    private void handleMonitorMsg(CbpMessage uspMsg) {
        switch (uspMsg.getMsgID()) {
            // Stream state for a pulled stream; here the stream id comes from handle field 3.
            case 1:
                if (mediaStreamStateCallback != null) {
                    long streamId = uspMsg.getHandle(3);
                    MediaStreamState streamState = MediaStreamState.valueOfInt(uspMsg.getUI(0, -1));
                    mediaStreamStateCallback.onMediaStreamState(streamId, streamState);
                }
                break;
            case 2:
                if (cloudFileListCallback != null) {
                    long requestID = uspMsg.getXXLSIZE(2, 0);
                    long streamerCID = uspMsg.getXXLSIZE(3, 0);
                    int fileCount = uspMsg.getUI(4, 0);
                    long handle = uspMsg.getHandle(5);
                    int code = uspMsg.getUI(12, 0);
                    CloudFileInfo[] fileInfo = nativeMonitor.getCloudFileArray(handle, fileCount);
                    cloudFileListCallback.onCloudFileList(requestID, streamerCID, fileInfo, CloudResultCode.valueOfInt(code));
                }
                break;
            case 3:
                if (cloudFileIconCallback != null) {
                    String eid = uspMsg.getStr(6);
                    long streamerCID = uspMsg.getXXLSIZE(3, 0);
                    int len = uspMsg.getUI(8, 0);
                    long handle = uspMsg.getHandle(7);
                    byte[] iconData = nativeMonitor.getCloudIconData(handle, len);
                    cloudFileIconCallback.onRecvCloudFileIcon(streamerCID, eid, iconData);
                }
                break;
            case 4:
                if (cloudFilePerdayCallback != null) {
                    long requestID = uspMsg.getXXLSIZE(2, 0);
                    long streamerCID = uspMsg.getXXLSIZE(3, 0);
                    // dayCount sizes the array read from the handle and is also passed to the
                    // callback. startDay in field 11 gives the first day the counts refer to.
                    int dayCount = uspMsg.getUI(9, 0);
                    long handle = uspMsg.getHandle(10);
                    int code = uspMsg.getUI(12, 0);
                    String startDay = uspMsg.getStr(11);
                    int[] countPerDay = nativeMonitor.getCloudFileCountPerdayArray(handle, dayCount);
                    cloudFilePerdayCallback.onCloudFilePerday(requestID, streamerCID, countPerDay, dayCount, startDay, CloudResultCode.valueOfInt(code));
                }
                break;
            // Local-record state is read from field 12, the same field that carries the result
            // code in messages 2 and 4.
            case 5:
                if (localRecordStateCallback != null) {
                    LocalRecordState state = LocalRecordState.valueOfInt(uspMsg.getUI(12, -1));
                    localRecordStateCallback.onLocalRecordState(state);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Command replies on pid 26. For deletes, a result code of 0 maps to true and anything else to
     * false.
     */
    private void handleCmdMsg(CbpMessage uspMsg) {
        switch (uspMsg.getMsgID()) {
            case 20:
                if (recordFileDeleteListener != null) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    int code = uspMsg.getUI(1, -1);
                    boolean bRet = (code == 0);
                    recordFileDeleteListener.onFileDeleteStatus(requestID, bRet);
                }
                break;
            case 30:
                if (recordFileListCallback != null) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    int ret = uspMsg.getUI(1, -1);
                    // On success, field 202 holds the total and field 203 this page's count, and
                    // only the page count of records is read from the handle. On failure the
                    // callback gets zeros and a null array, so it must accept null.
                    if (ret == 0) {
                        int totalCount = uspMsg.getUI(202, 0);
                        int currentCount = uspMsg.getUI(203, 0);
                        long handle = uspMsg.getHandle(200);
                        RecordFileInfo[] recordFiles = nativeCommand.getRecordFileByAddress(handle, currentCount);
                        recordFileListCallback.onRecordFileList(requestID, totalCount, currentCount, recordFiles);
                    } else {
                        recordFileListCallback.onRecordFileList(requestID, 0, 0, null);
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Replies on pid 28. Deletes are handled the same way as on pid 26, but list replies use a
     * different layout.
     */
    private void handleOldCmdMsg(CbpMessage uspMsg) {
        switch (uspMsg.getMsgID()) {
            case 20:
                if (recordFileDeleteListener != null) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    int code = uspMsg.getUI(1, -1);
                    boolean bRet = (code == 0);
                    recordFileDeleteListener.onFileDeleteStatus(requestID, bRet);
                }
                break;
            case 30://兼容旧的录像列表响应消息
                if (recordFileListCallback != null) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    int ret = uspMsg.getUI(1, -1);
                    // This layout has no total: field 202 is read as the page count, the total is
                    // reported as 0, and the records are read with getRecordFileByAddress2.
                    if (ret == 0) {
                        int currentCount = uspMsg.getUI(202, 0);
                        long handle = uspMsg.getHandle(200);
                        RecordFileInfo[] recordFiles = nativeCommand.getRecordFileByAddress2(handle, currentCount);
                        recordFileListCallback.onRecordFileList(requestID, 0, currentCount, recordFiles);
                    } else {
                        recordFileListCallback.onRecordFileList(requestID, 0, 0, null);
                    }

                }
                break;
            default:
                break;
        }
    }
}
