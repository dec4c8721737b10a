/*
 * Receives a block of custom bytes sent by the remote with that CID.
 */
package com.taltavik.rvs.viewer.callback;

public interface CustomDataRecvCallback {
    void onReceiveCustomData(long remoteCID, byte[] data);
}
