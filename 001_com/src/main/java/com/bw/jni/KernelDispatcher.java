/*
 * Runs a background thread that takes StartKernel requests from a blocking queue one at a time. It
 * passes each request, encoded by build(), to an IKernelFun's KernelStart together with a
 * 1024-byte output buffer, and sets the shared mTransactionProgress flag around the call.
 * initParams is separate and run never calls it: it loads terminal, kernel, per-scheme and list
 * parameters into the native BwKernel. quit stops the loop by setting a flag and interrupting the
 * thread. CallbackProcessKernel forwards to the same IKernelFun.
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
import com.bw.jni.entity.StartKernel;
import com.bw.jni.entity.TerminalInfoKernel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class KernelDispatcher extends Thread {
	private static final String TAG = "KernelDispatcher";
	/**
	 * Public so producers can put requests directly; the single-argument constructor gives it a
	 * capacity of one.
	 */
	public final BlockingQueue<StartKernel> mQueue;
	/**
	 * Volatile because quit writes it on the caller's thread and run reads it on this thread.
	 */
	private volatile boolean mQuit = false;
	private IKernelFun mKernelFun;
	private IKernelView mKernelView;

	/**
	 * Static, so it is shared by every dispatcher. It is set just before each kernel run and
	 * cleared right after it returns or throws.
	 */
	public static volatile boolean mTransactionProgress = false;

	public KernelDispatcher(IKernelFun mFun) {
		// With capacity one, a producer calling put blocks while one request is still waiting to
		// be taken.
		this(new ArrayBlockingQueue<StartKernel>(1), mFun, null);
	}

	public KernelDispatcher(BlockingQueue<StartKernel> queue, IKernelFun mFun, IKernelView mView) {
		mQueue = queue;
		mKernelFun = mFun;
		mKernelView = mView;

		// The view is pushed into the kernel function only when one is given.
		if (mKernelView != null)
			mKernelFun.setKernelView(mKernelView);

	}

	// Callback
	public String CallbackProcessKernel(int type, byte[] outData,
			int dataLen) {
		return mKernelFun.CallbackProcessKernel(type, outData, dataLen);
	}

	public void setPayWaveView(IKernelView mView) {
		mKernelView = mView;
		if (mKernelFun != null)
			mKernelFun.setKernelView(mKernelView);
	}

	/**
	 * The flag is set before the interrupt so that when take throws, the handler already sees
	 * mQuit true and returns. A kernel run already in progress is not stopped here, because the
	 * loop checks mQuit only when take throws.
	 */
	public void quit() {
		mQuit = true;
		interrupt();
		mKernelFun.KernelClear();
	}

	@Override
	public void run() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		StartKernel request = null;

		while (true) {

			try {

				request = mQueue.take();

			} catch (InterruptedException e) {
				
				// An interrupt without quit is ignored, and the loop goes back to waiting.
				if (mQuit) {
					return;
				}
				continue;
			}

			try {

				// BlockingQueue implementations reject null elements, so take does not normally
				// yield null.
				if (request == null) {
					Log.e(TAG, "request == null");
					continue;
				}

				byte[] out = new byte[1024];

				// Reset in the catch block as well, so a throwing run cannot leave the shared flag
				// true.
				mTransactionProgress = true;
				StartKernel(request, out);
				mTransactionProgress = false;

			} catch (Exception e) {
				mTransactionProgress = false;
				e.printStackTrace();
				Log.e(TAG, "Exception");
			}
		}
	}

	public void initParams(StartKernel request) {
		byte[] build;
		// A new LoadParam is made on each call, so the parameters are fetched again every time.
		ILoadParam mLoadParam = new LoadParam();
		
		mKernelFun.setKernelTrans(request);
		
		// 非接触流程
		build = request.build();
		// Each Initial* call receives the byte length followed by the bytes produced by the
		// entity's build().
		BwKernel.InitialEntryPoint(build.length, build);
		// 终端信息
		TerminalInfoKernel mTerminalInfoKernel = mLoadParam.getTerminalInfo();
		build = mTerminalInfoKernel.build();
		BwKernel.InitialTerminalInfo(build.length, build);
		// 内核配置信息
		ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
		build = mConfigKernel.build();
		BwKernel.InitialKernelConfig(build.length, build);
		// QPBOC交易配置
		QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
		build = mQuicsParameter.build();
		BwKernel.InitialQpbocParameter(build.length, build);
		// VISA qVSDC交易配置
		QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
		build = mQvsdcParameter.build();
		BwKernel.InitialQvsdcParameter(build.length, build);
		//美国运通交易配置
		AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
		build = mAmexParameter.build();
		BwKernel.InitialAmexParameter(build.length, build);
		// 万事达交易配置
		MastrtParameter mastrtParameter = new MastrtParameter();
		build = mastrtParameter.build();
		BwKernel.InitialMastrtParameter(build.length, build);
		// Mir交易配置
		MirParameter mMirParameter=mLoadParam.getMirParameter();
		build = mMirParameter.build();
		BwKernel.InitialMirParameter(build.length, build);
		// Discover交易配置
		DiscoverParameter discoverParameter=mLoadParam.getDiscoverParameter();
		build = discoverParameter.build();
		BwKernel.InitialDiscoverParameter(build.length, build);
		
		// aid列表数据
		AidListKernel mAidListKernel = mLoadParam.getAidLoadParam();
		BwKernel.InitialAidList(mAidListKernel.all());
		// CAPK
		CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
		// The CAPK, exception-file and revocation lists are each passed to the kernel only when
		// non-empty.
		if(mCapkListKernel.all().size()!=0)
			BwKernel.InitialCapkList(mCapkListKernel.all());

		ExceptionFileListKernel mExceptionFileKernel=mLoadParam.getExceptionFileLoadParam();
		if(mExceptionFileKernel.all().size()!=0)
		{
			build = mExceptionFileKernel.build();
			BwKernel.InitialExceptionFiles(build.length, build);
		}

		RevocationIPKListKernel mRevocationIPKListKernel=mLoadParam.getRevocationIPKLoadParam();
		if(mRevocationIPKListKernel.all().size()!=0)
		{
			build = mRevocationIPKListKernel.build();
			BwKernel.InitialIssuerPublicRevocation(build.length, build);
		}
	}

	/** 启动内核交易 */
	private int StartKernel(StartKernel request, byte[] outData) {

		// KernelStart's outcome is not inspected, and the method returns 0 in every case.
		mKernelFun.KernelStart(request.build(), outData);

		return 0;
	}

}
