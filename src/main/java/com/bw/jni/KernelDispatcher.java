/*
 * Runs EMV kernel transactions on a dedicated background thread. Callers put StartKernel requests
 * into mQueue, and run() takes them one at a time and hands each to IKernelFun.KernelStart.
 * initParams loads every saved parameter set through LoadParam and pushes it to the native
 * BwKernel in a fixed order. The static mTransactionProgress flag is raised for the duration of
 * each request. quit() ends the loop by setting mQuit and interrupting a blocked take.
 */
package com.bw.jni;

import android.util.Log;

import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.entity.TerminalInfoKernel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class KernelDispatcher extends Thread {
    private static final String TAG = "KernelDispatcher";
    private IKernelFun mKernelFun;
    private IKernelView mKernelView;
    /**
     * With the one-argument constructor, this holds at most one pending request, so a second put
     * blocks until run() has taken the first.
     */
    public final BlockingQueue<StartKernel> mQueue;
    private volatile boolean mQuit = false;
    /**
     * Static, so it is shared by every dispatcher instance. Only run() sets it, and it is true
     * only while a request is being processed.
     */
    public static volatile boolean mTransactionProgress = false;

    public KernelDispatcher(IKernelFun mFun) {
        this(new ArrayBlockingQueue<StartKernel>(1), mFun, null);
    }


    /**
     * Creates a new dispatcher with the specified queue,
     * kernel callbacks
     * and view
     */
    public KernelDispatcher(BlockingQueue<StartKernel> queue, IKernelFun mFun, IKernelView mView) {
        mQueue = queue;
        mKernelFun = mFun;
        mKernelView = mView;
        // The view is forwarded to the kernel callbacks only when one is given. The one-argument
        // constructor passes null, which leaves setPayWaveView to attach a view later.
        if (mKernelView != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }

    public String CallbackProcessKernel(int type, byte[] outData, int dataLen) {
        return mKernelFun.CallbackProcessKernel(type, outData, dataLen);
    }

    public void setPayWaveView(IKernelView mView) {
        mKernelView = mView;
        if (mKernelFun != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }

    /**
     * mQuit is set before interrupt() so that the InterruptedException branch in run() sees it and
     * returns instead of waiting again. KernelClear runs on the calling thread, not on the
     * dispatcher thread.
     */
    public void quit() {
        mQuit = true;
        interrupt();
        mKernelFun.KernelClear();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        StartKernel mStartKernel = null;
        while (!mQuit) {
            try {
                // Get a request from the queue.
                mStartKernel = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt without quit is ignored, and the loop goes back to waiting for the
                // next request.
                if (mQuit) {
                    return;
                }
                continue;
            }
            try {
                if (mStartKernel == null) {
                    Log.e(TAG, "request == null");
                } else {
                    // This 1024-byte output buffer is passed to KernelStart, but its contents are
                    // not read afterwards.
                    byte[] out = new byte[1024];
                    // 置交易进行状态标志
                    mTransactionProgress = true;
                    StartKernel(mStartKernel, out);
                    mTransactionProgress = false;
                }

            } catch (Exception e) {
                // Resetting the flag here keeps it from staying true after a failed transaction.
                // The loop then continues with the next request.
                mTransactionProgress = false;
                e.printStackTrace();
                Log.e(TAG, "Exception");
            }
        }

    }

    /**
     * Pushes the current parameters to the kernel. It registers the request with the callbacks and
     * sends the request's built bytes as entry point data. It then sends terminal info, config and
     * each scheme's parameters, each as a length plus a byte array. Every getter result is
     * dereferenced directly, so LoadParam must return non-null objects.
     */
    public void initParams(StartKernel mStartKernel) {
        ILoadParam mLoadParam = new LoadParam();
        mKernelFun.setKernelTrans(mStartKernel);
        byte result[] = mStartKernel.build();
        BwKernel.InitialEntryPoint(result.length, result);

        TerminalInfoKernel mTerminalInfoKernel = mLoadParam.getTerminalInfo();
        result = mTerminalInfoKernel.build();
        BwKernel.InitialTerminalInfo(result.length, result);

        ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
        result = mConfigKernel.build();
        BwKernel.InitialKernelConfig(result.length, result);

        QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
        result = mQuicsParameter.build();
        BwKernel.InitialQpbocParameter(result.length, result);

        QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
        result = mQvsdcParameter.build();
        BwKernel.InitialQvsdcParameter(result.length, result);

        AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
        result = mAmexParameter.build();
        BwKernel.InitialAmexParameter(result.length, result);

        MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
        result = mMastrtParameter.build();
        BwKernel.InitialMastrtParameter(result.length, result);

        MirParameter mMirParameter = mLoadParam.getMirParameter();
        result = mMirParameter.build();
        BwKernel.InitialMirParameter(result.length, result);

        DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
        result = mDiscoverParameter.build();
        BwKernel.InitialDiscoverParameter(result.length, result);

        RuPayParameter mRuPayParameter = mLoadParam.getRuPayParameter();
        result = mRuPayParameter.build();
        BwKernel.InitialRuPayParameter(result.length, result);

        AidListKernel mAidListKernel = mLoadParam.getAidLoadParam();
        // The AID list is passed as its list of entries, even when empty. The three lists below
        // are skipped when they are empty.
        BwKernel.InitialAidList(mAidListKernel.all());

        CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
        if (mCapkListKernel.all().size() != 0) {
            BwKernel.InitialCapkList(mCapkListKernel.all());
        }

        ExceptionFileListKernel mExceptionFileKernel = mLoadParam.getExceptionFileLoadParam();
        if (mExceptionFileKernel.all().size() != 0) {
            result = mExceptionFileKernel.build();
            BwKernel.InitialExceptionFiles(result.length, result);
        }

        RevocationIPKListKernel mRevocationIPKListKernel = mLoadParam.getRevocationIPKLoadParam();
        if (mRevocationIPKListKernel.all().size() != 0) {
            result = mRevocationIPKListKernel.build();
            BwKernel.InitialIssuerPublicRevocation(result.length, result);
        }
    }

    /**
     * Always returns 0, whatever KernelStart does with the request bytes and the output buffer.
     */
    private int StartKernel(StartKernel mStartKernel, byte[] outData) {
        mKernelFun.KernelStart(mStartKernel.build(), outData);
        return 0;
    }
}
