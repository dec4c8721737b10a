/*
 * An IllegalArgumentException subtype carrying only a message, so handlers for
 * IllegalArgumentException also catch it.
 */
package com.taltavik.rvs.viewer.exception;

public class IllegalCameraIndexException extends IllegalArgumentException {
    public IllegalCameraIndexException(String message) {
        super(message);
    }
}
