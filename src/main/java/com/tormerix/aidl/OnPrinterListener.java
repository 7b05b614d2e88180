package com.tormerix.aidl;

/**
 * Callback of a PrintService job. onFinish and onError are called from PrintService's worker
 * threads.
 */
public interface OnPrinterListener {
    void onStart();

    void onFinish();

    /** code is one of GlobalDef.PRINTER_ERROR_NO_PAPER, _OVER_HEAT, _OTHER. */
    void onError(int code, String msg);
}
