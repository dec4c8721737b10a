/*
 * Receives the raw icon bytes of the cloud file with the given eid.
 */
package com.taltavik.rvs.viewer.callback;

public interface CloudFileIconCallback {
    void onRecvCloudFileIcon(long streamerCID, String eid, byte[] iconData);
}
