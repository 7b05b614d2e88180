package com.bw.jni.util.tlv;

import java.util.List;

/**
 * The TLVs BerTlvParser read, in order.
 */
public class BerTlvs {
    private final List<BerTlv> list;

    BerTlvs(List<BerTlv> list) {
        this.list = list;
    }

    public List<BerTlv> getList() {
        return list;
    }

    /** The first TLV with this tag, searching inside constructed ones too; null when absent. */
    public BerTlv find(BerTag tag) {
        return find(list, tag);
    }

    private static BerTlv find(List<BerTlv> tlvs, BerTag tag) {
        for (BerTlv tlv : tlvs) {
            if (tlv.getTag().equals(tag)) {
                return tlv;
            }
            if (tlv.children != null) {
                BerTlv inner = find(tlv.children, tag);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
