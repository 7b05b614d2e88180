package com.tormerix.define;

import android.content.Context;

/**
 * The current transaction (swipe, insert, tap, e-cash), kept in memory.
 */
public class CurrTranParam {
    private final Context mContext;
    private int mType;
    private String mAmt;
    private InputPBOCInitData mCardDevice;
    private boolean mSupportEc;

    public CurrTranParam(Context context) {
        mContext = context;
    }

    public void setType(int type) {
        mType = type;
    }

    /** Amount in cents as decimal text, or null when none is set. */
    public String getAmt() {
        return mAmt;
    }

    public void setAmt(String amt) {
        mAmt = amt;
    }

    /** The start parameters that chose the card readers. */
    public void setCardDevice(InputPBOCInitData cardDevice) {
        mCardDevice = cardDevice;
    }

    public void setbSupportEc(boolean supportEc) {
        mSupportEc = supportEc;
    }
}
