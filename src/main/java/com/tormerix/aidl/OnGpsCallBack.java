package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/**
 * Receives the location fixes of GPSBinder.startGPS.
 */
public interface OnGpsCallBack {
	void onGetGps(GpsSource gps);

	void onError(String msg);
}
