/*
 * Receives one cloud file list reply, matched by reqId, with a CloudResultCode result.
 */
package com.taltavik.rvs.viewer.callback;

import com.taltavik.rvs.viewer.bean.CloudFileInfo;
import com.taltavik.rvs.viewer.constant.CloudResultCode;

public interface CloudFileListCallback {
    void onCloudFileList(long reqId, long streamerCID, CloudFileInfo[] files, CloudResultCode code);
}
