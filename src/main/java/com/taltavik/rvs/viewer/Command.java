/*
 * Exposes streamer control and query requests, each forwarded to the shared NativeCommand and
 * returning its result unchanged, with enums and booleans turned into ints first. After a
 * successful native init, the object registers itself with CbpSys for sources 26 and 28 and
 * receives replies through onRecvMsg. Replies are routed by source, then by message id, to either
 * the query callback or the command-status callback. Each reply is dropped when its callback is
 * null. destroy reverses the registration and then tears down the native side.
 */
package com.taltavik.rvs.viewer;

import com.taltavik.cbp.CbpMessage;
import com.taltavik.cbp.CbpSys;
import com.taltavik.cbp.CbpSysCb;
import com.taltavik.rvs.jni.NativeCommand;
import com.taltavik.rvs.viewer.callback.CommandCallback;
import com.taltavik.rvs.viewer.callback.CustomDataRecvCallback;
import com.taltavik.rvs.viewer.callback.QueryCommandCallback;
import com.taltavik.rvs.viewer.constant.CameraRotateType;
import com.taltavik.rvs.viewer.constant.RvsWifiEncryptType;

/**
 * Implements CbpSysCb so that CbpSys can deliver messages to onRecvMsg once init has registered
 * this object.
 */
public final class Command implements CbpSysCb {
    public static final int PTZMOVECTRL_PTZ = 0;
    public static final int PTZMOVECTRL_MOVE = 1;
    private static final String TAG = "Command";
    /**
     * Taken from NativeCommand.getInstance, so every Command shares one native object and its
     * single custom-data callback.
     */
    private NativeCommand nativeCommand;
    /**
     * Receives result statuses for plain commands. It is null until setCmdCallback is called, and
     * those replies are dropped meanwhile.
     */
    private CommandCallback cmdCallback;
    /**
     * Receives the time zone, SD card and wifi replies. It is null until setQueryCmdCallback is
     * called, and those replies are dropped meanwhile.
     */
    private QueryCommandCallback queryCallback;

    Command() {
        nativeCommand = NativeCommand.getInstance();
    }

    /**
     * Returns true only when the native init returns 0. Both source ids are registered only in
     * that case, so a failed init leaves this object unregistered.
     */
    boolean init() {
        boolean resultCode = true;
        int ret = nativeCommand.init();

        if (ret != 0) {
            resultCode = false;
        } else {
            // 26: command module, 28: legacy command module
            CbpSys.registerCallBack(26, this);
            CbpSys.registerCallBack(28, this);
        }

        return resultCode;
    }

    /**
     * Unregisters both source ids first and then destroys the native side. It runs both steps even
     * if init failed and nothing was registered.
     */
    void destroy() {
        CbpSys.unregisterCallBack(26, this);
        CbpSys.unregisterCallBack(28, this);
        nativeCommand.destroy();

    }

    public void setCmdCallback(CommandCallback cmdCallback) {
        this.cmdCallback = cmdCallback;
    }

    public  void setQueryCmdCallback(QueryCommandCallback cmdCallback) {
        this.queryCallback = cmdCallback;
    }

    /**
     * Delegates to the shared NativeCommand, which also calls the native hook. The latest callback
     * set through any Command replaces the earlier one.
     */
    public void setCustomDataRecvCallback(CustomDataRecvCallback callback) {
        nativeCommand.setCustomDataRecvCallback(callback);
    }

    public long changeStreamerLoginUserPwd(long remoteCid,String username,String password){
        return nativeCommand.setRmtLoginInfo(remoteCid,username,password);
    }

    /**
     * Forwards to setRmtStreamQuality rather than NativeCommand.changeStreamerEncoderQulity,
     * passing bitratekbps unchanged as the bitrate argument.
     */
    public long changeStreamerEncoderQulity(long remoteCid,int camIndex, int streamIndex, int bitratekbps, int framerate, int iframeInterval, int quality){
        return nativeCommand.setRmtStreamQuality(remoteCid,camIndex,streamIndex,bitratekbps,framerate,iframeInterval,quality);
    }

    public long forceIFrame(long remoteCid,int camIndex, int streamIndex){
        return nativeCommand.requestRmtIframe(remoteCid, camIndex, streamIndex);
    }

    /**
     * rotateType.intValue() is evaluated before the native call, so a null rotateType throws
     * NullPointerException and no request is made.
     */
    public long cameraRotate(long remoteCid, int camIndex, CameraRotateType rotateType){
        return nativeCommand.rotateRmtCamera(remoteCid,camIndex,rotateType.intValue());
    }

    public long switchTorch(long remoteCid, int onoff){
        return nativeCommand.switchRmtCamTorch(remoteCid,onoff);
    }

    public long switchFrontRearCamemar(long remoteCid){
        return nativeCommand.switchRmtFrontRearCam(remoteCid);
    }

    public long setStreamerTimeZone(long remoteCid, String strISO8601Time, int timeZoneInSeconds, boolean forceSyncSystemTime){
        return nativeCommand.setStreamerTimeZone(remoteCid,strISO8601Time,timeZoneInSeconds,forceSyncSystemTime);
    }

    public long formatStreamerSDCard(long remoteCid){
        return nativeCommand.formatStreamerSDCard(remoteCid);
    }

    /**
     * security.intValue() is evaluated first, so a null security throws NullPointerException
     * before the native call.
     */
    public long setStreamerWifi(long remoteCid, String wifiSSID, RvsWifiEncryptType security, String wifiPassword){
        return nativeCommand.setStreamerWifi(remoteCid,wifiSSID,security.intValue(),wifiPassword);
    }

    public long ctrlPTZorMove(long remoteCid, int camIndex, int commandType, int PorAxis_X, int TorAxis_Y, int ZorAxis_Z){
        return nativeCommand.ptzMoveCtrl(remoteCid,camIndex,commandType,PorAxis_X,TorAxis_Y,ZorAxis_Z);
    }

    public long reqStreamerTimeZone(long remoteCid){
        return nativeCommand.requestStreamerTimeZone(remoteCid);
    }

    public  long reqStreamerSDCardInfo(long remoteCid){
        return nativeCommand.requestStreamerSDCardInfo(remoteCid);
    }

    public long reqStreamerWifiStatus(long remoteCid){
        return nativeCommand.requestStreamerWifiStatus(remoteCid);
    }

    public long switchCamColorMode(long remoteCid){
        return nativeCommand.switchCamColorMode(remoteCid);
    }

    /**
     * A native return of 0 gives true. Any other value, negative or positive, gives false.
     */
    public boolean sendCustomData(long remoteCid, byte[] data) {
        return nativeCommand.sendCustomData(remoteCid, data) == 0;
    }

    /**
     * Each boolean becomes 1 or 0; for example, email on, push off and PIR on send 1, mailAddress,
     * 0 and 1. The remaining ints pass by position: PIRSensitivity goes to motionSensitivity, and
     * the three thresholds go in order to alarmRes1, alarmRes2 and alarmRes3.
     */
    public int setOldIPCAlarm(long remoteCid,boolean isEmailAlertEnable, String mailAddress, boolean isPushAlertEnable, boolean isPIREnable, int PIRSensitivity, int systemTemperatureAlertThreshold, int batteryAlertThreshold, int diskUsageAlertThreshold){
        int ucbEmailAlertStatus = isEmailAlertEnable?1:0;
        int ucbPushStatus = isPushAlertEnable?1:0;
        int motionEnable = isPIREnable?1:0;
        return nativeCommand.setOldIPCAlarm(remoteCid,ucbEmailAlertStatus,mailAddress,ucbPushStatus,motionEnable,PIRSensitivity,systemTemperatureAlertThreshold,batteryAlertThreshold,diskUsageAlertThreshold);
    }

    @Override
    public int onRecvMsg(CbpMessage uspMsg) {
        // Routes by source id to the matching handler. Messages from any other source are ignored,
        // and 0 is returned in every case.
        switch (uspMsg.getSrcPid()){
            case 26:{
                handleCmdMsg(uspMsg);
                break;
            }
            case 28:{
                handleOldCmdMsg(uspMsg);
                break;
            }
        }
        return 0;
    }

    // Field 0 holds the request id, field 1 the result status of a command.
    private void handleOldCmdMsg(CbpMessage uspMsg) {
        // Ids 50, 90 and 120 go to queryCallback. The ten ids in the last group share one status
        // reply sent to cmdCallback, and any other id is dropped.
        switch (uspMsg.getMsgID()) {

            case 50: {
                if(null != queryCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    // Field 100 is read as a string and handed on as iso8601time, with fields 101
                    // and 102 giving the zone offset and sync flag.
                    String iso8601time = uspMsg.getStr(100);
                    int timezoneInSecond = uspMsg.getUI(101, -1);
                    int forceSyncSystemTime = uspMsg.getUI(102, -1);
                    queryCallback.onReqStreamerTimeZone(requestID,iso8601time,timezoneInSecond,forceSyncSystemTime);
                }
                break;
            }
            case 90:{
                if(null != queryCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    // Fields 300 and 301 are read as longs and passed in that order, as total size
                    // and then free size.
                    long sdcard_totalsizeInByte = uspMsg.getXXLSIZE(300,0);
                    long sdcard_freesizeInByte = uspMsg.getXXLSIZE(301,0);
                    queryCallback.onReqStreamerSDCardInfo(requestID,sdcard_totalsizeInByte,sdcard_freesizeInByte);
                }
                break;
            }
            case 120:{
                if(null != queryCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    // The wifi status comes from field 400, not from field 1 as in the
                    // command-status group.
                    int resultValue = uspMsg.getUI(400, -1);
                    queryCallback.onReqStreamerWifiStatus(requestID,resultValue);
                }
                break;
            }
            case 0:
            case 10:
            case 40:
            case 60:
            case 70:
            case 80:
            case 100:
            case 110:
            case 130:
            case 140:
            {
                if(null != cmdCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    // Every id in this group reads its status from field 1. The callback gets only
                    // requestID and resultValue, not the message id.
                    int resultValue = uspMsg.getUI(1, -1);
                    cmdCallback.onCmdRequestStatus(requestID,resultValue);
                }
                break;
            }

        }

    }
    /**
     * Handles source 26 exactly as handleOldCmdMsg handles source 28, with the same message ids,
     * field numbers and callbacks. A change to a case in one method needs the same change in the
     * other to keep both sources consistent.
     */
    private void handleCmdMsg(CbpMessage uspMsg) {
        switch (uspMsg.getMsgID()) {

            // Time zone reply: the request id comes from field 0, the time string from field 100,
            // and the offset and sync flag from fields 101 and 102.
            case 50: {
                if(null != queryCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    String iso8601time = uspMsg.getStr(100);
                    int timezoneInSecond = uspMsg.getUI(101, -1);
                    int forceSyncSystemTime = uspMsg.getUI(102, -1);
                    queryCallback.onReqStreamerTimeZone(requestID,iso8601time,timezoneInSecond,forceSyncSystemTime);
                }
                break;
            }
            // SD card reply: the total and free sizes are read as longs from fields 300 and 301,
            // in that order.
            case 90:{
                if(null != queryCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    long sdcard_totalsizeInByte = uspMsg.getXXLSIZE(300,0);
                    long sdcard_freesizeInByte = uspMsg.getXXLSIZE(301,0);
                    queryCallback.onReqStreamerSDCardInfo(requestID,sdcard_totalsizeInByte,sdcard_freesizeInByte);
                }
                break;
            }
            case 120:{
                if(null != queryCallback) {
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    // As in the legacy handler, the wifi status is read from field 400 instead of
                    // field 1.
                    int resultValue = uspMsg.getUI(400, -1);
                    queryCallback.onReqStreamerWifiStatus(requestID,resultValue);
                }
                break;
            }

            // These ten ids are all treated alike. Adding a command whose reply uses this shape
            // means adding its id here and in handleOldCmdMsg.
            case 0:
            case 10:
            case 40:
            case 60:
            case 70:
            case 80:
            case 100:
            case 110:
            case 130:
            case 140:
            {
                if(null != cmdCallback) {
                    // The request id is read from field 0 with the same call as in every other
                    // case, so callers can match any reply by requestID alone.
                    long requestID = uspMsg.getXXLSIZE(0, 0);
                    int resultValue = uspMsg.getUI(1, -1);
                    cmdCallback.onCmdRequestStatus(requestID,resultValue);
                }
                break;
            }

        }
    }

}
