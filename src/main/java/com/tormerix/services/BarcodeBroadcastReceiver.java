package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

/**
 * Receives the scanner's broadcast (extra "result", or "error" when the scan ended without a code)
 * and hands it to the caller's callback. A single scan unregisters itself after the first answer;
 * a continuous one keeps listening.
 */
public class BarcodeBroadcastReceiver extends BroadcastReceiver {
    private final OnBarcodeCallBack callBack;
    private final Context context;
    private final boolean continuous;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callBack, Context context) {
        this(callBack, context, false);
    }

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callBack, Context context, boolean continuous) {
        this.callBack = callBack;
        this.context = context;
        this.continuous = continuous;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!continuous) {
            // Registered on the binder's context, so it is unregistered there.
            context.unregisterReceiver(this);
        }
        String result = intent.getStringExtra("result");
        LogUtil.si(getClass(), "扫码结果 / scan result: " + result);
        if (result != null) {
            callBack.onSuccess(result);
        } else {
            callBack.onError(intent.getStringExtra("error"));
        }
    }
}
