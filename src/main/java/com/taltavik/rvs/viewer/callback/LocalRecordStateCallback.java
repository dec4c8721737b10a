/*
 * Receives each change of a local record's LocalRecordState.
 */
package com.taltavik.rvs.viewer.callback;

import com.taltavik.rvs.viewer.constant.LocalRecordState;

public interface LocalRecordStateCallback {
    void onLocalRecordState(LocalRecordState state);
}
