/*
 * Stand-in for the terminal's device SDK (not the real SDK): a cursor over a list of TLV
 * objects with one-byte tags, as the device answers them (for example
 * PosAccessoryManager.getRFRegister, whose groups are tagged 0x3D, 0x3E and 0x3F).
 */
package com.pos.sdk.utils;

public class PosTlv {
    private final byte[] data;
    /** Where the current object starts. */
    private int pos;
    /** The current object's tag, value offset and value length; valid is false past the end. */
    private boolean valid;
    private int tag;
    private int valueOff;
    private int valueLen;

    public PosTlv(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        this.pos = 0;
        parse();
    }

    /** True while the cursor stands on a whole TLV object. */
    public boolean isValidObject() {
        return valid;
    }

    /** The current object's tag; -1 past the end. */
    public int getTag() {
        return valid ? tag : -1;
    }

    /** A copy of the current object's value; null past the end. */
    public byte[] getData() {
        if (!valid) {
            return null;
        }
        byte[] value = new byte[valueLen];
        System.arraycopy(data, valueOff, value, 0, valueLen);
        return value;
    }

    /** Moves to the object after the current one. */
    public void nextObject() {
        if (valid) {
            pos = valueOff + valueLen;
            parse();
        }
    }

    /**
     * Reads the object at pos. Tag: one byte. Length: one byte below 0x80, else 0x81 n or
     * 0x82 hi lo.
     */
    private void parse() {
        valid = false;
        int p = pos;
        if (p >= data.length) {
            return;
        }
        int t = data[p++] & 0xFF;
        if (p >= data.length) {
            return;
        }
        int len = data[p++] & 0xFF;
        if (len == 0x81) {
            if (p + 1 > data.length) {
                return;
            }
            len = data[p++] & 0xFF;
        } else if (len == 0x82) {
            if (p + 2 > data.length) {
                return;
            }
            len = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
            p += 2;
        } else if (len >= 0x80) {
            return;
        }
        if (p + len > data.length) {
            return;
        }
        tag = t;
        valueOff = p;
        valueLen = len;
        valid = true;
    }
}
