package com.tormerix.aidl;

/**
 * Answer of a scan started through ScanBinder.
 */
public interface OnBarcodeCallBack {
    /** The text of the scanned code. */
    void onSuccess(String result);

    /** The scan ended without a code (timeout, cancelled, no camera). */
    void onError(String msg);
}
