/*
 * Receives one batch of record files, with the total count and the count in this batch.
 */
package com.taltavik.rvs.viewer.callback;

import com.taltavik.rvs.viewer.bean.RecordFileInfo;

public interface RecordFileListCallback {
    void onRecordFileList(long reqId, int totalCount, int currentCount, RecordFileInfo[] recordFiles);
}
