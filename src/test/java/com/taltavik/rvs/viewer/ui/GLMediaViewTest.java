/*
 * Exercises GLMediaView end to end under Robolectric with the Viewer's streamer for cid 3003. Each
 * test initialises Viewer, builds a view whose link listener logs into got, and plays the GL
 * thread by calling the renderer's onSurfaceCreated and onDrawFrame itself. Callbacks arrive
 * through the main looper, so tests idle it before comparing got with the expected sequence;
 * showLive repeats idle and draw until "linked" appears. Two Robolectric shadows replace
 * AudioTrack's sample write, counting the samples, and GLES20.glClearColor, keeping its arguments.
 * After each test, stop closes the audio and then destroys Viewer.
 */
package com.taltavik.rvs.viewer.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.taltavik.rvs.viewer.Media;
import com.taltavik.rvs.viewer.Viewer;
import com.taltavik.rvs.viewer.bean.RvsCameraInfo;
import com.taltavik.rvs.viewer.bean.StreamerInfo;
import com.taltavik.rvs.viewer.constant.StreamerType;
import com.taltavik.rvs.viewer.exception.IllegalCameraIndexException;
import com.taltavik.rvs.viewer.exception.IllegalCidException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What the view does as an app runs it, on the stand-in streamer; the GL thread's part is played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLMediaViewTest.PlayedAudioTrack.class, GLMediaViewTest.ClearColourGLES20.class})
public class GLMediaViewTest {
    // The cid every test binds; its StreamerInfo comes from Viewer's StreamerInfoMgr, and cid 0 is
    // rejected, as badBindingsThrowOrReportFailure checks.
    private static final long CID = 3003;
    // Callbacks in arrival order as short strings such as "start", "linked" or "flash 0", so tests
    // compare whole sequences with asList.
    private final List<String> got = new ArrayList<>();
    private GLMediaView view;

    /** The device's audio output: counts the samples played. */
    @Implements(AudioTrack.class)
    public static class PlayedAudioTrack extends ShadowAudioTrack {
        /**
         * Static because each AudioTrack gets its own shadow, and volatile because the writes
         * happen off the test thread while tests poll the count between sleeps.
         */
        static volatile int samples;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Counts shorts, not bytes, and reports every one as written.
            samples += size;
            return size;
        }
    }

    /** The GPU: keeps the colour the view is cleared to. */
    @Implements(GLES20.class)
    public static class ClearColourGLES20 {
        /**
         * Holds the arguments of the latest glClearColor call; it stays null until a call is made.
         */
        static float[] clearColour;

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            clearColour = new float[]{red, green, blue, alpha};
        }
    }

    @Before
    public void start() {
        // Viewer is set up before the view is built, and stop destroys it only after closing the
        // view's audio.
        Viewer.getViewer().init();
        view = new GLMediaView(RuntimeEnvironment.getApplication());
        view.setOnLinkCameraStatusListener(new GLMediaView.LinkCameraStatusListener() {
            @Override
            public void startToLink() {
                got.add("start");
            }

            @Override
            public void linkSucces() {
                got.add("linked");
            }

            @Override
            public void linkFailed(String exception) {
                got.add("failed " + exception);
            }
        });
        // Done once here so any test can draw. Calling surfaceCreated on the holder is a separate
        // step that some tests take after bindCid.
        view.glMediaViewRender.onSurfaceCreated(null, null);
    }

    @After
    public void stop() {
        view.closeAudio();
        Viewer.getViewer().destroy();
    }

    /** Idles the main looper and draws until the renderer has drawn the bound stream. */
    private void showLive() throws InterruptedException {
        // Makes at most 300 passes of about 5 ms each. Each pass first runs the main looper, so a
        // posted linkSucces lands in got, then draws one frame. A timeout does not fail here; the
        // caller's assertions catch it.
        for (int i = 0; i < 300 && !got.contains("linked"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view.glMediaViewRender.onDrawFrame(null);
            Thread.sleep(5);
        }
        // Delivers whatever the last draw posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap capture() throws Exception {
        // Writes a capture of the current frame to a temporary .JPG file, requires takeCapture to
        // report success, and decodes the file into a Bitmap.
        File file = File.createTempFile("capture", ".JPG");
        assertTrue(view.takeCapture(file.getPath()));
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void boundCidShowsItsLiveVideo() throws Exception {
        // bindCid comes before surfaceCreated, and both come before the draws in showLive; the
        // listener then sees exactly start and linked.
        view.bindCid(CID, 0);
        view.surfaceCreated(view.getHolder());
        showLive();
        assertEquals(asList("start", "linked"), got);
        Bitmap frame = capture();
        // The capture is 320 wide, against 640 for the high-quality stream in
        // qualityReopensTheOtherStreamOfAnIpc. Its pixels at x 0 and x 160 differ, so a real frame
        // was captured rather than one flat colour.
        assertEquals(320, frame.getWidth());
        assertTrue(frame.getPixel(0, 0) != frame.getPixel(160, 0));
    }

    @Test
    public void badBindingsThrowOrReportFailure() {
        // A cid of 0 and a camera index of -1 throw at once. A StreamerInfo with no camera array
        // does not throw: linkFailed reports it instead, and it is already in got without any
        // looper idle.
        assertThrows(IllegalCidException.class, () -> view.bindCid(0, 0));
        assertThrows(IllegalCameraIndexException.class, () -> view.bindCid(CID, -1));
        view.bindCid(CID, 0, new StreamerInfo(null, StreamerType.PHONE));
        assertEquals(asList("failed camera is not online."), got);
        // On this view, whose link failed, each of these throws NullPointerException: a .png path,
        // empty paths, and an empty command with a null callback.
        assertThrows(NullPointerException.class, () -> view.takeCapture("capture.png"));
        assertThrows(NullPointerException.class, () -> view.takeCapture(""));
        assertThrows(NullPointerException.class, () -> view.startRecordVideo(""));
        assertThrows(NullPointerException.class, () -> view.sendUserCommand("", null));
    }

    @Test
    public void secondCameraIsSizedByTheStreamItOpens() {
        // Camera 0's info is repeated so that index 1 exists. The view takes its width, 320, from
        // the stream that camera opens, and starts at low quality.
        RvsCameraInfo camera = Viewer.getViewer().getStreamerInfoMgr().getStreamerInfo(CID).getCameraInfo()[0];
        view.bindCid(CID, 1, new StreamerInfo(new RvsCameraInfo[]{camera, camera}, StreamerType.PHONE));
        assertEquals(320, view.videoWidth);
        assertFalse(view.isHighQuality());
    }

    @Test
    public void backgroundColour() {
        // Components run from 0 to 255 and reach glClearColor divided by 255; for example, 51 /
        // 255 = 0.2. The colour is checked after one draw.
        view.setBackgroundColor(255, 0, 51, 255);
        view.glMediaViewRender.onDrawFrame(null);
        assertArrayEquals(new float[]{1f, 0f, 0.2f, 1f}, ClearColourGLES20.clearColour, 0.001f);
    }

    @Test
    public void audioPlaysAndMutes() throws Exception {
        view.bindCid(CID, 0);
        view.surfaceCreated(view.getHolder());
        view.openAudio(true);
        showLive();
        // Audio plays off the test thread, so this waits up to 100 × 10 ms for the first samples.
        for (int i = 0; i < 100 && PlayedAudioTrack.samples == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(view.isSoundOn());
        assertTrue(PlayedAudioTrack.samples > 0);
        // soundOff and soundOn toggle isSoundOn, but closeAudio leaves it false even straight
        // after soundOn.
        view.soundOff();
        assertFalse(view.isSoundOn());
        view.soundOn();
        view.closeAudio();
        assertFalse(view.isSoundOn());
    }

    @Test
    public void microphoneIsSentToTheStreamer() throws Exception {
        Media media = Viewer.getViewer().getMedia();
        // Logs each state of the talk-back stream, for example "rev CREATED" and then "rev
        // CLOSED".
        media.setRevStreamStateCallback((id, state) -> got.add("rev " + state));
        view.bindCid(CID, 0);
        view.surfaceCreated(view.getHolder());
        view.openAudio(false);
        showLive();
        view.startSendRevAudio();
        assertTrue(view.isSendRevAudio());
        // A positive id shows that a write channel was opened for the microphone data.
        assertTrue(media.getAudioWriteChannel() > 0);
        view.stopSendRevAudio();
        assertFalse(view.isSendRevAudio());
        shadowOf(Looper.getMainLooper()).idle();
        // Entries 0 and 1 hold start and linked from showLive, so the talk-back states are entries
        // 2 and 3; the looper is idled first so both are delivered.
        assertEquals(asList("rev CREATED", "rev CLOSED"), got.subList(2, 4));
    }

    @Test
    public void recordingGrowsTheFileWhileItRuns() throws Exception {
        view.bindCid(CID, 0);
        view.surfaceCreated(view.getHolder());
        showLive();
        File file = File.createTempFile("record", ".mp4");
        assertTrue(view.startRecordVideo(file.getPath()));
        assertTrue(view.isRecordingVideo());
        // Each draw while recording appends the same number of bytes, so two draws give exactly
        // twice the first. After stopRecordVideo, a further draw leaves the length at 2 * once.
        view.glMediaViewRender.onDrawFrame(null);
        long once = file.length();
        view.glMediaViewRender.onDrawFrame(null);
        assertTrue(once > 0 && file.length() == 2 * once);
        assertTrue(view.stopRecordVideo());
        assertFalse(view.isRecordingVideo());
        view.glMediaViewRender.onDrawFrame(null);
        assertEquals(2 * once, file.length());
    }

    @Test
    public void cameraCommandsReachTheirOwnCallbacks() {
        view.bindCid(CID, 0);
        // Each command gets its own callback. Once the looper runs, each reports status 0, in the
        // order of the calls.
        view.toggleCameraFlash(status -> got.add("flash " + status));
        view.switchFrontRearCamera(status -> got.add("switch " + status));
        view.flipCamera(status -> got.add("flip " + status));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("flash 0", "switch 0", "flip 0"), got);
    }

    @Test
    public void qualityChangesTheEncoderOfMostStreamers() {
        view.bindCid(CID, 0);
        // changeQulity(true) answers 0, marks the view high quality, and sets stream 0 of camera 0
        // to quality 50 in the StreamerInfoMgr.
        view.changeQulity(true, status -> got.add("quality " + status));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("quality 0"), got);
        assertTrue(view.isHighQuality());
        assertEquals(50, Viewer.getViewer().getStreamerInfoMgr().getStreamerInfo(CID).getCameraInfo()[0].getCameraStreams()[0].getQuality());
    }

    @Test
    public void qualityReopensTheOtherStreamOfAnIpc() throws Exception {
        StreamerInfo phone = Viewer.getViewer().getStreamerInfoMgr().getStreamerInfo(CID);
        // The registered camera info, marked as an IPC. For this type the quality change reopens
        // the link on the other stream, as the start/linked pair below shows.
        view.bindCid(CID, 0, new StreamerInfo(phone.getCameraInfo(), StreamerType.IPC));
        view.surfaceCreated(view.getHolder());
        view.openAudio(true);
        showLive();
        // Earlier callbacks are dropped so the check sees only the reopen: start, then the quality
        // answer, then linked.
        got.clear();
        view.changeQulity(true, status -> got.add("quality " + status));
        showLive();
        assertEquals(asList("start", "quality 0", "linked"), got);
        // The reopened stream captures 640 wide, against 320 before the change.
        assertEquals(640, capture().getWidth());
        // Audio opened before the switch keeps playing, so samples grow over 200 ms. Once
        // closeAudio returns, they stop growing over 300 ms.
        int played = PlayedAudioTrack.samples;
        Thread.sleep(200);
        assertTrue(view.isSoundOn() && PlayedAudioTrack.samples > played);
        view.closeAudio();
        played = PlayedAudioTrack.samples;
        Thread.sleep(300);
        assertEquals(played, PlayedAudioTrack.samples);
    }

    @Test
    public void userCommandGetsTheStreamersAnswer() {
        view.bindCid(CID, 0);
        // Returns true when sent; the answer, which is the command text sent back, arrives through
        // the main looper.
        assertTrue(view.sendUserCommand("light on", answer -> got.add(answer)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("light on"), got);
    }

    /** A swipe to the right, dispatched as the window dispatches it to the view in its layout. */
    private void fling(FrameLayout window) {
        // Down at (10, 10), move to (200, 12), up at (400, 14), 10 ms apart: a fast, almost
        // horizontal 390-pixel swipe to the right. Sending it through the parent lets the view
        // receive it at its laid-out position.
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 12, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 400, 14, 0));
    }

    @Test
    public void flingMovesTheCameraOnlyWhenEnabled() {
        view.bindCid(CID, 0);
        // The view fills a 500 by 500 FrameLayout, so all three touch points fall inside it.
        FrameLayout window = new FrameLayout(RuntimeEnvironment.getApplication());
        window.addView(view);
        int size = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        window.measure(size, size);
        window.layout(0, 0, 500, 500);
        // PTZ results come through the Viewer's command callback and are logged as "ptz <status>".
        Viewer.getViewer().getCommand().setCmdCallback((id, status) -> got.add("ptz " + status));
        // With gesture moves not enabled, the fling sends nothing. Once they are enabled, the same
        // fling gives one PTZ answer with status 0.
        fling(window);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        view.enableGestureMoveIPCamera(true);
        fling(window);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("ptz 0"), got);
    }

    @Test
    public void destroyedSurfaceClosesTheStreamAndStopsAudio() throws Exception {
        view.bindCid(CID, 0);
        view.surfaceCreated(view.getHolder());
        view.openAudio(true);
        showLive();
        // Destroying the surface drops the media's stream description for the view's live stream
        // id and turns sound off.
        view.surfaceDestroyed(view.getHolder());
        assertNull(Viewer.getViewer().getMedia().getStreamDesc(view.liveStreamId));
        assertFalse(view.isSoundOn());
    }
}
