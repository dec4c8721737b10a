/*
 * An IllegalArgumentException subtype carrying only a message, so handlers for
 * IllegalArgumentException also catch it.
 */
package com.taltavik.rvs.viewer.exception;

public class IllegalCidException extends IllegalArgumentException {
    public IllegalCidException(String message) {
        super(message);
    }
}
