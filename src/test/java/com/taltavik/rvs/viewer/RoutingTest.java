/*
 * Hands messages to CbpSys.deliverMsg in the shape the native core produces and checks which
 * Command and Media callback each one reaches. The message's first constructor value and its id
 * pick the route, and its numbered UI, string, size and handle slots carry the values. Every
 * callback writes a tagged string into got, in delivery order. The tests read got without idling
 * the looper, because the deliverMsg calls shown reach the callbacks before the assertions.
 */
package com.taltavik.rvs.viewer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltavik.cbp.CbpMessage;
import com.taltavik.cbp.CbpSys;
import com.taltavik.rvs.viewer.callback.QueryCommandCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How replies of the native core, delivered through CbpSys, reach the callbacks of Command and Media. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private final List<String> got = new ArrayList<>();
    private final Viewer viewer = Viewer.getViewer();

    @Before
    public void start() {
        assertTrue(viewer.init());
        viewer.getCommand().setCmdCallback((id, status) -> got.add("status " + id + " " + status));
        viewer.getCommand().setQueryCmdCallback(new QueryCommandCallback() {
            @Override
            public void onReqStreamerTimeZone(long id, String time, int zone, int sync) {
                got.add("zone " + id + " " + time + " " + zone + " " + sync);
            }

            @Override
            public void onReqStreamerSDCardInfo(long id, long total, long free) {
                got.add("sd " + id + " " + total + " " + free);
            }

            @Override
            public void onReqStreamerWifiStatus(long id, int status) {
                got.add("wifi " + id + " " + status);
            }
        });
        Media media = viewer.getMedia();
        media.setMediaStreamStateCallback((id, state) -> got.add("stream " + id + " " + state));
        media.setLocalRecordStateCallback(state -> got.add("record " + state));
        media.setRevStreamStateCallback((id, state) -> got.add("rev " + id + " " + state));
        media.setRecordFilesCallback((id, total, count, files) -> got.add("files " + id + " " + total + " " + count + " " + files),
                (id, ok) -> got.add("deleted " + id + " " + ok));
    }

    @After
    public void stop() {
        viewer.destroy();
    }

    /**
     * Size slot 0 is set to 77 on every message, and every routed reply reports id 77. uiPairs are
     * key/value pairs, so an odd count would throw at i + 1.
     */
    private static CbpMessage msg(int pid, int id, int... uiPairs) {
        CbpMessage msg = new CbpMessage(pid, id);
        msg.setXXLSIZE(0, 77);
        for (int i = 0; i < uiPairs.length; i += 2) {
            msg.setUI(uiPairs[i], uiPairs[i + 1]);
        }
        return msg;
    }

    @Test
    public void commandRepliesOfBothCommandSourcesReachTheirCallbacksWithDefaults() {
        // UI 101 and 102 and string 100 fill the time-zone answer. Size 300 gives the SD total,
        // and the missing free value defaults to 0.
        CbpMessage zone = msg(26, 50, 101, 3600, 102, 1);
        zone.setStr(100, "2026-12-16T10:00:00");
        CbpSys.deliverMsg(zone);
        CbpMessage sd = msg(28, 90);
        sd.setXXLSIZE(300, 1000);
        CbpSys.deliverMsg(sd);
        // A wifi reply with no status defaults to -1.
        CbpSys.deliverMsg(msg(28, 120));
        CbpSys.deliverMsg(msg(26, 140, 1, 30002));
        // A status reply without UI 1 gives -1.
        CbpSys.deliverMsg(msg(28, 0));
        // Messages with id 55 or pid 99 reach no callback.
        CbpSys.deliverMsg(msg(26, 55, 1, 0));
        CbpSys.deliverMsg(msg(99, 0, 1, 0));
        // With the status callback cleared, a status reply is dropped and nothing throws.
        viewer.getCommand().setCmdCallback(null);
        CbpSys.deliverMsg(msg(26, 10, 1, 0));
        assertEquals(asList("zone 77 2026-12-16T10:00:00 3600 1", "sd 77 1000 0", "wifi 77 -1",
                "status 77 30002", "status 77 -1"), got);
    }

    @Test
    public void mediaRepliesRouteByMonitorChannelAndCommandSources() {
        CbpMessage state = msg(13, 1, 0, 0);
        // Handle slot 3 supplies the stream id, so the state is reported for stream 5.
        state.setHandle(3, 5);
        CbpSys.deliverMsg(state);
        // 42 is no known record state, so it reports UNKNOWN.
        CbpSys.deliverMsg(msg(13, 5, 12, 42));
        CbpMessage rev = msg(12, 0, 0, 1);
        // The reverse-stream id comes from size slot 1.
        rev.setXXLSIZE(1, 9);
        CbpSys.deliverMsg(rev);
        CbpSys.deliverMsg(msg(26, 20, 1, 0));
        // Any non-zero status makes the deletion answer false.
        CbpSys.deliverMsg(msg(28, 20, 1, 30005));
        // An error status gives 0 total and 0 count, whatever UI 202 holds. With status 0, UI 202
        // supplies the count of 3, and the total stays 0 even with UI 203 set. No file array is
        // attached, so files is null.
        CbpSys.deliverMsg(msg(26, 30, 1, 30002, 202, 4));
        CbpSys.deliverMsg(msg(28, 30, 1, 0, 202, 3, 203, 9));
        // A monitor-channel message with id 99 routes nowhere.
        CbpSys.deliverMsg(msg(13, 99));
        assertEquals(asList("stream 5 CREATED", "record UNKNOWN", "rev 9 CLOSED", "deleted 77 true", "deleted 77 false",
                "files 77 0 0 null", "files 77 0 3 null"), got);
    }

    @Test
    public void destroyStopsRoutingRepliesOfTheCore() {
        long before = viewer.getCommand().switchCamColorMode(3);
        shadowOf(Looper.getMainLooper()).idle();
        // This second request is still pending when destroy() runs, so its answer never arrives. A
        // message delivered afterwards reaches no callback either.
        viewer.getCommand().switchCamColorMode(3);
        viewer.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        CbpSys.deliverMsg(msg(26, 0));
        assertEquals(asList("status " + before + " 0"), got);
    }
}
