package com.tormerix.define;

import android.content.Intent;

/**
 * The card data of a PBOC transaction, written into an Intent for the listener. Each extra is
 * named after the setter that writes it.
 */
public class OutputQPBOCResult {
    private final Intent mIntent;

    public OutputQPBOCResult(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setPAN(String pan) {
        mIntent.putExtra("PAN", pan);
    }

    public void setMaskedPAN(String maskedPAN) {
        mIntent.putExtra("maskedPAN", maskedPAN);
    }

    /** Track 2 (magnetic: ASCII text; chip: hex with 'D' as separator). */
    public void setTrack(String track) {
        mIntent.putExtra("track", track);
    }

    /** Expiry date YYMM. */
    public void setExpiredDate(String expiredDate) {
        mIntent.putExtra("expiredDate", expiredDate);
    }

    /** Card sequence number (tag 5F34, hex). */
    public void setCardSeqNum(String cardSeqNum) {
        mIntent.putExtra("cardSeqNum", cardSeqNum);
    }

    public String getCardSN() {
        return mIntent.getStringExtra("cardSeqNum");
    }

    /** TLV data of the chip for the online message (field 55). */
    public void setKernelData(byte[] kernelData) {
        mIntent.putExtra("kernelData", kernelData);
    }

    /** CVM of the contactless outcome parameter set. */
    public void setCvmCode(int cvmCode) {
        mIntent.putExtra("cvmCode", cvmCode);
    }
}
