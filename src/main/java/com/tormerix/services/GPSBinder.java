/*
 * Bridges an external location service to a JavaScript callback through broadcasts. The
 * constructor starts the service by explicit intent and records whether that worked. startGPS
 * stores the callback, registers a receiver for location broadcasts and broadcasts a start
 * request; each location received is copied into one reused GpsSource and passed to the callback.
 * closeGPS unregisters the receiver and broadcasts a stop request, so it must follow a startGPS,
 * since Android's unregisterReceiver throws for a receiver that is not registered.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;

public class GPSBinder extends BaseService{
	
	/**
	 * Created on the first location broadcast and then overwritten field by field, so the callback
	 * gets the same object every time.
	 */
	private GpsSource gps = null;
	/**
	 * Becomes false only when starting the location service throws.
	 */
	private boolean ifCanGpsWork = true;
	/**
	 * Set by startGPS; while it is null, received locations are stored but not forwarded.
	 */
	private OnGpsCallBack gpsCallBack = null;
	public GPSBinder(Context conext) throws Exception{
		LogUtil.si(getClass(), "创建GPS句柄");
		this.androidContext = conext;
		initGPS();
		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			LogUtil.si(getClass(), "获取GPS定位广播");

			// The receiver is only registered for this action, so other actions are ignored.
			if (action.equals("bd.request.location")) {

				LogUtil.si(getClass(), intent.getStringExtra("latitude"));
				LogUtil.si(getClass(), intent.getStringExtra("lontitude"));
				LogUtil.si(getClass(), intent.getStringExtra("time"));
				LogUtil.si(getClass(), intent.getStringExtra("radius"));
				LogUtil.si(getClass(), intent.getStringExtra("msg"));
				if(gps == null){
					gps = new GpsSource();
				}
				// Extras missing from the intent are stored as null; the key names must match the
				// sender's extras exactly.
				gps.setLatitude(intent.getStringExtra("latitude"));
				gps.setLontitude(intent.getStringExtra("lontitude"));
				gps.setTime((intent.getStringExtra("time")));
				gps.setRadius(intent.getStringExtra("radius"));
				gps.setMsg( intent.getStringExtra("msg"));
				if(gpsCallBack != null){
					gpsCallBack.onGetGps(gps);
				}
			}
		}
	};

	@JavascriptInterface
	private void initGPS() throws Exception {
		LogUtil.si(getClass(), "初始化GPS服务");
		try {
			Intent gpsservice = new Intent();
			gpsservice.setAction("com.mdm.location.service");
			gpsservice.setPackage("com.mdm.location");
			androidContext.startService(gpsservice);
		} catch (Exception e) {
			// The flag is set before rethrowing, and the localized message propagates out of the
			// constructor.
			ifCanGpsWork = false;
            throw new Exception(LanguageUtils.getInstanse().getLanguageString("请确保GPS服务apk存在于系统当中！",
                    "Please ensure that the GPS service apk exists in the system!"));
		}
	}

	@JavascriptInterface
	public void startGPS(OnGpsCallBack callBack) {
		LogUtil.si(getClass(), "启动GPS服务请求");
		if(!ifCanGpsWork){
			callBack.onError(LanguageUtils.getInstanse().getLanguageString("GPS服务未安装，不能提供服务",
                    "GPS service is not installed and cannot provide service"));
		}
		// The callback is stored before the receiver is registered, so the first broadcast already
		// finds it.
		this.gpsCallBack = callBack;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bd.request.location");
		androidContext.registerReceiver(mReceiver, intentFilter);

		Intent it = new Intent();
		it.setAction("bd.start.location");
		androidContext.sendBroadcast(it);
	}
	
	/** 关闭GPS服务
	 */
	@JavascriptInterface
	public void closeGPS() {
		LogUtil.si(getClass(), "关闭GPS服务");
		// Throws if startGPS has not registered the receiver beforehand.
		androidContext.unregisterReceiver(mReceiver);

		Intent it = new Intent();
		it.setAction("bd.stop.location");
		androidContext.sendBroadcast(it);
	}
}
