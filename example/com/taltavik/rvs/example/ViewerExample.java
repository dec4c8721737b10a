/*
 * Runs under Robolectric a test that starts the shared Viewer, places a LiveView bound to one
 * streamer cid in an activity, and then alternates idling the main looper with drawing a frame. It
 * stops when the link listener reports the first shown frame, or after 400 rounds. After that it
 * saves a JPEG capture, but only if a frame was shown, and releases the view before destroying the
 * viewer. LiveView stands in for the missing GL thread: it builds the renderer's GL state in its
 * constructor and lets the loop draw on demand.
 */
package com.taltavik.rvs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.taltavik.rvs.viewer.Viewer;
import com.taltavik.rvs.viewer.ui.GLMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * An app that shows a streamer's live video and saves a capture of it, run under Robolectric on
 * the stand-in streamer: mvn test -Dtest=ViewerExample -Dcid=1001
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample {

    /** Robolectric runs no GL thread, so the example draws frames for it through the view's renderer. */
    static class LiveView extends GLMediaView {
        LiveView(Context context) {
            super(context);
            // The renderer's onSurfaceCreated reads neither of its arguments, so nulls are enough
            // here.
            glMediaViewRender.onSurfaceCreated(null, null);
        }

        void drawFrame() {
            glMediaViewRender.onDrawFrame(null);
        }
    }

    @Test
    public void showLiveVideoAndSaveCapture() throws InterruptedException {
        // The cid comes from the system property and defaults to 1001; a non-numeric value makes
        // parseLong throw NumberFormatException.
        long cid = Long.parseLong(System.getProperty("cid", "1001"));
        Viewer viewer = Viewer.getViewer();
        System.out.println("viewer started: " + viewer.init());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveView view = new LiveView(activity);
        activity.setContentView(view);
        // A one-element array lets the anonymous listener change a flag that the loop reads,
        // because a captured local must be effectively final.
        final boolean[] linked = {false};
        view.setOnLinkCameraStatusListener(new GLMediaView.LinkCameraStatusListener() {
            @Override
            public void startToLink() {
                System.out.println("linking to streamer " + cid);
            }

            @Override
            public void linkSucces() {
                // This callback is posted through a Handler, so it runs only when the loop below
                // idles the main looper.
                linked[0] = true;
                System.out.println("live video shown");
            }

            @Override
            public void linkFailed(String exception) {
                System.out.println("link failed: " + exception);
            }
        });
        view.bindCid(cid, 0);
        view.surfaceCreated(view.getHolder());

        // At most 400 rounds, each sleeping 5 ms, so the wait lasts at least about 2 s before the
        // test gives up on the link.
        for (int frame = 0; frame < 400 && !linked[0]; frame++) {
            shadowOf(Looper.getMainLooper()).idle();
            view.drawFrame();
            Thread.sleep(5);
        }
        File capture = new File(System.getProperty("java.io.tmpdir"), "capture-" + cid + ".jpg");
        // The && short-circuits, so no capture is tried when the link never succeeded;
        // File.length() then reads 0 for the absent file.
        boolean saved = linked[0] && view.takeCapture(capture.getPath());
        System.out.println("capture saved: " + saved + ", " + capture.length() + " bytes at " + capture.getAbsolutePath());

        view.surfaceDestroyed(view.getHolder());
        viewer.destroy();
        System.out.println("viewer destroyed");
    }
}
