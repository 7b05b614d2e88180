/*
 * Exposes device details to JavaScript in a WebView through @JavascriptInterface methods. Version
 * strings come from the accessory manager's getVersion with a numeric selector, model and
 * manufacturer come from Build, and the app version comes from the package manager. The capability
 * checks return fixed constants, and the last methods read and write the accessory manager's
 * date-time as raw bytes.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class DeviceInfoBinder extends BaseService{
	
	public DeviceInfoBinder(Context conext){
		this.androidContext = conext;
	}
	
	@JavascriptInterface
	@SuppressLint("NewApi")
	public String getSN() throws Exception{
		// The accessory manager is queried twice, once for the log line and once for the returned
		// value.
		LogUtil.si(getClass(), "getSN :"+PosAccessoryManager.getDefault().getVersion(7));
		return PosAccessoryManager.getDefault().getVersion(7);
	}

	@JavascriptInterface
	public String getVID() throws Exception{
		// Always returns null.
		return null;
	}

	@JavascriptInterface
	public String getVName() throws Exception{
		return Build.MANUFACTURER;
	}

	@JavascriptInterface
	public String getKSN() throws Exception{
		return PosAccessoryManager.getDefault().getVersion(8);
	}

	@JavascriptInterface
	public boolean isSupportIcCard() throws Exception{
		return true;
	}

	@JavascriptInterface
	public boolean isSupportMagCard() throws Exception{
		return true;
	}

	@JavascriptInterface
	public boolean isSupportRFCard() throws Exception{
		return true;
	}

	@JavascriptInterface
	public boolean isSupportPrint() throws Exception {
		return true;
	}

	@JavascriptInterface
	public boolean isSupportOffLine() throws Exception{
		return true;
	}

	@JavascriptInterface
	public boolean isSupportBeep() throws Exception {
		return true;
	}

	@JavascriptInterface
	public boolean isSupportLed() throws Exception {
		return true;
	}

	@JavascriptInterface
	public String getVersion() throws Exception{
		try {
			PackageManager pm = androidContext.getPackageManager();
			// Reads this app's own package; if the package is not found the trace is printed and
			// null is returned.
			PackageInfo pi = pm.getPackageInfo(androidContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			return pi.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	@JavascriptInterface
	public String getSDKVersion() throws Exception{
		// A fixed string, not read from any library at runtime.
		return "2.0.21";
	}

	@JavascriptInterface
	public String getDeviceType() throws Exception{
		return Build.MODEL;
	}

	@JavascriptInterface
	public void setSpTime(byte [] time) throws Exception{
		// The bytes are passed on unchanged with no length or format check.
		PosAccessoryManager.getDefault().setDateTime(time);
	}

	@JavascriptInterface
	public byte [] getSpTime() throws Exception{
		return PosAccessoryManager.getDefault().getDateTime();
	}

	/**
	 * 获取系统版本号
	 */
	@JavascriptInterface
	public String getSystemVersion() {
		return PosAccessoryManager.getDefault().getVersion(3);
	}

	@JavascriptInterface
	public String getSystemSpVersion() {
		// getSystemSpVersion and getSpVersion both use selector 1, so they return the same value.
		return PosAccessoryManager.getDefault().getVersion(1);
	}

	@JavascriptInterface
	public String getSpVersion() {
		return PosAccessoryManager.getDefault().getVersion(1);
	}
}
