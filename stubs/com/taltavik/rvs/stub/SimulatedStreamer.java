/*
 * STAND-IN, not the product: the native core and the remote streamer (camera) and cloud behind it
 * are a closed library and a device that can't be had here. This model plays both under
 * Robolectric for the Shadow* classes beside it: one streamer per cid > 0 with one camera, a low
 * (320x240) and a high (640x480) stream, 8000 Hz mono PCM16 audio, an SD card and a cloud whose
 * record files it makes at start over the last days. Streams serve computed I420 frames (colour
 * bars that move one step a frame) and a 440 Hz tone in real time. Its video is sent uncompressed:
 * a raw video frame is the I420 picture itself. A local record is the I420 frames served while it
 * runs, written one after another. Replies are posted to the main looper, as from a network.
 */
package com.taltavik.rvs.stub;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.cbp.CbpMessage;
import com.taltavik.cbp.CbpSys;
import com.taltavik.rvs.viewer.bean.CloudFileInfo;
import com.taltavik.rvs.viewer.bean.MediaDataDesc;
import com.taltavik.rvs.viewer.bean.RecordFileInfo;
import com.taltavik.rvs.viewer.bean.RvsCameraInfo;
import com.taltavik.rvs.viewer.bean.RvsCameraStreamInfo;
import com.taltavik.rvs.viewer.bean.StreamerInfo;
import com.taltavik.rvs.viewer.codec.AudioType;
import com.taltavik.rvs.viewer.codec.VideoType;
import com.taltavik.rvs.viewer.constant.StreamerType;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SimulatedStreamer {
    static final int OK = 0;
    static final int WRONG_PARAMETER = 30002;
    static final int NO_FILES = 30005;
    static final int SAMPLE_RATE = 8000;
    static final int FRAME_MS = 40;
    static final int[][] STREAM_SIZES = {{320, 240}, {640, 480}};
    static final long SD_CARD_BYTES = 8L << 30;
    private static final int[] BAR_COLOURS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
    static final int DAYS = 3;
    static final int LIVE = 0, RECORD = 1, CLOUD = 2;

    /** A stream opened on a streamer: live, a record file or a cloud file. */
    static final class Stream {
        final long cid;
        final int kind;
        final int width;
        final int height;
        final int durationSec;
        boolean created;
        boolean paused;
        long frameNo;
        long audioStartMs = System.currentTimeMillis();
        long samplesServed;
        OutputStream record;

        Stream(long cid, int kind, int width, int height, int durationSec) {
            this.cid = cid;
            this.kind = kind;
            this.width = width;
            this.height = height;
            this.durationSec = durationSec;
        }
    }

    /** A record file on the SD card or in the cloud. */
    static final class RecordFile {
        final String name;
        final Date start;
        final Date end;
        final int type;

        RecordFile(String name, Date start, Date end, int type) {
            this.name = name;
            this.start = start;
            this.end = end;
            this.type = type;
        }

        long sizeInBytes() {
            return (end.getTime() - start.getTime()) / 1000 * 64 * 1024;
        }
    }

    private static final Map<Long, SimulatedStreamer> streamers = new HashMap<>();
    static final Map<Long, Stream> streams = new HashMap<>();
    static final Map<Long, Object> handles = new HashMap<>();
    static final Map<Long, Integer> decoders = new HashMap<>();
    static final Map<Integer, int[]> channels = new HashMap<>();
    static final Map<Long, Integer> pushes = new HashMap<>();
    private static long nextRequest, nextStream, nextDecoder, nextHandle;
    private static int nextChannel;

    final long cid;
    final List<RecordFile> sdFiles = new ArrayList<>();
    final List<RecordFile> cloudFiles = new ArrayList<>();
    final int[] streamQuality = {25, 50};
    final Date firstDay;
    String time;
    int timeZoneSec;
    int forceSync;
    String wifiSsid;
    int wifiType = -1;

    private SimulatedStreamer(long cid) {
        this.cid = cid;
        time = format(new Date(), "yyyy-MM-dd'T'HH:mm:ss");
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -(DAYS - 1));
        firstDay = day.getTime();
        long now = System.currentTimeMillis();
        for (int d = 0; d < DAYS; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            for (int hour = 0; hour < 24; hour++) {
                long start = day.getTimeInMillis() + hour * 3600_000L;
                if (start + 600_000L > now) {
                    break;
                }
                // a normal record every second hour, an alarm every fifth; the cloud keeps every third hour
                if (hour % 2 == 0) {
                    sdFiles.add(file("", start, 600, 1));
                }
                if (hour % 5 == 0) {
                    sdFiles.add(file("", start + 1800_000L, 60, 2));
                }
                if ((hour + d) % 3 == 0) {
                    cloudFiles.add(file("cloud-", start, 300, hour % 2 == 0 ? 1 : 2));
                }
            }
        }
    }

    private static RecordFile file(String prefix, long start, int seconds, int type) {
        Date begin = new Date(start);
        return new RecordFile(prefix + format(begin, "yyyyMMdd_HHmmss") + "_" + type + ".mp4", begin,
                new Date(start + seconds * 1000L), type);
    }

    static synchronized void reset() {
        for (Stream stream : streams.values()) {
            closeRecord(stream);
        }
        streamers.clear();
        streams.clear();
        handles.clear();
        decoders.clear();
        channels.clear();
        pushes.clear();
        nextRequest = nextStream = nextDecoder = nextHandle = 0;
        nextChannel = 0;
    }

    /** The streamer of a cid, or null for a cid that names none. */
    static synchronized SimulatedStreamer of(long cid) {
        if (cid <= 0) {
            return null;
        }
        SimulatedStreamer streamer = streamers.get(cid);
        if (streamer == null) {
            streamer = new SimulatedStreamer(cid);
            streamers.put(cid, streamer);
        }
        return streamer;
    }

    static synchronized long requestId() {
        return ++nextRequest;
    }

    static synchronized long decoderId(int sampleRate) {
        decoders.put(++nextDecoder, sampleRate);
        return nextDecoder;
    }

    static synchronized int channelId(int[] format) {
        channels.put(++nextChannel, format);
        return nextChannel;
    }

    static synchronized long pushId(int kind) {
        pushes.put(++nextStream, kind);
        return nextStream;
    }

    /** Keeps data until its getter takes it; 0 for no data. */
    static synchronized long handle(Object data) {
        if (data == null) {
            return 0;
        }
        handles.put(++nextHandle, data);
        return nextHandle;
    }

    static synchronized Object take(long handle) {
        return handles.remove(handle);
    }

    StreamerInfo info() {
        RvsCameraStreamInfo[] cameraStreams = new RvsCameraStreamInfo[STREAM_SIZES.length];
        for (int i = 0; i < cameraStreams.length; i++) {
            cameraStreams[i] = new RvsCameraStreamInfo(i, STREAM_SIZES[i][0], STREAM_SIZES[i][1], streamQuality[i]);
        }
        return new StreamerInfo(new RvsCameraInfo[]{new RvsCameraInfo(cameraStreams)}, StreamerType.PHONE);
    }

    static boolean validStream(int cameraIndex, int streamIndex) {
        return cameraIndex == 0 && streamIndex >= 0 && streamIndex < STREAM_SIZES.length;
    }

    RecordFile find(List<RecordFile> files, String name) {
        for (RecordFile file : files) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** Opens a stream and reports it CREATED on the monitor pid (13) once the reply arrives. */
    static synchronized long open(long cid, int kind, int width, int height, int durationSec) {
        final long id = ++nextStream;
        final Stream stream = new Stream(cid, kind, width, height, durationSec);
        streams.put(id, stream);
        post(() -> {
            synchronized (SimulatedStreamer.class) {
                stream.created = true;
                stream.audioStartMs = System.currentTimeMillis();
            }
            CbpSys.deliverMsg(streamState(id, 0));
        });
        return id;
    }

    static CbpMessage streamState(long streamId, int state) {
        CbpMessage msg = new CbpMessage(13, 1);
        msg.setUI(0, state);
        msg.setHandle(3, streamId);
        return msg;
    }

    /** The stream if it is open, created, and (when cid is given) opened on that cid. */
    static synchronized Stream stream(long cid, long streamId) {
        Stream stream = streams.get(streamId);
        if (stream == null || !stream.created || (cid != 0 && stream.cid != cid)) {
            return null;
        }
        return stream;
    }

    static MediaDataDesc desc(Stream stream) {
        return new MediaDataDesc(VideoType.H264, stream.width, stream.height, AudioType.PCM16, SAMPLE_RATE, 1, 16);
    }

    /** The next frame of a stream that is playing, as I420, written to its local record if any. */
    static synchronized byte[] nextFrame(Stream stream) {
        if (stream.paused) {
            return null;
        }
        byte[] frame = i420(stream.width, stream.height, stream.frameNo++);
        if (stream.record != null) {
            try {
                stream.record.write(frame);
            } catch (IOException e) {
                closeRecord(stream);
            }
        }
        return frame;
    }

    static synchronized void closeRecord(Stream stream) {
        if (stream.record != null) {
            try {
                stream.record.close();
            } catch (IOException ignored) {
                // the file is as complete as it got
            }
            stream.record = null;
        }
    }

    static synchronized boolean startRecord(Stream stream, String fileName) {
        try {
            closeRecord(stream);
            stream.record = new FileOutputStream(fileName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The tone samples that real time has made due since the last read, at most max. */
    static synchronized short[] nextSamples(Stream stream, int max) {
        if (stream.paused) {
            return new short[0];
        }
        long due = (System.currentTimeMillis() - stream.audioStartMs) * SAMPLE_RATE / 1000 - stream.samplesServed;
        int count = (int) Math.max(0, Math.min(due, max));
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (stream.samplesServed + i) / SAMPLE_RATE));
        }
        stream.samplesServed += count;
        return samples;
    }

    static synchronized void pause(Stream stream, boolean paused) {
        if (stream.paused && !paused) {
            stream.audioStartMs = System.currentTimeMillis() - stream.samplesServed * 1000 / SAMPLE_RATE;
        }
        stream.paused = paused;
    }

    static int rgb(int x, int width, long frameNo) {
        return BAR_COLOURS[(int) (((x + frameNo * 8) * BAR_COLOURS.length / width) % BAR_COLOURS.length)];
    }

    static byte[] i420(int width, int height, long frameNo) {
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        byte[] frame = new byte[width * height + 2 * chromaSize];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = rgb(x, width, frameNo);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                frame[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    int chroma = (y / 2) * chromaWidth + x / 2;
                    frame[width * height + chroma] = (byte) clamp(-0.1687 * r - 0.3313 * g + 0.5 * b + 128);
                    frame[width * height + chromaSize + chroma] = (byte) clamp(0.5 * r - 0.4187 * g - 0.0813 * b + 128);
                }
            }
        }
        return frame;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** A real JPEG of one frame of the bars. */
    static byte[] jpeg(int width, int height, long frameNo) {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xff000000 | rgb(i % width, width, frameNo);
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Files of one camera whose start lies in [begin, end] and whose type matches (0: all). */
    static List<RecordFile> select(List<RecordFile> files, Date begin, Date end, int type) {
        List<RecordFile> found = new ArrayList<>();
        for (RecordFile file : files) {
            if (!file.start.before(begin) && !file.start.after(end) && (type == 0 || type == file.type)) {
                found.add(file);
            }
        }
        return found;
    }

    static <T> List<T> page(List<T> items, int pageIndex, int countPerPage) {
        int from = Math.min(items.size(), pageIndex * countPerPage);
        return items.subList(from, Math.min(items.size(), from + countPerPage));
    }

    int removeAll(List<RecordFile> toRemove) {
        for (Iterator<RecordFile> it = sdFiles.iterator(); it.hasNext(); ) {
            if (toRemove.contains(it.next())) {
                it.remove();
            }
        }
        return toRemove.isEmpty() ? NO_FILES : OK;
    }

    long sdFreeBytes() {
        long used = 0;
        for (RecordFile file : sdFiles) {
            used += file.sizeInBytes();
        }
        return SD_CARD_BYTES - used;
    }

    static RecordFileInfo[] recordInfos(List<RecordFile> files) {
        RecordFileInfo[] infos = new RecordFileInfo[files.size()];
        for (int i = 0; i < infos.length; i++) {
            RecordFile file = files.get(i);
            infos[i] = new RecordFileInfo(file.name, format(file.start, "yyyy-MM-dd HH:mm:ss"), format(file.end, "yyyy-MM-dd HH:mm:ss"), file.type);
        }
        return infos;
    }

    static CloudFileInfo[] cloudInfos(List<RecordFile> files) {
        CloudFileInfo[] infos = new CloudFileInfo[files.size()];
        for (int i = 0; i < infos.length; i++) {
            RecordFile file = files.get(i);
            infos[i] = new CloudFileInfo(file.name, format(file.start, "yyyy-MM-dd HH:mm:ss"), format(file.end, "yyyy-MM-dd HH:mm:ss"));
        }
        return infos;
    }

    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The date, or null when text is not of the pattern. */
    static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    static void post(Runnable reply) {
        new Handler(Looper.getMainLooper()).post(reply);
    }

    /** Posts a message that carries a request id in field 0 and a status in field 1. */
    static void postStatus(int srcPid, int msgID, long requestId, int status) {
        CbpMessage msg = new CbpMessage(srcPid, msgID);
        msg.setXXLSIZE(0, requestId);
        msg.setUI(1, status);
        postMsg(msg);
    }

    static void postMsg(final CbpMessage msg) {
        post(() -> CbpSys.deliverMsg(msg));
    }
}
