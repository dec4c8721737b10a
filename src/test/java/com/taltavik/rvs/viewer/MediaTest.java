/*
 * Exercises Media against streamer 2002. Covers opening live, record-file and cloud streams,
 * decoding and raw reads, local recording, JPEG snapshots, record-file listing and deletion, cloud
 * listings and talkback. Replies come through main-looper callbacks: status strings go to got and
 * payload objects to data, and replies() idles the looper before each check. The helpers build on
 * one another. listFiles and cloudFiles supply the names that the stream and JPEG tests open,
 * created() waits until a stream has a description, and decodedY pulls one decoded frame.
 */
package com.taltavik.rvs.viewer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.taltavik.rvs.viewer.bean.CloudFileInfo;
import com.taltavik.rvs.viewer.bean.MediaDataDesc;
import com.taltavik.rvs.viewer.bean.RecordFileInfo;
import com.taltavik.rvs.viewer.codec.AudioType;
import com.taltavik.rvs.viewer.codec.VideoType;
import com.taltavik.rvs.viewer.constant.CloudResultCode;
import com.taltavik.rvs.viewer.constant.RvsJpegType;
import com.taltavik.rvs.viewer.constant.RvsRecordType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** What Media does, run from Viewer.init() on the stand-in streamer. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final long CID = 2002;
    /**
     * FROM and TO use the "yyyy-MM-dd HH:mm:ss" form and span a range wide enough to hold every
     * record file of the streamer.
     */
    private static final String FROM = "2000-01-01 00:00:00";
    private static final String TO = "2100-01-01 00:00:00";
    private final List<String> got = new ArrayList<>();
    /**
     * Holds payloads in arrival order. jpeg() relies on each request id being followed directly by
     * its bytes.
     */
    private final List<Object> data = new ArrayList<>();
    private final Viewer viewer = Viewer.getViewer();
    private Media media;

    @Before
    public void start() {
        viewer.init();
        media = viewer.getMedia();
        media.setMediaStreamStateCallback((id, state) -> got.add(id + ":" + state));
        // Listing replies record "id:total count" in got and put the file array in data. Deletion
        // replies record "id:true" or "id:false".
        media.setRecordFilesCallback((id, total, count, files) -> {
            got.add(id + ":" + total + " " + count);
            data.add(files);
        }, (id, ok) -> got.add(id + ":" + ok));
    }

    @After
    public void stop() {
        viewer.destroy();
    }

    private List<String> replies() {
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    /** A stream whose CREATED has arrived and whose description is fetched. */
    private long created(long streamId) {
        replies();
        assertNotNull(media.getStreamDesc(streamId));
        got.clear();
        return streamId;
    }

    /**
     * The Y buffer fits the largest stream, 640x480, and the U and V buffers fit its quarter-size
     * planes. size receives the frame's width and height, and a positive return means a frame was
     * produced. Stream 0 therefore yields 320*240 = 76800 Y bytes, and null means no frame.
     */
    private byte[] decodedY(long streamId, long decoderId) {
        byte[] y = new byte[640 * 480];
        int[] size = new int[2];
        int duration = media.getVideoDecodedData(streamId, decoderId, y, new byte[320 * 240], new byte[320 * 240], size);
        return duration > 0 ? Arrays.copyOf(y, size[0] * size[1]) : null;
    }

    /**
     * Both lists are cleared so that data.get(0) is this request's file array. That array is null
     * when the request fails, as with a bad start date.
     */
    private RecordFileInfo[] listFiles(int page, int count, String from, String to, RvsRecordType type) {
        got.clear();
        data.clear();
        media.requestStreamerRecordFiles(CID, 0, page, count, from, to, type);
        replies();
        return (RecordFileInfo[]) data.get(0);
    }

    @Test
    public void liveStreamOpensAndReportsCreated() {
        long stream = media.openLiveStream(CID, 0, 1, 0);
        // Stream index 5 does not exist, so the call returns 0 and no CREATED follows for it.
        assertEquals(0, media.openLiveStream(CID, 0, 5, 0));
        assertEquals(asList(stream + ":CREATED"), replies());
    }

    @Test
    public void recordFileAndCloudFileStreamsOpenByName() {
        String name = listFiles(0, 1, FROM, TO, RvsRecordType.ALL)[0].getFileName();
        String eid = cloudFiles(yesterday()).get(0).getEid();
        got.clear();
        long record = media.openRemoteRecordFileStream(CID, name);
        long cloud = media.openCloudRecordFileStream(CID, eid);
        // Names that match no file return 0 at once and post no state.
        assertEquals(0, media.openRemoteRecordFileStream(CID, "missing.mp4"));
        assertEquals(0, media.openCloudRecordFileStream(CID, "missing"));
        assertEquals(asList(record + ":CREATED", cloud + ":CREATED"), replies());
    }

    @Test
    public void closedStreamReportsClosedAndServesNothing() {
        long stream = created(media.openLiveStream(CID, 0, 0, 0));
        long decoder = media.initAVDecoder(AudioType.PCM16, 8000);
        media.closeStream(stream);
        assertEquals(asList(stream + ":CLOSED"), replies());
        assertNull(media.getStreamDesc(stream));
        // Once closed, the stream has no description, yields no decoded video and returns 0 audio
        // samples.
        assertNull(decodedY(stream, decoder));
        assertEquals(0, media.getAudioDecodedData(stream, decoder, new short[100]));
    }

    @Test
    public void streamDescriptionIsReadyOnceCreated() {
        long stream = media.openLiveStream(CID, 0, 1, 0);
        // Null until the CREATED reply has been run by the looper.
        assertNull(media.getStreamDesc(stream));
        replies();
        MediaDataDesc desc = media.getStreamDesc(stream);
        // Stream 1 describes 640x480 H264 video with 8000 Hz mono 16-bit PCM audio.
        assertEquals(asList(VideoType.H264, 640, 480, AudioType.PCM16, 8000, 1, 16), asList(desc.getVideoType(), desc.getVideoWidth(),
                desc.getVideoHeight(), desc.getAudioType(), desc.getSampRate(), desc.getChannel(), desc.getDepth()));
    }

    @Test
    public void decodedVideoMovesFromFrameToFrameUntilTheDecoderIsDestroyed() {
        long stream = created(media.openLiveStream(CID, 0, 0, 0));
        long decoder = media.initAVDecoder(AudioType.PCM16, 8000);
        byte[] first = decodedY(stream, decoder);
        assertEquals(320 * 240, first.length);
        // Two decodes in a row give different frames, so each call takes the next frame.
        assertFalse(Arrays.equals(first, decodedY(stream, decoder)));
        media.destoryAVDecoder(decoder);
        // After the decoder is destroyed, its id yields nothing.
        assertNull(decodedY(stream, decoder));
    }

    @Test
    public void decodedAudioIsATone() throws InterruptedException {
        long stream = created(media.openLiveStream(CID, 0, 0, 0));
        long decoder = media.initAVDecoder(AudioType.PCM16, 8000);
        // At 8000 Hz, 60 ms is about 480 samples, so the bound of 400 leaves slack for timing.
        Thread.sleep(60);
        short[] samples = new short[2048];
        int count = media.getAudioDecodedData(stream, decoder, samples);
        assertTrue(count >= 400);
        // Index 1 rather than 0 is checked, since a tone may start at zero.
        assertNotEquals(0, samples[1]);
        // 30 ms more gives about 240 samples, or 480 bytes in the byte form. Bytes 2 and 3 are the
        // second 16-bit sample.
        Thread.sleep(30);
        byte[] bytes = new byte[4096];
        int length = media.getAudioDecodedData(stream, decoder, bytes);
        assertTrue(length >= 400);
        assertNotEquals(0, bytes[2] | bytes[3]);
    }

    @Test
    public void rawVideoAndAudioInBothForms() throws InterruptedException {
        long stream = created(media.openLiveStream(CID, 0, 0, 0));
        // 320*240*3/2 = 115200 bytes, one full YUV 4:2:0 frame of stream 0. The buffered form
        // reports that length and the array form returns that many bytes.
        byte[] buffer = new byte[320 * 240 * 3 / 2];
        assertEquals(buffer.length, media.getVideoData(stream, buffer).getDataLength());
        assertEquals(buffer.length, media.getVideoData(stream).length);
        Thread.sleep(60);
        // 60 ms of 8000 Hz 16-bit mono is about 960 bytes, hence the bound of 800.
        assertTrue(media.getAudioData(stream, new byte[8000]).getDataLength() >= 800);
        Thread.sleep(30);
        assertTrue(media.getAudioData(stream).length >= 400);
        // An unknown stream id reports length 0.
        assertEquals(0, media.getVideoData(999, buffer).getDataLength());
    }

    @Test
    public void bufferedReadsOnTwoThreadsKeepTheirOwnLengths() throws InterruptedException {
        long stream = created(media.openLiveStream(CID, 0, 0, 0));
        long until = System.currentTimeMillis() + 500;
        // For 500 ms one thread reads the real stream while this thread reads unknown stream 999.
        // A non-zero length on 999 would mean one thread's length reached the other's result.
        Thread other = new Thread(() -> {
            while (System.currentTimeMillis() < until) {
                media.getVideoData(stream, new byte[10]);
                media.getAudioData(stream, new byte[2]);
            }
        });
        other.start();
        long wrong = 0;
        while (other.isAlive()) {
            wrong += media.getVideoData(999, new byte[10]).getDataLength() + media.getAudioData(999, new byte[2]).getDataLength();
        }
        assertEquals(0, wrong);
    }

    @Test
    public void pausedStreamServesNoneAndSeekMovesTheRecordStream() {
        long stream = created(media.openRemoteRecordFileStream(CID, listFiles(0, 1, FROM, TO, RvsRecordType.NORMAL)[0].getFileName()));
        long decoder = media.initAVDecoder(AudioType.PCM16, 8000);
        media.pauseStream(stream);
        // A paused stream yields no decoded frame.
        assertNull(decodedY(stream, decoder));
        media.resumeStream(stream);
        media.seekStream(stream, 0);
        byte[] start = decodedY(stream, decoder);
        media.seekStream(stream, 10);
        byte[] later = decodedY(stream, decoder);
        media.seekStream(stream, 0);
        // Seeking back to 0 gives the same frame as before, while seeking to 10 gives a different
        // one.
        assertTrue(Arrays.equals(start, decodedY(stream, decoder)));
        assertFalse(Arrays.equals(start, later));
    }

    @Test
    public void localRecordWritesTheFramesServedWhileItRuns() throws Exception {
        List<Object> states = new ArrayList<>();
        media.setLocalRecordStateCallback(states::add);
        long stream = created(media.openLiveStream(CID, 0, 0, 0));
        long decoder = media.initAVDecoder(AudioType.PCM16, 8000);
        File file = File.createTempFile("record", ".mp4");
        // Two frames are decoded while recording and one after it stops. Only the first two are
        // written: 2*115200 = 230400 bytes.
        assertTrue(media.startLocalRecord(stream, file.getPath()));
        decodedY(stream, decoder);
        decodedY(stream, decoder);
        assertTrue(media.stopLocalRecord(stream));
        decodedY(stream, decoder);
        // A second stop returns false because nothing is recording.
        assertFalse(media.stopLocalRecord(stream));
        replies();
        assertEquals(2 * 320 * 240 * 3 / 2, file.length());
        // The state callback runs on the looper and sees RECORDING, then STOPPED.
        assertEquals("[RECORDING, STOPPED]", states.toString());
    }

    private Bitmap jpeg(long reqId) {
        replies();
        // The callback adds the id and then the bytes, so the bytes sit at the index just after
        // the id.
        byte[] jpeg = (byte[]) data.get(data.indexOf(reqId) + 1);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void jpegOfLiveStreamAndOfRecordFile() {
        String name = listFiles(0, 1, FROM, TO, RvsRecordType.ALL)[0].getFileName();
        data.clear();
        long full = media.requestJpeg(CID, 0, 1, RvsJpegType.ORIGINAL, (id, jpeg) -> data.addAll(asList(id, jpeg)));
        // The original image of stream 1 is 640 wide, and the thumbnail of stream 0 is 120 high.
        // The JPEG of a record file is 320 wide.
        assertEquals(640, jpeg(full).getWidth());
        long thumb = media.requestJpeg(CID, 0, 0, RvsJpegType.THUMBNAIL, (id, jpeg) -> data.addAll(asList(id, jpeg)));
        assertEquals(120, jpeg(thumb).getHeight());
        long file = media.requestJpegFile(CID, name, (id, jpeg) -> data.addAll(asList(id, jpeg)));
        assertEquals(320, jpeg(file).getWidth());
        // A missing camera or file returns 0, so the null callback is never used.
        assertEquals(0, media.requestJpeg(CID, 1, 0, RvsJpegType.ORIGINAL, null));
        assertEquals(0, media.requestJpegFile(CID, "missing.mp4", null));
    }

    @Test
    public void recordFilesArePagedAndFilteredByType() {
        RecordFileInfo[] all = listFiles(0, 1000, FROM, TO, RvsRecordType.ALL);
        // The reply reads "id:total count", so index 1 is the total.
        String total = got.get(0).split("[: ]")[1];
        RecordFileInfo[] page = listFiles(1, 3, FROM, TO, RvsRecordType.ALL);
        // Pages are counted from 0, so page 1 of size 3 starts at file 3, all[3]. The total stays
        // the same for every page.
        assertTrue(got.get(0).endsWith(":" + total + " 3"));
        assertEquals(all[3].getFileName(), page[0].getFileName());
        // The ALARM filter returns only alarm files, and some but not all files are alarms.
        int alarms = listFiles(0, 1000, FROM, TO, RvsRecordType.ALARM).length;
        for (RecordFileInfo file : listFiles(0, 1000, FROM, TO, RvsRecordType.ALARM)) {
            assertEquals(RvsRecordType.ALARM.intValue(), file.getRecordType());
        }
        assertTrue(alarms > 0 && alarms < all.length);
        // A start date that cannot be parsed gives a null array and "0 0".
        assertNull(listFiles(0, 3, "yesterday", TO, RvsRecordType.ALL));
        assertTrue(got.get(0).endsWith(":0 0"));
    }

    @Test
    public void deleteRecordFileByNameAndByTime() {
        RecordFileInfo[] all = listFiles(0, 1000, FROM, TO, RvsRecordType.ALL);
        got.clear();
        long byName = media.removeRecordFileByName(CID, all[0].getFileName(), RvsRecordType.ALL);
        // Deleting the same name again answers false.
        long missing = media.removeRecordFileByName(CID, all[0].getFileName(), RvsRecordType.ALL);
        // The range from the start of all[1] to the start of all[2] removes both files, so a file
        // starting at the end bound is removed too. After also deleting all[0] by name, all[3]
        // comes first.
        long byTime = media.removeRecordFilesByTime(CID, 0, all[1].getStartTime(), all[2].getStartTime(), RvsRecordType.ALL);
        long badTime = media.removeRecordFilesByTime(CID, 0, "soon", TO, RvsRecordType.ALL);
        assertEquals(asList(byName + ":true", missing + ":false", byTime + ":true", badTime + ":false"), replies());
        assertEquals(all[3].getFileName(), listFiles(0, 1, FROM, TO, RvsRecordType.ALL)[0].getFileName());
    }

    private static String day(Calendar day) {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private static String yesterday() {
        Calendar day = Calendar.getInstance();
        // Calendar.add carries across month and year ends.
        day.add(Calendar.DAY_OF_MONTH, -1);
        return day(day);
    }

    private List<CloudFileInfo> cloudFiles(String day) {
        List<CloudFileInfo> files = new ArrayList<>();
        // Each call replaces the list callback. The result code goes to got, and a null file array
        // becomes an empty list.
        media.setCloudFileListCallback((id, cid, found, code) -> {
            got.add(code.toString());
            files.addAll(found == null ? new ArrayList<>() : asList(found));
        });
        media.requestCloudRecordFiles(CID, 0, 0, 1000, day, RvsRecordType.ALL);
        replies();
        return files;
    }

    @Test
    public void cloudCountPerDayAgreesWithTheCloudList() {
        List<Object> perDay = new ArrayList<>();
        media.setCloudFilePerdayCallback((id, cid, counts, days, startDay, code) -> perDay.addAll(asList(counts, startDay, code)));
        media.requestCloudFileCountPerDay(CID);
        replies();
        int[] counts = (int[]) perDay.get(0);
        Calendar day = Calendar.getInstance();
        // n counts end with today, so the first day is n-1 days back; for example 7 counts start
        // six days ago.
        day.add(Calendar.DAY_OF_MONTH, 1 - counts.length);
        assertEquals(day(day), perDay.get(1));
        for (int count : counts) {
            // Each day's count must equal the size of that day's cloud list.
            assertEquals(count, cloudFiles(day(day)).size());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(CloudResultCode.SUCCESS, perDay.get(2));
    }

    @Test
    public void cloudListAndIcon() {
        List<CloudFileInfo> files = cloudFiles(yesterday());
        assertTrue(files.get(0).getStartTime().startsWith(yesterday()));
        // An unparseable day returns no files and the FAILED code.
        assertTrue(cloudFiles("not a day").isEmpty());
        assertEquals("FAILED", got.get(got.size() - 1));
        media.setCloudFileIconCallback((cid, eid, icon) -> data.addAll(asList(eid, icon)));
        media.requestCloudFileIcon(CID, files.get(0).getEid());
        media.requestCloudFileIcon(CID, "missing");
        replies();
        byte[] icon = (byte[]) data.get(1);
        assertEquals(160, BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());
        // data holds [eid, icon, "missing", null]: an unknown eid still calls back, but with a
        // null icon.
        assertEquals(asList("missing", null), data.subList(2, 4));
    }

    @Test
    public void talkBackVideoAndAudio() {
        media.setRevStreamStateCallback((id, state) -> got.add(id + ":" + state));
        media.setRevVideoStreamProperty(new MediaDataDesc(VideoType.H264, 320, 240));
        long video = media.startRevVideoStream(CID);
        // A write channel is positive while its reverse stream runs and 0 after it stops.
        assertTrue(media.getVideoWriteChannel() > 0);
        media.writeRevVideoStreamData(new byte[1000]);
        media.stopRevVideoStream(video);
        media.setRevAudioStreamProperty(new MediaDataDesc(AudioType.PCM16, 8000, 1, 16));
        long audio = media.startRevAudioStream(CID);
        assertTrue(media.getAudioWriteChannel() > 0);
        media.writeRevAudioStreamData(new short[320], 320);
        media.stopRevAudioStream(audio);
        assertEquals(asList(0, 0), asList(media.getVideoWriteChannel(), media.getAudioWriteChannel()));
        // Each reverse stream reports CREATED and then CLOSED in order.
        assertEquals(asList(video + ":CREATED", video + ":CLOSED", audio + ":CREATED", audio + ":CLOSED"), replies());
    }
}
