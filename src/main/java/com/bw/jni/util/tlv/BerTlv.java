package com.bw.jni.util.tlv;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One tag and its value; a constructed TLV read by BerTlvParser also keeps its inner TLVs.
 */
public class BerTlv {
    private final BerTag tag;
    private final byte[] value;
    final List<BerTlv> children;

    /** A null value is taken as an empty one. */
    public BerTlv(BerTag tag, byte[] value) {
        this(tag, value, null);
    }

    BerTlv(BerTag tag, byte[] value, List<BerTlv> children) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value;
        this.children = children;
    }

    public BerTag getTag() {
        return tag;
    }

    public byte[] getBytesValue() {
        return value;
    }

    /** The value as upper-case hex text. */
    public String getHexValue() {
        return HexUtil.toHex(value);
    }

    /** The value as an unsigned big-endian number. */
    public int getIntValue() {
        int n = 0;
        for (byte b : value) {
            n = (n << 8) | (b & 0xFF);
        }
        return n;
    }

    /** The value as ASCII text. */
    public String getTextValue() {
        return new String(value, StandardCharsets.US_ASCII);
    }
}
