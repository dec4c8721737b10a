/*
 * Declares one shared object whose native methods take a streamer CID plus per-request arguments,
 * together with init and destroy for the native side. The only Java-side state is a
 * CustomDataRecvCallback field. setCustomDataRecvCallback stores that callback and then calls the
 * native setCustomDataCB. onRecvCustomData passes received data on to the stored callback.
 */
package com.taltavik.rvs.jni;

import com.taltavik.rvs.viewer.bean.RecordFileInfo;
import com.taltavik.rvs.viewer.callback.CustomDataRecvCallback;

public class NativeCommand {

    /**
     * Set lazily by getInstance. Because the constructor is private, this holds the only instance
     * ever made.
     */
    private static NativeCommand instance;

    /**
     * Stays null until setCustomDataRecvCallback is called. While it is null, onRecvCustomData
     * drops whatever it is given.
     */
    private CustomDataRecvCallback customDataRcvCallback;

    private NativeCommand() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NativeCommand getInstance() {
        if (instance == null) {
            instance = new NativeCommand();
        }
        return instance;
    }

    /**
     * The field is assigned before setCustomDataCB runs, so the callback is already stored when
     * the native registration happens. Passing null still calls setCustomDataCB.
     */
    public void setCustomDataRecvCallback(CustomDataRecvCallback callback) {
        customDataRcvCallback = callback;
        setCustomDataCB();
    }

    /**
     * Passes remoteCID and data through unchanged to the stored callback.
     */
    private void onRecvCustomData(long remoteCID, byte[] data) {
        if (customDataRcvCallback != null) {
            customDataRcvCallback.onReceiveCustomData(remoteCID, data);
        }
    }

    public  native int init();

    public  native int destroy();

    public  native long setRmtLoginInfo(long streamerCID, String username, String password);

    public  native long setRmtStreamQuality(long streamerCID, int camIndex, int streamIndex, int bitrate, int framerate, int iframeInterval, int quality);

    public  native long requestRmtIframe(long streamerCID, int camIndex, int streamIndex);

    public  native long rotateRmtCamera(long streamerCID, int camIndex, int rotationAngle);

    public  native long switchRmtCamTorch(long streamerCID, int type);

    public  native long switchRmtFrontRearCam(long streamerCID);

    public  native long setStreamerTimeZone(long streamerCID, String time, int timezoneInSecond, boolean forceSync);

    public  native long formatStreamerSDCard(long streamerCID);

    public  native int sendCustomData(long streamerCID, byte[] data);

    public  native long setStreamerWifi(long streamerCID, String SSID, int secType, String wifiPassword);

    public  native long requestStreamerTimeZone(long streamerCID);

    public  native long requestStreamerSDCardInfo(long streamerCID);

    public  native long requestStreamerWifiStatus(long streamerCID);

    public  native int setOldIPCAlarm(long streamerCID, int ucbEmailAlertStatus, String emailAddr, int ucbPushStatus, int motionEnable, int motionSensitivity, int alarmRes1, int alarmRes2, int alarmRes3);

    public  native long switchCamColorMode(long streamerCID);

    public  native long ptzMoveCtrl(long streamerCID, int camIndex, int command, int PorAxis_X, int TorAxis_Y, int ZorAxis_Z);

    public  native RecordFileInfo[] getRecordFileByAddress(long handle, int count);

    public  native RecordFileInfo[] getRecordFileByAddress2(long handle, int count);

    public  native long changeStreamerEncoderQulity(long streamerCID, int camIndex, int streamIndex, int bitrate, int framerate, int iframeInterval, int quality);

    public  native long searchRmtRecordFileList(long streamerCID ,	int camindex, int pageindex, int filenumberperpage,	String start, String end, int recordtype);

    public  native long delRmtRecordFileByName(long streamerCID, String filename, int recordtype);

    public  native long delRmtRecordFileByTime(long streamerCID, int camindex, String start, String end, int recordtype);

    private native int setCustomDataCB();
}
