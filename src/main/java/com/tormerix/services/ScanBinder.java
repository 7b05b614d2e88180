/*
 * Starts barcode scans on request from JavaScript in a WebView and hands each result back through
 * an AIDL callback. Every start method follows the same order: validate the timeout and callback,
 * store the timeout in the GlobalTransData singleton, register a new BarcodeBroadcastReceiver for
 * the result action, and then choose a scan path from system properties. When the device reports a
 * scan service, the request goes out as a SPECIAL_SCAN or ZXING_SCAN broadcast; otherwise a local
 * capture activity is started. The result action name is shared with GlobalTransData, and
 * continueTimeout is sent only by the two uninterrupted variants.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanBinder extends BaseService {
	/**
	 * Callback from the most recent start call. Each start method overwrites it and passes it to
	 * the receiver it creates.
	 */
	private OnBarcodeCallBack barcode_callback = null;
	/**
	 * Each start call replaces this with a newly built and registered receiver.
	 */
	private BarcodeBroadcastReceiver receiver = null;
	/**
	 * Action the receiver's IntentFilter matches. The constructor and setScanBroadCast both copy
	 * it into GlobalTransData, so the field and the global always hold the same value.
	 */
	private String ScanBroadCast = "BarcodeResultAction";
	/**
	 * Stays 0 until setContinueScanTimeout is called. It is sent as the "continueTimeout" extra
	 * only by startScanUninterrupt and startTargetScanUninterrupt.
	 */
	private int continueTimeout = 0;

	/**
	 * Stores the context in the androidContext field inherited from BaseService. That context is
	 * later used to register receivers, send broadcasts and start activities. The default action
	 * name is also published to GlobalTransData here.
	 */
	public ScanBinder(@NonNull Context context){
		LogUtil.si(getClass(),"创建扫码句柄");
        LogUtil.si(getClass(),"Create the scan handle");
		this.androidContext = context;
		GlobalTransData.getInstance().ScanBroadCast = ScanBroadCast;
	}

	/**
	 * Single-shot scan. It uses the two-argument receiver and sends broadcasts without extras,
	 * except the special-scan mode.
	 */
	@JavascriptInterface
	public void startScan(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception{
		
		LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
		// Both checks run before any field is touched, so if either one throws, the previous
		// callback, timeout and receiver are left unchanged.
		validateMinNumber(timeout,"timeout",0L);
		validateNull(barcodeCallBack,"barcodeCallBack");
		this.barcode_callback = barcodeCallBack;
		// The timeout goes into the shared singleton rather than into an intent extra. Whatever
		// scan path runs next sees this value until the next start call overwrites it.
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback , androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		// These null checks only log and never stop execution; registerReceiver below still runs.
		if (receiver == null) {
			LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
		}
		if (filter == null) {
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
		}
		if (androidContext == null) {
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
		}
		// The receiver is registered before any scan is launched, so it is already listening on
		// every path taken below.
		androidContext.registerReceiver(receiver, filter);
		
		// Only the exact string "true" selects the service path. A null value or any other value
		// falls through to the local activity at the end.
		String prop = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
        if(prop != null && prop.equals("true")){
        	LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
        	
			// The ro property wins. The persist property is read only when the ro property is
			// unset, not when it is "false". For example, ro unset and persist "true" gives
			// special scan, but ro "false" and persist "true" gives ZXING_SCAN.
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan",null);
			if(ifusespecial == null)
			{
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan",null);
			}
			if (ifusespecial != null && ifusespecial.equals("true")) {
				LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
				// Same fallback chain as above. With both properties unset, the mode is "1", and
				// that value travels in the intent under the property name as its key.
				String specialmode = AppUtil.getProp("ro.scan.specialscantype", null);
				if (specialmode == null) {
					specialmode = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(),"扫码编码"+specialmode);
                LogUtil.si(getClass(),"Sweep code coding "+specialmode);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", specialmode);
				androidContext.sendBroadcast(intent);
				// Returning here skips DataVerify and the local activity; the service handles the
				// scan.
				return;
			}    	
        	// The service is present but special scan is not enabled, so a plain ZXING_SCAN
        	// broadcast is sent.
        	Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(intent);
			return;
        }

		// The verification runs only on the local path and before the activity starts. If it
		// throws, no activity opens, but the receiver registered above stays registered.
		DataVerify.getInstance().verifyScan();
		Intent intent = new Intent();
		// NEW_TASK is required by Android when an activity is started from a context that is not
		// an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(androidContext,MipcaActivityCapture.class);
		androidContext.startActivity(intent);
	}
	/**
	 * Same flow as the first startScan. The switch flag reaches only the SPECIAL_SCAN intent, as
	 * the "ifneedswitch" extra; the ZXING_SCAN and local paths ignore it.
	 */
	@JavascriptInterface
	public void startScan(long timeout,boolean ifneedSwich, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception{

		LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
		validateMinNumber(timeout,"timeout",0L);
		validateNull(barcodeCallBack,"barcodeCallBack");
		this.barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback , androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		if (receiver == null) {
			LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
		}
		if (filter == null) {
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
		}
		if (androidContext == null) {
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);

		String prop = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
		if(prop != null && prop.equals("true")){
			LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(),"There is a scan service，do not use local resources");

			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan",null);
			if(ifusespecial == null)
			{
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan",null);
			}
			if (ifusespecial != null && ifusespecial.equals("true")) {
				LogUtil.si(getClass(),"系统配置使用特殊扫码！");
				LogUtil.si(getClass(),"Special scan code for system configuration!");
				String specialmode = AppUtil.getProp("ro.scan.specialscantype", null);
				if (specialmode == null) {
					specialmode = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(),"扫码编码"+specialmode);
				LogUtil.si(getClass(),"Sweep code coding "+specialmode);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", specialmode);
				intent.putExtra("ifneedswitch", ifneedSwich);
				androidContext.sendBroadcast(intent);
				return;
			}
			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(intent);
			return;
		}

		DataVerify.getInstance().verifyScan();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(androidContext,MipcaActivityCapture.class);
		androidContext.startActivity(intent);
	}

	/**
	 * Only broadcasts STOP_SCAN. It neither unregisters the current receiver nor clears the stored
	 * callback.
	 */
	@JavascriptInterface
	public void stopScan(){
		LogUtil.e(getClass(),"准备关闭扫码");
		Intent intent = new Intent("android.intent.action.STOP_SCAN");
		androidContext.sendBroadcast(intent);
	}
	/**
	 * Continuous-scan variant. The receiver is built with true as a third argument, and both
	 * broadcast paths add ifContinue=true plus continueTimeout. The local path starts
	 * MipcaActivityCapture with no extras, exactly as startScan does.
	 */
	@JavascriptInterface
	public void startScanUninterrupt(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception{
		
		LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
		validateMinNumber(timeout,"timeout",0L);
		validateNull(barcodeCallBack,"barcodeCallBack");
		this.barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback , androidContext,true);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		if (receiver == null) {
			LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
		}
		if (filter == null) {
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
		}
		// Unlike the other variants, this check logs only the English message.
		if (androidContext == null) {
            LogUtil.si(getClass(),"mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);
		
		String prop = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
        if(prop != null && prop.equals("true")){
        	LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
        	
        	
			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan",null);
			if(ifusespecial == null)
			{
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan",null);
			}
			if (ifusespecial != null && ifusespecial.equals("true")) {
				LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
				String specialmode = AppUtil.getProp("ro.scan.specialscantype", null);
				if (specialmode == null) {
					specialmode = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(),"扫码编码"+specialmode);
                LogUtil.si(getClass(),"Sweep code coding "+specialmode);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", specialmode);
				intent.putExtra("ifContinue", true);
				// Sends the continueTimeout held at call time, for example 0 if
				// setContinueScanTimeout was never called.
				intent.putExtra("continueTimeout", continueTimeout);
				androidContext.sendBroadcast(intent);
				return;
			}
        	
        	Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			intent.putExtra("ifContinue", true);
			intent.putExtra("continueTimeout", continueTimeout);
			androidContext.sendBroadcast(intent);
			return;
        }

		DataVerify.getInstance().verifyScan();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(androidContext,MipcaActivityCapture.class);
		androidContext.startActivity(intent);
	}
	/**
	 * Combines the continuous variant with a target. The int target is added to both broadcast
	 * intents, while the local activity path receives neither target nor continue extras.
	 */
	@JavascriptInterface
	public void startTargetScanUninterrupt(int target,long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception{

		LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
		validateMinNumber(timeout,"timeout",0L);
		validateNull(barcodeCallBack,"barcodeCallBack");
		this.barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		// Uses the three-argument receiver, matching startScanUninterrupt.
		receiver = new BarcodeBroadcastReceiver(barcode_callback , androidContext,true);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		if (receiver == null) {
			LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
		}
		if (filter == null) {
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
		}
		if (androidContext == null) {
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);

		String prop = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
		if(prop != null && prop.equals("true")){
			LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(),"There is a scan service，do not use local resources");


			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan",null);
			if(ifusespecial == null)
			{
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan",null);
			}
			if (ifusespecial != null && ifusespecial.equals("true")) {
				LogUtil.si(getClass(),"系统配置使用特殊扫码！");
				LogUtil.si(getClass(),"Special scan code for system configuration!");
				String specialmode = AppUtil.getProp("ro.scan.specialscantype", null);
				if (specialmode == null) {
					specialmode = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(),"扫码编码"+specialmode);
				LogUtil.si(getClass(),"Sweep code coding "+specialmode);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", specialmode);
				intent.putExtra("target", target);
				intent.putExtra("ifContinue", true);
				intent.putExtra("continueTimeout", continueTimeout);
				androidContext.sendBroadcast(intent);
				return;
			}

			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			intent.putExtra("ifContinue", true);
			intent.putExtra("target", target);
			intent.putExtra("continueTimeout", continueTimeout);
			androidContext.sendBroadcast(intent);
			return;
		}

		DataVerify.getInstance().verifyScan();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(androidContext,MipcaActivityCapture.class);
		androidContext.startActivity(intent);
	}
	/**
	 * Single-shot scan with a target. It uses the two-argument receiver, and target is the only
	 * extra added to both broadcasts beyond the special mode.
	 */
	@JavascriptInterface
	public void startTargetScan(int target,long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception{

		LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
		validateMinNumber(timeout,"timeout",0L);
		validateNull(barcodeCallBack,"barcodeCallBack");
		this.barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		// Uses the two-argument receiver, like startScan, because this variant is not continuous.
		receiver = new BarcodeBroadcastReceiver(barcode_callback , androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		if (receiver == null) {
			LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
		}
		if (filter == null) {
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
		}
		if (androidContext == null) {
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
		}
		androidContext.registerReceiver(receiver, filter);

		String prop = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
		if(prop != null && prop.equals("true")){
			LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
			LogUtil.si(getClass(),"There is a scan service，do not use local resources");


			String ifusespecial = AppUtil.getProp("ro.scan.ifusespecialscan",null);
			if(ifusespecial == null)
			{
				ifusespecial = AppUtil.getProp("persist.sys.usespecialscan",null);
			}
			if (ifusespecial != null && ifusespecial.equals("true")) {
				LogUtil.si(getClass(),"系统配置使用特殊扫码！");
				LogUtil.si(getClass(),"Special scan code for system configuration!");
				String specialmode = AppUtil.getProp("ro.scan.specialscantype", null);
				if (specialmode == null) {
					specialmode = AppUtil.getProp("persist.sys.specialscantype", "1");
				}
				LogUtil.si(getClass(),"扫码编码"+specialmode);
				LogUtil.si(getClass(),"Sweep code coding "+specialmode);
				Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
				intent.putExtra("ro.scan.specialscantype", specialmode);
				intent.putExtra("target", target);
				androidContext.sendBroadcast(intent);
				return;
			}

			Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			intent.putExtra("target", target);
			androidContext.sendBroadcast(intent);
			return;
		}

		DataVerify.getInstance().verifyScan();
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(androidContext,MipcaActivityCapture.class);
		androidContext.startActivity(intent);
	}
	/**
	 * Has no special-scan branch and no DataVerify step. With the service present it sends a bare
	 * ZXING_SCAN; otherwise it opens ZbarScanActivity instead of MipcaActivityCapture.
	 */
	@JavascriptInterface
	public void startScanZbar(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception{
		
		LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
		validateMinNumber(timeout,"timeout",0L);
		validateNull(barcodeCallBack,"barcodeCallBack");
		this.barcode_callback = barcodeCallBack;
		GlobalTransData.getInstance().ScanTimeout = timeout;
		receiver = new BarcodeBroadcastReceiver(barcode_callback , androidContext);
		IntentFilter filter = new IntentFilter(ScanBroadCast);
		// The null-check logging seen in the other variants is absent here; registration follows
		// filter creation directly.
		androidContext.registerReceiver(receiver, filter);
		
		String prop = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
        if(prop != null && prop.equals("true")){
        	LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");

            Intent intent = new Intent("android.intent.action.ZXING_SCAN");
			androidContext.sendBroadcast(intent);
            return;
        }
        
        Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(androidContext,ZbarScanActivity.class);
		androidContext.startActivity(intent);
	}
	/**
	 * Affects only receivers registered after this call, because a receiver already registered
	 * keeps the filter it was given. Call it before a start method for the new action to be
	 * matched.
	 */
	public void setScanBroadCast(String broadCast){
		ScanBroadCast = broadCast;
		GlobalTransData.getInstance().ScanBroadCast = broadCast;
	}

	/**
	 * The stored value is read when an uninterrupted start method builds its intent, so a change
	 * takes effect on the next such call.
	 */
	public void setContinueScanTimeout(int tiemout){
		continueTimeout = tiemout;
	}
}
