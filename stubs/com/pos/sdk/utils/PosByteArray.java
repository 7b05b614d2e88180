/*
 * Stand-in for the terminal's device SDK (not the real SDK): the out-parameter holder that the
 * device calls fill with a buffer and its length.
 */
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    /** Fills the holder with a copy of data; the device stand-ins answer through this. */
    public void set(byte[] data) {
        buffer = data == null ? null : data.clone();
        len = data == null ? 0 : data.length;
    }
}
