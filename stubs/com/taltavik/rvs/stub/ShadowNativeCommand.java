/*
 * STAND-IN, not the product: plays the closed native command layer under Robolectric. Commands
 * return a request id and the streamer's answer comes later through CbpSys from source 26: a
 * status (0, or 30002 for a bad argument) or the data of a query, from what was set before.
 * Custom data goes to the streamer, which sends it back through NativeCommand.onRecvCustomData.
 */
package com.taltavik.rvs.stub;

import com.taltavik.cbp.CbpMessage;
import com.taltavik.rvs.jni.NativeCommand;
import com.taltavik.rvs.viewer.bean.RecordFileInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

@Implements(NativeCommand.class)
public class ShadowNativeCommand {
    private static final int CMD = 26;
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected int destroy() {
        return 0;
    }

    @Implementation
    protected int setCustomDataCB() {
        return 0;
    }

    /** Answers msgID with OK when valid holds, else with WRONG_PARAMETER; 0 for no streamer. */
    private static long command(long cid, int msgID, boolean valid, Runnable change) {
        SimulatedStreamer streamer = SimulatedStreamer.of(cid);
        if (streamer == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        if (valid) {
            synchronized (SimulatedStreamer.class) {
                change.run();
            }
        }
        SimulatedStreamer.postStatus(CMD, msgID, id, valid ? SimulatedStreamer.OK : SimulatedStreamer.WRONG_PARAMETER);
        return id;
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    @Implementation
    protected long setRmtLoginInfo(long streamerCID, String username, String password) {
        return command(streamerCID, 0, !empty(username) && !empty(password), () -> { });
    }

    @Implementation
    protected long setRmtStreamQuality(long streamerCID, int camIndex, final int streamIndex, int bitrate, int framerate, int iframeInterval, final int quality) {
        final SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        boolean valid = SimulatedStreamer.validStream(camIndex, streamIndex) && bitrate > 0
                && framerate > 0 && framerate <= 30 && iframeInterval > 0 && quality >= 0 && quality <= 100;
        return command(streamerCID, 10, valid, () -> s.streamQuality[streamIndex] = quality);
    }

    @Implementation
    protected long requestRmtIframe(long streamerCID, int camIndex, int streamIndex) {
        return command(streamerCID, 60, SimulatedStreamer.validStream(camIndex, streamIndex), () -> { });
    }

    @Implementation
    protected long rotateRmtCamera(long streamerCID, int camIndex, int rotationAngle) {
        return command(streamerCID, 70, camIndex == 0 && rotationAngle >= 1 && rotationAngle <= 3, () -> { });
    }

    @Implementation
    protected long switchRmtCamTorch(long streamerCID, int type) {
        return command(streamerCID, 100, type == 0 || type == 1, () -> { });
    }

    @Implementation
    protected long switchRmtFrontRearCam(long streamerCID) {
        return command(streamerCID, 130, true, () -> { });
    }

    @Implementation
    protected long switchCamColorMode(long streamerCID) {
        return command(streamerCID, 130, true, () -> { });
    }

    @Implementation
    protected long setStreamerTimeZone(long streamerCID, final String time, final int timezoneInSecond, final boolean forceSync) {
        final SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        boolean valid = SimulatedStreamer.parse(time, "yyyy-MM-dd'T'HH:mm:ss") != null && Math.abs(timezoneInSecond) <= 14 * 3600;
        return command(streamerCID, 40, valid, () -> {
            s.time = time;
            s.timeZoneSec = timezoneInSecond;
            s.forceSync = forceSync ? 1 : 0;
        });
    }

    @Implementation
    protected long formatStreamerSDCard(long streamerCID) {
        final SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        return command(streamerCID, 80, true, () -> s.sdFiles.clear());
    }

    @Implementation
    protected long setStreamerWifi(long streamerCID, final String SSID, final int secType, String wifiPassword) {
        final SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        boolean valid = !empty(SSID) && secType >= 0 && secType <= 3 && (secType == 0 || !empty(wifiPassword));
        return command(streamerCID, 110, valid, () -> {
            s.wifiSsid = SSID;
            s.wifiType = secType;
        });
    }

    @Implementation
    protected long ptzMoveCtrl(long streamerCID, int camIndex, int command, int PorAxis_X, int TorAxis_Y, int ZorAxis_Z) {
        return command(streamerCID, 140, camIndex == 0 && (command == 0 || command == 1), () -> { });
    }

    /** Posts the answer of a query that fill completes; 0 for no streamer. */
    private static long query(long cid, int msgID, BiConsumer<SimulatedStreamer, CbpMessage> fill) {
        SimulatedStreamer streamer = SimulatedStreamer.of(cid);
        if (streamer == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        CbpMessage msg = new CbpMessage(CMD, msgID);
        msg.setXXLSIZE(0, id);
        synchronized (SimulatedStreamer.class) {
            fill.accept(streamer, msg);
        }
        SimulatedStreamer.postMsg(msg);
        return id;
    }

    @Implementation
    protected long requestStreamerTimeZone(long streamerCID) {
        return query(streamerCID, 50, (s, msg) -> {
            msg.setStr(100, s.time);
            msg.setUI(101, s.timeZoneSec);
            msg.setUI(102, s.forceSync);
        });
    }

    @Implementation
    protected long requestStreamerSDCardInfo(long streamerCID) {
        return query(streamerCID, 90, (s, msg) -> {
            msg.setXXLSIZE(300, SimulatedStreamer.SD_CARD_BYTES);
            msg.setXXLSIZE(301, s.sdFreeBytes());
        });
    }

    /** The status of the Wi-Fi is the security type it was set with; absent while none was set. */
    @Implementation
    protected long requestStreamerWifiStatus(long streamerCID) {
        return query(streamerCID, 120, (s, msg) -> {
            if (s.wifiSsid != null) {
                msg.setUI(400, s.wifiType);
            }
        });
    }

    @Implementation
    protected int sendCustomData(final long streamerCID, final byte[] data) {
        if (SimulatedStreamer.of(streamerCID) == null || data == null || data.length == 0) {
            return -1;
        }
        final byte[] answer = data.clone();
        SimulatedStreamer.post(() -> {
            try {
                Method method = NativeCommand.class.getDeclaredMethod("onRecvCustomData", long.class, byte[].class);
                method.setAccessible(true);
                method.invoke(NativeCommand.getInstance(), streamerCID, answer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return 0;
    }

    @Implementation
    protected int setOldIPCAlarm(long streamerCID, int ucbEmailAlertStatus, String emailAddr, int ucbPushStatus, int motionEnable, int motionSensitivity, int alarmRes1, int alarmRes2, int alarmRes3) {
        boolean valid = SimulatedStreamer.of(streamerCID) != null && (ucbEmailAlertStatus == 0 || (emailAddr != null && emailAddr.contains("@")))
                && motionSensitivity >= 0 && motionSensitivity <= 100;
        return valid ? 0 : -1;
    }

    /** Arguments as Media.requestStreamerRecordFiles passes them; pages count from 0. */
    @Implementation
    protected long searchRmtRecordFileList(long streamerCID, int camIndex, int pageIndex, int countPerPage, String start, String end, int recordType) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        Date begin = SimulatedStreamer.parse(start, TIME);
        Date until = SimulatedStreamer.parse(end, TIME);
        if (begin == null || until == null || pageIndex < 0 || countPerPage <= 0) {
            SimulatedStreamer.postStatus(CMD, 30, id, SimulatedStreamer.WRONG_PARAMETER);
            return id;
        }
        CbpMessage msg = new CbpMessage(CMD, 30);
        msg.setXXLSIZE(0, id);
        msg.setUI(1, SimulatedStreamer.OK);
        synchronized (SimulatedStreamer.class) {
            List<SimulatedStreamer.RecordFile> found = camIndex == 0 ? SimulatedStreamer.select(s.sdFiles, begin, until, recordType) : Collections.<SimulatedStreamer.RecordFile>emptyList();
            List<SimulatedStreamer.RecordFile> page = SimulatedStreamer.page(found, pageIndex, countPerPage);
            msg.setUI(202, found.size());
            msg.setUI(203, page.size());
            msg.setHandle(200, SimulatedStreamer.handle(SimulatedStreamer.recordInfos(page)));
        }
        SimulatedStreamer.postMsg(msg);
        return id;
    }

    @Implementation
    protected RecordFileInfo[] getRecordFileByAddress(long handle, int count) {
        Object files = SimulatedStreamer.take(handle);
        return files instanceof RecordFileInfo[] ? Arrays.copyOf((RecordFileInfo[]) files, count) : null;
    }

    @Implementation
    protected RecordFileInfo[] getRecordFileByAddress2(long handle, int count) {
        return getRecordFileByAddress(handle, count);
    }

    @Implementation
    protected long delRmtRecordFileByName(long streamerCID, final String filename, final int recordtype) {
        final SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        int status;
        synchronized (SimulatedStreamer.class) {
            SimulatedStreamer.RecordFile file = s.find(s.sdFiles, filename);
            List<SimulatedStreamer.RecordFile> found = new ArrayList<>();
            if (file != null && (recordtype == 0 || recordtype == file.type)) {
                found.add(file);
            }
            status = s.removeAll(found);
        }
        SimulatedStreamer.postStatus(CMD, 20, id, status);
        return id;
    }

    /** Arguments as Media.removeRecordFilesByTime passes them. */
    @Implementation
    protected long delRmtRecordFileByTime(long streamerCID, int camIndex, String start, String end, int recordType) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        if (s == null) {
            return 0;
        }
        long id = SimulatedStreamer.requestId();
        Date begin = SimulatedStreamer.parse(start, TIME);
        Date until = SimulatedStreamer.parse(end, TIME);
        int status = SimulatedStreamer.WRONG_PARAMETER;
        if (begin != null && until != null && camIndex == 0) {
            synchronized (SimulatedStreamer.class) {
                status = s.removeAll(SimulatedStreamer.select(s.sdFiles, begin, until, recordType));
            }
        }
        SimulatedStreamer.postStatus(CMD, 20, id, status);
        return id;
    }
}
