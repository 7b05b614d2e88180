package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.tormerix.utils.BCDHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter block kept as its TLV elements, in order; also one CAPK, exception-file or revocation entry.
 */
public class TlvBlock implements IKernel {
    private List<BerTlv> tlvs = new ArrayList<>();

    @Override
    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        for (BerTlv tlv : tlvs) {
            mBerTlvBuilder.addBerTlv(tlv);
        }
        return mBerTlvBuilder.buildArray();
    }

    @Override
    public void parser(String hexData) {
        tlvs = new ArrayList<>(new BerTlvParser().parse(BCDHelper.StrToBCD(hexData)).getList());
    }
}
