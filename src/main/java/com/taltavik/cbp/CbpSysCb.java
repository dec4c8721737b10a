package com.taltavik.cbp;

/**
 * Receives the messages that the native core sends from one source pid.
 */
public interface CbpSysCb {
    int onRecvMsg(CbpMessage msg);
}
