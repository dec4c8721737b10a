package com.taltavik.cbp;

import java.util.HashMap;
import java.util.Map;

/**
 * One message of the native core: its source pid, its id and fields keyed by int. Ints, 64-bit
 * sizes, strings and native handles are kept apart, so each getter reads only its own kind.
 */
public class CbpMessage {
    private final int srcPid;
    private final int msgID;
    private final Map<Integer, Integer> uiFields = new HashMap<>();
    private final Map<Integer, Long> xxlsizeFields = new HashMap<>();
    private final Map<Integer, String> strFields = new HashMap<>();
    private final Map<Integer, Long> handleFields = new HashMap<>();

    public CbpMessage(int srcPid, int msgID) {
        this.srcPid = srcPid;
        this.msgID = msgID;
    }

    public int getSrcPid() {
        return srcPid;
    }

    public int getMsgID() {
        return msgID;
    }

    public int getUI(int key, int dflt) {
        Integer value = uiFields.get(key);
        return value == null ? dflt : value;
    }

    public void setUI(int key, int value) {
        uiFields.put(key, value);
    }

    public long getXXLSIZE(int key, long dflt) {
        Long value = xxlsizeFields.get(key);
        return value == null ? dflt : value;
    }

    public void setXXLSIZE(int key, long value) {
        xxlsizeFields.put(key, value);
    }

    /**
     * Null when the field is absent.
     */
    public String getStr(int key) {
        return strFields.get(key);
    }

    public void setStr(int key, String value) {
        strFields.put(key, value);
    }

    /**
     * 0 when the field is absent.
     */
    public long getHandle(int key) {
        Long value = handleFields.get(key);
        return value == null ? 0 : value;
    }

    public void setHandle(int key, long value) {
        handleFields.put(key, value);
    }
}
