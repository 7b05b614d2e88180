package com.bw.jni.message;

import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvParser;

/**
 * What the kernel reported about a contactless card: the PICC data (TLVs of 9F71), the whole D4
 * report and its outcome.
 */
public class KernelDataRecord {
    private byte[] piccData;
    private byte[] report;
    private OutcomeParameterSet outcome;

    public void setOutcomeParamRecord(OutcomeParameterSet outcome) {
        this.outcome = outcome;
    }

    /** report is the whole D4 report, or null. */
    public void setPiccDataRecord(byte[] piccData, byte[] report) {
        this.piccData = piccData;
        this.report = report;
    }

    /** The value of a tag as hex text, looked up in the PICC data, then in the report; null when absent. */
    public String getDataTlv(String tagHex) {
        BerTag tag = new BerTag(tagHex);
        for (byte[] data : new byte[][]{piccData, report}) {
            if (data != null) {
                BerTlv tlv = new BerTlvParser().parse(data).find(tag);
                if (tlv != null) {
                    return tlv.getHexValue();
                }
            }
        }
        return null;
    }
}
