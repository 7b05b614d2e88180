package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;

/**
 * Hands the steps and results of a PBOC transaction to the caller's listener on the main thread,
 * whichever thread reports them.
 */
public class PbocCallbackHandler extends Handler {
    private static PbocCallbackHandler instance;
    private volatile OnPBOCListener mListener;

    private PbocCallbackHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized PbocCallbackHandler getInstence() {
        if (instance == null) {
            instance = new PbocCallbackHandler();
        }
        return instance;
    }

    public void initCallBack(OnPBOCListener listener) {
        mListener = listener;
    }

    /** Posts type/result/data to the listener (see OnPBOCListener for the codes). */
    public void notifyResult(int type, int result, Intent data) {
        LogUtil.si(getClass(), "notifyResult " + type + " " + result);
        obtainMessage(type, result, 0, data).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        OnPBOCListener listener = mListener;
        if (listener != null) {
            listener.onResult(msg.what, msg.arg1, (Intent) msg.obj);
        }
    }
}
