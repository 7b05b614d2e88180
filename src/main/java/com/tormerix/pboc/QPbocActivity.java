package com.tormerix.pboc;

import android.content.Intent;

import com.bw.jni.KernelDispatcher;
import com.bw.jni.KernelFun;
import com.bw.jni.entity.StartKernel;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * The contactless (qPBOC) flow: one kernel dispatcher thread runs a StartKernel of the current
 * amount after loading the kernel parameters; KernelFun reports the outcome. A run that ends with
 * the kernel's restart request starts again for the same amount.
 */
public class QPbocActivity {
    private static QPbocActivity instance;
    private GlobalTransData mApp;
    private KernelDispatcher mDispatcher;

    private QPbocActivity() {
    }

    public static synchronized QPbocActivity getInstance() {
        if (instance == null) {
            instance = new QPbocActivity();
        }
        return instance;
    }

    public void setPosApplication(GlobalTransData app) {
        mApp = app;
    }

    /** Loads the kernel parameters and queues the transaction of the current amount. */
    public synchronized void startTrans() {
        if (mDispatcher == null) {
            mDispatcher = new KernelDispatcher(new KernelFun() {
                @Override
                public void KernelStart(byte[] inData, byte[] outData) {
                    super.KernelStart(inData, outData);
                    if (mKernelCommand.isRestartTransact()) {
                        startTrans(); // the customer taps again
                    }
                }
            });
            mDispatcher.setDaemon(true);
            mDispatcher.start();
        }
        StartKernel startKernel = new StartKernel(Long.parseLong(mApp.mCurrTran.getAmt()));
        mDispatcher.initParams(startKernel);
        if (!mDispatcher.mQueue.offer(startKernel)) {
            LogUtil.e(getClass(), "kernel busy");
            PbocCallbackHandler.getInstence().notifyResult(8, 516, new Intent());
        }
    }
}
