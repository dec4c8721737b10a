package com.taltavik.rvs.viewer.constant;

/**
 * Kinds of streamer, by the code that StreamerInfo.getStreamerType() gives. A phone changes its
 * encoder on request; an IP camera serves fixed streams, so its quality is changed by opening
 * another of them.
 */
public final class StreamerType {
    public static final int UNKNOWN = 0;
    public static final int PHONE = 1;
    public static final int IPC = 5;

    private StreamerType() {
    }

    public static String convertStreamerTypeToString(int streamerType) {
        switch (streamerType) {
            case PHONE:
                return "PHONE";
            case IPC:
                return "IPC";
            default:
                return "UNKNOWN";
        }
    }
}
