/*
 * Receives the JPEG bytes that answer the request identified by reqId.
 */
package com.taltavik.rvs.viewer.callback;

public interface RecvJpegListener {
    void onRecvJpeg(long reqId, byte[] jpegData);
}
