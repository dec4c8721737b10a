/*
 * Holds two public final string keys usable as compile-time constants.
 */
package com.torralia.viewer.utils;

/**
 * @Description 公共的静态变量申明
 */
public class Constants {
    public final static String INTENT_CID = "cid";
    public final static String INTENT_CAMERA_NAME = "camera_name";
}
