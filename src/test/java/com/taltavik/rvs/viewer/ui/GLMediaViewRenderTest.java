/*
 * Drives GLMediaViewRender the way the GL thread would: onSurfaceCreated, then onSurfaceChanged,
 * then onDrawFrame. The YUV callback fills a fixed 64 by 32 I420 frame and counts its calls, and a
 * link listener counts successes. The tests check three things: the JPEG capture's colours, that
 * no frame is asked for until both a decoder size and a stream id are set, and that link success
 * comes once per stream id. The renderer is given a main-looper Handler, so the tests idle that
 * looper before reading the success count.
 */
package com.taltavik.rvs.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.rvs.viewer.Viewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The renderer driven as the GL thread drives it, with a known I420 frame: left half red, right half blue. */
@RunWith(RobolectricTestRunner.class)
public class GLMediaViewRenderTest {
    /**
     * The frame is 64 by 32, so each chroma plane is 32 by 16; the red/blue split falls at luma
     * column 32 and chroma column 16.
     */
    private static final int W = 64;
    private static final int H = 32;
    /**
     * Built in a field initialiser, so JUnit's fresh instance for each test gives every test its
     * own renderer.
     */
    private final GLMediaViewRender render = new GLMediaViewRender(RuntimeEnvironment.getApplication(), 0,
            Viewer.getViewer().getMedia(), new Handler(Looper.getMainLooper()));
    /**
     * Counts calls to the YUV callback; linked counts linkSucces calls.
     */
    private int asked;
    private int linked;

    @Before
    public void start() {
        // Fills the planes the renderer passes in and counts the call; the 40 it returns goes back
        // to the renderer unchanged.
        render.setYuvDataRender((y, u, v, wh) -> {
            asked++;
            for (int row = 0; row < H; row++) {
                // Luma row r spans y[64r, 64r+64). Its first 32 bytes get 76 and its last 32 get
                // 29, the full-range BT.601 luma of pure red and pure blue.
                Arrays.fill(y, row * W, row * W + W / 2, (byte) 76);
                Arrays.fill(y, row * W + W / 2, (row + 1) * W, (byte) 29);
            }
            for (int row = 0; row < H / 2; row++) {
                int half = W / 4;
                // Chroma row r spans u[32r, 32r+32) with its midpoint at 32r+16. Red takes U 85, V
                // 255 and blue takes U 255, V 107, so each half converts back to red or blue. For
                // example, chroma row 1 has u[32..48) = 85 and u[48..64) = 255.
                Arrays.fill(u, row * W / 2, row * W / 2 + half, (byte) 85);
                Arrays.fill(u, row * W / 2 + half, (row + 1) * W / 2, (byte) 255);
                Arrays.fill(v, row * W / 2, row * W / 2 + half, (byte) 255);
                Arrays.fill(v, row * W / 2 + half, (row + 1) * W / 2, (byte) 107);
            }
            wh[0] = W;
            wh[1] = H;
            return 40;
        });
        render.setOnLinkCameraStatusListener(new GLMediaView.LinkCameraStatusListener() {
            @Override
            public void startToLink() {
            }

            @Override
            public void linkSucces() {
                linked++;
            }

            @Override
            public void linkFailed(String exception) {
            }
        });
        // Called in the GL thread's order, created then changed, with null GL arguments. The 200
        // by 100 surface has the frame's 2:1 ratio but is larger.
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, 200, 100);
    }

    /**
     * Checks the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha. Each may differ
     * by at most 15, to absorb YUV-to-RGB rounding and JPEG loss; for example, Color.RED passes
     * with a red byte from 240 up. The failure message is the actual colour in hex.
     */
    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) < 16);
        }
    }

    @Test
    public void captureShowsTheLastFrameDrawn() throws Exception {
        // The decoder size and a stream id must both be set before a draw asks for a frame, as the
        // next test shows.
        render.setStreamDecoder(W, H);
        render.setLiveStreamId(7);
        render.onDrawFrame(null);
        File file = File.createTempFile("capture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the last drawn frame as a JPEG into out. Decoded back, it is 64 pixels wide:
            // the frame's size, not the 200-wide surface.
            render.rawByteArray2RGBABitmap2(out);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(W, bitmap.getWidth());
        // (16, 16) lies in the red half and (48, 16) in the blue half, both away from the edge at
        // x = 32 that JPEG blurs.
        assertColour(Color.RED, bitmap.getPixel(W / 4, H / 2));
        assertColour(Color.BLUE, bitmap.getPixel(3 * W / 4, H / 2));
    }

    @Test
    public void noFrameIsAskedForWithoutStreamOrPlanes() {
        render.setStreamDecoder(W, H);
        // With a decoder size but no stream id, this draw asks for nothing.
        render.onDrawFrame(null);
        render.setLiveStreamId(7);
        // clear() drops the planes but keeps stream id 7. Only setStreamDecoder is needed below
        // for the next draw to ask for exactly one frame.
        render.clear();
        render.onDrawFrame(null);
        assertEquals(0, asked);
        render.setStreamDecoder(W, H);
        render.onDrawFrame(null);
        assertEquals(1, asked);
    }

    @Test
    public void firstFrameOfEachStreamReportsLinkSuccessOnce() {
        render.setStreamDecoder(W, H);
        render.setLiveStreamId(7);
        // Two draws on stream 7 give one success, and the new id 8 gives a second, so the report
        // is made once per stream id, not once per draw.
        render.onDrawFrame(null);
        render.onDrawFrame(null);
        // The count rises only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, linked);
        render.setLiveStreamId(8);
        render.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, linked);
    }
}
