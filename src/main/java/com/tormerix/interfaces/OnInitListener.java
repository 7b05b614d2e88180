package com.tormerix.interfaces;

/**
 * Told when ServiceManager.forceinit has made the services anew.
 */
public interface OnInitListener {
	void onSucc();
}
