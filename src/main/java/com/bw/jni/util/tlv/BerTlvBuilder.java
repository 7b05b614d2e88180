package com.bw.jni.util.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Writes TLVs one after another: tag, BER length, value.
 */
public class BerTlvBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public BerTlvBuilder addBerTlv(BerTlv tlv) {
        return addBytes(tlv.getTag(), tlv.getBytesValue());
    }

    public BerTlvBuilder addHex(BerTag tag, String hex) {
        return addBytes(tag, HexUtil.parseHex(hex));
    }

    public BerTlvBuilder addBytes(BerTag tag, byte[] value) {
        out.write(tag.bytes, 0, tag.bytes.length);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len <= 0xFF) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(value, 0, len);
        return this;
    }

    public byte[] buildArray() {
        return out.toByteArray();
    }
}
