package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Terminal parameters (merchant name, merchant id, terminal id, idle timeout), kept in
 * SharedPreferences.
 */
public class TermParam {
    private static final String PREFERENCES = "term_param";
    private static final String MERCHANT_NAME = "merchant_name";
    private static final String MERCHANT_ID = "merchant_id";
    private static final String TERMINAL_ID = "terminal_id";
    private static final String IDLE_TIMEOUT = "idle_timeout_sec";

    private final SharedPreferences mPrefs;

    public TermParam(Context context) {
        mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setMerchantName(String merchantName) {
        mPrefs.edit().putString(MERCHANT_NAME, merchantName).commit();
    }

    public void setMerchantId(String merchantId) {
        mPrefs.edit().putString(MERCHANT_ID, merchantId).commit();
    }

    public void setTermId(String termId) {
        mPrefs.edit().putString(TERMINAL_ID, termId).commit();
    }

    /** Seconds a screen may stay idle, as decimal text; "60" when none is stored. */
    public String getIdleTimeoutSec() {
        return mPrefs.getString(IDLE_TIMEOUT, "60");
    }
}
