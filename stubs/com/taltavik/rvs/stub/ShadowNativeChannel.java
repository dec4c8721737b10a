/*
 * STAND-IN, not the product: plays the closed native channel layer under Robolectric. Push
 * streams carry talk-back to the simulated streamer and report their state through CbpSys from
 * source 12; getStreamerInfo tells what the streamer of a cid serves.
 */
package com.taltavik.rvs.stub;

import com.taltavik.cbp.CbpMessage;
import com.taltavik.rvs.jni.NativeChannel;
import com.taltavik.rvs.viewer.bean.StreamerInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeChannel.class)
public class ShadowNativeChannel {
    private static final int VIDEO = 0;
    private static final int AUDIO = 1;

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected int destroy() {
        return 0;
    }

    @Implementation
    protected StreamerInfo getStreamerInfo(long streamerCID) {
        SimulatedStreamer s = SimulatedStreamer.of(streamerCID);
        synchronized (SimulatedStreamer.class) {
            return s == null ? null : s.info();
        }
    }

    @Implementation
    protected long pushVideoStart(long streamerCID, int cameraIndex, int streamIndex) {
        return start(streamerCID, VIDEO);
    }

    @Implementation
    protected long pushAudioStart(long streamerCID, int micIndex) {
        return start(streamerCID, AUDIO);
    }

    @Implementation
    protected int pushVideoStop(long pushId) {
        return stop(pushId, VIDEO);
    }

    @Implementation
    protected int pushAudioStop(long pushId) {
        return stop(pushId, AUDIO);
    }

    private static long start(long cid, int kind) {
        if (SimulatedStreamer.of(cid) == null) {
            return 0;
        }
        long id = SimulatedStreamer.pushId(kind);
        postState(id, 0);
        return id;
    }

    private static int stop(long pushId, int kind) {
        synchronized (SimulatedStreamer.class) {
            Integer pushed = SimulatedStreamer.pushes.get(pushId);
            if (pushed == null || pushed != kind) {
                return -1;
            }
            SimulatedStreamer.pushes.remove(pushId);
        }
        postState(pushId, 1);
        return 0;
    }

    private static void postState(long pushId, int state) {
        CbpMessage msg = new CbpMessage(12, 0);
        msg.setUI(0, state);
        msg.setXXLSIZE(1, pushId);
        SimulatedStreamer.postMsg(msg);
    }
}
