/*
 * Receives per-day cloud file counts for dayCount days starting at startDay, with a result.
 */
package com.taltavik.rvs.viewer.callback;

import com.taltavik.rvs.viewer.constant.CloudResultCode;

public interface CloudFilePerdayCallback {
    void onCloudFilePerday(long reqId, long streamerCID, int[] countPerDay, int dayCount, String startDay, CloudResultCode code);
}
