/*
 * Receives replies to streamer queries: time and timezone, SD card sizes in bytes, and Wi-Fi
 * status, each matched by reqId.
 */
package com.taltavik.rvs.viewer.callback;

public interface QueryCommandCallback {
    void onReqStreamerTimeZone(long reqId, String iso8601Time, int timezoneInSecond, int forceSyncSystemTime);

    void onReqStreamerSDCardInfo(long reqId, long totalSizeInByte, long freeSizeInByte);

    void onReqStreamerWifiStatus(long reqId, int status);
}
