package com.bw.jni.entity;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.tormerix.utils.BCDHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One contactless transaction for the kernel: a purchase of the amount (minor units) at the time it was made.
 */
public class StartKernel {
    private static final String TAG_AMOUNT = "9F02";
    private static final String TAG_DATE = "9A";
    private static final String TAG_TIME = "9F21";
    private static final String TAG_TYPE = "9C";
    /** 9C goods and services. */
    private static final String TRANS_TYPE_PURCHASE = "00";

    private final long amount;
    private final Date time = new Date();

    public StartKernel(long amount) {
        this.amount = amount;
    }

    /** 9F02 n12, 9A YYMMDD, 9F21 HHMMSS, 9C. */
    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        mBerTlvBuilder.addBytes(new BerTag(TAG_AMOUNT), BCDHelper.StrToBCD(String.format(Locale.US, "%012d", amount)));
        mBerTlvBuilder.addBytes(new BerTag(TAG_DATE), BCDHelper.StrToBCD(new SimpleDateFormat("yyMMdd", Locale.US).format(time)));
        mBerTlvBuilder.addBytes(new BerTag(TAG_TIME), BCDHelper.StrToBCD(new SimpleDateFormat("HHmmss", Locale.US).format(time)));
        mBerTlvBuilder.addHex(new BerTag(TAG_TYPE), TRANS_TYPE_PURCHASE);
        return mBerTlvBuilder.buildArray();
    }
}
