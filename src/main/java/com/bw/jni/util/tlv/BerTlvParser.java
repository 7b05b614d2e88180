package com.bw.jni.util.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads BER-TLV bytes: multi-byte tags, short and long lengths, constructed TLVs.
 */
public class BerTlvParser {

    public BerTlvs parse(byte[] data) {
        return new BerTlvs(parse(data, 0, data.length));
    }

    private List<BerTlv> parse(byte[] data, int off, int end) {
        List<BerTlv> list = new ArrayList<>();
        while (off < end) {
            int tagStart = off;
            if ((data[off++] & 0x1F) == 0x1F) {
                do {
                    need(off, end);
                } while ((data[off++] & 0x80) != 0);
            }
            BerTag tag = new BerTag(Arrays.copyOfRange(data, tagStart, off));
            need(off, end);
            int len = data[off++] & 0xFF;
            if (len >= 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int i = 0; i < count; i++) {
                    need(off, end);
                    len = (len << 8) | (data[off++] & 0xFF);
                }
            }
            if (off + len > end) {
                throw new IllegalArgumentException("TLV " + tag + " longer than the data");
            }
            byte[] value = Arrays.copyOfRange(data, off, off + len);
            list.add(new BerTlv(tag, value, tag.isConstructed() ? parse(data, off, off + len) : null));
            off += len;
        }
        return list;
    }

    private static void need(int off, int end) {
        if (off >= end) {
            throw new IllegalArgumentException("TLV data ends early");
        }
    }
}
