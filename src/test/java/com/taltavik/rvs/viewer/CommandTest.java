/*
 * Runs Command requests against streamer 1001 after Viewer.init() and checks the replies. Each
 * request returns an id, and the streamer answers later through callbacks posted to the main
 * looper. The callbacks set in start() turn every answer into a string in got, either "id:status"
 * or "id:payload". replies() runs the queued callbacks, so each assertion sees the answers in the
 * order they arrived. The streamer-info tests also read the Viewer's StreamerInfo manager, which
 * reflects changes that commands have made.
 */
package com.taltavik.rvs.viewer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltavik.rvs.viewer.bean.RvsCameraStreamInfo;
import com.taltavik.rvs.viewer.bean.StreamerInfo;
import com.taltavik.rvs.viewer.callback.QueryCommandCallback;
import com.taltavik.rvs.viewer.constant.CameraRotateType;
import com.taltavik.rvs.viewer.constant.RvsWifiEncryptType;
import com.taltavik.rvs.viewer.constant.StreamerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What Command and the streamer info do, run from Viewer.init() on the stand-in streamer. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    /**
     * The streamer every test addresses. Id 0 stands for no streamer: getStreamerInfo(0) returns
     * null, and a command sent to 0 returns 0 instead of a request id.
     */
    private static final long CID = 1001;
    /**
     * Shared by both callbacks, so the tests can assert the relative order of status and query
     * answers.
     */
    private final List<String> got = new ArrayList<>();
    private final Viewer viewer = Viewer.getViewer();
    private Command command;

    @Before
    public void start() {
        // Runs before each test and is paired with destroy() in stop(). The first test calls
        // init() a second time and expects true again.
        viewer.init();
        command = viewer.getCommand();
        command.setCmdCallback((id, status) -> got.add(id + ":" + status));
        // Wifi answers use the same "id:value" shape as status answers, so only the request id
        // tells them apart.
        command.setQueryCmdCallback(new QueryCommandCallback() {
            @Override
            public void onReqStreamerTimeZone(long id, String time, int zone, int sync) {
                got.add(id + ":" + time + " " + zone + " " + sync);
            }

            @Override
            public void onReqStreamerSDCardInfo(long id, long total, long free) {
                got.add(id + ":" + total + " " + free);
            }

            @Override
            public void onReqStreamerWifiStatus(long id, int status) {
                got.add(id + ":" + status);
            }
        });
    }

    @After
    public void stop() {
        viewer.destroy();
    }

    /**
     * Idling the Robolectric main looper runs every posted reply callback. Without it got would
     * still be empty. Returns the live list, not a copy.
     */
    private List<String> replies() {
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    /** A valid and a bad request: 0 answers the first, 30002 (wrong parameter) the second. */
    private void assertStatus(long ok, long bad) {
        // Both ids must be real request ids (0 means nothing was sent) and must differ, or the
        // ordered comparison below could pass by accident.
        assertTrue(ok > 0 && bad > 0 && ok != bad);
        assertEquals(asList(ok + ":0", bad + ":30002"), replies());
    }

    @Test
    public void initStartsTheCoreAndStreamerInfoTellsCamerasAndStreams() {
        // Stream 0 is 320x240 at quality 25 and stream 1 is 640x480 at quality 50. Both belong to
        // camera 0 of a PHONE streamer.
        assertTrue(viewer.init());
        StreamerInfo info = viewer.getStreamerInfoMgr().getStreamerInfo(CID);
        RvsCameraStreamInfo[] streams = info.getCameraInfo()[0].getCameraStreams();
        assertEquals(StreamerType.PHONE, info.getStreamerType());
        assertEquals(asList(0, 320, 240, 25, 1, 640, 480, 50), asList(streams[0].getStreamIndex(), streams[0].getWidth(),
                streams[0].getHeight(), streams[0].getQuality(), streams[1].getStreamIndex(), streams[1].getWidth(),
                streams[1].getHeight(), streams[1].getQuality()));
        assertNull(viewer.getStreamerInfoMgr().getStreamerInfo(0));
    }

    @Test
    public void changeLoginUserPassword() {
        // An empty user name is rejected with 30002.
        assertStatus(command.changeStreamerLoginUserPwd(CID, "admin", "secret"), command.changeStreamerLoginUserPwd(CID, "", "secret"));
        assertEquals(0, command.changeStreamerLoginUserPwd(0, "admin", "secret"));
    }

    @Test
    public void changeEncoderQualityShowsInStreamerInfo() {
        // Only streams 0 and 1 exist, so index 2 is rejected. The accepted call's last argument,
        // 80, replaces stream 1's quality of 50 in the streamer info.
        assertStatus(command.changeStreamerEncoderQulity(CID, 0, 1, 768, 25, 30, 80), command.changeStreamerEncoderQulity(CID, 0, 2, 768, 25, 30, 80));
        assertEquals(80, viewer.getStreamerInfoMgr().getStreamerInfo(CID).getCameraInfo()[0].getCameraStreams()[1].getQuality());
    }

    @Test
    public void forceIFrame() {
        // Swapping the two index arguments from (0, 1) to (1, 0) gives 30002.
        assertStatus(command.forceIFrame(CID, 0, 1), command.forceIFrame(CID, 1, 0));
    }

    @Test
    public void rotateCamera() {
        // Camera 3 is rejected whatever the rotate type.
        assertStatus(command.cameraRotate(CID, 0, CameraRotateType.BOTH), command.cameraRotate(CID, 3, CameraRotateType.VERTICAL));
    }

    @Test
    public void switchTorch() {
        // Torch value 1 is accepted and 2 is rejected.
        assertStatus(command.switchTorch(CID, 1), command.switchTorch(CID, 2));
    }

    @Test
    public void switchFrontRearCameraAndColourMode() {
        // These two commands take no parameter, so there is no bad case. Each answers 0 in the
        // order sent.
        long camera = command.switchFrontRearCamemar(CID);
        long colour = command.switchCamColorMode(CID);
        assertEquals(asList(camera + ":0", colour + ":0"), replies());
    }

    @Test
    public void ptzOrMove() {
        // 7 is not a valid move-control kind, so the same move with 7 in place of PTZMOVECTRL_MOVE
        // is rejected.
        assertStatus(command.ctrlPTZorMove(CID, 0, Command.PTZMOVECTRL_MOVE, 10, 0, 0), command.ctrlPTZorMove(CID, 0, 7, 10, 0, 0));
    }

    @Test
    public void timeZoneQueryAnswersWhatWasSet() {
        // A time string the streamer cannot parse is rejected and sets nothing. The query then
        // returns the valid time and offset, with the sync flag true shown as 1.
        long bad = command.setStreamerTimeZone(CID, "yesterday", 3600, true);
        long set = command.setStreamerTimeZone(CID, "2026-12-16T08:30:00", -18000, true);
        long query = command.reqStreamerTimeZone(CID);
        assertEquals(asList(bad + ":30002", set + ":0", query + ":2026-12-16T08:30:00 -18000 1"), replies());
    }

    @Test
    public void sdCardQueryCountsRecordFilesUntilFormatted() {
        long before = command.reqStreamerSDCardInfo(CID);
        long format = command.formatStreamerSDCard(CID);
        long after = command.reqStreamerSDCardInfo(CID);
        List<String> replies = replies();
        // Splitting "id:total free" on colon or space gives [id, total, free]; for example "7:1000
        // 400" gives ["7", "1000", "400"].
        String[] first = replies.get(0).split("[: ]");
        // Free space is below the total while record files exist.
        assertTrue(Long.parseLong(first[2]) < Long.parseLong(first[1]));
        // After formatting, the free space equals the total found before.
        assertEquals(asList(format + ":0", after + ":" + first[1] + " " + first[1]), replies.subList(1, 3));
        assertEquals(before + "", first[0]);
    }

    @Test
    public void wifiStatusAnswersTheSecurityThatWasSet() {
        // Before any wifi is set, the query answers -1. An empty SSID is rejected, and after a
        // valid set the query answers the encryption type's intValue().
        long unset = command.reqStreamerWifiStatus(CID);
        long bad = command.setStreamerWifi(CID, "", RvsWifiEncryptType.WPA2, "secret");
        long set = command.setStreamerWifi(CID, "home", RvsWifiEncryptType.WPA2, "secret");
        long query = command.reqStreamerWifiStatus(CID);
        assertEquals(asList(unset + ":-1", bad + ":30002", set + ":0", query + ":" + RvsWifiEncryptType.WPA2.intValue()), replies());
    }

    @Test
    public void customDataIsSentAndTheStreamersAnswerReceived() {
        List<byte[]> received = new ArrayList<>();
        command.setCustomDataRecvCallback((cid, data) -> received.add(data));
        assertTrue(command.sendCustomData(CID, "status?".getBytes()));
        // An empty payload returns false and sends nothing, so exactly one payload comes back.
        assertFalse(command.sendCustomData(CID, new byte[0]));
        replies();
        assertEquals(1, received.size());
        // The streamer echoes the bytes it received.
        assertArrayEquals("status?".getBytes(), received.get(0));
    }

    @Test
    public void oldIpcAlarm() {
        // Returns 0 at once instead of a request id, and -1 when the mail address is empty.
        assertEquals(0, command.setOldIPCAlarm(CID, true, "me@example.org", true, true, 50, 70, 10, 90));
        assertEquals(-1, command.setOldIPCAlarm(CID, true, "", true, true, 50, 70, 10, 90));
    }
}
