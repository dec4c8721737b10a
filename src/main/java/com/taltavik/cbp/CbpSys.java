package com.taltavik.cbp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message bus from the native core. Several callbacks may listen to one source pid; each
 * message is delivered to every callback registered for its source pid, in registration order.
 */
public final class CbpSys {
    private static final Map<Integer, List<CbpSysCb>> callbacks = new HashMap<>();

    private CbpSys() {
    }

    public static synchronized void registerCallBack(int pid, CbpSysCb cb) {
        List<CbpSysCb> list = callbacks.get(pid);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(pid, list);
        }
        if (!list.contains(cb)) {
            list.add(cb);
        }
    }

    /**
     * Removes only the given callback; others of the same pid stay.
     */
    public static synchronized void unregisterCallBack(int pid, CbpSysCb cb) {
        List<CbpSysCb> list = callbacks.get(pid);
        if (list != null) {
            list.remove(cb);
        }
    }

    /**
     * Called by the native core for each message it sends.
     */
    public static void deliverMsg(CbpMessage msg) {
        List<CbpSysCb> targets;
        synchronized (CbpSys.class) {
            List<CbpSysCb> list = callbacks.get(msg.getSrcPid());
            targets = list == null ? new ArrayList<CbpSysCb>() : new ArrayList<>(list);
        }
        for (CbpSysCb cb : targets) {
            cb.onRecvMsg(msg);
        }
    }
}
