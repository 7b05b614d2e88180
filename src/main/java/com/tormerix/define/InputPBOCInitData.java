package com.tormerix.define;

import android.content.Intent;

/**
 * The start parameters of a PBOC transaction, read from the caller's Intent. Each extra is named
 * after the getter that reads it.
 */
public class InputPBOCInitData {
    private final Intent mIntent;

    public InputPBOCInitData(Intent intent) {
        mIntent = intent;
    }

    /** Amount in cents; 0 when absent (the amount then comes through setAmount). */
    public long getAmount() {
        return mIntent.getLongExtra("amount", 0);
    }

    /** Card search timeout in seconds, 60 when absent. */
    public int getTimeout() {
        return mIntent.getIntExtra("timeout", 60);
    }

    public boolean isQPBOCSupport() {
        return mIntent.getBooleanExtra("isQPBOCSupport", true);
    }

    public boolean isEMV_LOAD_SPEC() {
        return mIntent.getBooleanExtra("isEMV_LOAD_SPEC", false);
    }

    public boolean isEMV_LOAD_UNSPEC() {
        return mIntent.getBooleanExtra("isEMV_LOAD_UNSPEC", false);
    }

    public boolean isECSupport() {
        return mIntent.getBooleanExtra("isECSupport", false);
    }
}
