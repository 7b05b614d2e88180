package com.bw.jni;

import com.bw.jni.message.KernelDataRecord;

/**
 * Holds the last contactless card record the kernel reported.
 */
public class KernelApp {
    private static final KernelApp sKernelApp = new KernelApp();
    private volatile KernelDataRecord mPiccData;

    public static KernelApp getKernelApp() {
        return sKernelApp;
    }

    public void setPiccData(KernelDataRecord mPiccData) {
        this.mPiccData = mPiccData;
    }
}
