/*
 * Receives the status of the command request identified by reqId.
 */
package com.taltavik.rvs.viewer.callback;

public interface CommandCallback {
    void onCmdRequestStatus(long reqId, int status);
}
