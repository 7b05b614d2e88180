/*
 * Exposes the device beeper to JavaScript. The constructor takes the default PosAccessoryManager
 * and records its SP version in the shared GlobalTransData, and beep forwards each request to that
 * manager.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder {
	private PosAccessoryManager mPosAccessoryManager;

	public BeeperBinder(Context context) {
		LogUtil.i(getClass(), "获取BeeperBinder");
		this.mPosAccessoryManager = PosAccessoryManager.getDefault();
		GlobalTransData.getInstance().spVersion = PosAccessoryManager
				.getDefault().getSpVersion();
		LogUtil.i(getClass(), "spVersion = "
				+ GlobalTransData.getInstance().spVersion);
	}

	@JavascriptInterface
	public void beep(final int time, final int frequency, final int voice)
			throws RemoteException {
		LogUtil.i(getClass(), "beep");
		// The manager takes frequency before duration, the reverse of beep's parameter order.
		mPosAccessoryManager.setBeep(true, frequency, time);
	}

}
