/*
 * Receives whether the delete request identified by reqId succeeded.
 */
package com.taltavik.rvs.viewer.callback;

public interface RecordFileDeleteListener {
    void onFileDeleteStatus(long reqId, boolean success);
}
