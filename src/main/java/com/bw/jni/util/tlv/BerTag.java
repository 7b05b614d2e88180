package com.bw.jni.util.tlv;

import java.util.Arrays;

/**
 * A BER tag, equal to any other tag with the same bytes.
 */
public class BerTag {
    final byte[] bytes;

    /** The tag from its hex text, e.g. "9F02". */
    public BerTag(String hexTag) {
        this(HexUtil.parseHex(hexTag));
    }

    public BerTag(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** A constructed tag (bit 6 of the first byte) holds further TLVs. */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BerTag && Arrays.equals(bytes, ((BerTag) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexUtil.toHex(bytes);
    }
}
