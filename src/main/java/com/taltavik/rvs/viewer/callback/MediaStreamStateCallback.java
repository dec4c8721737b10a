/*
 * Receives each MediaStreamState change of the stream with that id.
 */
package com.taltavik.rvs.viewer.callback;

import com.taltavik.rvs.viewer.constant.MediaStreamState;

public interface MediaStreamStateCallback {
    void onMediaStreamState(long streamId, MediaStreamState streamState);
}
