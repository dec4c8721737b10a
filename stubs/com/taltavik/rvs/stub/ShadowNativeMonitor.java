/*
 * STAND-IN, not the product: plays the closed native monitor layer under Robolectric. It opens
 * live, record-file and cloud-file streams on the simulated streamer (state on source 13), serves
 * their raw frames, descriptions and local records, answers JPEG requests through
 * NativeMonitor.onJpegResponse, and answers cloud requests through CbpSys from source 13.
 */
package com.taltavik.rvs.stub;


import com.taltavik.cbp.CbpMessage;
import com.taltavik.rvs.jni.NativeMonitor;
import com.taltavik.rvs.viewer.bean.CloudFileInfo;
import com.taltavik.rvs.viewer.bean.MediaDataDesc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Implements(NativeMonitor.class)
public class ShadowNativeMonitor {
    private static final int MONITOR = 13;

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected int destroy() {
        return 0;
    }

    /** Arguments as Media.openLiveStream passes them: the mic before the camera. */
    @Implementation
    protected long startLiveStream(long streamerCID, int micId, int cameraIndex, int streamIndex) {
        if (SimulatedStreamer.of(streamerCID) == null || !SimulatedStreamer.validStream(cameraIndex, streamIndex)) {
            return 0;
        }
        int[] size = SimulatedStreamer.STREAM_SIZES[streamIndex];
        return SimulatedStreamer.open(streamerCID, SimulatedStreamer.LIVE, size[0], size[1], 0);
    }

    @Implementation
    protected long startRecordStream(long streamerCID, String filename) {
        return openFile(streamerCID, filename, false);
    }

    @Implementation
    protected long startCloudStream(long streamerCID, String eid) {
        return openFile(streamerCID, eid, true);
    }

    /** Record and cloud files play as the low stream, for as long as they last. */
    private static long openFile(long cid, String name, boolean cloud) {
        SimulatedStreamer s = SimulatedStreamer.of(cid);
        SimulatedStreamer.RecordFile file;
        synchronized (SimulatedStreamer.class) {
            file = s == null ? null : s.find(cloud ? s.cloudFiles : s.sdFiles, name);
        }
        if (file == null) {
            return 0;
        }
        int[] size = SimulatedStreamer.STREAM_SIZES[0];
        int seconds = (int) ((file.end.getTime() - file.start.getTime()) / 1000);
        return SimulatedStreamer.open(cid, cloud ? SimulatedStreamer.CLOUD : SimulatedStreamer.RECORD, size[0], size[1], seconds);
    }

    @Implementation
    protected int stopStream(long streamerCID, long sessionIndex) {
        SimulatedStreamer.Stream stream;
        synchronized (SimulatedStreamer.class) {
            stream = SimulatedStreamer.streams.get(sessionIndex);
            if (stream == null || stream.cid != streamerCID) {
                return -1;
            }
            SimulatedStreamer.closeRecord(stream);
            SimulatedStreamer.streams.remove(sessionIndex);
        }
        SimulatedStreamer.postMsg(SimulatedStreamer.streamState(sessionIndex, 1));
        return 0;
    }

    @Implementation
    protected int pauseStream(long streamerCID, long sessionIndex) {
        return pause(streamerCID, sessionIndex, true);
    }

    @Implementation
    protected int resumeStream(long streamerCID, long sessionIndex) {
        return pause(streamerCID, sessionIndex, false);
    }

    private static int pause(long cid, long streamId, boolean paused) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(cid, streamId);
        if (stream == null) {
            return -1;
        }
        SimulatedStreamer.pause(stream, paused);
        return 0;
    }

    /** Seeks a record or cloud stream to playtime seconds from its start. */
    @Implementation
    protected int setPlayTime(long streamerCID, long sessionIndex, int playtime) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(streamerCID, sessionIndex);
        if (stream == null || stream.kind == SimulatedStreamer.LIVE || playtime < 0 || playtime >= stream.durationSec) {
            return -1;
        }
        synchronized (SimulatedStreamer.class) {
            stream.frameNo = playtime * 1000L / SimulatedStreamer.FRAME_MS;
        }
        return 0;
    }

    @Implementation
    protected MediaDataDesc getMediaDes(long streamerCID, long sessionIdx) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(streamerCID, sessionIdx);
        return stream == null ? null : SimulatedStreamer.desc(stream);
    }

    /** Raw video is the I420 frame itself; timeAndLength gets its timestamp and its length. */
    @Implementation
    protected void getVideoRaw2(long streamId, byte[] dataBuf, long[] timeAndLength) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(0, streamId);
        byte[] frame = stream == null ? null : SimulatedStreamer.nextFrame(stream);
        int length = frame == null ? 0 : Math.min(frame.length, dataBuf.length);
        if (length > 0) {
            System.arraycopy(frame, 0, dataBuf, 0, length);
            timeAndLength[0] = (stream.frameNo - 1) * SimulatedStreamer.FRAME_MS;
        }
        timeAndLength[1] = length;
    }

    @Implementation
    protected byte[] getVideoRaw(long streamId) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(0, streamId);
        return stream == null ? null : SimulatedStreamer.nextFrame(stream);
    }

    /** Raw audio is PCM16, little-endian; timeAndLength gets its timestamp and its length. */
    @Implementation
    protected void getAudioRaw2(long streamId, byte[] dataBuf, long[] timeAndLength) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(0, streamId);
        short[] samples = stream == null ? new short[0] : SimulatedStreamer.nextSamples(stream, dataBuf.length / 2);
        ShadowNativeMedia.toBytes(samples, dataBuf);
        if (stream != null) {
            timeAndLength[0] = (stream.samplesServed - samples.length) * 1000 / SimulatedStreamer.SAMPLE_RATE;
        }
        timeAndLength[1] = samples.length * 2;
    }

    @Implementation
    protected byte[] getAudioRaw(long streamId) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(0, streamId);
        short[] samples = stream == null ? new short[0] : SimulatedStreamer.nextSamples(stream, SimulatedStreamer.SAMPLE_RATE);
        if (samples.length == 0) {
            return null;
        }
        byte[] data = new byte[samples.length * 2];
        ShadowNativeMedia.toBytes(samples, data);
        return data;
    }

    /** Arguments as Media.startLocalRecord passes them: the size of the stream's description. */
    @Implementation
    protected int startLocalRecord(long streamerCID, long sessionIndex, String mp4Filename, int width, int height) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(streamerCID, sessionIndex);
        if (stream == null || width != stream.width || height != stream.height
                || mp4Filename == null || !SimulatedStreamer.startRecord(stream, mp4Filename)) {
            return -1;
        }
        postRecordState(0);
        return 0;
    }

    @Implementation
    protected int stopLocalRecord(long streamerCID, long sessionIndex) {
        SimulatedStreamer.Stream stream = SimulatedStreamer.stream(streamerCID, sessionIndex);
        synchronized (SimulatedStreamer.class) {
            if (stream == null || stream.record == null) {
                return -1;
            }
            SimulatedStreamer.closeRecord(stream);
        }
        postRecordState(1);
        return 0;
    }

    private static void postRecordState(int state) {
        CbpMessage msg = new CbpMessage(MONITOR, 5);
        msg.setUI(12, state);
        SimulatedStreamer.postMsg(msg);
    }

    /** Arguments as Media.requestJpeg passes them; a thumbnail is half the stream's size. */
    @Implementation
    protected long getJpegLive(long streamerCID, int cameraId, int streamId, int jpegType) {
        if (SimulatedStreamer.of(streamerCID) == null || !SimulatedStreamer.validStream(cameraId, streamId) || jpegType < 0 || jpegType > 1) {
            return 0;
        }
        int[] size = SimulatedStreamer.STREAM_SIZES[streamId];
        int scale = jpegType == 1 ? 2 : 1;
        return answerJpeg(SimulatedStreamer.jpeg(size[0] / scale, size[1] / scale, System.currentTimeMillis() / SimulatedStreamer.FRAME_MS));
    }

    /** The JPEG of a record file is its first frame. */
    @Implementation
    protected long getJpegFile(long streamerCID, String filename) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null || s.find(s.sdFiles, filename) == null) {
            return 0;
        }
        int[] size = SimulatedStreamer.STREAM_SIZES[0];
        return answerJpeg(SimulatedStreamer.jpeg(size[0], size[1], 0));
    }

    private static long answerJpeg(final byte[] jpeg) {
        final long id = SimulatedStreamer.requestId();
        SimulatedStreamer.post(() -> {
            try {
                Method method = NativeMonitor.class.getDeclaredMethod("onJpegResponse", long.class, byte[].class);
                method.setAccessible(true);
                method.invoke(NativeMonitor.getInstance(), id, jpeg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return id;
    }

    /** Cloud file counts for each of the last days, oldest first, as the cloud list holds them. */
    @Implementation
    protected long getFileNumPerDay(long streamerCID) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        CbpMessage msg = cloudReply(4, id, streamerCID, 0);
        Calendar day = Calendar.getInstance();
        day.setTime(s.firstDay);
        int[] countPerDay = new int[SimulatedStreamer.DAYS];
        synchronized (SimulatedStreamer.class) {
            for (int i = 0; i < countPerDay.length; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                String date = SimulatedStreamer.format(day.getTime(), "yyyy-MM-dd");
                for (SimulatedStreamer.RecordFile file : s.cloudFiles) {
                    if (SimulatedStreamer.format(file.start, "yyyy-MM-dd").equals(date)) {
                        countPerDay[i]++;
                    }
                }
            }
        }
        msg.setUI(9, countPerDay.length);
        msg.setHandle(10, SimulatedStreamer.handle(countPerDay));
        msg.setStr(11, SimulatedStreamer.format(s.firstDay, "yyyy-MM-dd"));
        SimulatedStreamer.postMsg(msg);
        return id;
    }

    private static CbpMessage cloudReply(int msgID, long requestId, long cid, int code) {
        CbpMessage msg = new CbpMessage(MONITOR, msgID);
        msg.setXXLSIZE(2, requestId);
        msg.setXXLSIZE(3, cid);
        msg.setUI(12, code);
        return msg;
    }

    @Implementation
    protected int[] getCloudFileCountPerdayArray(long handle, int dayCount) {
        Object counts = SimulatedStreamer.take(handle);
        return counts instanceof int[] ? Arrays.copyOf((int[]) counts, dayCount) : null;
    }

    /** Arguments as Media.requestCloudRecordFiles passes them; day is "yyyy-MM-dd", pages count from 0. */
    @Implementation
    protected long searchFileInfoList(long streamerCID, int recordType, int cameraId, int pageIndex, int countPerPage, String day) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        Date begin = SimulatedStreamer.parse(day, "yyyy-MM-dd");
        boolean valid = begin != null && cameraId == 0 && pageIndex >= 0 && countPerPage > 0;
        CbpMessage msg = cloudReply(2, id, streamerCID, valid ? 0 : 1);
        if (valid) {
            Calendar end = Calendar.getInstance();
            end.setTime(begin);
            end.add(Calendar.DAY_OF_MONTH, 1);
            end.add(Calendar.MILLISECOND, -1);
            synchronized (SimulatedStreamer.class) {
                List<SimulatedStreamer.RecordFile> page = SimulatedStreamer.page(
                        SimulatedStreamer.select(s.cloudFiles, begin, end.getTime(), recordType), pageIndex, countPerPage);
                msg.setUI(4, page.size());
                msg.setHandle(5, SimulatedStreamer.handle(SimulatedStreamer.cloudInfos(page)));
            }
        }
        SimulatedStreamer.postMsg(msg);
        return id;
    }

    @Implementation
    protected CloudFileInfo[] getCloudFileArray(long handle, int count) {
        Object files = SimulatedStreamer.take(handle);
        return files instanceof CloudFileInfo[] ? Arrays.copyOf((CloudFileInfo[]) files, count) : null;
    }

    /** The icon of a cloud file is a JPEG thumbnail of its first frame; none for an unknown eid. */
    @Implementation
    protected long getFileIcon(long streamerCID, String filename) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        CbpMessage msg = new CbpMessage(MONITOR, 3);
        msg.setStr(6, filename);
        msg.setXXLSIZE(3, streamerCID);
        if (s.find(s.cloudFiles, filename) != null) {
            byte[] icon = SimulatedStreamer.jpeg(160, 120, 0);
            msg.setUI(8, icon.length);
            msg.setHandle(7, SimulatedStreamer.handle(icon));
        }
        SimulatedStreamer.postMsg(msg);
        return id;
    }

    @Implementation
    protected byte[] getCloudIconData(long handle, int len) {
        Object icon = SimulatedStreamer.take(handle);
        return icon instanceof byte[] ? Arrays.copyOf((byte[]) icon, len) : null;
    }

    /** Arguments as Media.initAVDecoder passes them: the audio codec and its sample rate. */
    @Implementation
    protected long initAVDecoder(int audioType, int sampleRate) {
        return audioType == 1 && sampleRate > 0 ? SimulatedStreamer.decoderId(sampleRate) : 0;
    }

    @Implementation
    protected int destroyAVDecoder(long ptr) {
        synchronized (SimulatedStreamer.class) {
            return SimulatedStreamer.decoders.remove(ptr) == null ? -1 : 0;
        }
    }
}
